/*
 * Accepts names of at most 32 characters. A null name throws.
 */
package com.ixretro.helpers;

public class NameValidator {
	
	public static final int MAX_LENGTH = 32;
	
	public static boolean isValidLength(final String name) {
		return name.length() <= MAX_LENGTH;
	}
	
	
}
