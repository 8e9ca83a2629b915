/*
 * Email and password sign-in screen that can also start Facebook or Twitter login. doLogin checks
 * that both fields are filled, shows a progress dialog and posts signin. On success it stores the
 * user, access token and related state, then opens CreateAccountActivity for a first sign-in or
 * MainActivity otherwise, and finishes this activity. Failures are mapped by HTTP status to a
 * toast or an error dialog. Social logins come back through onActivityResult, where request codes
 * 0 and 1 are handed to SignupHelpers.postSocialLogin.
 */
package com.ixretro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.ActivitySkin;
import com.ixretro.MainActivity;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.LoginResponse;
import com.ixretro.components.login.SocialSettings;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.SignupHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.PushUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends LoginBaseActivity {

    private static String TAG = LoginActivity.class.getSimpleName();
    /**
     * Created in doLogin and dismissed in the signin callbacks. Exceptions from showing it in
     * doLogin, and from updating or dismissing it on success, are caught and ignored.
     */
    private ProgressDialog prog;
    private EditText passwordText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivitySkin.defaultSystemBarTint(this);
        ((TextView)findViewById(R.id.entry_header_text)).setText(R.string.login_title);

        passwordText = (EditText) findViewById(R.id.user_login_password);
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password field submits the form, whatever the action
                // id; a hardware key submits on its down event only.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // Passes the login button as the view; doLogin never reads its View argument.
                doLogin(findViewById(R.id.login_btn));
                return true;
            }
        });

        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same forgotten-password page as doForgottenPassword.
                SYUtils.startBrowser(LoginActivity.this, getString(R.string.url_forgot_password));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0: Facebook login, 1: Twitter login
        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
            // Logged in!
            SignupHelpers.postSocialLogin(this, requestCode);
            // Only a successful social login closes this screen; any other result leaves it open
            // for another try.
            finish();
        }
    }

    /**
     * Click handler for both social buttons, matched by view id. Request codes 1 (Twitter) and 0
     * (Facebook) are the ones onActivityResult accepts. The "social_login" flag is what
     * LoginFacebookActivity reads as isLogin.
     */
    public void doSocial(View v) {
        if (v.getId() == R.id.twitter_login) {
            Intent intent = new Intent(this, LoginTwitterActivity.class);
            intent.putExtra("social_login", true);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.fb_login) {
            Intent intent = new Intent(this, LoginFacebookActivity.class);
            intent.putExtra("social_login", true);
            startActivityForResult(intent, 0);
        }
    }

    public void doLogin(View v) {
        String email = ((EditText) findViewById(R.id.user_or_email)).getText().toString();
        String password = passwordText.getText().toString();
        // Empty fields stop here with a dialog, before any progress dialog or network request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            AlertDialog alert = SYUIUtils.newMessageDialog(this, "Error",
                    "Please fill out all fields to login.", "OK", 0);
            alert.show();
            return;
        }
        prog = SYUIUtils.newLoadingDialog(this, "Authenticating...");
        try { prog.show(); } catch (Exception e) { }
        postSignInRequest(email, password);
    }

    /**
     * Opens the same forgotten-password page as the button wired up in onCreate.
     */
    public void doForgottenPassword(View v) {
        SYUtils.startBrowser(this, getString(R.string.url_forgot_password));
    }

    private void postSignInRequest(String email, String password) {
        setProgressBarIndeterminateVisibility(true);
        RestClient.getUnauthApiService().signin(email, password, new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                SYUIUtils.hideSoftKeyboard(LoginActivity.this, passwordText);
                try { prog.setMessage("Success, logging in..."); } catch (Exception e) { }
                // All post-login steps share one try block. If any step throws, the steps after it
                // are skipped, the exception goes to Crashlytics, and navigation below still
                // happens.
                try {
                    SYState.trackEvent(LoginActivity.this, "Users", "Login", "Email");
                    UserState.setUser(LoginActivity.this, loginResponse.user);
                    UserState.setAccessToken(LoginActivity.this, loginResponse.access_token);
                    SYState.refreshUserFollowing(LoginActivity.this);
                    UserBlocking.refreshUserBlocking(LoginActivity.this);
                    // Read just below to choose the next screen.
                    SYState.initial_signin = loginResponse.initial_signin;
                    SocialSettings.update(LoginActivity.this);
                    PushUtils.registerDevice(LoginActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.getInstance().core.logException(e);
                }

                // if a new user go to creating activity
                if (SYState.initial_signin) {
                    Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of creating another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("is_first_login", true);
                    startActivity(intent);
                }
                try { prog.dismiss(); } catch (Exception e) { }
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                prog.dismiss();
                int status = RestResponseUtils.getStatusCode(error);
                // Status 0 is treated as a connection problem. The toast appears only when the
                // device reports no connection; otherwise nothing is shown.
                if (status == 0) {
                    if (!SYUtils.isConnected(LoginActivity.this)) {
                        Toast.makeText(LoginActivity.this,
                                "Please check your internet connection.", Toast.LENGTH_LONG).show();
                    }
                } else if (status == 400) {
                    LogUtils.d(TAG, "400 ERROR");
                    AlertDialog alert = SYUIUtils.newMessageDialog(LoginActivity.this, "Error",
                            "Sorry, there was an error logging in.", "OK", 0);
                    // The isFinishing check keeps the dialog from being shown on an activity that
                    // is closing.
                    if (!isFinishing()) alert.show();
                } else if (status == 401) {
                    LogUtils.d(TAG, "401 ERROR");
                    AlertDialog alert = SYUIUtils.newMessageDialog(LoginActivity.this, "Error",
                            "Email/password combination was incorrect.", "OK", 0);
                    if (!isFinishing()) alert.show();
                } else if (status == 412) {
                    AlertDialog alert = SYUIUtils.newMessageDialog(LoginActivity.this, "Error",
                            "Please verify this email address before logging in.", "OK", 0);
                    if (!isFinishing()) alert.show();
                } else {
                    AlertDialog alert = SYUIUtils.newMessageDialog(LoginActivity.this, "Error",
                            "Sorry, we couldn't log you in. Please try again later.", "OK", 0);
                    // Like the other branches, this one skips the dialog if the activity is
                    // finishing.
                    if (!isFinishing()) alert.show();
                    // Only unexpected statuses log the response body.
                    LogUtils.i(TAG, "FAILURE (" + status + "): " + RestResponseUtils.getBody(error));
                }
            }
        });
    }
}
