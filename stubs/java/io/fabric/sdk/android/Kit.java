// Stand-in for Fabric's Kit type (crash-report service SDK), which no registry serves: a kit that
// Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected abstract void onStart(Context context);
}
