/*
 * Carries one country's name, two ISO codes, a flag icon URL and a numeric dial code.
 */
package com.ixretro.api.models;

public class CountryDialCode {
	
	public String country;
	public String iso_code_threedigit;
	public String iso_code_twodigit;
	public String flag_icon_url;
	public int country_dialing_code;
}
