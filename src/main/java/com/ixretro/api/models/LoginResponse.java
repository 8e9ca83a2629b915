package com.ixretro.api.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * LoginResponse contains data received from a successful login request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    /**
     * initial_signin is true on the first sign-in of an account, so callers can branch to
     * onboarding.
     */
    public boolean initial_signin;
    public String access_token;
    public User user;
}
