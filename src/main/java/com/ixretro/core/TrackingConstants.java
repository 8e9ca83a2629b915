/*
 * Holds fixed string labels, grouped by name prefix into categories, actions, views, sources,
 * sign-up methods, auth types and toggle states, so other code can refer to them by name instead
 * of repeating literals. The class has no state and no methods. Every field is a public static
 * final String compile-time constant, so each value is inlined into the code that uses it.
 * Changing a value therefore takes effect only where that code is recompiled.
 */
package com.ixretro.core;

/**
 * Defines constants for tracking.
 */
public class TrackingConstants {

    public static final String ACTION_SUGGESTED_VIEWED = "SuggestedTabViewed";
    /**
     * Values are plain strings. Fields with different names but the same text, such as
     * CATEGORY_NOTIFICATIONS and VIEW_NOTIFICATIONS, compare equal with equals and, as interned
     * literals, with == as well.
     */
    public static final String CATEGORY_USERS = "Users";

    public static final String CATEGORY_YAPPS = "Yapps";
    public static final String ACTION_SHARED_YAPP_TAPPED = "SharedYappTapped";
    public static final String ACTION_HIGHFIVE_TAPPED = "HighFiveTapped";
    public static final String ACTION_TAG_TAPPED = "TagTapped";
    public static final String ACTION_MENTION_TAPPED = "MentionTapped";
    public static final String ACTION_REPLY_TAPPED = "ReplyTapped";
    public static final String ACTION_SHARE_TAPPED = "ShareTapped";
    /**
     * The value is only "Played", without the word Video that appears in the name.
     */
    public static final String ACTION_VIDEO_PLAYED = "Played";

    /**
     * The value contains a space, like the VIEW_ values and a few other CATEGORY_ values. Most
     * ACTION_ values are joined words instead.
     */
    public static final String CATEGORY_ADD_FRIENDS = "Add Friends";
    public static final String VIEW_TEAM_PICKER = "Team Picker";
    public static final String ACTION_EMPTY_STREAM_INVITE_TAPPED = "EmptyStreamInviteTapped";
    public static final String ACTION_EVENT_START_TAPPED = "EventStartTapped";

    public static final String CATEGORY_INVITE_ONBOARDING = "InviteOnboarding";
    public static final String ACTION_FACEBOOK_CONTACTS_TAPPED = "FacebookContactsTapped";
    public static final String ACTION_TWITTER_CONTACTS_TAPPED = "TwitterContactsTapped";
    public static final String ACTION_EMAIL_CONTACTS_TAPPED = "EmailContactsTapped";
    public static final String ACTION_TEXT_CONTACTS_TAPPED = "TextContactsTapped";

    public static final String CATEGORY_INVITE_INAPP = "InviteInApp";
    public static final String ACTION_CONTACT_FILTER_SELECTED = "ContactFilterSelected";

    public static final String CATEGORY_TOPICSTREAMS = "TopicStreams";
    public static final String ACTION_SELECTALL_TAPPED = "SelectAllTapped";
    public static final String ACTION_UNSELECTALL_TAPPED = "UnselectAllTapped";

    public static final String ACTION_FAVORITE_ADDED = "FavoriteYapperAdded";
    public static final String ACTION_FAVORITE_REMOVED = "FavoriteYapperRemoved";
    public static final String ACTION_TWITTER_CONTACT_COUNT = "TwitterContactCount";
    public static final String ACTION_TWITTER_FILTERED_CONTACT_SELECTED = "TwitterFilteredContactSelected";
    /**
     * The value reads "InvitesSend", plural, while the field name says INVITE. Code that matches
     * on the string must use the value, not the name.
     */
    public static final String ACTION_TWITTER_INVITE_SEND = "TwitterInvitesSend";


    // InviteOnBoarding Other Contacts Screen
    public static final String ACTION_TEXT_CONTACT_COUNT = "TextContactCount";
    /**
     * These follow the same three-part pattern as the Twitter values above: Count,
     * FilteredContactSelected and InvitesSend, each prefixed with Text or Email.
     */
    public static final String ACTION_TEXT_FILTERED_CONTACT_SELECTED = "TextFilteredContactSelected";
    public static final String ACTION_TEXT_INVITE_SEND = "TextInvitesSend";
    public static final String ACTION_EMAIL_CONTACT_COUNT = "EmailContactCount";
    public static final String ACTION_EMAIL_FILTERED_CONTACT_SELECTED = "EmailFilteredContactSelected";
    public static final String ACTION_EMAIL_INVITE_SEND = "EmailInvitesSend";

