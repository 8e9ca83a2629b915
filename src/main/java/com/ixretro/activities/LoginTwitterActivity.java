package com.ixretro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixretro.api.constants.ServiceEndpoints;
import com.ixretro.api.models.LoginResponse;
import com.ixretro.components.login.SocialSettings;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

import org.codehaus.jackson.JsonParseException;

/**
 * Go through the Twitter login procedure in a WebView. The login URL of our
 * server is loaded here so the request can be monitored and the callback
 * caught. This activity will close once it detects that the callback has
 * taken place.
 */
public class LoginTwitterActivity extends LoginBaseActivity {
    public static final String TAG = LoginTwitterActivity.class.getSimpleName();
    /**
     * The login URL already carries a query string, so every parameter added in onCreate starts
     * with "&".
     */
    private final static String URL_TWITTER_LOGIN = ServiceEndpoints.URI_BASE + "/oauth/twitter?secure_callback=true";
    private final static String URL_TWITTER_LOGIN_CALLBACK = ServiceEndpoints.URI_BASE + "/oauth/twitter/callback";
    private final static String URL_TWITTER_REDIRECT = "https://api.twitter.com/oauth/authenticate?";
    /**
     * This begins with URL_TWITTER_LOGIN_CALLBACK, so an error callback also passes that prefix
     * check and triggers the body read before the activity finishes.
     */
    private final static String URL_TWITTER_LOGIN_CALLBACK_ERROR = ServiceEndpoints.URI_BASE + "/oauth/twitter/callback?error_reason=";
    /**
     * Result code returned on any failure path; success returns Activity.RESULT_OK.
     */
    public final static int RES_CODE_LOGIN_ERROR = 1;
    private View loading;
    private WebView webView;

    private String currentUrl;

