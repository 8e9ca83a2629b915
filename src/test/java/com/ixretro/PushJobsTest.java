/*
 * Robolectric tests that drive the app's handling of push notifications, notification taps and
 * buttons, web links and the rating prompt, all against the in-process Backend store. A push is
 * simulated by broadcasting a push-received intent whose bundle carries sy_type, sy_id, a team id
 * and the alert text. The push helper then polls the shadow NotificationManager until a new
 * notification object is posted under the expected id. A tap fires one of the notification's
 * PendingIntents and takes the activity intent that Screens records next. SYNotificationFactory's
 * stacks are reset before each test, and Screens settles after each.
 */
package com.ixretro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.HighFiveActivity;
import com.ixretro.activities.LandingActivity;
import com.ixretro.activities.PendingFollowersActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.SearchActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.PendingFollowers;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.SYNotificationFactory;
import com.ixretro.server.Store;
import com.ixretro.v2.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push, deep-link and rating jobs, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** Each test is a fresh process: the notification factory's stacks start empty. */
    @Before
    public void freshStacks() {
        // Resets each id from ID_CHECKIN through ID_TOPIC_BROADCAST inclusive, so notification
        // counts and stacked lines start from nothing for every test.
        for (int id = SYNotificationFactory.ID_CHECKIN; id <= SYNotificationFactory.ID_TOPIC_BROADCAST; id++) {
            SYNotificationFactory.resetList(id);
        }
        // Check-in stacks are also keyed by game, so the two games pushed in these tests, g-1001
        // and g-1004, get their own resets with the game argument.
        SYNotificationFactory.resetList(SYNotificationFactory.ID_CHECKIN, "g-1001");
        SYNotificationFactory.resetList(SYNotificationFactory.ID_CHECKIN, "g-1004");
    }

    @After
    public void settle() {
        Screens.settle();
        // permalinksOpenTheirScreens sets this property, and clearing it here gives later tests
        // Robolectric's default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Notification shown(int id) {
        // Returns whatever is currently posted under the id, or null when nothing is.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The push service delivers a push; returns the notification the app then shows under shownAs. */
    private static Notification push(int shownAs, String type, String id, String alert) {
        // The old object is kept so that the wait below accepts only a newly posted notification.
        // Without it, a second push to an id already on screen would return the stale notification
        // at once.
        Notification before = shown(shownAs);
        Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_ALERT, alert);
        bundle.putString("sy_type", type);
        bundle.putString("sy_id", id);
        // Every push carries t-nyk as sy_team_id_a, whatever its type.
        bundle.putString("sy_team_id_a", "t-nyk");
        // setPackage limits the broadcast to this app's own receivers.
        app().sendBroadcast(new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED).setPackage(app().getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_PUSH_BUNDLE, bundle));
        // The two checks are by reference. The wait fails after 5000 ms with the type in its
        // message if no new notification appears.
        Screens.waitUntil("the " + type + " notification", 5000, () -> shown(shownAs) != null && shown(shownAs) != before);
        return shown(shownAs);
    }

    /** The user taps the notification (or one of its buttons); returns the screen the app starts. */
    private static Intent tap(android.app.PendingIntent target) throws Exception {
        target.send();
        // Waits up to 5000 ms for the intent of the next started activity. The activity itself is
        // not created here; callers pass the intent to Screens.open when they need it.
        return Screens.nextStarted(5000);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // A null actions array yields an empty list, so a notification without buttons compares
        // equal to an empty list.
        for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
            titles.add(String.valueOf(notification.actions[i].title));
        }
        return titles;
    }

    private static String screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(activity.getWindow().getDecorView(), texts);
        // Gathers the visible texts of the whole view tree into one string, which callers only
        // search with contains.
        return texts.toString();
    }

    /** Another user who posts one yapp to the Knicks stream; returns {user id, username, yapp id}. */
    private static String[] poster(String body) throws Exception {
        // Bob is a fresh verified user, so the scan below normally finds his one post. If the post
        // was not stored, the yapp id stays null.
        String name = Backend.uniqueName("bob");
        String token = (String) Backend.verifiedUser(name, "secret1").get("access_token");
        Backend.call("POST", "/api/v3/yapp", "access_token=" + token + "&topic_id=t-nyk&recipient_type=public&body="
                + Backend.encode(body));
        Store.Account bob = Backend.store().byUsername(name);
        String yappId = null;
        for (Store.Post post : Backend.store().posts.values()) {
            if (post.authorId.equals(bob.id)) {
                yappId = post.id;
            }
        }
        return new String[]{bob.id, name, yappId};
    }

    @Test
    public void signingInRegistersThisDeviceOnce() throws Exception {
        String name = Backend.uniqueName("dev");
        AccountJobsTest.signedIn(name);
        Store.Account me = Backend.store().byUsername(name);
        String channel = UAirship.shared().getPushManager().getChannelId();
        // Signing in must register exactly one device, the push channel id, so the list prints as
        // "[channel]".
        assertEquals("[" + channel + "]", me.devices.toString());

        // After the list is cleared, a channel-updated broadcast with the same id must not
        // register the device again. Registration therefore happens at sign-in and not on every
        // channel update.
        me.devices.clear();
        app().sendBroadcast(new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED).setPackage(app().getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, channel));
        // settle lets any work started by the broadcast finish before the emptiness check.
        Screens.settle();
        assertTrue(me.devices.isEmpty());
    }

    @Test
    public void eachPushTypeShowsItsNotificationStackedByType() throws Exception {
        String name = Backend.uniqueName("rcv");
        String token = (String) Backend.verifiedUser(name, "secret1").get("access_token");
        // With approve_followers on, carl's follow near the end becomes a pending request instead
        // of a follow.
        Backend.call("POST", "/api/v3/user/settings", "access_token=" + token + "&approve_followers=true");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        Screens.settle();
        // bob[0], Bob's user id, is the sy_id for most of the pushes below.
        String[] bob = poster("hello");

        // One notification per game; a second check-in to the same game stacks silently.
        Notification knicks = push(1001, "checkin", "g-1001", "Ann checked in to the Celtics at Knicks game.");
        // The title names the game and the first notification vibrates.
        assertEquals("Celtics vs Knicks", title(knicks));
        assertTrue(knicks.vibrate != null);
        // A second check-in to the same game stacks into the same notification with the newest
        // line first. Its "at" is shown as "vs", the count becomes 2 and the vibrate pattern is
        // dropped.
        knicks = push(1001, "checkin", "g-1001", "Cid checked in to the Celtics at Knicks game.");
        CharSequence[] lines = knicks.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[Cid checked in to the Celtics vs Knicks game., Ann checked in to the Celtics vs Knicks game.]",
                Arrays.toString(lines));
        assertEquals(2, knicks.number);
        assertNull(knicks.vibrate);
        // A non-team check-in goes under its own id, 1004, and the Knicks notification under 1001
        // stays posted.
        assertEquals("Big Race", title(push(1004, "checkin_nonteam", "g-1004", "Ann checked in to the Big Race.")));
        assertTrue(shown(1001) != null);

        // Each row gives the push type, the notification id it must appear under and the expected
        // title. yapp, search and all_fans all use id 0, so each replaces the one before. push
        // still sees each as new because a fresh object is posted.
        String[][] cases = {
                {"highfive", "5", "New High Five"}, {"reply", "7", "New Reply"}, {"mention", "6", "New Mention"},
                {"tag", "8", "New Tag"}, {"share", "9", "New shared Yapp"}, {"follow", "2", "New follower"},
                {"follow_request_approved", "4", "New follow request approval"},
                {"event_listen", "10", "New Friend Yapp"}, {"topic_broadcast", "11", "Yapper Alert"},
                {"yapp", "0", "Yapper Alert"}, {"search", "0", "Yapper Alert"}, {"all_fans", "0", "Yapper Alert"}};
        for (String[] each : cases) {
            Notification notification = push(Integer.parseInt(each[1]), each[0], bob[0], "Bob did something");
            assertEquals(each[0], each[2], title(notification));
            // Only the first reply, mention, tag or share notification gets the Reply and High
            // Five buttons; every other type must have none.
            boolean yappActions = Arrays.asList("reply", "mention", "tag", "share").contains(each[0]);
            assertEquals(each[0], yappActions ? Arrays.asList("Reply", "High Five") : Arrays.asList(), actions(notification));
        }
        // After the follow-type pushes, the app's local state records that it follows Bob.
        assertTrue(SYState.isFollowing(main, bob[0]));
        // The check-ins' notifications stay beside the other types' (High Five, approval).
        assertEquals("Celtics vs Knicks", title(shown(1001)));
        assertEquals("Big Race", title(shown(1004)));
        assertEquals("New High Five", title(shown(5)));

        // A second reply stacks into one notification, newest first, without the buttons.
        Notification replies = push(7, "reply", bob[0], "Bob replied again");
        // A second reply under id 7 switches the title to the plural form and puts the newest
        // alert first.
        assertEquals("New Replies", title(replies));
        assertEquals("Bob replied again", String.valueOf(replies.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0]));
        assertEquals(Arrays.asList(), actions(replies));

        // A follow request refreshes the pending requests.
        String carl = Backend.uniqueName("carl");
        String carlToken = (String) Backend.verifiedUser(carl, "secret1").get("access_token");
        Backend.call("POST", "/api/v3/user/follow", "access_token=" + carlToken + "&follow_user_id="
                + Backend.store().byUsername(name).id);
        // Carl's request exists only on the server so far; the app does not know of it until the
        // push arrives.
        assertEquals(0, PendingFollowers.get().size());
        // This push has a null sy_id.
        assertEquals("New follow request", title(push(3, "follow_requested", null, carl + " wants to follow you")));
        // Receiving the follow_requested push refreshes the pending list from the server, which
        // then holds Carl.
        Screens.waitUntil("the pending request", 5000, () -> PendingFollowers.get().size() == 1);
    }

    @Test
    public void openingAPushLandsOnItsScreen() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("opn"));
        String[] bob = poster("what a game");

        // A high five push carrying the yapp id opens the yapp's detail screen, which must load
        // and show the yapp's text.
        Intent detail = tap(push(5, "highfive", bob[2], "Bob high fived your Yapp").contentIntent);
        Activity screen = Screens.open(detail);
        Screens.waitUntil("the yapp", 10000, () -> screenText(screen).contains("what a game"));

        // Each row gives the push type, its notification id and the activity that tapping it must
        // start.
        Object[][] cases = {
                {"reply", 7, YappDetailActivity.class}, {"mention", 6, YappDetailActivity.class},
                {"tag", 8, YappDetailActivity.class}, {"share", 9, YappDetailActivity.class},
                {"yapp", 0, YappDetailActivity.class}, {"checkin", 1001, MainActivity.class},
                {"all_fans", 0, MainActivity.class}, {"follow", 2, ProfileActivity.class},
                {"follow_request_approved", 4, ProfileActivity.class},
                {"follow_requested", 3, PendingFollowersActivity.class}, {"event_listen", 10, MainActivity.class},
                {"topic_broadcast", 11, MainActivity.class}, {"search", 0, SearchActivity.class},
                {"eventstart", 0, MainActivity.class}};
        for (Object[] each : cases) {
            String type = (String) each[0];
            // The pushed id: a user, a game, a topic (also the search text) or a yapp.
            String id = type.startsWith("follow") ? bob[0] : type.equals("checkin") ? "g-1001"
                    : type.contains("_") || type.equals("search") ? "t-nyk" : bob[2];
            Intent opened = tap(push((Integer) each[1], type, id, "Bob: " + type).contentIntent);
            assertEquals(type, ((Class<?>) each[2]).getName(), opened.getComponent().getClassName());
            // The tap starts from outside any activity, so each started intent must carry
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(type, (opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // A null extras bundle is swapped for an empty one so the lookups below return null
            // instead of throwing.
            Bundle extras = opened.getExtras() == null ? new Bundle() : opened.getExtras();
            if (each[2] == YappDetailActivity.class) {
                assertEquals(type, bob[2], ((Yapp) extras.getSerializable("sy_activity")).getId());
            } else if (each[2] == ProfileActivity.class) {
                assertEquals(type, bob[0], extras.getString("user_id"));
            } else if (type.equals("search")) {
                assertEquals("t-nyk", extras.getString("search_query"));
            } else if (type.equals("all_fans")) {
                assertEquals("all_fans", extras.getString("sy_eventId"));
            } else if (type.equals("event_listen") || type.equals("topic_broadcast")) {
                // The t-nyk topic resolves to the Knicks team. following_only is true only for
                // event_listen and false for topic_broadcast.
                assertEquals(type, "Knicks", ((Team) extras.getSerializable("sy_item")).getShort_name());
                assertEquals(type, type.equals("event_listen"), extras.getBoolean("following_only"));
            } else if (type.equals("checkin")) {
                // Only the check-in case is actually opened, to confirm that the main screen lands
                // on its check-ins page.
                MainActivity checkIns = Screens.open(opened);
                assertTrue(checkIns.getPages().isCheckIns());
            }
        }

        // Once the user is signed out, the same high five push must lead to the landing screen
        // instead of the yapp.
        SYState.forceLogoutAsync(main);
        Screens.waitUntil("the sign-out", 5000, () -> UserState.getUser(main) == null);
        Intent landing = tap(push(5, "highfive", bob[2], "Bob high fived your Yapp").contentIntent);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
    }

    @Test
    public void notificationButtonsHighFiveAndReply() throws Exception {
        String name = Backend.uniqueName("act");
        AccountJobsTest.signedIn(name);
        String me = Backend.store().byUsername(name).id;
        String[] bob = poster("reply to me");
        Store.Post yapp = Backend.store().posts.get(bob[2]);

        Notification notification = push(7, "reply", bob[2], "Bob replied to you");
        // actions[1] is High Five, following the button order checked in the earlier test.
        Intent highFive = tap(notification.actions[1].actionIntent);
        assertEquals(HighFiveActivity.class.getName(), highFive.getComponent().getClassName());
        Activity screen = Screens.open(highFive);
        // Coming back to it sends nothing more and closes it; without a yapp id it closes at once.
        Screens.leaveAndReturn(screen);
        // Leaving the screen and returning must not send a second high five, and the screen then
        // finishes.
        assertTrue(screen.isFinishing());
        // Opened without a yapp id, the screen finishes straight away.
        assertTrue(Screens.open(new Intent(app(), HighFiveActivity.class)).isFinishing());
        // The server must record the high five from this user, and the reply notification is then
        // removed.
        Screens.waitUntil("the high five", 10000, () -> yapp.highfives.contains(me));
        Screens.waitUntil("the notification to go", 5000, () -> shown(7) == null);

        notification = push(7, "reply", bob[2], "Bob replied to you again");
        // actions[0] is Reply, which opens the composer for a reply to the yapp.
        Intent reply = tap(notification.actions[0].actionIntent);
        assertEquals(ComposeYappActivity.class.getName(), reply.getComponent().getClassName());
        ComposeYappActivity composer = Screens.open(reply);
        type(composer, "thanks");
        shadowOf(composer).clickMenuItem(R.id.menu_yapp);
        // The check uses endsWith rather than equals so that any text the composer puts before the
        // typed words still matches.
        Screens.waitUntil("the reply", 10000, () -> Backend.store().posts.values().stream()
                .anyMatch(post -> bob[2].equals(post.inReplyToId) && post.authorId.equals(me) && post.body.endsWith("thanks")));
        Screens.waitUntil("the notification to go", 5000, () -> shown(7) == null);
    }

    @Test
    public void permalinksOpenTheirScreens() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("lnk"));
        String[] bob = poster("linked yapp");
        // Each row gives a link path and the activity that the manifest's intent filters must
        // resolve it to.
        String[][] links = {
                {"/yapp/" + bob[2], YappDetailActivity.class.getName()}, {"/user/" + bob[1], ProfileActivity.class.getName()},
                {"/checkins", MainActivity.class.getName()}, {"/alerts", MainActivity.class.getName()},
                {"/event/g-1001", MainActivity.class.getName()}, {"/_redirect/nba/boston-celtics", MainActivity.class.getName()}};
        List<Intent> intents = new ArrayList<>();
        for (String[] link : links) {
            // The BROWSABLE category makes resolution match only filters a browser link could
            // reach. A null resolution fails the assertion with the path in its message.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example" + link[0]))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            android.content.pm.ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
            assertEquals(link[0], link[1], target == null ? null : target.activityInfo.name);
            // The intent is pinned to the expected class so it can be opened directly below. The
            // /alerts link at index 3 is only resolved, never opened.
            intents.add(view.setClassName(app(), link[1]));
        }
        Activity detail = Screens.open(intents.get(0));
        Screens.waitUntil("the yapp", 10000, () -> screenText(detail).contains("linked yapp"));
        // Robolectric's spinner tells its listener of every setSelection; a device's only of a change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity profile = Screens.open(intents.get(1));
        Screens.waitUntil("the profile", 10000, () -> screenText(profile).contains(bob[1]));
        // The /checkins link must open the main screen on its check-ins page.
        assertTrue(((MainActivity) Screens.open(intents.get(2))).getPages().isCheckIns());
        Screens.open(intents.get(4));
        // The event link shows a team picker dialog that lists the Knicks.
        Screens.waitUntil("the team picker", 10000, () -> Screens.dialogText().contains("Knicks"));
        MainActivity celtics = Screens.open(intents.get(5));
        // The redirect path for the Boston team must set the team page's stream topic to t-bos;
        // the wait first checks the topic is set at all.
        Screens.waitUntil("the Celtics stream", 10000, () -> celtics.getPages().getTeamPage().getStreamTopic() != null
                && "t-bos".equals(celtics.getPages().getTeamPage().getStreamTopic().getId()));
    }

    /** Types into the composer, laid out as on a screen (its typeahead reads the text layout). */
    private static void type(Activity composer, String text) {
        // The decor view is measured and laid out at exactly 1080 by 1920 before the text is set,
        // because the typeahead reads the text layout.
        View root = composer.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ((EditText) composer.findViewById(R.id.yapp_text)).setText(text);
    }

    /**
     * Starts the composer from the main screen and, when a team is given, answers the stream
     * picker with that team as sy_item_selected. It then types and posts. The wait needs a post
     * whose body equals the text exactly, so texts must differ between calls.
     */
    private static void yapp(MainActivity main, String text, Team team) {
        main.doYapp(null);
        Intent compose = Screens.nextStarted(2000);
        ComposeYappActivity composer = Screens.open(compose);
        if (team != null) {
            composer.findViewById(R.id.stream_picker).performClick();
            Intent picker = Screens.nextStarted(2000);
            shadowOf(composer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("sy_item_selected", team));
        }
        type(composer, text);
        shadowOf(composer).clickMenuItem(R.id.menu_yapp);
        Screens.waitUntil("the yapp " + text, 10000, () -> Backend.store().posts.values().stream()
                .anyMatch(post -> post.body.equals(text)));
    }

    @Test
    public void theRatingPromptComesOnTheSecondYappAnHourLater() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("rat"));
        // The "apprater" preferences hold launch_count and date_lastlaunch, which decide when the
        // prompt appears.
        SharedPreferences rater = main.getSharedPreferences("apprater", 0);
        String rate = main.getString(R.string.rate_title);
        yapp(main, "first yapp", SYState.getSYItemByTopicId("t-nyk"));
        // Each posted yapp counts as one launch, so the first yapp brings the count to 1 without a
        // prompt.
        Screens.waitUntil("the first count", 5000, () -> rater.getLong("launch_count", 0) == 1);
        assertFalse(Screens.dialogText().contains(rate));

        // An hour passes: the wall clock can't be moved here, so the first stamp is moved back.
        rater.edit().putLong("date_lastlaunch", rater.getLong("date_lastlaunch", 0) - 7200000L).apply();
        // With the stamp now two hours old, this second yapp must bring up the rating prompt.
        yapp(main, "second yapp", null);
        Screens.waitUntil("the rating prompt", 5000, () -> Screens.dialogText().contains(rate));
        // Closed with back, not a button, it comes again on a later yapp an hour on.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back closes the dialog without recording a choice.
        assertFalse(Screens.dialogText().contains(rate));
        // The stamp is moved back another 7200000 ms, two hours, so the next yapp is again past
        // the hour.
        rater.edit().putLong("date_lastlaunch", rater.getLong("date_lastlaunch", 0) - 7200000L).apply();
        yapp(main, "third yapp", null);
        Screens.waitUntil("the rating prompt again", 5000, () -> Screens.dialogText().contains(rate));
        // The rate button opens the app's store page through a market URI.
        Screens.dialogView(R.id.rate_btn).performClick();
        assertEquals("market://details?id=com.ixretro.v2", Screens.nextStarted(2000).getDataString());

        // After the user rates, a fourth yapp neither raises launch_count above 3 nor shows the
        // prompt again.
        yapp(main, "fourth yapp", null);
        Screens.settle();
        assertEquals(3, rater.getLong("launch_count", 0));
        assertFalse(Screens.dialogText().contains(rate));
    }
}