    public static final String CATEGORY_NOTIFICATIONS = "Notifications";
    /**
     * This has the same text as CATEGORY_NOTIFICATIONS, so nothing in the string itself tells a
     * view from a category.
     */
    public static final String VIEW_NOTIFICATIONS = "Notifications";
    public static final String ACTION_FOLLOW_REQUEST_TAPPED = "FollowRequestTapped";
    public static final String ACTION_FOLLOW_REQUEST_APPROVED_TAPPED = "FollowRequestApprovedTapped";


    /**
     * NEW_VIEW_ values use joined words, while the VIEW_ values use spaces. For example,
     * NEW_VIEW_GAME_DETAIL is "GameDetail" but VIEW_GAME_DETAIL is "Game Detail", so the two are
     * different strings.
     */
    public static final String NEW_VIEW_PUSH_NOTIFICATION = "PushNotification";
    public static final String NEW_VIEW_GAME_DETAIL = "GameDetail";
    public static final String NEW_VIEW_SCOREBOARD = "Scoreboard";
    public static final String NEW_VIEW_TOPIC_STREAM = "TopicStream";

    /**
     * These values are short words, "Push" and "List", with no category or action text in them.
     */
    public static final String SOURCE_NOTIFICATION_PUSH = "Push";
    public static final String SOURCE_NOTIFICATION_LIST = "List";


    // CheckIn
    public static final String CATEGORY_CHECKINS = "CheckIns";
    public static final String CATEGORY_ONBOARDING = "Onboarding";
    /**
     * CATEGORY_SCOREBOARD, VIEW_SCOREBOARD and NEW_VIEW_SCOREBOARD all hold "Scoreboard" and are
     * equal strings.
     */
    public static final String CATEGORY_SCOREBOARD = "Scoreboard";
    public static final String ACTION_CHECK_IN = "CheckInAdded";
    public static final String ACTION_CHECK_IN_TAPPED = "CheckInTapped";
    public static final String ACTION_CHECK_IN_FACEBOOK = "CheckInFacebook";
    public static final String ACTION_CHECK_IN_TWITTER = "CheckInTwitter";

    /**
     * The values drop the CheckIn prefix that the field names carry, leaving just "PreGame" and
     * "InGame".
     */
    public static final String ACTION_CHECK_IN_PREGAME = "PreGame";
    public static final String ACTION_CHECK_IN_INGAME = "InGame";

    /**
     * VIEW_DRAWER is "Drawer Menu" while CATEGORY_DRAWER is "Drawer", so the view and category
     * strings differ here.
     */
    public static final String VIEW_DRAWER = "Drawer Menu";
    public static final String CATEGORY_DRAWER = "Drawer";

    public static final String VIEW_SCOREBOARD = "Scoreboard";
    public static final String VIEW_TEAM_STREAM = "Team Stream";
    public static final String CATEGORY_USER_ACQUISITION = "User Acquisition";
    public static final String VIEW_GAME_DETAIL = "Game Detail";
    public static final String CATEGORY_OVERFLOW = "Overflow Menu";


    // Push Notifications
    public static final String ACTION_ALL_FANS_TAPPED = "AllFansPushTapped";
    public static final String ACTION_FAVORITED_TAPPED = "FavoritedTapped";
    public static final String CATEGORY_TEAM_NOTIFICATIONS = "TeamNotifications";
    public static final String CATEGORY_IN_GAME_NOTIFICATIONS = "InGameNotifications";
    public static final String CATEGORY_VIDEO = "Video";

    /**
     * The three SIGNUP_METHOD_ values match the three AUTH_TYPE_ values below exactly, so a value
     * from one set compares equal to its partner in the other.
     */
    public static final String SIGNUP_METHOD_EMAIL = "Email";
    public static final String SIGNUP_METHOD_FACEBOOK = "Facebook";
    public static final String SIGNUP_METHOD_TWITTER = "Twitter";

    public static final String ACTION_GLOBAL_STREAM_VIEWED = "AllYappersStreamViewed";
    public static final String CATEGORY_EVENTS = "Events";
    public static final String AUTH_TYPE_EMAIL = "Email";
    public static final String AUTH_TYPE_FACEBOOK = "Facebook";
    public static final String AUTH_TYPE_TWITTER = "Twitter";

    /**
     * The toggle values are capitalised words, "Disabled" and "Enabled", not booleans.
     */
    public static final String TOGGLE_DISABLED = "Disabled";
    public static final String TOGGLE_ENABLED = "Enabled";
    public static final String CATEGORY_SETTINGS = "Settings";

    /**
     * VIEW_SETTINGS holds the same text as CATEGORY_SETTINGS.
     */
    public static final String VIEW_SETTINGS = "Settings";
    public static final String VIEW_YAPP_DETAIL = "Yapp Detail";
    public static final String VIEW_YAPP_WRITER = "Yapp Writer";
    public static final String VIEW_PROFILE = "Profile";


}
