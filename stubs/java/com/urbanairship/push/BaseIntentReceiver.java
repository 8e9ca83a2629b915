// Stand-in for the Urban Airship SDK's BaseIntentReceiver (push service), which no registry serves.
// A push on this machine is a broadcast Intent with one of the ACTION_* constants below; onReceive
// builds the PushMessage, has the app's NotificationFactory make the notification, posts it and
// dispatches to the subclass callbacks.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.NotificationFactory;

/**
 * onReceive reads the push bundle once, using an empty Bundle when it is absent, and reads the
 * notification id, using -1 when it is absent, then routes by action. A received push is dropped
 * when push is off. It goes to onBackgroundPushReceived when user notifications are off or no
 * factory is set. Otherwise it is posted with a tap intent that broadcasts the opened action back
 * here. When an open callback returns false, the app's launcher activity starts; for a button tap
 * this happens only when isForeground is true, and a missing foreground extra counts as true.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "BaseIntentReceiver";

    /** A push arrived; extra EXTRA_PUSH_BUNDLE holds its bundle. */
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    /** A posted notification was tapped; extras EXTRA_PUSH_BUNDLE and EXTRA_NOTIFICATION_ID. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    /** A notification button was tapped; also EXTRA_NOTIFICATION_BUTTON_ID and EXTRA_NOTIFICATION_BUTTON_FOREGROUND. */
    public static final String ACTION_NOTIFICATION_ACTION_OPENED = "com.urbanairship.push.ACTION_OPENED";
    /** The channel registration finished; extra EXTRA_CHANNEL_ID, or EXTRA_ERROR true when it failed. */
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";

    public static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";

    private static final String NOTIFICATION_CHANNEL = "com.urbanairship.default";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle pushBundle = intent.getBundleExtra(EXTRA_PUSH_BUNDLE);
        PushMessage message = new PushMessage(pushBundle != null ? pushBundle : new Bundle());
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

        if (ACTION_PUSH_RECEIVED.equals(action)) {
            handlePush(context, message);
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            if (!onNotificationOpened(context, message, notificationId)) {
                launchApp(context);
            }
        } else if (ACTION_NOTIFICATION_ACTION_OPENED.equals(action)) {
            String buttonId = intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID);
            boolean isForeground = intent.getBooleanExtra(EXTRA_NOTIFICATION_BUTTON_FOREGROUND, true);
            if (!onNotificationActionOpened(context, message, notificationId, buttonId, isForeground) && isForeground) {
                launchApp(context);
            }
        } else if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
            if (intent.getBooleanExtra(EXTRA_ERROR, false) || channelId == null) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, channelId);
            }
        }
    }

    /**
     * Here the receiver itself asks the app's NotificationFactory for the notification and posts
     * it. In the Urban Airship SDK, the library posts the notification before the received
     * broadcast reaches the receiver, so onPushReceived only learns its id.
     */
    private void handlePush(Context context, PushMessage message) {
        PushManager pushManager = UAirship.shared().getPushManager();
        if (!pushManager.isPushEnabled()) {
            Log.i(TAG, "Push disabled, dropping push " + message.getPushBundle());
            return;
        }
        NotificationFactory factory = pushManager.getNotificationFactory();
        if (!pushManager.getUserNotificationsEnabled() || factory == null) {
            onBackgroundPushReceived(context, message);
            return;
        }

        int notificationId = factory.getNextId(message);
        Notification notification = factory.createNotification(message, notificationId);
        if (notification != null) {
            if (notification.contentIntent == null) {
                Intent opened = new Intent(ACTION_NOTIFICATION_OPENED)
                        .setPackage(context.getPackageName())
                        .putExtra(EXTRA_PUSH_BUNDLE, message.getPushBundle())
                        .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
                notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26 && notification.getChannelId() == null) {
                // Notifications built without a channel are not shown from Android 8 on.
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                notification = Notification.Builder.recoverBuilder(context, notification)
                        .setChannelId(NOTIFICATION_CHANNEL).build();
            }
            manager.notify(notificationId, notification);
        }
        onPushReceived(context, message, notificationId);
    }

    private void launchApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
                                                          String buttonId, boolean isForeground);
}
