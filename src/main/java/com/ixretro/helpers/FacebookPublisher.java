/*
 * Gets the "publish_stream" permission for the active Facebook SDK session, and opens a new
 * session with login UI when none is active. Whether the permission is held is read from a static
 * local list, not from the session. Only the open-session callback adds to that list, and the list
 * is cleared whenever the session has no access token.
 */
package com.ixretro.helpers;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ixretro.utils.LogUtils;

import java.util.ArrayList;

public class FacebookPublisher {

    private static final String TAG = FacebookPublisher.class.getSimpleName();

    private static ArrayList<String> permissions = new ArrayList<String>();

    public static void requestPublishPermission(final Activity context) {
        Session mFacebookSession = Session.getActiveSession();

        if (mFacebookSession != null) {
            if (mFacebookSession.isOpened() && !mFacebookSession.isClosed()) {
                if (!alreadyHasPermission(mFacebookSession)) {
                    try {
                        // If the request throws UnsupportedOperationException, it is only logged
                        // and no permission is recorded.
                        mFacebookSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(context, "publish_stream"));
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e(TAG, "UnsupportedOperationException: session already has a pending request.");
                    }
                } else {
                    // This branch runs when the local list already holds the permission. Nothing
                    // is requested.
                    LogUtils.e(TAG, "Opened, without publish permissions.");
                }
            } else {
                LogUtils.e(TAG, "Not opened!");
            }
        } else {
            openNewSession(context);
        }
    }

    private static boolean alreadyHasPermission(Session session) {
        // Without a token, any permission recorded earlier is dropped, so the next request asks
        // again.
        if (session.getAccessToken() == null) {
            permissions.clear();
            return false;
        }

        return permissions.contains("publish_stream");
    }

    public static boolean alreadyHasPermission() {
        Session session = Session.getActiveSession();
        // Returns false when there is no active session.
        return session != null && alreadyHasPermission(session);
    }

    private static void openNewSession(final Activity context) {
        // The true argument allows the login UI to be shown.
        Session.openActiveSession(context, true, new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                // Only OPENED is handled. Every other state is ignored.
                switch (state) {
                    case OPENED:
                        if (!alreadyHasPermission(session)) {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(context, "publish_stream"));
                            // The permission is recorded as soon as it is requested, without
                            // waiting for the user's answer.
                            permissions.add("publish_stream");
                        }
                        break;
                }
            }
        });
    }

    public static Session getSession(Activity activity) {
        Session session = Session.getActiveSession();

        // Registers the new session as active, so later getActiveSession calls return it.
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }

        return session;
    }
}
