/*
 * Supplies the User-Agent value and log level that RestClient builds its services with.
 */
package com.ixretro.api;

import retrofit.RestAdapter;

public interface ClientAdapter {
    public String getUserAgent();
    public RestAdapter.LogLevel getLogLevel();
}
