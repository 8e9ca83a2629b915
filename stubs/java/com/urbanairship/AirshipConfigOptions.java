// Stand-in for the Urban Airship SDK (push service), which no registry serves: the options the app
// sets before takeOff; kept by UAirship, nothing is sent anywhere.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public boolean inProduction;
    public String gcmSender;
    public String productionAppKey;
    public String productionAppSecret;
    public String developmentAppKey;
    public String developmentAppSecret;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
