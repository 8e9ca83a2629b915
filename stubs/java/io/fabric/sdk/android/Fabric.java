// Stand-in for Fabric (crash-report service SDK), which no registry serves: starts the given kits
// on this machine and logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.i(TAG, "Started kit " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
