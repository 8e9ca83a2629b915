/*
 * Holds the string keys used to put and read Intent extras, so each sender and receiver share one
 * constant instead of repeating literals. Each key is a public static final String, and a key only
 * needs to be unique among the extras placed in the same Intent. Changing a value breaks any code
 * that still uses the old literal, as CheckInActivity does when it reads "crosspost_message"
 * directly.
 */
package com.ixretro.activities;

/**
 * Constants for data passed through Intents using IxreTro.  Constants are defined to ensure consistency throughout the application,
 * and avoid typos which could occur with string literals being used over multiple files.
 *
 */
public  class ExtraConstants {

    public static final String FOLLOWING_ONLY = "following_only";
    public static final String YAPPING_GLOBALLY = "yapping_globally";
    public static final String YAPPING_GLOBALLY_WITH_MEMORIES = "yapping_globall_with_memories";
	/**
	 * SY_EVENT carries a Serializable event and SY_EVENT_ID its id; CheckInActivity reads the
	 * first and returns both in its result.
	 */
	public static final String SY_EVENT = "sy_event";
	public static final String SY_EVENT_ID = "sy_eventId";
	public static final String SY_USER = "user";
	public static final String SY_ACTIVITY = "sy_activity";
	public static final String SY_ITEM = "sy_item";
    public static final String SY_ITEM_ID = "sy_item_id";
    public static final String SY_ITEM_SELECTED = "sy_item_selected";
    /**
     * HighFiveActivity high-fives the item whose id is under this key, and finishes without
     * sending when the key is absent.
     */
    public static final String SY_ACTIVITY_ID = "sy_activity_id";
	public static final String SPORT_RECENT_TEAMS = "sport_recent_teams";
	public static final String SPORT_FAVORITE_TEAMS = "sport_favorite_teams";
	public static final String SPORT_SELECTOR_ONBOARDING = "sport_selector_onboarding";
	public static final String SPORT_SELECTOR_SHOW_NO_TEAM = "sport_selector_show_no_team";
	public static final String SPORT_SELECTOR_CHANGING_STREAM = "sport_selector_changing_stream";
	public static final String SOCIAL_LOGIN = "social_login";
	/**
	 * Set to true when CheckInActivity opens the Twitter or Facebook login screen to link an
	 * account.
	 */
	public static final String LINK_ACCOUNT = "link_account";
	/**
	 * Result key for the URL CheckInActivity returns when the Facebook box was ticked.
	 */
	public static final String FACEBOOK_XPOST_URL = "facebookCrosspostUrl";
	public static final String USER_LIST_TYPE = "userListType";
	public static final String USER_ID = "user_id";
	public static final String USER_IDS = "user_ids";
	public static final String MENTION_USERNAME = "mention_username";
	public static final String IN_REPLY_TO_ID = "in_reply_to_id";
	public static final String MUTED_USER_ID = "muted_user_id";
	/**
	 * HighFiveActivity reads this key as the notification type whose notification it clears.
	 */
	public static final String REPLY_TYPE = "reply_type";
    public static final String NUMBER_OF_MENTIONS = "number_of_mentions";
	public static final String YAPP_NOW = "yapp_now";
	public static final String VERIFIED_PHONE_NUMBER = "verified_phone_number";
	public static final String HIDE_ALL_FANS = "hide_all_fans";
	/**
	 * Optional topic id that CheckInActivity reads and sends with the check-in.
	 */
	public static final String TOPIC_ID = "topicId";
	public static final String IS_FIRST_LOGIN = "is_first_login";
	public static final String PROFILE_TAB = "profileTab";
	public static final String AUTO_FOLLOW = "auto_follow";
	public static final String SETTINGS = "settings";
	/**
	 * CROSSPOST_MESSAGE carries the text both into and out of the compose screen.
	 * MESSAGE_MAX_LENGTH, an int read as 140 when absent, and MESSAGE_BTN_TEXT, the done-button
	 * label, configure that screen.
	 */
	public static final String CROSSPOST_MESSAGE = "crosspost_message";
	public static final String MESSAGE_MAX_LENGTH = "messageMaxLength";
	public static final String MESSAGE_BTN_TEXT = "msgBtnText";
	public static final String LONG_POLL_REQUEST_STATUS = "longPollGetRunningStatus";
	public static final String LONG_POLL_RUNNING = "longPollStatus";
	public static final String LONG_POLL_ENDPOINT = "longPollUrl";
	public static final String LONG_POLL_DO_RECONNECT = "doLongPollReconnect";
	public static final String EVENT_PLAY_BY_PLAY = "event_play_by_play";
	public static final String CHECK_IN = "check_in";
	public static final String ONBOARDING_SOCIAL = "onboarding_social";
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_QUERY = "search_query";
    public static final String QUERY_PLACEHOLDER = "query_placeholder";

}
