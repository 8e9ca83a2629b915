// Stand-in for the Urban Airship SDK's PushMessage (push service), which no registry serves: wraps
// the push bundle of a push broadcast on this machine.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return mPushBundle;
    }

    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }
}
