// Stand-in for the Facebook SDK 3.x WebDialog (sharing service): showing it completes it at once on
// this machine, handing the listener a Bundle with a "request" id made here.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

/**
 * The builder drops its Session argument, and show() never puts a window on screen or waits for
 * the user, so the listener never gets a cancel or an error.
 */
public class WebDialog extends Dialog {

    private static final String TAG = "WebDialog";

    private final Bundle mParams;
    private final OnCompleteListener mListener;

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        mParams = params;
        mListener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    @Override
    public void show() {
        Bundle values = new Bundle();
        values.putString("request", UUID.randomUUID().toString().replace("-", ""));
        Log.i(TAG, "Completed " + mParams + " with request " + values.getString("request"));
        if (mListener != null) {
            mListener.onComplete(values, null);
        }
    }

    public static class RequestsDialogBuilder {

        private final Context mContext;
        private final Bundle mParams;
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParams, mListener);
        }
    }
}
