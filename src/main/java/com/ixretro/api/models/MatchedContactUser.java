/*
 * Adds an email address and an approve_followers flag to User, with getters only and no setters
 * here.
 */
package com.ixretro.api.models;

public class MatchedContactUser extends User {
    private String email_address;
    private boolean approve_followers;

    public String getEmail_address() {
        return email_address;
    }

    public boolean isApprove_followers() {
        return approve_followers;
    }
}
