/*
 * Exercises the Alerts tab and the settings screens under Robolectric. State is built on the
 * server with the as helper, and results are checked both in the UI and directly in
 * Backend.store(). Users are maps from Backend.verifiedUser holding an access_token and a nested
 * user map. The user helper gives each one a unique username and sets its display name to the
 * prefix. Tests sign in through AccountJobsTest.signIn, open settings from main's menu and open
 * each sub-screen from a settings row; every launched intent is pulled from the queue and built by
 * Screens.open.
 */
package com.ixretro;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.CameraActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.PendingFollowersActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.SYState;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.server.Store;
import com.ixretro.v2.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Alerts tab and the settings screens, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void settle() {
        Screens.settle();
    }

    /**
     * The username is unique while the display name is just the prefix. So alerts read "ann …",
     * while profile, mail and email checks use name(), the username.
     */
    private static Map<String, Object> user(String prefix) throws Exception {
        Map<String, Object> user = Backend.verifiedUser(Backend.uniqueName(prefix), "secret1");
        as(user, "POST", "/user", "name=" + prefix);
        return user;
    }

    private static String token(Map<String, Object> user) {
        return (String) user.get("access_token");
    }

    /**
     * String.valueOf makes a missing id read as "null" instead of throwing. A missing user map
     * still throws.
     */
    private static String id(Map<String, Object> user) {
        return String.valueOf(((Map<?, ?>) user.get("user")).get("id"));
    }

    private static String name(Map<String, Object> user) {
        return String.valueOf(((Map<?, ?>) user.get("user")).get("username"));
    }

    /** Calls the v3 API as that user. */
    private static <T> T as(Map<String, Object> user, String method, String path, String form) throws Exception {
        // T is inferred at the call site, so a map, list or other result is cast unchecked there.
        // A wrong type fails only where it is used, with a ClassCastException. The token is
        // appended with & or ? depending on whether the path already has a query.
        return Backend.call(method, "/api/v3" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token(user), form);
    }

    private static MainActivity signIn(Map<String, Object> user) {
        // Settling after sign-in lets the requests the sign-in started answer before any screen is
        // read.
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name(user), "secret1");
        Screens.settle();
        return main;
    }

    private static Store.Account account(Map<String, Object> user) {
        // Reads the account straight from the server's store by user id, skipping the API. Tests
        // can then check fields such as the private flag, name, bio, email, avatar and settings.
        return Backend.store().accounts.get(id(user));
    }

    /** The texts of the alert rows, top first, each with "new" when flagged. */
    private static List<String> rows(ListView list) {
        // Each row is built from the adapter, not from laid-out children, so rows off screen count
        // too. The body keeps the text up to and including its last period and drops whatever
        // follows. A body with no period gives -1 + 1 = 0 and an empty string.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.body)).getText().toString();
            rows.add(text.substring(0, text.lastIndexOf('.') + 1)
                    + (row.findViewById(R.id.new_indicator).getVisibility() == View.VISIBLE ? " new" : ""));
        }
        return rows;
    }

    private static View rowButton(ListView list, int position, int button) {
        // Builds a fresh view for the position through the adapter with no view to reuse, so the
        // list need not have laid that row out.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(button);
    }

    @Test
    public void alertsListWhatHappenedOpenItAndActOnIt() throws Exception {
        // Eight alerts for this user are built in this order: ann's check-in, ann's high five,
        // bob's follow, cat's approval (cat is private), ann's reply, bob's mention, ann's tag and
        // ann's share. The list shows them newest first. Approval is switched on only after bob
        // followed, so dan's later follow becomes a pending request in the banner, not a ninth
        // alert.
        Map<String, Object> me = user("kim");
        Map<String, Object> ann = user("ann");
        Map<String, Object> bob = Backend.verifiedUser(Backend.uniqueName("bob"), "secret1"); // no name: shows its username
        Map<String, Object> cat = user("cat");
        Map<String, Object> dan = user("dan");
        as(cat, "POST", "/user/settings", "private_account=true");
        as(me, "POST", "/user/follow", "follow_user_id=" + id(ann));
        as(me, "POST", "/user/follow", "follow_user_id=" + id(cat));
        Map<String, Object> mine = as(me, "POST", "/yapp", "topic_id=t-nyk&body=Go+Knicks");
        as(ann, "POST", "/event/checkin", "event_id=g-1001");
        as(ann, "POST", "/yapp/highfive", "activity_id=" + mine.get("id"));
        as(bob, "POST", "/user/follow", "follow_user_id=" + id(me));
        as(cat, "POST", "/user/follow-request/update", "source_user_id=" + id(me) + "&request_status=approved");
        as(ann, "POST", "/yapp", "topic_id=t-nyk&in_reply_to_id=" + mine.get("id") + "&body=Indeed");
        as(bob, "POST", "/yapp", "topic_id=t-nyk&body=" + Backend.encode("@" + name(me) + " hello"));
        Map<String, Object> tagged = as(ann, "POST", "/yapp", "topic_id=t-nyk&body=Great+game&tagged_users=" + id(me));
        as(ann, "POST", "/yapp", "topic_id=t-nyk&body=Look&in_ref_to_id=" + tagged.get("id") + "&share_to_users=" + id(me));
        as(me, "POST", "/user/settings", "approve_followers=true");
        as(dan, "POST", "/user/follow", "follow_user_id=" + id(me));

        MainActivity main = signIn(me);
        ((TabLayout) main.findViewById(R.id.tab_bar)).getTabAt(4).select();
        // Tab 4 is the Alerts tab. Both its fragment and that fragment's view must exist before
        // the list can be read.
        Screens.waitUntil("the alerts tab", 10000, () -> main.getPages().getNotifications() != null
                && main.getPages().getNotifications().getView() != null);
        ListView list = main.getPages().getNotifications().getListView();
        Screens.waitUntil("the alerts", 10000, () -> list.getAdapter().getCount() == 8);
        assertEquals(List.of(
                "ann shared a yapp with you. new", "ann tagged you in a yapp. new", name(bob) + " mentioned you in a yapp. new",
                "ann replied to your yapp. new", "cat approved your follow request. new", name(bob) + " started following you. new",
                "ann high fived your yapp. new", "ann checked in to Celtics vs. Knicks. new"), rows(list));
        // The badge on tab 4 counts all eight unseen alerts.
        assertEquals("8", badge(main));
        TextView banner = main.findViewById(R.id.follow_requests_text);
        Screens.waitUntil("the follow-requests banner", 10000, () -> "dan wants to follow you.".equals(banner.getText().toString()));

        // Taps: a yapp alert opens the yapp, a follow alert the follower's profile, the banner the requests.
        list.performItemClick(null, 3, 3);
        // Position 3 is ann's reply, so the detail screen gets the reply, whose in-reply-to id is
        // the user's own yapp. Position 5 is bob's follow, which opens a profile.
        Intent detail = Screens.nextStarted(2000);
        assertEquals(YappDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.get("id"), ((Yapp) detail.getSerializableExtra("sy_activity")).getObject().getIn_reply_to_id());
        list.performItemClick(null, 5, 5);
        assertEquals(ProfileActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        main.findViewById(R.id.follow_requests_container).performClick();
        assertEquals(PendingFollowersActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());

        // Inline: reply, high five, follow back, then yapp at the new friend.
        rowButton(list, 3, R.id.reply_btn).performClick();
        // The compose screen gets the reply yapp and that same id as in_reply_to_id. The high five
        // that follows lands on the reply in the store, not on the user's own yapp.
        Intent reply = Screens.nextStarted(2000);
        assertEquals(ComposeYappActivity.class.getName(), reply.getComponent().getClassName());
        String replyId = ((Yapp) reply.getSerializableExtra("sy_activity")).getId();
        assertEquals(replyId, reply.getStringExtra("in_reply_to_id"));
        rowButton(list, 3, R.id.high_five_btn).performClick();
        Screens.waitUntil("the high five", 10000, () -> Backend.store().posts.get(replyId).highfives.contains(id(me)));
        // Following bob back from row 5 swaps its follow button for the yapp button. That button
        // then starts a compose carrying bob's username to mention.
        rowButton(list, 5, R.id.follow_btn).performClick();
        Screens.waitUntil("the follow", 10000, () -> rowButton(list, 5, R.id.yapp_btn).getVisibility() == View.VISIBLE);
        assertTrue(Backend.store().followingOf(id(me)).contains(id(bob)));
        rowButton(list, 5, R.id.yapp_btn).performClick();
        Intent yappAt = Screens.nextStarted(2000);
        assertEquals(name(bob), yappAt.getStringExtra("mention_username"));

        // What was shown counts as seen: the next refresh counts only the alert that came since.
        as(bob, "POST", "/yapp/highfive", "activity_id=" + mine.get("id"));
        // Leaving and returning through the activity controller brings the refresh. Bob's new high
        // five tops the list, and the badge drops from 8 to 1.
        Screens.leaveAndReturn(main);
        Screens.waitUntil("the new alert", 10000, () -> list.getAdapter().getCount() == 9);
        assertEquals(name(bob) + " high fived your yapp. new", rows(list).get(0));
        assertEquals("1", badge(main));
    }

    private static String badge(MainActivity main) {
        // Throws if tab 4 has no custom view.
        TabLayout tabs = main.findViewById(R.id.tab_bar);
        return ((TextView) tabs.getTabAt(4).getCustomView().findViewById(R.id.tab_badge)).getText().toString();
    }

    private static Activity settings(MainActivity main) {
        // Settings opens from main's menu as a new activity, taken from the started-intent queue
        // within two seconds.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return Screens.open(Screens.nextStarted(2000));
    }

    /** Opens a settings row's screen. */
    private static Activity open(Activity settings, int row) {
        // row is the view id of a settings entry. The screen that entry starts is built and
        // resumed by Screens.open.
        settings.findViewById(row).performClick();
        return Screens.open(Screens.nextStarted(2000));
    }

    @Test
    public void privateAccountForcesApprovalAndTheSwitchesReachTheServer() throws Exception {
        Map<String, Object> me = user("pia");
        // Turning private on checks and locks the approval switch at once, before any reply
        // arrives. The wait is on the cached settings; only after it are the private flag and
        // approve_followers read from the store.
        Activity settings = settings(signIn(me));
        SwitchCompat privateSwitch = settings.findViewById(R.id.switch_private_account);
        SwitchCompat approveSwitch = settings.findViewById(R.id.switch_approve_followers);
        assertTrue(privateSwitch.isEnabled() && !privateSwitch.isChecked() && approveSwitch.isEnabled());
        privateSwitch.performClick();
        assertTrue(approveSwitch.isChecked() && !approveSwitch.isEnabled());
        Screens.waitUntil("the cached settings", 10000, () -> UserState.getSettings(settings).isPrivate_account());
        assertTrue(account(me).isPrivate() && account(me).settings.get("approve_followers"));
        assertTrue(UserState.getSettings(settings).isApprove_followers());

        // Public again: approval stays on until it is switched off by itself.
        privateSwitch.performClick();
        // Once the cached flag reads public, the approval switch must be enabled again while
        // approve_followers is still true on the server.
        Screens.waitUntil("public on the server", 10000, () -> !UserState.getSettings(settings).isPrivate_account());
        assertTrue(approveSwitch.isEnabled() && account(me).settings.get("approve_followers"));
        approveSwitch.performClick();
        Screens.waitUntil("approval off on the server", 10000, () -> !account(me).settings.get("approve_followers"));
        assertFalse(account(me).isPrivate());
    }

    @Test
    public void editProfileSavesNameBioEmailAndAvatar() throws Exception {
        // The email field starts as the username at example.com. Saving must close the screen with
        // a "Saved." toast and update the store and the cached user alike.
        Map<String, Object> me = user("eli");
        MainActivity main = signIn(me);
        Activity settings = settings(main);
        Activity profile = open(settings, R.id.editprofile_btn);
        EditText email = profile.findViewById(R.id.email);
        assertEquals(name(me) + "@example.com", email.getText().toString());
        ((EditText) profile.findViewById(R.id.name)).setText("Eli Manning");
        ((EditText) profile.findViewById(R.id.bio)).setText("Giants fan");
        String newEmail = Backend.uniqueName("eli") + "@example.org";
        email.setText(newEmail);
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        Screens.waitUntil("the profile to be saved", 10000, profile::isFinishing);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Eli Manning", account(me).name);
        assertEquals("Giants fan", account(me).bio);
        assertEquals(newEmail, account(me).email);
        assertEquals("Eli Manning", UserState.getUser(main).getName());

        // The profile screen is reopened from the same settings screen. The camera's result is
        // handed back by hand as a small temporary .jpg file under image_path.
        Activity again = open(settings, R.id.editprofile_btn);
        again.findViewById(R.id.edit_avatar_pic).performClick();
        Intent camera = Screens.nextStarted(2000);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File picture = File.createTempFile("avatar", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("image_path", picture));
        // The upload first sets the stored avatar. The cached user's avatar URL must then carry
        // the stored version as a v parameter between & signs, as in "&v=3&".
        Screens.waitUntil("the avatar upload", 10000, () -> account(me).avatar != null);
        Screens.waitUntil("the new avatar URL", 10000,
                () -> UserState.getUser(main).getAvatar_url().contains("&v=" + account(me).avatarVersion + "&"));
    }

    @Test
    public void editProfileRefusesALongNameABadEmailAndATakenOne() throws Exception {
        // The 40-character name and the malformed email are refused with their toasts checked at
        // once, with no wait. Only the taken email needs the server. Its refusal keeps the screen
        // open, restores the original email in the field and leaves the stored email unchanged.
        Map<String, Object> me = user("fin");
        Map<String, Object> other = user("gil");
        Activity profile = open(settings(signIn(me)), R.id.editprofile_btn);
        EditText nameField = profile.findViewById(R.id.name);
        EditText email = profile.findViewById(R.id.email);
        nameField.setText("A name that is much too long for the app");
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        assertEquals(profile.getString(R.string.invalid_name_error, 8, 32), ShadowToast.getTextOfLatestToast());
        nameField.setText("fin");
        email.setText("not an email");
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        assertEquals(profile.getString(R.string.invalid_email_error), ShadowToast.getTextOfLatestToast());
        email.setText(name(other) + "@example.com");
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        Screens.waitUntil("the email conflict", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already in use"));
        assertEquals(name(me) + "@example.com", email.getText().toString());
        assertFalse(profile.isFinishing());
        assertEquals(name(me) + "@example.com", account(me).email);
    }

    /** Types the three passwords and sends them with the keyboard's action. */
    private static void typePasswords(Activity screen, String current, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.initial_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password)).setText(confirm);
        ((EditText) screen.findViewById(R.id.new_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndMatchingNewOnes() throws Exception {
        // A mismatch and a too-short password are refused at once with a dialog. A wrong current
        // password needs the server's answer, hence the wait. The last try keeps the new passwords
        // already typed and sends with the Change menu item, and the final sign-in uses better2.
        Map<String, Object> me = user("hap");
        Activity screen = open(settings(signIn(me)), R.id.changepassword_btn);
        typePasswords(screen, "secret1", "abc", "abd");
        assertTrue(Screens.dialogText().contains("Passwords Don't Match"));
        typePasswords(screen, "secret1", "abc", "abc");
        assertTrue(Screens.dialogText().contains("at least 6 characters"));
        typePasswords(screen, "wrong-one", "better2", "better2");
        Screens.waitUntil("the wrong-password dialog", 10000, () -> Screens.dialogText().contains("Incorrect Password"));

        ((EditText) screen.findViewById(R.id.current_password)).setText("secret1");
        shadowOf(screen).clickMenuItem(R.id.menu_change);
        Screens.waitUntil("the change", 10000, screen::isFinishing);
        assertEquals("Password changed!", ShadowToast.getTextOfLatestToast());
        Backend.call("POST", "/signin", "email_address=" + name(me) + "&password=better2");
    }

    @Test
    public void pushPreferencesGoToTheServerAndSoundAndVibrateToThePushManager() throws Exception {
        // notify_push_reply is turned off on the server first, so the reply toggle must load
        // unchecked while high five loads checked.
        Map<String, Object> me = user("ivy");
        as(me, "POST", "/user/settings", "notify_push_reply=false");
        Activity screen = open(settings(signIn(me)), R.id.pushnotif_btn);
        Screens.waitUntil("the toggles", 10000,
                () -> screen.findViewById(R.id.settings_notifications_layout).getVisibility() == View.VISIBLE);
        ToggleButton reply = screen.findViewById(R.id.reply_notify_switch);
        ToggleButton highFive = screen.findViewById(R.id.highfive_notify_switch);
        assertTrue(!reply.isChecked() && highFive.isChecked());
        highFive.performClick();
        reply.performClick();
        screen.findViewById(R.id.yapper_updates_notify_switch).performClick();
        // Three server flags must flip: high five off, reply on and yapper updates off.
        Screens.waitUntil("the server settings", 10000, () -> !account(me).settings.get("notify_push_highfive")
                && account(me).settings.get("notify_push_reply") && !account(me).settings.get("notify_push_yapper_updates"));
        assertFalse(UserState.getSettings(screen).isNotify_push_highfive());

        // Sound and vibrate are checked on the push manager right after their clicks, with no wait
        // for any server.
        ToggleButton sound = screen.findViewById(R.id.notif_sound_switch);
        assertTrue(sound.isChecked());
        sound.performClick();
        screen.findViewById(R.id.notif_vibrate_switch).performClick();
        PushManager push = UAirship.shared().getPushManager();
        assertTrue(!sound.isChecked() && !push.isSoundEnabled() && !push.isVibrateEnabled());

        // A change the server refuses is undone.
        Backend.call("DELETE", "/signout?access_token=" + UserState.getAccessToken(screen), null);
        // The session has been signed out, so this change is refused. The toggle goes back off,
        // and the cached setting stays false.
        ToggleButton updates = screen.findViewById(R.id.yapper_updates_notify_switch);
        updates.performClick();
        Screens.waitUntil("the refusal", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("try changing this again"));
        assertFalse(updates.isChecked() || UserState.getSettings(screen).isNotify_push_yapper_updates());
    }

    /** Push preferences that cannot be loaded stop the spinner and say so. */
    @Test
    public void pushPreferencesThatCannotLoadShowTheErrorInsteadOfSpinning() throws Exception {
        Activity settings = settings(signIn(user("jem")));
        // Signing out on the server before the screen opens makes its preference load fail.
        Backend.call("DELETE", "/signout?access_token=" + UserState.getAccessToken(settings), null);
        Activity screen = open(settings, R.id.pushnotif_btn);
        Screens.waitUntil("the error text", 10000,
                () -> screen.findViewById(R.id.load_error_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.settings_progress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settings_notifications_layout).getVisibility());
    }

    private static List<?> listens(Map<String, Object> user) throws Exception {
        // The result is compared with List.of, so the call must return a list of topic ids.
        return as(user, "GET", "/listen/topics", null);
    }

    /** The row of a list whose name view says the text. */
    private static View row(ListView list, String text) {
        // Every adapter position is searched by exact name-view text. Unlike a null return, the
        // throw makes a missing team fail at once.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            if (name != null && text.contentEquals(name.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row says " + text);
    }

    @Test
    public void teamNotificationsFromSettingsAndFromTheTeamPicker() throws Exception {
        // The user favours t-nyk and follows pal, and pal listens to t-nyk. That makes pal the one
        // friend the picker's dialog lists.
        Map<String, Object> me = user("jo");
        Map<String, Object> pal = user("pal");
        as(me, "POST", "/user/favorite", "topic_id=t-nyk");
        as(me, "POST", "/user/follow", "follow_user_id=" + id(pal));
        as(pal, "POST", "/listen/topic", "topic_id=t-nyk");
        MainActivity main = signIn(me);
        Activity screen = open(settings(main), R.id.topic_notifications_btn);
        ListView list = screen.findViewById(R.id.list);
        assertFalse(row(list, "New York Knicks").findViewById(R.id.notification_btn).isSelected());
        row(list, "New York Knicks").findViewById(R.id.notification_btn).performClick();
        // Each click is checked twice: first the row's bell selection after the wait, then the
        // server's listen list.
        Screens.waitUntil("the listen", 10000, () -> row(list, "New York Knicks").findViewById(R.id.notification_btn).isSelected());
        assertEquals(List.of("t-nyk"), listens(me));
        row(list, "New York Knicks").findViewById(R.id.notification_btn).performClick();
        Screens.waitUntil("the unlisten", 10000, () -> !row(list, "New York Knicks").findViewById(R.id.notification_btn).isSelected());
        assertEquals(List.of(), listens(me));

        // The team picker: its first opening turns them on for every favourite; a favourite's bell
        // shows who of my friends has them on, and its switch turns them off.
        ((TabLayout) main.findViewById(R.id.tab_bar)).getTabAt(1).select();
        // Selecting tab 1 starts the team picker as its own activity. From here on the waits poll
        // TopicListens instead of the server.
        AppCompatActivity picker = Screens.open(Screens.nextStarted(5000));
        Screens.waitUntil("the first listen", 10000, () -> TopicListens.contains("t-nyk"));
        ListView teams = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_content)).getListView();
        row(teams, "New York Knicks").findViewById(R.id.notification_btn).performClick();
        // The friends dialog is ready only once its list view has an adapter.
        Screens.waitUntil("the friends with notifications on", 10000,
                () -> Screens.dialogView(R.id.list) != null && ((ListView) Screens.dialogView(R.id.list)).getAdapter() != null);
        assertEquals("1 friend has notifications on", ((TextView) Screens.dialogView(R.id.subheader)).getText().toString());
        ListView friends = (ListView) Screens.dialogView(R.id.list);
        assertEquals(name(pal), ((User) friends.getAdapter().getItem(0)).getUsername());
        SwitchCompat on = (SwitchCompat) Screens.dialogView(R.id.team_notifications_switch);
        assertTrue(on.isChecked());
        on.performClick();
        Screens.waitUntil("the unlisten", 10000, () -> !TopicListens.contains("t-nyk"));
        assertEquals(List.of(), listens(me));
    }

    @Test
    public void inGameNotificationsListTheGamesAndSwitchOneOff() throws Exception {
        Map<String, Object> me = user("kit");
        // The user listens to g-1002 with opt_in=true before sign-in, so the list must hold
        // exactly that one game, shown as Lakers vs Bulls.
        as(me, "POST", "/listen/event", "event_id=g-1002&opt_in=true");
        Activity screen = open(settings(signIn(me)), R.id.in_game_notifications_btn);
        ListView list = screen.findViewById(R.id.list);
        Screens.waitUntil("the listened games", 10000, () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lakers vs Bulls", ((TextView) row.findViewById(R.id.team1name)).getText() + " vs "
                + ((TextView) row.findViewById(R.id.team2name)).getText());
        SwitchCompat optIn = row.findViewById(R.id.opt_in_switch);
        assertTrue(optIn.isChecked());
        optIn.performClick();
        Screens.waitUntil("the opt-out on the server", 10000, () -> eventListens(me).contains("opt_in=false"));
    }

    private static String eventListens(Map<String, Object> user) {
        // Wraps the checked exception so the call can run inside a BooleanSupplier. The (Object)
        // cast makes String.valueOf(Object) the overload chosen for the inferred type.
        try {
            return String.valueOf((Object) as(user, "GET", "/listen/events", null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void mutedUsersAreListedAndCanBeUnmuted() throws Exception {
        Map<String, Object> me = user("lou");
        Map<String, Object> moe = user("moe");
        // The block made here must show on the screen as one listed user. Removing moe asks for a
        // Yes, and then both the row and the store's block list must be empty.
        as(me, "POST", "/user/block", "block_user_id=" + id(moe));
        AppCompatActivity screen = (AppCompatActivity) open(settings(signIn(me)), R.id.manageblocked_btn);
        ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.blocked_users)).getListView();
        Screens.waitUntil("the muted users", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, "moe").findViewById(R.id.trash_user).performClick();
        Screens.clickInDialog("Yes");
        Screens.waitUntil("the row to go", 10000, () -> list.getAdapter().getCount() == 0);
        Screens.waitUntil("the unmute on the server", 10000, () -> Backend.store().blockedBy(id(me)).isEmpty());
    }

    @Test
    public void otherSettingsRowsFilterMailAndOpenThePages() throws Exception {
        Map<String, Object> me = user("max");
        Activity settings = settings(signIn(me));
        // The toggle is the second child of the parent of the view that says Profanity Filter, so
        // the lookup depends on that layout. It starts on, and its click clears the stored flag
        // with no wait.
        ToggleButton profanity = (ToggleButton) ((ViewGroup) Screens.viewWithText(settings.getWindow().getDecorView(),
                "Profanity Filter").getParent()).getChildAt(1);
        assertTrue(profanity.isChecked() && SYState.profanityFiltered(settings));
        profanity.performClick();
        assertFalse(SYState.profanityFiltered(settings));

        // Contact starts a send intent to the support address, with the username in the subject.
        settings.findViewById(R.id.contact_btn).performClick();
        Intent mail = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(settings.getString(R.string.email_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Contact from user " + name(me), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // rows and urls are paired by index. Each row must start a view intent for the URL string
        // at the same index.
        int[] rows = {R.id.tos_btn, R.id.privacy_policy_btn, R.id.conduct_btn};
        int[] urls = {R.string.url_tos, R.string.url_privacy, R.string.url_conduct};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent page = Screens.nextStarted(2000);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(settings.getString(urls[i]), page.getDataString());
        }
        settings.findViewById(R.id.stats_btn).performClick();
        assertTrue(Screens.dialogText().contains("Live scores and team logos provided by Stats, Inc."));
        // Ten taps on yapp_media_year must end with the UK mode toast.
        for (int i = 0; i < 10; i++) {
            settings.findViewById(R.id.yapp_media_year).performClick();
        }
        assertEquals("'Ello gov'na! (UK mode)", ShadowToast.getTextOfLatestToast());
    }
}
