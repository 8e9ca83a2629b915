package com.ixretro.core;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.ixretro.MainActivity;
import com.ixretro.activities.LandingActivity;
import com.ixretro.activities.PendingFollowersActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.SearchActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.helpers.SYNotificationFactory;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.PushUtils;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * A BroadcastReceiver which receives push service related actions.
 */
public class OnPushReceiver extends BaseIntentReceiver {

    /**
     * Keys and type values read from the push bundle; they must match what the server sends, so
     * renaming one silently stops that push type from being routed.
     */
    public final static String SY_TYPE = "sy_type";
    public final static String SY_ID = "sy_id";
    public final static String SY_TEAM = "sy_team_id_a";
    public final static String SY_TYPE_MENTION = "mention";
    public final static String SY_TYPE_TAG = "tag";
    public final static String SY_TYPE_REPLY = "reply";
    public final static String SY_TYPE_CHECKIN = "checkin";
    public final static String SY_TYPE_CHECKIN_NONTEAM = "checkin_nonteam";
    public final static String SY_TYPE_HIGH_FIVE = "highfive";
    public final static String SY_TYPE_ALL_FANS = "all_fans";
    public final static String SY_TYPE_FOLLOW = "follow";
    public final static String SY_TYPE_FOLLOW_REQUEST = "follow_requested";
    public final static String SY_TYPE_FOLLOW_REQUEST_APPROVED = "follow_request_approved";
    public final static String SY_TYPE_SEARCH = "search";
    public final static String SY_TYPE_SHARE = "share";
    public final static String SY_TYPE_YAPP = "yapp";
    public final static String SY_TYPE_TOPIC_BROADCAST = "topic_broadcast";
    public final static String SY_TYPE_EVENT_LISTEN = "event_listen";
    private static final String TAG = "OnPushReceiver";

    /**
     * Handles every received intent; must call
     * <code>super.onReceive(Context, Intent)</code>
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // BaseIntentReceiver dispatches to the on* callbacks below from this call, so removing it
        // stops every push and click handler here.
        super.onReceive(context, intent);
    }


    /**
     * Called when a channel is successfully registered.
     *
     * @param context Application context.
     * @param channelId The channel ID.
     */
    @Override
    protected void onChannelRegistrationSucceeded(@NonNull Context context, @NonNull String channelId) {
        LogUtils.i(TAG, "Registration succeeded. Channel ID: " + channelId);
        // The device is registered with the app's own backend only after the push channel exists,
        // so a failed channel registration never reaches it.
        PushUtils.registerDevice(context);
    }

