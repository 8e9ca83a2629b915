// Stand-in for Google Analytics' Tracker (analytics service, Google's own repository only): logs
// each hit with android.util.Log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final String mConfigName;

    Tracker(GoogleAnalytics analytics, String configName) {
        mAnalytics = analytics;
        mConfigName = configName;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(TAG, mConfigName + ": auto activity tracking " + enabled);
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.d(TAG, mConfigName + ": exception reporting " + enabled);
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, mConfigName + (mAnalytics.mDryRun ? " (dry run)" : "") + " hit: " + params);
    }
}
