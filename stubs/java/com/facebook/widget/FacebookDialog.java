// Stand-in for the Facebook SDK 3.x FacebookDialog (sharing service): a share completes at once on
// this machine and is only logged.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FacebookDialog {

    private static final String TAG = "FacebookDialog";

    private final String mLink;

    private FacebookDialog(String link) {
        mLink = link;
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    public PendingCall present() {
        Log.i(TAG, "Shared link " + mLink);
        return new PendingCall();
    }

    public static class ShareDialogBuilder {

        private String mLink;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            mLink = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(mLink);
        }
    }
}