    /**
     * Called when a channel fails to register.
     *
     * @param context Application context.
     */
    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context) {
        LogUtils.i(TAG, "Registration failed");
    }

    /**
     * Called when a push message is received.
     *
     * @param context Application context.
     * @param message The received message.
     * @param notificationId The ID of the posted notification.
     */
    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, int notificationId) {

        LogUtils.i(TAG, "onPushReceived");
        String type = message.getPushBundle().getString(SY_TYPE);
        String typeId = message.getPushBundle().getString(SY_ID);

        // Pushes are ignored while nobody is signed in, so follow state is not touched for a
        // logged-out session.
        User currentUser = UserState.getUser(context);
        if (currentUser != null) {
            if (SY_TYPE_FOLLOW_REQUEST.equals(type)) {
                // Local broadcast only, so just receivers inside this process that registered for
                // this action string hear of the new request.
                Intent intent = new Intent("com.ixretro.v2.FollowRequestIntent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else if (SY_TYPE_FOLLOW_REQUEST_APPROVED.equals(type)) {
                // Only the id is set; the following and pending lists are updated from the pushed
                // id without a network fetch.
                User userToFollow = new User();
                userToFollow.setId(typeId);
                SYState.addUserToFollowing(context, userToFollow);
                SYState.removeUserFromPending(context, userToFollow);
            }
        }

    }

    /**
     * Called when a background push message is received.
     *
     * @param context Application context.
     * @param message The received message.
     */
    @Override
    protected void onBackgroundPushReceived(@NonNull Context context, @NonNull PushMessage message) {
        LogUtils.i(TAG, "onBackgroundPushReceived");

    }

    /**
     * Called when a notification is clicked.
     *
     * @param context Application context.
     * @param message The message of the notification that was opened.
     * @param notificationId The ID of the notification that was opened.
     *
     * @return {@code true} if the intent has been handled, {@code false} otherwise.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull PushMessage message, int notificationId) {
        // Both sy_type and sy_id may be absent; a null type falls through to the final else and
        // opens the main screen.
        LogUtils.i(TAG, "User clicked notification. Message: " + message.getAlert());

        String type = message.getPushBundle().getString(SY_TYPE);
        String typeId = message.getPushBundle().getString(SY_ID);

        // A signed-out user always lands on LandingActivity, whatever the push type.
        User currentUser = UserState.getUser(context);
        if (currentUser != null) {

            // High Five
            if (SY_TYPE_HIGH_FIVE.equals(type)) {
                Yapp yapp = new Yapp();
                yapp.setId(typeId);

                // Each branch resets its own notification list by number, so changing a number
                // here must match SYNotificationFactory.
                SYNotificationFactory.resetList(5);

                SYState.trackEvent(context, "Notifications", "HighFiveTapped", "Push");

                Intent intent = new Intent(context, YappDetailActivity.class);
                intent.putExtra("sy_activity", yapp);
                // NEW_TASK is required because this context is a receiver, not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Reply/Mention/Tag/Share
            } else if (SY_TYPE_REPLY.equals(type) || SY_TYPE_MENTION.equals(type) || SY_TYPE_TAG.equals(type) || SY_TYPE_SHARE.equals(type)) {

                Yapp yapp = new Yapp();
                yapp.setId(typeId);

                // The list number comes from the type here, unlike the fixed numbers in the other
                // branches.
                SYNotificationFactory.resetList(SYNotificationFactory.getIdByType(type));

                // eventAction is never left null, since this branch is entered only for these four
                // types.
                String eventAction = null;
                if (SY_TYPE_REPLY.equals(type)) {
                    eventAction = "ReplyTapped";
                } else if (SY_TYPE_MENTION.equals(type)) {
                    eventAction = "MentionTapped";
                } else if (SY_TYPE_TAG.equals(type)) {
                    eventAction = "TagTapped";
                } else if (SY_TYPE_SHARE.equals(type)) {
                    eventAction = "SharedYappTapped";
                }

                SYState.trackEvent(context, "Notifications", eventAction, "Push");

                Intent intent = new Intent(context, YappDetailActivity.class);
                intent.putExtra("sy_activity", yapp);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Check In
            } else if (SY_TYPE_CHECKIN.equals(type) || SY_TYPE_CHECKIN_NONTEAM.equals(type)) {

                // This reset also takes the pushed id, unlike the single-argument resets
                // elsewhere.
                SYNotificationFactory.resetList(1, typeId);

                SYState.trackEvent(context, "Notifications", "CheckInTapped", "Push");

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("check_in", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // All Fans
            } else if (SY_TYPE_ALL_FANS.equals(type)) {

                SYState.trackEvent(context, "Notifications", "AllFansPushTapped", "Push");

                Intent intent = new Intent(context, MainActivity.class);
                // The type string itself is passed as the event id, not the pushed sy_id.
                intent.putExtra("sy_eventId", SY_TYPE_ALL_FANS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Follow
            } else if (SY_TYPE_FOLLOW.equals(type)) {

                SYNotificationFactory.resetList(2);

                SYState.trackEvent(context, "Notifications", "FavoritedTapped", "Push");

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user_id", typeId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Follow Request
            } else if (SY_TYPE_FOLLOW_REQUEST.equals(type)) {

                SYNotificationFactory.resetList(3);

                Intent intent = new Intent(context, PendingFollowersActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Follow Request Approved
            } else if (SY_TYPE_FOLLOW_REQUEST_APPROVED.equals(type)) {

                SYNotificationFactory.resetList(4);

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user_id", typeId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Listen To Event
            } else if (SY_TYPE_EVENT_LISTEN.equals(type)) {

                // The team may be null if the topic id is unknown; it is passed on as an extra
                // unchanged.
                Team team = SYState.getSYItemByTopicId(typeId);

                // Event listen resets list 10; topic broadcast below resets none.
                SYNotificationFactory.resetList(10);

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("sy_item", team);
                intent.putExtra("following_only", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Topic Broadcast
            } else if (SY_TYPE_TOPIC_BROADCAST.equals(type)) {

                // No notification list is reset for a topic broadcast.
                Team team = SYState.getSYItemByTopicId(typeId);

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("sy_item", team);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Search
            } else if (SY_TYPE_SEARCH.equals(type)) {

                Intent intent = new Intent(context, SearchActivity.class);
                // The pushed id is used as the search text, with search type 0.
                intent.putExtra("search_query", typeId);
                intent.putExtra("search_type", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // YApp
            } else if(SY_TYPE_YAPP.equals(type)) {
                Yapp yapp = new Yapp();
                yapp.setId(typeId);
                Intent intent = new Intent(context, YappDetailActivity.class);
                intent.putExtra("sy_activity", yapp);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            // Default Main Screen
            } else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } else {
            Intent intent = new Intent(context, LandingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Always true, so the library does not launch its own default activity after these routes.
        return true;
    }

    /**
     * Called when a notification action button is clicked.
     *
     * @param context Application context.
     * @param message The message of the notification with the action button that was clicked.
     * @param notificationId The ID of the notification.
     * @param buttonId The ID of the action button that was clicked.
     * @param isForeground {@code true} if the app was in the foreground when the action was
     * clicked, otherwise the app was launching from a closed state.
     * @return {@code true} if the intent has been handled, {@code false} otherwise.
     */
    @Override
    protected boolean onNotificationActionOpened(@NonNull Context context, @NonNull PushMessage message, int notificationId, @NonNull String buttonId, boolean isForeground) {
        LogUtils.i(TAG, "Notification action opened: " + buttonId);
        // False leaves action button handling to the library's default behaviour.
        return false;
    }
}
