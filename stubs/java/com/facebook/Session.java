// Stand-in for the Facebook SDK 3.x Session (sign-in service): a session opens at once with a token
// made on this machine ("fb" + random hex, made once and kept, so it stands for this device's
// Facebook identity) and calls its status callbacks with OPENED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One static active session is shared, while each instance keeps its own callbacks, permissions
 * and state; every state change records the state, logs it and calls a copy of the callback list
 * on the calling thread with no exception, so a callback may remove itself while it is being
 * called.
 */
public class Session {

    private static final String TAG = "FacebookSession";
    private static final String PREFS = "com.facebook.session";
    private static final String KEY_TOKEN = "access_token";

    private static Session sActiveSession;

    private final Context mContext;
    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private final List<String> mPermissions = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Nothing of a session is kept in the saved state here, so there is none to restore.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
                                         Bundle bundle) {
        return null;
    }

    /**
     * allowLoginUI is ignored and a new session always opens; in the Facebook SDK, a call that
     * does not allow login UI opens only from a cached token and otherwise returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback, null);
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return mState;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest.mCallback, openRequest.mPermissions);
    }

    /**
     * The permissions are granted at once without asking the user, and the access token stays the
     * same.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPermissions.addAll(request.mPermissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * No login screen is started on this machine, so there is never a result for the session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions.clear();
        setState(SessionState.CLOSED);
    }

    private void open(StatusCallback callback, List<String> permissions) {
        addCallback(callback);
        if (permissions != null) {
            mPermissions.addAll(permissions);
        }
        mAccessToken = machineToken(mContext);
        setState(SessionState.OPENED);
    }

    private void setState(SessionState state) {
        mState = state;
        Log.i(TAG, "State " + state + (Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)
                ? ", token " + mAccessToken : "") + ", permissions " + mPermissions);
        for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }

    private static String machineToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder("fb");
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            token = builder.toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    public static final class OpenRequest {

        private StatusCallback mCallback;
        private List<String> mPermissions;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            mPermissions = Arrays.asList(permissions);
            return this;
        }
    }

    public static final class NewPermissionsRequest {

        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            mPermissions = Arrays.asList(permissions);
        }
    }
}