    private Context context;
    private boolean linkAccount = false;
    // Set only while the server's callback page is loaded and its body is being read.
    private volatile boolean awaitingLoginResponse = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_twitter);

        boolean isLogin = false;

        //Check incoming intent for instructions.
        if (getIntent().getExtras() != null) {
            // Linking sends the stored access token along so the server attaches Twitter to the
            // signed-in account instead of creating a session.
            linkAccount = getIntent().getBooleanExtra("link_account", false);
            isLogin = getIntent().getBooleanExtra("social_login", false);
        }
        // Set views.
        webView = (WebView) findViewById(R.id.webview);
        loading = findViewById(R.id.loading);
        context = this;

        // Enable JS
        webView.getSettings().setJavaScriptEnabled(true);
        // Give the host application a hook into parsing javascript
        webView.addJavascriptInterface(new LoginJavaScriptInterface(this), "HTMLOUT");
        // Maintains progress and webview state.
        webView.setWebViewClient(new MyWebViewClient(this));
        // Handle previous instance
        if (savedInstanceState != null) {
            // Restores the last URL that shouldOverrideUrlLoading recorded, so a recreated
            // activity resumes the flow where it was rather than restarting it.
            currentUrl = savedInstanceState.getString("url");
            webView.loadUrl(currentUrl);
        } else {
            currentUrl = URL_TWITTER_LOGIN;

            //Setup for an account link if applicable.
            if (linkAccount) {
                currentUrl += "&access_token=" + UserState.getAccessToken(this)
                        + "&signin=" + isLogin;
            } else {
                currentUrl += "&signin=" + isLogin;
            }
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentUrl may hold the link-account URL with the access token, and it is kept in the
        // saved state.
        outState.putString("url", currentUrl);
    }

    private class MyWebViewClient extends WebViewClient {
        private Activity activity;
        public MyWebViewClient(Activity activity) {
            this.activity = activity;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The callback page is hidden so the raw JSON body is never shown to the user while it
            // is read.
            if (url.startsWith(URL_TWITTER_LOGIN_CALLBACK)) {
               view.setVisibility(View.GONE);
            } else if (url.startsWith(URL_TWITTER_REDIRECT)) {
            }
            // Every navigation is routed through this WebView and recorded, which keeps currentUrl
            // usable for restoring the activity.
            currentUrl = url;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            LogUtils.i(TAG, "onLoadResource " + url);
            if (url.startsWith(URL_TWITTER_LOGIN_CALLBACK)) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Any new page clears the flag, so a body posted by a page other than the callback is
            // ignored.
            awaitingLoginResponse = false;
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loading.setVisibility(View.GONE);
            LogUtils.i(TAG, "Page finished loading url " + url);
            if (url.startsWith(URL_TWITTER_LOGIN_CALLBACK)) {
                // Parse the JSON we see in the response.
                awaitingLoginResponse = true;
                view.loadUrl("javascript:window.HTMLOUT.processHTML(document.body.innerHTML);");
            }
            // This check runs after the body read has been requested, so the activity may finish
            // while processHTML is still pending.
            if(url.startsWith(URL_TWITTER_LOGIN_CALLBACK_ERROR) && activity != null) {
                activity.setResult(RES_CODE_LOGIN_ERROR);
                activity.finish();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.e(TAG, "Received error.");
            loading.setVisibility(View.GONE);
            // This Toast runs before the null check that follows, so it uses activity as passed
            // in.
            Toast.makeText(activity, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            // Call error and close.
            if(activity != null) {
                activity.setResult(RES_CODE_LOGIN_ERROR);
                activity.finish();
            }
        }
    }

    private class LoginJavaScriptInterface {

        // Cached reference to Activity
        private Activity activity;

        public LoginJavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html) {
            // Only the body of the server's callback page is accepted.
            if (!awaitingLoginResponse) {
                return;
            }
            // Cleared at once so a second call for the same page is dropped.
            awaitingLoginResponse = false;
            // The response carries the access token, so only its size is logged.
            LogUtils.i(TAG, "Received login response of length " + (html == null ? 0 : html.length()));
            try {
                // Assume that html is json data if it is not empty.
                if (!html.isEmpty()) {
                // Strip any leftover HTML tags.
                String newHtml = html.replaceAll("<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "");
                newHtml = newHtml.replaceAll("</pre", "");
                // Nothing was stripped, so this isn't the expected response.
                if(newHtml.equals(html)) {
                    setResult(RES_CODE_LOGIN_ERROR);
                    finish();
                    return;
                }
                // A parse failure means an error page was returned instead of JSON.
                try {
                    // Global user state is changed only after the whole body parses, so a bad
                    // response leaves the stored login untouched.
                    LoginResponse response = SYState.mapper.readValue(newHtml, LoginResponse.class);
                    // Set global variables.
                    UserState.setUser(activity, response.user);
                    UserState.setAccessToken(activity, response.access_token);
                    SYState.refreshUserFollowing(activity);
                    UserBlocking.refreshUserBlocking(activity);
                    SYState.initial_signin = response.initial_signin;
                    // Track signup event
                    if (SYState.initial_signin) {
                        SYState.trackEvent(LoginTwitterActivity.this, "Users", "Signup", "Twitter");
                    } else {
                        SYState.trackEvent(LoginTwitterActivity.this, "Users", "Login", "Twitter");
                    }
                    // Records Twitter as the login method for the rest of the app.
                    SYState.loggedInAs = 2;

                    //Update the state social
                    SocialSettings.update(context);

                    if (SYState.initial_signin) {
                        //Initial signup w/ Twitter auto sync to share yaps.
                        SYState.setTwitterSynced(context, true);
                    }
                    setResult(Activity.RESULT_OK);
                } catch (JsonParseException e) {
                    //In the case that there is an error report it and clear the state.
                    String errMsg = newHtml.replaceAll(">", "");
                    // Only a plain error text is toasted; a full HTML error page with a heading is
                    // not shown.
                    if(!newHtml.contains("<h1>")) {
                        //Toast the user the Twitter error.
                        Toast.makeText(LoginTwitterActivity.this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    // Clears any partial Twitter login state so the next attempt starts fresh.
                    SYState.logoutTwitter(LoginTwitterActivity.this);
                    setResult(RES_CODE_LOGIN_ERROR);
                }
            } else {
                //html response was empty assume they just linked their account. Set the flag
                //which will prompt us to send the state values to server on next restart.
                    SYState.setTwitterSynced(context, true);
                    setResult(Activity.RESULT_OK);
                }
                // Reached on both the parsed and the empty-body paths, but skipped when the early
                // return above is taken.
                finish();
            } catch (Throwable t) {
                t.printStackTrace();
                LogUtils.e(TAG, "Error using LoginJavaScriptInterface. ERROR: " + t.getMessage());
                // Call error and close.
                if(activity != null) {
                    activity.setResult(RES_CODE_LOGIN_ERROR);
                    activity.finish();
                }
            }
        }
    }
}
