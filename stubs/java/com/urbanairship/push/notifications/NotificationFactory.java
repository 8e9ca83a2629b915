// Stand-in for the Urban Airship SDK's NotificationFactory (push service), which no registry
// serves: the app's subclass builds the notification that BaseIntentReceiver posts.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

    private final Context mContext;

    public NotificationFactory(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract Notification createNotification(PushMessage message, int notificationId);

    public abstract int getNextId(PushMessage message);
}
