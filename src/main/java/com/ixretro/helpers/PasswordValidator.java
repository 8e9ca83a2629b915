/*
 * Accepts passwords of at least six characters. A null password throws.
 */
package com.ixretro.helpers;

public class PasswordValidator {
	
	public static final int MIN_LENGTH = 6;
	
	public static boolean isValidLength(final String password) {
		return password.length() >= MIN_LENGTH;
	}
	
}
