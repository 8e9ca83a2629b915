// Stand-in for the Urban Airship SDK's PushManager (push service), which no registry serves: keeps
// the push flags, alias and factory; the channel id (made on this machine once) and the sound and
// vibrate settings are kept in SharedPreferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFS = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_VIBRATE = "vibrate_enabled";

    private final SharedPreferences mPrefs;
    private boolean mChannelTagRegistrationEnabled = true;
    private boolean mPushEnabled;
    private boolean mUserNotificationsEnabled;
    private String mAlias;
    private NotificationFactory mNotificationFactory;

    public PushManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The channel id is a random UUID made here once and kept in preferences, unlike the Urban
        // Airship SDK, where it stays null until the channel is registered with its servers.
        if (mPrefs.getString(KEY_CHANNEL_ID, null) == null) {
            mPrefs.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public void setChannelTagRegistrationEnabled(boolean enabled) {
        mChannelTagRegistrationEnabled = enabled;
    }

    public void setPushEnabled(boolean enabled) {
        mPushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    boolean isPushEnabled() {
        return mPushEnabled;
    }

    boolean getUserNotificationsEnabled() {
        return mUserNotificationsEnabled;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        mNotificationFactory = factory;
    }

    NotificationFactory getNotificationFactory() {
        return mNotificationFactory;
    }

    public String getChannelId() {
        return mPrefs.getString(KEY_CHANNEL_ID, null);
    }

    public void setAlias(String alias) {
        // Only stores and logs the alias; the SDK also sends it with the channel registration.
        mAlias = alias;
        Log.i(TAG, "Alias: " + alias);
    }

    public boolean isSoundEnabled() {
        return mPrefs.getBoolean(KEY_SOUND, true);
    }

    public void setSoundEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public boolean isVibrateEnabled() {
        return mPrefs.getBoolean(KEY_VIBRATE, true);
    }

    public void setVibrateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }
}
