/*
 * Checks that a username is at most sixteen characters long.
 */
package com.ixretro.helpers;

public class UsernameValidator {

    public static final int MAX_LENGTH = 16;


    public static boolean isValidLength(String username) {
        return username.length() <= MAX_LENGTH;
    }

}
