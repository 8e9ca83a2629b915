// Stand-in for the Urban Airship SDK (push service), which no registry serves: takeOff makes a push
// channel on this machine, reports ready and broadcasts the channel registration to the app's
// BaseIntentReceiver, so the push jobs run through the app's own code.
package com.urbanairship;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static final String TAG = "UAirship";

    private static UAirship sShared;

    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(Application application, AirshipConfigOptions options) {
        mOptions = options;
        mPushManager = new PushManager(application);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        sShared = new UAirship(application, options);
        Log.i(TAG, "Take off (" + (options.inProduction ? "production" : "development")
                + "), channel " + sShared.mPushManager.getChannelId());
        if (callback != null) {
            callback.onAirshipReady(sShared);
        }

        Intent intent = new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED)
                .setPackage(application.getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, sShared.mPushManager.getChannelId());
        application.sendBroadcast(intent);
    }

    public static UAirship shared() {
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
