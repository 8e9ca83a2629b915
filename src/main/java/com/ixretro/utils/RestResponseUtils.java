/*
 * Pulls the HTTP status code and the raw response body out of a Retrofit error. A missing response
 * or body ends in a caught NullPointerException, so callers get 0 or null instead of an exception.
 */
package com.ixretro.utils;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class RestResponseUtils {

    public static int getStatusCode(RetrofitError error) {
        int statusCode = 0;
        try {
            statusCode = error.getResponse().getStatus();
        } catch (NullPointerException e) { } // we got a NPE, nobody cared
        return statusCode;
    }

    public static String getBody(RetrofitError error) {
        String body = null;
        try {
            // The body bytes are decoded with the platform default charset.
            body = new String((((TypedByteArray)error.getResponse().getBody()).getBytes()));
        } catch (NullPointerException e) { } // we got a NPE, nobody cared
        return body;
    }
}
