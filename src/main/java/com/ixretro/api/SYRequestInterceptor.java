/*
 * Adds the adapter's User-Agent header to every request, plus the default locale's language and
 * country as lang and loc query parameters. Both values are fixed when the interceptor is
 * constructed.
 */
package com.ixretro.api;

import java.util.Locale;

import retrofit.RequestInterceptor;

public class SYRequestInterceptor implements RequestInterceptor {

    private final String userAgent;
    private final Locale locale;

    public SYRequestInterceptor() {
        userAgent = RestClient.getClientAdapter().getUserAgent();
        locale = Locale.getDefault();
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("User-Agent", userAgent);
        request.addQueryParam("lang", locale.getLanguage());
        request.addQueryParam("loc", locale.getCountry());
    }

}
