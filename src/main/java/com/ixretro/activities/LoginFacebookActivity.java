/*
 * Runs the Facebook SDK login, then trades the Facebook token with the app's API. By default this
 * signs the user in or up; when "link_account" is set, it links Facebook to the current account
 * instead. onCreate makes sure an active session exists and opens it. SessionStatusCallback reacts
 * to state changes: it finishes on a closed state and calls getUserFromFacebookSession once the
 * session opens with a token. The result code reports the outcome: RESULT_OK on success,
 * RESULT_CANCELED on a cancel and RES_CODE_LOGIN_ERROR for other failures. The callback is
 * attached in onStart and removed in onStop.
 */
package com.ixretro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.LoginResponse;
import com.ixretro.components.login.SocialSettings;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFacebookActivity extends LoginBaseActivity {
    public static final String TAG = LoginFacebookActivity.class.getSimpleName();
    /**
     * Result code returned for any failed login or link other than a user cancel.
     */
    public static final int RES_CODE_LOGIN_ERROR = 1;
    public static final int RES_CODE_NEED_FALLBACK = 2;

    /**
     * linkAccount chooses the link request over sign-in, and isLogin is passed on to
     * getFacebookUser. Both stay false when the intent has no extras.
     */
    private boolean linkAccount = false;
    private boolean isLogin = false;
    /**
     * One callback instance is used for restore, open requests and onStart/onStop, so
     * removeCallback removes the same object that was added.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_facebook);
        if (getIntent().getExtras() != null) {
            linkAccount = getIntent().getBooleanExtra("link_account",false);
            isLogin = getIntent().getBooleanExtra("social_login",false);
        }

        // start Facebook Login
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // An existing active session is reused as it is; the setup below runs only when there is
        // none.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // After the activity is recreated, the session is restored from the saved bundle
                // before falling back to a new one.
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // A session that loaded a cached token is opened right away, without the permission
            // list that openSession requests.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
        // Runs on every create, even when the cached-token branch above has already started
        // opening the session.
        openSession();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When there is no active session, the NullPointerException is caught and ignored, so
        // onStart and onStop do not fail without a session.
        try {
            Session.getActiveSession().addCallback(statusCallback);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Session.getActiveSession().removeCallback(statusCallback);
        } catch (NullPointerException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the session first so the SDK can complete its login flow and
        // notify statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        // Any non-OK result from the Facebook login screen ends this activity, with RESULT_CANCELED
        // for a cancel and the error code otherwise, even after passing the result to the session.
        if (resultCode != RESULT_OK) {
            setResult(resultCode == RESULT_CANCELED ? RESULT_CANCELED : RES_CODE_LOGIN_ERROR);
            finish();
        }
    }

    private void openSession() {
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed gets a read request for basic_info, email
        // and user_likes. An opened or closed one goes through openActiveSession with the login UI
        // allowed.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setPermissions("basic_info", "email", "user_likes");
            session.openForRead(openRequest.setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    private void getUserFromFacebookSession() {
        // This is the Facebook token, which the API calls below take in exchange for or alongside
        // the app's own token.
        final String accessToken = Session.getActiveSession().getAccessToken();

        if (linkAccount) {
            // Linking sends both the app's access token and the Facebook token. On success only
            // handleJoinResponse runs, so the stored user and token stay unchanged.
            RestClient.getUnauthApiService().linkFacebookUser(UserState.getAccessToken(), accessToken,
                    new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            handleJoinResponse();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            final int statusCode = RestResponseUtils.getStatusCode(error);
                            // A status of 200 on the failure path gets the same handling as
                            // success: Facebook is marked synced and RESULT_OK is returned.
                            if (statusCode == 200) {
                                handleJoinResponse();
                                setResult(RESULT_OK);
                                finish();
                            } else if (statusCode == 409) {
                                SYUIUtils.newMessageDialog(LoginFacebookActivity.this,
                                        getString(R.string.dialog_title_already_linked),
                                        getString(R.string.dialog_text_fb_already_linked),
                                        "OK",
                                        0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                setResult(RES_CODE_LOGIN_ERROR);
                                                finish();
                                            }
                                        }).show();
                            } else {
                                setResult(RES_CODE_LOGIN_ERROR);
                                finish();
                            }
                        }
                    }
            );
        } else {
            RestClient.getUnauthApiService().getFacebookUser(accessToken, isLogin, new Callback<LoginResponse>() {
                @Override
                public void success(LoginResponse loginResponse, Response response) {
                    handleResponse(loginResponse);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // When the error has no cause, the NullPointerException is swallowed so
                        // the logging step never blocks the result below.
                        Log.e(TAG, "Facebook probs: " + error.getCause().toString());
                    } catch (NullPointerException e) {
                    }
                    if (RestResponseUtils.getStatusCode(error) == 401) {
                        // For a 401 the server's response body becomes the dialog text, and the
                        // activity finishes with the error code after OK.
                        SYUIUtils.newMessageDialog(LoginFacebookActivity.this,
                                "Error",
                                RestResponseUtils.getBody(error),
                                "OK",
                                0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        setResult(RES_CODE_LOGIN_ERROR);
                                        finish();
                                    }
                                }).show();
                    } else {
                        setResult(RES_CODE_LOGIN_ERROR);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Stores the signed-in user and app token, refreshes the follow and block lists, and tracks a
     * signup or a login depending on initial_signin.
     */
    private void handleResponse(LoginResponse loginResponse) {
        UserState.setUser(this, loginResponse.user);
        UserState.setAccessToken(this, loginResponse.access_token);
        SYState.refreshUserFollowing(this);
        UserBlocking.refreshUserBlocking(this);
        SYState.initial_signin = loginResponse.initial_signin;
        if (SYState.initial_signin) {
            SYState.trackEvent(this, "Users", "Signup", "Facebook");
        } else {
            SYState.trackEvent(this, "Users", "Login", "Facebook");
        }
        SYState.loggedInAs = 1;
        SocialSettings.update(this);
        SYState.setFacebookSynced(this, true);
    }

    private void handleJoinResponse() {
        SYState.setFacebookSynced(this, true);
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            switch (state) {
                case CLOSED_LOGIN_FAILED:
                case CLOSED:
                    // Both closed states share this branch. Only CLOSED is logged here;
                    // CLOSED_LOGIN_FAILED is logged in the else below unless it was a cancel.
                    if (state == SessionState.CLOSED) {
                        LogUtils.i(TAG, "State: closed");
                    }
                    if (exception != null
                            && exception.getClass() == FacebookOperationCanceledException.class) {
                        setResult(RESULT_CANCELED);
                    } else {
                        LogUtils.i(TAG, "State: closed login failed: " +
                                (exception != null ? exception.toString() : "null exception"));
                        setResult(RES_CODE_LOGIN_ERROR);
                    }
                    // Every closed state ends the activity, with the result set just above.
                    finish();
                    break;
                case OPENED:
                    LogUtils.i(TAG, "State: opened");
                    // Exchange the Facebook token for an app user via the API.
                    if (!(exception == null)) {} else if (session.getAccessToken() == null || session.getAccessToken().isEmpty()){} else {
                        getUserFromFacebookSession();
                    }
                    break;
                // OPENING is only logged; any other state falls through the switch with no action.
                case OPENING:
                    LogUtils.i(TAG, "State: opening");
                    break;
            }
        }
    }
}
