/*
 * Builds the contact-matching request body through chained setters that each return this. It holds
 * the user id, the phone numbers and email addresses to match, and the user's country.
 */
package com.ixretro.api.models;

import java.util.Locale;

public class MatchContactsRequest {
    private String user_id;
    private String[] phone_numbers_to_match;
    private String[] email_addresses_to_match;
    private String user_locale;

    public String[] getPhone_numbers_to_match() {
        return phone_numbers_to_match;
    }

    public MatchContactsRequest setPhone_numbers_to_match(String[] phone_numbers_to_match) {
        this.phone_numbers_to_match = phone_numbers_to_match;
        return this;
    }

    public String getUser_id() {
        return user_id;
    }

    public MatchContactsRequest setUser_id(String user_id) {
        this.user_id = user_id;

        return this;
    }

    public String getUser_locale() {
        return user_locale;
    }

    public MatchContactsRequest setUser_locale(Locale user_locale) {
        // Only the Locale's country code is kept, so Locale.US stores "US" and the getter returns
        // a String instead of the Locale given. A null Locale throws NullPointerException here.
        this.user_locale = user_locale.getCountry();

        return this;
    }

    public String[] getEmail_addresses_to_match() {
        return email_addresses_to_match;
    }

    public MatchContactsRequest setEmail_addresses_to_match(String[] email_addresses_to_match) {
        this.email_addresses_to_match = email_addresses_to_match;

        return this;
    }
}
