// Stand-in for CrashlyticsCore (crash-report service SDK), which no registry serves: reports go to
// android.util.Log; crash() throws as a crash would.
package com.crashlytics.android.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * getInstance hands back the core of the shared Crashlytics kit, and the disabled flag set through
 * Builder changes only the wording of a logged exception.
 */
public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public static CrashlyticsCore getInstance() {
        return Crashlytics.getInstance().core;
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception" + (mDisabled ? " (reporting disabled)" : ""), throwable);
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }

    public void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }

    public void setUserName(String name) {
        Log.d(TAG, "User name: " + name);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    public static class Builder {

        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
