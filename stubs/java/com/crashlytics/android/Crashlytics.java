// Stand-in for Crashlytics (crash-report service SDK), which no registry serves: accepts the calls
// and logs them with android.util.Log; getInstance() is never null.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics sInstance;

    public final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * The kit started by Fabric.with, or a default one when none was started yet.
     */
    public static Crashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new Crashlytics(new CrashlyticsCore.Builder().build());
        }
        return sInstance;
    }

    public static void log(int priority, String tag, String msg) {
        getInstance().core.log(priority, tag, msg);
    }

    @Override
    protected void onStart(Context context) {
        sInstance = this;
    }

    public static class Builder {

        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
