/*
 * Holds the string keys under which request parameters are sent to the API, grouped by feature.
 * Each constant's value, not its Java name, is what goes on the wire. The class has only public
 * static final strings and no behavior, so callers can use these names instead of typing the keys.
 */
package com.ixretro.api.constants;

/**
 * RequestParams provides parameter constants used in API requests
 */
public class RequestParams {

    // Common
    public final static String VISIBLE = "visible";
    /**
     * Shared by several features; the value is the exact key the server sees, so renaming the
     * constant is harmless but changing the string changes every request that uses it.
     */
    public final static String USER_ID = "user_id";

    // Login Service Params
    public final static String FACEBOOK_TOKEN = "facebook_access_token";
    public final static String VERSION = "version";
    public final static String DEVICE_TYPE = "device_type";
    /**
     * The Twitter token and its secret are two separate keys, so a request needing both must put
     * each under its own name.
     */
    public final static String TWITTER_TOKEN = "twitter_access_token";
    public final static String TWITTER_SECRET = "twitter_token_secret";
    public final static String EMAIL_ADDRESS = "email_address";
    public final static String ACCESS_TOKEN = "access_token";

    // General API Params
    public final static String START_ID = "start_id";

    // Follow API Params
    public final static String REQUEST_STATUS = "request_status";
    public final static String FOLLOW_REQUEST_ID = "follow_request_id";
    public final static String FOLLOW_USER_ID = "follow_user_id";
    public final static String UNFOLLOW_USER_ID = "unfollow_user_id";
    public final static String SOURCE_USER_ID = "source_user_id";
    /**
     * These keys are shorter than the constant names suggest: TARGET_PHONE_NUMBERS sends
     * "target_numbers" and TARGET_EMAIL_ADDRESSES sends "target_emails", so search the code by
     * constant, not by key text.
     */
    public final static String TARGET_PHONE_NUMBERS = "target_numbers";
    public final static String TARGET_EMAIL_ADDRESSES = "target_emails";
    public final static String TARGET_TWITTER_IDS = "target_twitter_ids";
    public final static String FACEBOOK_FRIEND = "facebook_friend";

    // Event check in
    public final static String EVENT_ID = "event_id";

    // block_user
    public final static String BLOCK_USER_ID = "block_user_id";

    // Locale data passed to backend
    public final static String COUNTRY_CODE = "country_code";

    // User Params
    public final static String USER_NAME = "user_name";
    public final static String NAME = "name";
    public final static String BIO = "bio";
    public final static String PASSWORD = "password";
    /**
     * Distinct from PASSWORD, so one request can carry both values side by side under separate
     * keys.
     */
    public final static String CURRENT_PASSWORD = "current_password";

    // Settings Params
    public final static String SETTING_PRIVATE_ACCOUNT = "private_account";
    public final static String SETTING_APPROVE_FOLLOWERS = "approve_followers";
    /**
     * Each push setting key has a "notify_push_" prefix that the constant name drops, and
     * SETTING_PUSH_FOLLOWER maps to "notify_push_new_follower", so the key text cannot be rebuilt
     * from the name.
     */
    public final static String SETTING_PUSH_CHECKIN = "notify_push_checkin";
    public final static String SETTING_PUSH_EVENTSTART = "notify_push_eventstart";
    public final static String SETTING_PUSH_FOLLOWER = "notify_push_new_follower";
    public final static String SETTING_PUSH_HIGHFIVE = "notify_push_highfive";
    public final static String SETTING_PUSH_REMINDER = "notify_push_reminder";
    public final static String SETTING_PUSH_REPLY = "notify_push_reply";
    public final static String SETTING_PUSH_YAPPER_UPDATES = "notify_push_yapper_updates";
    public final static String SETTING_PUSH_EVENTEND = "notify_push_eventend";

    // Topic Params
    public final static String TOPIC_ID = "topic_id";

    // Search Params
    public final static String SEARCH_QUERY = "q";
    public final static String SEARCH_START = "start";

    // Yapps feed params
    public final static String INCLUDE_CHILDREN = "include_children";
    public final static String INCLUDE_NONTEAM = "include_nonteam";
    public final static String STREAM_ID = "stream_id";

    // Report params
    public final static String REPORTED_USER_ID = "reported_user_id";

    // Multimedia Params
    public final static String ATTACHMENT_TYPE = "attachment_type";

    // Yapp Params
    public final static String BODY = "body";
    public final static String CHANNEL_ID = "channel_id";
    public final static String IN_REPLY_TO_ID = "in_reply_to_id";
    public final static String IN_REF_TO_ID = "in_ref_to_id";
    public static final String ATTACHMENT_URL = "attachment_url";
    public static final String TAGGED_USERS = "tagged_users";
    /**
     * Sent as the shortened key "loc" despite the spelled-out constant name; LANGUAGE below does
     * the same with "lang".
     */
    public static final String LOCATION = "loc";
    public static final String CC_FACEBOOK = "cc_facebook";
    public static final String CC_TWITTER = "cc_twitter";
    public static final String CC_BODY = "cc_body";

    // Activities
    public final static String BEFORE_ID = "before_id";

    // Recipient types
    public final static String RECIPIENT_TYPE = "recipient_type";

    // Tracking Params
    public final static String PHONE_NUMBER = "phone_number";
    public final static String OPT_IN = "opt_in";

    public static final String SIGNIN = "signin";
    public static final String LANGUAGE = "lang";

    public static final String ACTIVITY_ID = "activity_id";

    public final static String SMS_TOKEN = "sms_token";

    public final static String SHARE_TO_USERS = "share_to_users";
}
