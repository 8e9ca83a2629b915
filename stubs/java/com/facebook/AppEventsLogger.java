// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): app activation is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context, String applicationId) {
        Log.d(TAG, "App activated for " + applicationId);
    }
}
