/*
 * Drives the app's account flows end to end under Robolectric, clicking real views and checking
 * both the screens that open and the replacement server's store through Backend. The public static
 * helpers landing, signIn, signedIn and relaunched each start from a fresh launcher activity, and
 * other tests such as StartTest reuse them. Each step hands the next Intent that Screens reports
 * to Screens.open, so the flows depend on that order. The tests share server state, so each makes
 * its names with Backend.uniqueName to keep users apart. Sign-outs go through
 * SYState.forceLogoutAsync, and each test waits until UserState reports no user before it starts
 * the next flow.
 */
package com.ixretro.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixretro.Backend;
import com.ixretro.MainActivity;
import com.ixretro.Screens;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs after every test. It clears the spinner property that the follow-request test sets, so
     * the property does not carry into later tests in the same JVM.
     */
    @After
    public void settle() {
        Screens.settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts the app from its launcher, signed out: returns the Landing screen it shows. */
    public static Activity landing() {
        // A MAIN/LAUNCHER intent, as the home screen sends, so IxreTroActivity chooses its next
        // screen the way it does on a real start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(IxreTroActivity.class, launch).setup();
        Intent next = Screens.nextStarted(10000);
        // With no user signed in, the launcher has to route to LandingActivity; any other next
        // screen fails the test here, before the caller clicks anything.
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        return Screens.open(next);
    }

    /**
     * Each call launches the app again from scratch and then clicks the given Landing button id,
     * such as landing_login_btn or landing_signup_btn. It returns whatever screen that click
     * opens.
     */
    static Activity fromLanding(int button) {
        landing().findViewById(button).performClick();
        return Screens.open(Screens.nextStarted(2000));
    }

    /** Signs in through Landing and LoginActivity; returns the screen that opens next. */
    public static Activity signIn(String login, String password) {
        // The login form is reached the way a user reaches it, through Landing, so the launcher
        // and Landing routing are exercised on every sign-in.
        Activity screen = fromLanding(R.id.landing_login_btn);
        ((EditText) screen.findViewById(R.id.user_or_email)).setText(login);
        ((EditText) screen.findViewById(R.id.user_login_password)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        // The caller casts the result to the screen it expects, for example MainActivity in
        // signedIn, so a failed sign-in surfaces as a ClassCastException or a timeout.
        return Screens.open(Screens.nextStarted(10000));
    }

    /** A verified user, signed in: returns the main screen once its first requests are answered. */
    public static MainActivity signedIn(String name) throws Exception {
        // The password here must match the one signIn is given on the next line. The account is
        // created already verified, so sign-in does not stop at the verify-email dialog.
        Backend.verifiedUser(name, "secret1");
        MainActivity main = (MainActivity) signIn(name, "secret1");
        // Waits for the main screen's first requests, so callers can read UserState and the access
        // token at once.
        Screens.settle();
        return main;
    }

    /** Starts the app again from its launcher: returns the main screen it lands on. */
    public static MainActivity relaunched() {
        // Nothing asserts the class here; Screens.open is generic, so a launcher that routes
        // anywhere other than MainActivity fails on the cast at the call site.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(IxreTroActivity.class, launch).setup();
        return Screens.open(Screens.nextStarted(10000));
    }

    private static Activity settings(MainActivity main) {
        // Clicking the item on the shadow calls the activity's options-menu handler as a real tap
        // would, without a visible action bar.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return Screens.open(Screens.nextStarted(2000));
    }

    /**
     * Reads the user's settings straight from the server, with the access token passed in the
     * query string.
     */
    private static Map<String, Object> serverSettings(String token) throws Exception {
        return Backend.call("GET", "/api/v3/user/settings?access_token=" + token, null);
    }

    @Test
    public void signInWithUsernameOpensMainAndForgotPasswordOpensTheBrowser() throws Exception {
        // Forgot password is checked first because the same login screen is reused for the sign-in
        // below.
        Activity login = fromLanding(R.id.landing_login_btn);
        login.findViewById(R.id.forgot_password_button).performClick();
        Intent browser = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent has to carry exactly the URL held in the url_forgot_password string
        // resource.
        assertEquals(login.getString(R.string.url_forgot_password), browser.getDataString());

        String name = Backend.uniqueName("ann");
        Backend.verifiedUser(name, "secret1");
        // The name is upper-cased for sign-in, so the test passes only if the sign-in path matches
        // usernames regardless of case.
        Activity main = signIn(name.toUpperCase(), "secret1");
        assertEquals(MainActivity.class, main.getClass());
        assertFalse(main.isFinishing());
        assertEquals(name, UserState.getUser(main).getUsername());
    }

    @Test
    public void signInSaysWhatIsWrong() throws Exception {
        String name = Backend.uniqueName("bob");
        Backend.verifiedUser(name, "secret1");
        Activity login = fromLanding(R.id.landing_login_btn);
        login.findViewById(R.id.login_btn).performClick();
        // Nothing has been typed yet, so this dialog has to appear without any server reply.
        assertTrue(Screens.dialogText().contains("Please fill out all fields"));

        ((EditText) login.findViewById(R.id.user_or_email)).setText(name);
        ((EditText) login.findViewById(R.id.user_login_password)).setText("wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        Screens.waitUntil("the 401 dialog", 10000, () -> Screens.dialogText().contains("combination was incorrect"));

        String unverified = Backend.uniqueName("cid");
        // An account created through /signup alone is left unverified, which produces the 412
        // answer.
        Backend.call("POST", "/signup", "email_address=" + unverified + "@example.com&password=secret1&user_name=" + unverified);
        ((EditText) login.findViewById(R.id.user_or_email)).setText(unverified);
        ((EditText) login.findViewById(R.id.user_login_password)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();
        Screens.waitUntil("the 412 dialog", 10000, () -> Screens.dialogText().contains("verify this email"));
    }

    @Test
    public void facebookSignsUpThenSignsInTheSameFacebookUser() {
        Activity signup = fromLanding(R.id.landing_signup_btn);
        signup.findViewById(R.id.fb_login).performClick();
        Intent facebook = Screens.nextStarted(2000);
        Activity facebookScreen = Screens.open(facebook);
        Screens.waitUntil("the Facebook sign-up", 10000, facebookScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(facebookScreen).getResultCode());
        // Robolectric does not pass a finished activity's result back by itself, so the result is
        // handed to the sign-up screen's onActivityResult by hand.
        shadowOf(signup).receiveResult(facebook, Activity.RESULT_OK, null);
        Intent onboarding = Screens.nextStarted(2000);
        assertEquals(CreateAccountActivity.class.getName(), onboarding.getComponent().getClassName());
        // A social sign-up opens CreateAccountActivity in its onboarding_social mode rather than
        // the email form.
        assertTrue(onboarding.getBooleanExtra("onboarding_social", false));
        String userId = UserState.getUser(signup).getId();
        SYState.forceLogoutAsync(signup);
        Screens.waitUntil("the sign-out", 5000, () -> UserState.getUser(signup) == null);

        Activity login = fromLanding(R.id.landing_login_btn);
        login.findViewById(R.id.fb_login).performClick();
        facebook = Screens.nextStarted(2000);
        facebookScreen = Screens.open(facebook);
        Screens.waitUntil("the Facebook sign-in", 10000, facebookScreen::isFinishing);
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        assertEquals(userId, UserState.getUser(login).getId());
    }

    /** Plays the Twitter page's part: the server's callback body reaches the activity's JavaScript interface. */
    private static void authorizeTwitter(Activity twitterScreen, String handle) throws Exception {
        WebView webView = twitterScreen.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        String page = shadow.getLastLoadedUrl();
        assertTrue(page, page.startsWith(Backend.base() + "/oauth/twitter?"));
        // The query of the authorize URL is passed on unchanged, and the handle is added to it, so
        // the callback can connect this request to the given handle.
        String query = page.substring(page.indexOf('?') + 1);
        String callback = Backend.base() + "/oauth/twitter/callback?" + query + "&handle=" + handle;
        // Backend.text takes a path, so the base URL is cut off the full callback URL.
        String body = Backend.text(callback.substring(Backend.base().length()));
        shadow.getWebViewClient().onPageFinished(webView, callback);
        Object bridge = shadow.getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        // getMethod finds only public methods, but the bridge's class may not be public to this
        // package; without setAccessible the invoke call could throw IllegalAccessException.
        processHtml.setAccessible(true);
        // An empty body is passed as an empty string. Otherwise the body is wrapped in a pre
        // element, the form in which the HTML of a plain-text page carries it.
        processHtml.invoke(bridge, body.isEmpty() ? ""
                : "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + body + "</pre>");
    }

    @Test
    public void twitterSignsUpANewUserAndSignsInAKnownOne() throws Exception {
        String handle = Backend.uniqueName("tweeter");
        Activity login = fromLanding(R.id.landing_login_btn);
        login.findViewById(R.id.twitter_login).performClick();
        Intent twitter = Screens.nextStarted(2000);
        Activity twitterScreen = Screens.open(twitter);
        authorizeTwitter(twitterScreen, handle);
        assertTrue(twitterScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(twitterScreen).getResultCode());
        shadowOf(login).receiveResult(twitter, Activity.RESULT_OK, null);
        assertEquals(CreateAccountActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        assertEquals(handle, UserState.getUser(login).getUsername());
        // The new user's Twitter link is also recorded on the device.
        assertTrue(SYState.isTwitterSynced(login));

        String userId = UserState.getUser(login).getId();
        SYState.forceLogoutAsync(login);
        Screens.waitUntil("the sign-out", 5000, () -> UserState.getUser(login) == null);
        Activity again = fromLanding(R.id.landing_login_btn);
        again.findViewById(R.id.twitter_login).performClick();
        Intent known = Screens.nextStarted(2000);
        authorizeTwitter(Screens.open(known), handle);
        shadowOf(again).receiveResult(known, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        assertEquals(userId, UserState.getUser(again).getId());
    }

    @Test
    public void emailSignUpShowsTheProfileStepAndNamesAConflict() throws Exception {
        String name = Backend.uniqueName("dee");
        Activity create = fromLanding(R.id.landing_signup_btn);
        create.findViewById(R.id.email_login).performClick();
        create = Screens.open(Screens.nextStarted(2000));
        ((EditText) create.findViewById(R.id.email_address)).setText(name + "@example.com");
        ((EditText) create.findViewById(R.id.username)).setText(name);
        ((EditText) create.findViewById(R.id.password)).setText("secret1");
        create.findViewById(R.id.next_text).performClick();
        // create is reassigned above, so a lambda cannot capture it; step1 is a final alias for
        // the wait and the sign-out check.
        Activity step1 = create;
        Screens.waitUntil("the profile step", 10000,
                () -> step1.findViewById(R.id.create_profile).getVisibility() == View.VISIBLE);
        assertEquals(name, UserState.getUser(create).getUsername());

        SYState.forceLogoutAsync(create);
        Screens.waitUntil("the sign-out", 5000, () -> UserState.getUser(step1) == null);
        Activity again = fromLanding(R.id.landing_signup_btn);
        again.findViewById(R.id.email_login).performClick();
        Activity second = Screens.open(Screens.nextStarted(2000));
        ((EditText) second.findViewById(R.id.email_address)).setText(Backend.uniqueName("other") + "@example.com");
        ((EditText) second.findViewById(R.id.username)).setText(name);
        ((EditText) second.findViewById(R.id.password)).setText("secret1");
        second.findViewById(R.id.next_text).performClick();
        // The username is taken but the email is new, so the dialog has to name the username.
        Screens.waitUntil("the username conflict", 10000, () -> Screens.dialogText().contains("Username Taken"));
        ((EditText) second.findViewById(R.id.email_address)).setText(name + "@example.com");
        ((EditText) second.findViewById(R.id.username)).setText(Backend.uniqueName("other"));
        second.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the email conflict", 10000, () -> Screens.dialogText().contains("Email in Use"));
    }

    @Test
    public void logOutFromSettingsEndsTheSessionAndAGoneUserIsSignedOut() throws Exception {
        MainActivity main = signedIn(Backend.uniqueName("eve"));
        String token = UserState.getAccessToken(main);
        Activity settings = settings(main);
        Screens.click(settings, "Log Out");
        assertEquals(IxreTroActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        // The server deletes the token on its own schedule, so the test waits for it rather than
        // asserting at once.
        Screens.waitUntil("the server to end the session", 10000,
                () -> Backend.store().byToken(token) == null);
        assertNull(UserState.getUser(settings));

        MainActivity second = signedIn(Backend.uniqueName("fay"));
        String secondToken = UserState.getAccessToken(second);
        // Clearing the cached user while the main screen is open stands in for a user the device
        // lost; leaving and returning runs the screen's pause and resume.
        UserState.setUser(second, null);
        Screens.leaveAndReturn(second);
        assertTrue(second.isFinishing());
        Screens.waitUntil("the forced sign-out", 10000,
                () -> Backend.store().byToken(secondToken) == null);
    }

    /** The next user to sign in after a log-out does not see the previous user's follow request as pending. */
    @Test
    public void afterLogOutTheNextUserCanAskAPrivateUserThePreviousOneAskedAlready() throws Exception {
        // Robolectric's spinner tells its listener of every setSelection; a device's only of a change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Map<String, Object> cyd = Backend.verifiedUser(Backend.uniqueName("cyd"), "secret1");
        // The user id is read from the nested "user" map; String.valueOf turns a number the JSON
        // gave into the string form the app uses.
        String cydId = String.valueOf(((Map<?, ?>) cyd.get("user")).get("id"));
        Backend.call("POST", "/api/v3/user/settings?access_token=" + cyd.get("access_token"), "private_account=true");
        String amy = Backend.uniqueName("amy");
        Map<String, Object> amyAccount = Backend.verifiedUser(amy, "secret1");
        // amy's request goes straight to the server, so when she signs in her view of cyd already
        // starts as pending.
        Backend.call("POST", "/api/v3/user/follow?access_token=" + amyAccount.get("access_token"), "follow_user_id=" + cydId);
        MainActivity main = (MainActivity) signIn(amy, "secret1");
        Screens.settle();
        assertEquals("ic_pending_friends", followIcon(profile(main, cydId)));
        Screens.click(settings(main), "Log Out");
        // Takes the launcher intent that the log-out starts, as the log-out test asserts, so it
        // does not become the next screen of the following sign-in.
        Screens.nextStarted(2000);

        MainActivity second = signedIn(Backend.uniqueName("bea"));
        ProfileActivity profile = profile(second, cydId);
        // bea has to see the plain add icon: a pending state left from amy would show
        // ic_pending_friends again.
        assertEquals("icon_friend_add", followIcon(profile));
        profile.findViewById(R.id.friend_btn).performClick();
        String beaId = UserState.getUser(second).getId();
        // The request counts only once the server lists bea's id among cyd's requests to answer.
        Screens.waitUntil("bea's request on the server", 10000, () -> requestsTo(cyd).contains(beaId));
    }

    /** The follow requests the user has to answer, as the server lists them. */
    private static String requestsTo(Map<String, Object> user) {
        // The checked IOException is rethrown unchecked, so the wait condition in the
        // follow-request test can call this without handling it.
        try {
            return Backend.text("/api/v3/user/follow-requests?access_token=" + user.get("access_token"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user's profile, once loaded. */
    private static ProfileActivity profile(Activity from, String userId) {
        // The profile opens directly from an intent carrying user_id, with no click through the
        // app's lists.
        ProfileActivity profile = Screens.open(new Intent(from, ProfileActivity.class).putExtra("user_id", userId));
        // friend_btn becoming visible is what marks the profile as loaded, and only then does its
        // icon reflect the follow state.
        Screens.waitUntil("the profile", 10000, () -> profile.findViewById(R.id.friend_btn).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** The name of the icon the profile's follow button shows. */
    private static String followIcon(ProfileActivity profile) {
        // The shadow keeps the resource id each drawable was made from, and that id is turned back
        // into its entry name, such as "icon_friend_add". This works only for drawables created
        // from a resource.
        return profile.getResources().getResourceEntryName(
                shadowOf(((ImageButton) profile.findViewById(R.id.friend_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteAccountFromSettingsRemovesItOnTheServer() throws Exception {
        String name = Backend.uniqueName("gus");
        MainActivity main = signedIn(name);
        Activity settings = settings(main);
        Screens.click(settings, "Delete Account");
        // Deleting asks for confirmation; only after "Yes" does the app return to the launcher.
        Screens.clickInDialog("Yes");
        assertEquals(IxreTroActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        Screens.waitUntil("the account to be deleted", 10000,
                () -> Backend.store().byUsername(name) == null);
    }

    @Test
    public void verifyEmailFromTheComposerTip() throws Exception {
        String name = Backend.uniqueName("hal");
        Activity create = fromLanding(R.id.landing_signup_btn);
        create.findViewById(R.id.email_login).performClick();
        Activity step1 = Screens.open(Screens.nextStarted(2000));
        ((EditText) step1.findViewById(R.id.email_address)).setText(name + "@example.com");
        ((EditText) step1.findViewById(R.id.username)).setText(name);
        ((EditText) step1.findViewById(R.id.password)).setText("secret1");
        step1.findViewById(R.id.next_text).performClick();
        // Only sign-up is needed here; the cached user is what makes the relaunch land on the main
        // screen.
        Screens.waitUntil("the sign-up", 10000, () -> UserState.getUser(step1) != null);

        MainActivity main = relaunched();
        main.findViewById(R.id.floating_button).performClick();
        Activity compose = Screens.open(Screens.nextStarted(2000));
        Screens.waitUntil("the verify tip", 10000, () -> Screens.dialogView(R.id.verified_btn) != null);
        // The outbox size is recorded before the first resend, so both later checks count only
        // mails sent from here on.
        int mails = Backend.store().outbox.size();
        Screens.dialogView(R.id.resend_btn).performClick();
        Screens.waitUntil("the resent mail", 10000, () -> Backend.store().outbox.size() > mails);
        Activity settings = settings(main);
        TextView resend = settings.findViewById(R.id.resend_verification_txt);
        settings.findViewById(R.id.resend_verification_btn).performClick();
        // The label changes to "Sending..." as soon as the button is clicked, before the server
        // replies.
        assertEquals("Sending...", resend.getText().toString());
        Screens.waitUntil("the settings' resend to end", 10000, () -> !"Sending...".equals(resend.getText().toString()));
        assertEquals("Sent!", ShadowToast.getTextOfLatestToast());
        // Two mails beyond the recorded count: one from the tip's resend and one from the Settings
        // resend.
        assertEquals(2, Backend.store().outbox.size() - mails);
        // Opening the mailed link, by its path, verifies the account on the server before the
        // tip's verified button is tapped.
        Backend.text(Backend.mailTo(name + "@example.com").substring(Backend.base().length()));

        Screens.dialogView(R.id.verified_btn).performClick();
        Screens.waitUntil("the settings to say verified", 10000,
                () -> UserState.getSettings(compose) != null && UserState.getSettings(compose).isVerified_account());
    }

    @Test
    public void linkAndUnlinkTwitterAndFacebookFromSettings() throws Exception {
        MainActivity main = signedIn(Backend.uniqueName("ida"));
        String id = UserState.getUser(main).getId();
        Activity settings = settings(main);
        settings.findViewById(R.id.twitter_btn).performClick();
        Intent twitter = Screens.nextStarted(2000);
        String handle = Backend.uniqueName("ida_tw");
        authorizeTwitter(Screens.open(twitter), handle);
        shadowOf(settings).receiveResult(twitter, Activity.RESULT_OK, null);
        // The server's record for this user id must now hold the handle as its twitterId.
        assertEquals(handle, Backend.store().accounts.get(id).twitterId);
        assertEquals(settings.getString(R.string.twitter), ((TextView) settings.findViewById(R.id.twitter_label)).getText().toString());

        settings.findViewById(R.id.twitter_btn).performClick();
        Screens.clickInDialog("Disconnect");
        Screens.waitUntil("Twitter to be unlinked", 10000, () -> settings.getString(R.string.connect_twitter)
                .equals(((TextView) settings.findViewById(R.id.twitter_label)).getText().toString()));
        assertNull(Backend.store().accounts.get(id).twitterId);

        // A handle that another user has linked: the server's reason is shown.
        String taken = Backend.uniqueName("kit_tw");
        // kit links the handle first by calling the callback with his own access token, so ida's
        // attempt below meets a taken handle.
        Backend.call("GET", "/oauth/twitter/callback?handle=" + taken + "&access_token="
                + Backend.verifiedUser(Backend.uniqueName("kit"), "secret1").get("access_token"), null);
        settings.findViewById(R.id.twitter_btn).performClick();
        authorizeTwitter(Screens.open(Screens.nextStarted(2000)), taken);
        assertEquals("this Twitter account is already linked to another user", ShadowToast.getTextOfLatestToast());
        // The refused link must leave ida's account without a twitterId.
        assertNull(Backend.store().accounts.get(id).twitterId);

        settings.findViewById(R.id.facebook_btn).performClick();
        Intent facebook = Screens.nextStarted(2000);
        Activity facebookScreen = Screens.open(facebook);
        Screens.waitUntil("the Facebook link", 10000, facebookScreen::isFinishing);
        shadowOf(settings).receiveResult(facebook, Activity.RESULT_OK, null);
        // The Facebook id the server stored is kept so it can be linked to another account below.
        String facebookId = Backend.store().accounts.get(id).facebookId;
        assertTrue(facebookId != null);
        settings.findViewById(R.id.facebook_btn).performClick();
        Screens.clickInDialog("Disconnect");
        Screens.waitUntil("Facebook to be unlinked", 10000, () -> settings.getString(R.string.connect_facebook)
                .equals(((TextView) settings.findViewById(R.id.facebook_label)).getText().toString()));
        assertNull(Backend.store().accounts.get(id).facebookId);

        // The same Facebook account linked to another user of this device: 409.
        Backend.call("GET", "/connect/facebook?access_token=" + Backend.store().newToken(
                Backend.store().newAccount(null, Backend.uniqueName("jo"), null)) + "&facebook_access_token=" + facebookId, null);
        settings.findViewById(R.id.facebook_btn).performClick();
        Activity again = Screens.open(Screens.nextStarted(2000));
        // The check waits for the dialog whose title is the dialog_title_already_linked string,
        // read from the screen that opened.
        Screens.waitUntil("the already-linked dialog", 10000,
                () -> Screens.dialogText().contains(again.getString(R.string.dialog_title_already_linked)));
    }
}
