/*
 * Sets up process-wide services once when the app starts: crash reporting, an OkHttp-backed
 * handler for every java.net.URL connection, the app's stored state and user agent, and Urban
 * Airship push. SYState is initialised before the user agent update and before the push callback
 * registers the device. The push manager is configured only inside onAirshipReady, after takeOff
 * has finished.
 */
package com.ixretro;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixretro.core.SYState;
import com.ixretro.helpers.SYNotificationFactory;
import com.ixretro.utils.PushUtils;
import com.ixretro.v2.BuildConfig;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import io.fabric.sdk.android.Fabric;

import java.net.URL;

public class IxreTroApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // set transport
        OkHttpClient okHttpClient = new OkHttpClient();
        // The JVM accepts this factory only once; a second call throws an Error, so it belongs in
        // onCreate and nowhere else.
        URL.setURLStreamHandlerFactory(new OkUrlFactory(okHttpClient));

        SYState.initState(this);

        // set user agent
        SYState.updateUserAgent(this);

        // Urban Airship
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        // Airship picks the production key pair only when the build is not flagged as a dev
        // environment; otherwise it uses the development pair.
        options.inProduction = !BuildConfig.DEV_ENV;
        options.gcmSender = "YOUR_GCM_SENDER_ID";
        options.productionAppKey = "YOUR_PRODUCTION_APP_KEY";
        options.productionAppSecret = "YOUR_PRODUCTION_APP_SECRET";
        options.developmentAppKey = "YOUR_DEVELOPMENT_APP_KEY";
        options.developmentAppSecret = "YOUR_DEVELOPMENT_APP_SECRET";

        UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                PushManager pushManager = airship.getPushManager();
                // Push is enabled with channel tag registration off, and notifications are built
                // by the app's own factory, before the device is registered.
                pushManager.setChannelTagRegistrationEnabled(false);
                pushManager.setPushEnabled(true);
                pushManager.setUserNotificationsEnabled(true);
                pushManager.setNotificationFactory(new SYNotificationFactory(IxreTroApplication.this));
                PushUtils.registerDevice(IxreTroApplication.this);
            }
        });

    }
}
