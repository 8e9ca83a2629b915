// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (sign-in and sharing service): share dialogs
// complete at once on this machine, so the lifecycle calls have nothing to carry.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private static final String TAG = "UiLifecycleHelper";

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        Log.d(TAG, "Dialog call " + pendingCall + " already complete");
    }
}
