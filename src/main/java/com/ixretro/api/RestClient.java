/*
 * Holds one Retrofit proxy per API interface in static fields, all configured from a shared
 * ClientAdapter and an optional Converter. init stores both and eagerly rebuilds every proxy.
 * Otherwise each getter builds its proxy on first use from whatever adapter and converter are
 * stored at that moment. Every builder takes its log level from the adapter, and every builder
 * except the S3 one attaches a new SYRequestInterceptor, which reads the user agent from
 * getClientAdapter when it is constructed. So the adapter must be set before a service is built
 * for its user agent to reach that service's requests.
 */
package com.ixretro.api;

import com.ixretro.api.constants.ServiceEndpoints;
import com.ixretro.api.converters.StringConverter;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public class RestClient {

    private static SYApi apiService;
    private static SYUnauthApi unauthApiService;
    private static ImageApi imageService;
    private static MediaApi mediaService;
    private static S3Api s3Service;
    /**
     * Holds the converter from the last init call. It is null until then, which leaves the
     * builders on Retrofit's default converter, and the lazy getters reuse whatever value is
     * stored here.
     */
    private static Converter converter;

    /**
     * Starts as the default adapter, so services built before init still get a log level and a
     * user agent.
     */
    private static ClientAdapter clientAdapter = new DefaultClientAdapter();

    public static void init(ClientAdapter mClientAdapter, Converter mConverter) {
        // Assigned before the services are built, because each init method and each new
        // interceptor reads clientAdapter.
        clientAdapter = mClientAdapter;
        converter = mConverter;
        apiService = initApi(mConverter);
        unauthApiService = initUnauthApi(mConverter);
        imageService = initImageApi();
        mediaService = initMediaApi(mConverter);
        s3Service = initS3(mConverter);
    }

    public static ClientAdapter getClientAdapter() {
        return clientAdapter;
    }

    /**
     * Replaces the adapter with one that keeps the current log level and returns the given user
     * agent. Proxies that are already built keep the user agent their interceptors captured. Only
     * services built afterwards, by init or by a getter's first call, send the new value.
     */
    public static void updateUserAgent(final String userAgent) {

        final LogLevel logLevel = clientAdapter.getLogLevel();
        clientAdapter = new ClientAdapter() {
            @Override
            public LogLevel getLogLevel() {
                return logLevel;
            }

            @Override
            public String getUserAgent() {
                return userAgent;
            }
        };
    }

    private static LogLevel getLogLevel(ClientAdapter adapter) {
        // A null adapter falls back to the default adapter's BASIC level.
        return adapter != null ? adapter.getLogLevel() : new DefaultClientAdapter().getLogLevel();
    }

    private static SYApi initApi(Converter mConverter) {

        final RestAdapter.Builder apiBuilder = new RestAdapter.Builder()
                .setLogLevel(getLogLevel(clientAdapter))
                .setEndpoint(ServiceEndpoints.URI_BASE_V3)
                .setRequestInterceptor(new SYRequestInterceptor());
        // Without a converter the builder keeps its own default.
        if (mConverter != null) {
            apiBuilder.setConverter(mConverter);
        }
        return apiBuilder.build().create(SYApi.class);
    }

    private static SYUnauthApi initUnauthApi(Converter mConverter) {

        final RestAdapter.Builder unauthApiBuilder = new RestAdapter.Builder()
                .setLogLevel(getLogLevel(clientAdapter))
                .setEndpoint(ServiceEndpoints.URI_BASE)
                .setRequestInterceptor(new SYRequestInterceptor());
        if (mConverter != null) {
            unauthApiBuilder.setConverter(mConverter);
        }
        return unauthApiBuilder.build().create(SYUnauthApi.class);
    }

    /**
     * Ignores the stored converter and always uses StringConverter. It uses an OkHttp client whose
     * read timeout is 15 minutes.
     */
    private static ImageApi initImageApi() {
        OkHttpClient ok = new OkHttpClient();
        ok.setReadTimeout(15, TimeUnit.MINUTES);

        final RestAdapter.Builder imageApiBuilder = new RestAdapter.Builder()
                .setLogLevel(getLogLevel(clientAdapter))
                .setEndpoint(ServiceEndpoints.URI_MEDIA_BASE_V3)
                .setClient(new OkClient(ok))
                .setRequestInterceptor(new SYRequestInterceptor())
                .setConverter(new StringConverter());
        return imageApiBuilder.build().create(ImageApi.class);
    }

    private static MediaApi initMediaApi(Converter mConverter) {
        OkHttpClient onYourBikeIn15Mins = new OkHttpClient();
        onYourBikeIn15Mins.setReadTimeout(15, TimeUnit.MINUTES);
        final RestAdapter.Builder mediaApiBuilder = new RestAdapter.Builder()
                .setLogLevel(getLogLevel(clientAdapter))
                .setEndpoint(ServiceEndpoints.URI_MEDIA_BASE_V3)
                .setClient(new OkClient(onYourBikeIn15Mins))
                .setRequestInterceptor(new SYRequestInterceptor());
        if (mConverter != null) {
            mediaApiBuilder.setConverter(mConverter);
        }
        return mediaApiBuilder.build().create(MediaApi.class);
    }

    /**
     * No request interceptor is set here, so S3 requests carry neither the adapter's user agent
     * nor the lang and loc parameters.
     */
    private static S3Api initS3(Converter mConverter) {

        final RestAdapter.Builder s3Builder = new RestAdapter.Builder()
                .setLogLevel(getLogLevel(clientAdapter))
                .setEndpoint(ServiceEndpoints.URI_S3_PATH);
        if (mConverter != null) {
            s3Builder.setConverter(mConverter);
        }
        return s3Builder.build().create(S3Api.class);
    }

    public static SYApi getApiService() {
        // Built on first use with the converter from the last init, or with null if init was never
        // called. The same pattern applies to every getter below.
        if (apiService == null) {
            apiService = initApi(converter);
        }
        return apiService;
    }

    public static SYUnauthApi getUnauthApiService() {
        if (unauthApiService == null) {
            unauthApiService = initUnauthApi(converter);
        }
        return unauthApiService;
    }

    public static ImageApi getImageService() {
        if (imageService == null) {
            imageService = initImageApi();
        }
        return imageService;
    }

    public static MediaApi getMediaService() {
        if (mediaService == null) {
            mediaService = initMediaApi(converter);
        }
        return mediaService;
    }

    public static S3Api getS3Service() {
        if (s3Service == null) {
            s3Service = initS3(converter);
        }
        return s3Service;
    }

    private static class DefaultClientAdapter implements ClientAdapter {
        @Override
        public LogLevel getLogLevel() {
            return RestAdapter.LogLevel.BASIC;
        }

        @Override
        public String getUserAgent() {
            return "SY Android v0 (0) (Unknown Unknown; Android 0) (U:none)";
        }
    }
}
