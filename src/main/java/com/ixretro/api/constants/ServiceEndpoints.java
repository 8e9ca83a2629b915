/*
 * Picks the base addresses for the main, v3, media, stream and S3 services once, when the class is
 * first loaded, and lists the path constants used with them. Each chosen base comes from the
 * ixretro.server property if it is set, and otherwise from the BuildConfig.DEV_ENV flag, which
 * chooses between the dev and prod literals. The path constants all start with a slash, and none
 * of the fixed base literals ends with one.
 */
package com.ixretro.api.constants;

import com.ixretro.v2.BuildConfig;

/**
 * ServiceEndpoints contains all endpoint constants for backend API
 */
public class ServiceEndpoints {

    /**
     * The prod and dev literals that the chosen bases below pick between; in both environments the
     * v3 base is the plain base plus "/api/v3".
     */
    public static final String URI_BASE_PROD      = "https://api.scorechat.example";
    public static final String URI_BASE_V3_PROD   = "https://api.scorechat.example/api/v3";
    public static final String URI_BASE_V3_DEV    = "https://api-dev.scorechat.example/api/v3";

    public static final String URI_BASE_DEV       = "https://api-dev.scorechat.example";

    public static final String URI_MEDIA_BASE_V3_PROD = "https://media-api.scorechat.example/api/v3";
    public static final String URI_MEDIA_BASE_V3_DEV = "https://media-dev.scorechat.example/api/v3";

    public static final String URI_STREAM_BASE_V3_PROD = "https://stream-api.scorechat.example";
    public static final String URI_STREAM_BASE_V3_DEV = "https://stream-api-dev.scorechat.example";

    public static final String URI_S3_PATH_PROD = "https://s3.amazonaws.com";
    public static final String URI_S3_PATH_DEV = "https://s3-us-west-2.amazonaws.com/sy-dev";

    /**
     * Set (system property ixretro.server, e.g. http://127.0.0.1:8080) to point every base at one
     * server on this machine, each under its own path prefix; when given, it takes the place of the
     * DEV_ENV choice below, and unset, the addresses above stay.
     */
    private static final String SERVER = System.getProperty("ixretro.server");

    /**
     * The ternary nests as SERVER != null ? SERVER : (DEV_ENV ? dev : prod), so the property
     * always wins over the build flag. Because these are static finals set at class load, setting
     * the property afterwards has no effect, and SERVER must stay declared above them or the
     * forward reference will not compile.
     */
    public static final String URI_BASE = SERVER != null ? SERVER : BuildConfig.DEV_ENV ? URI_BASE_DEV : URI_BASE_PROD;

    public static final String URI_BASE_V3 = SERVER != null ? SERVER + "/api/v3" : BuildConfig.DEV_ENV ? URI_BASE_V3_DEV : URI_BASE_V3_PROD;

    /**
     * On a single server the media base sits under "/media/api/v3" instead of on its own host, and
     * the stream and S3 bases below get "/stream-api" and "/s3" prefixes in the same way.
     */
    public static final String URI_MEDIA_BASE_V3 = SERVER != null ? SERVER + "/media/api/v3" : BuildConfig.DEV_ENV ? URI_MEDIA_BASE_V3_DEV : URI_MEDIA_BASE_V3_PROD;

    public static final String URI_STREAM_BASE_V3 = SERVER != null ? SERVER + "/stream-api" : BuildConfig.DEV_ENV ? URI_STREAM_BASE_V3_DEV : URI_STREAM_BASE_V3_PROD;

    public static final String URI_S3_PATH = SERVER != null ? SERVER + "/s3" : BuildConfig.DEV_ENV ? URI_S3_PATH_DEV : URI_S3_PATH_PROD;

    // Login Service Endpoints
    public static final String USER                          = "/user";
    public static final String CONNECT_FACEBOOK              = "/connect/facebook";
    public static final String CONNECT_TWITTER               = "/connect/twitter";
    public static final String CONTACTS_FACEBOOK             = "/user/twitter/following";
    public static final String CONTACTS_TWITTER              = "/user/twitter/following";

    // User Follow Endpoints
    public static final String USER_FOLLOW                   = "/user/follow";

    // User Settings Endpoints
    public static final String USER_SETTINGS                 = "/user/settings";

    // User Utility
    public static final String USER_MODERATIONS              = "/user/moderations";
    public static final String USER_CHECKINS                 = "/user/checkins";
    public static final String USER_BLOCK                    = "/user/block";
    public static final String USER_FAVORITE                 = "/user/favorite";

    // Yapp 
    public static final String YAPP                          = "/yapp";

    // Event Endpoints
    public static final String EVENT                         = "/event";
    public static final String EVENT_CHECK_IN                = "/event/checkin";

    // Remote JSON
    public static final String CURATED_TOPICS                = "/sy-json/curated_topics_v2.json";
    public static final String CURATED_TOPICS_EU             = "/sy-json/curated_topics_v2_eu.json";
    public static final String HIERARCHY                     = "/sy-json/hierarchy.json";
    public static final String HIERARCHY_EU                  = "/sy-json/hierarchy_eu.json";
    public static final String EVENT_FILTER                  = "/sy-json/scoreboard_v3.json";
    public static final String EVENT_FILTER_EU               = "/sy-json/scoreboard_v3_eu.json";
}
