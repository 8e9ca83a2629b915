/*
 * Drives the main screen under Robolectric against the replacement server. Each test seeds users,
 * follows and yapps through Backend's HTTP calls, signs in through AccountJobsTest, and then polls
 * with Screens.waitUntil until the fragments' adapters, header counts, badges and dialogs show
 * that data. The small helpers read a token and an id out of a user map, post yapps and follows as
 * that user, and list an adapter's bodies top first. The long-poll tests take the service intents
 * the app started from the shadow application and run LongPollService themselves through a
 * ServiceController. After each test, a settle and then a main-looper idle drain the pending work.
 */
package com.ixretro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.stream.BroadcastReceivers;
import com.ixretro.core.UserState;
import com.ixretro.fragments.FriendsYappsListFragment;
import com.ixretro.service.LongPollService;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's streams and live updates, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @After
    public void settle() {
        // Settle runs before the idle, so anything it leaves on the main looper is drained by the
        // idle as well.
        Screens.settle();
        // Callbacks already handed to the main looper run here, not in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A verified user with its token and id. */
    private static Map<String, Object> user(String name) throws Exception {
        // Every user here shares this password, which the sign-in calls below repeat. The returned
        // map holds the access token under access_token and the user object under user.
        return Backend.verifiedUser(name, "secret1");
    }

    private static String token(Map<String, Object> user) {
        // The cast assumes the sign-up answer always carries the token as a string.
        return (String) user.get("access_token");
    }

    private static String id(Map<String, Object> user) {
        // The id sits in the nested user map; String.valueOf turns it into a string whatever type
        // the parsed JSON gave it, so it can go into form fields and be compared with the app's
        // string ids.
        return String.valueOf(((Map<?, ?>) user.get("user")).get("id"));
    }

    private static void post(Map<String, Object> author, String topicId, String body) throws Exception {
        // Sends a public yapp from author, with both the author's token and user id. Only the body
        // is URL-encoded, so topic ids such as global or l-nba go into the form as they are.
        // tagged_users is sent empty.
        Backend.call("POST", "/api/v3/yapp?access_token=" + token(author), "topic_id=" + topicId + "&user_id="
                + id(author) + "&recipient_type=public&body=" + Backend.encode(body) + "&tagged_users=");
    }

    private static void follow(Map<String, Object> who, String whomId) throws Exception {
        // The request uses who's token, so the follow goes from who to whomId. Two calls in
        // opposite directions make two users mutual friends.
        Backend.call("POST", "/api/v3/user/follow?access_token=" + token(who), "follow_user_id=" + whomId);
    }

    /** The bodies a stream's adapter shows, top first. */
    private static List<String> bodies(YappArrayAdapter adapter) {
        List<String> bodies = new ArrayList<>();
        // A null adapter, meaning the stream has not loaded yet, gives an empty list, so waitUntil
        // predicates can poll before the fragment has an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each item is cast to Yapp and its raw body is read, so a row of another type would
            // throw here.
            bodies.add(((Yapp) adapter.getItem(i)).getObject().getBody_raw());
        }
        return bodies;
    }

    /** The Friends tab's fragment, once the pager has laid it out. */
    private static FriendsYappsListFragment friendsPage(MainActivity main) {
        // The Friends page can still be null right after sign-in, so this polls for up to five
        // seconds before returning it.
        Screens.waitUntil("the Friends page", 5000, () -> main.getPages().getFriendsPage() != null);
        return main.getPages().getFriendsPage();
    }

    /** The next long poll the app asks for with that stream type, skipping other service starts. */
    private static Intent nextLongPoll(String streamType) {
        // The one-element array lets the lambda hand the matching intent back, because a lambda
        // cannot assign a local variable.
        Intent[] found = new Intent[1];
        Screens.waitUntil("a long poll of " + streamType, 15000, () -> {
            // Each getNextStartedService call takes that intent off the shadow's queue. Starts
            // that don't match are therefore dropped for good, and a later call sees only newer
            // starts.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String url = i.getStringExtra("longPollUrl");
                // Matching on the stream_type parameter picks this stream's poll, e.g. a URL
                // containing stream_type=friends, over the polls of other streams.
                if (url != null && url.contains("stream_type=" + streamType)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the long-poll service the app started, as the platform would. */
    private static ServiceController<LongPollService> run(Intent longPoll) {
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand with the app's own
        // intent. The caller owns the controller and must destroy it to stop the service.
        return Robolectric.buildService(LongPollService.class, longPoll).create().startCommand(0, 1);
    }

    @Test
    public void friendsStreamShowsOwnAndFollowedYappsNewestFirstWithTheHeaderCounts() throws Exception {
        String name = Backend.uniqueName("fay");
        Map<String, Object> me = user(name);
        Map<String, Object> pal = user(Backend.uniqueName("pal"));
        Map<String, Object> stranger = user(Backend.uniqueName("str"));
        // Mutual follows give header counts of 1 and 1: me follows pal (following 1) and pal
        // follows me (followers 1).
        follow(me, id(pal));
        follow(pal, id(me));
        post(pal, "global", "first from pal");
        // The stranger's yapp is the control case: no follow links to that user, so it must stay
        // out of the friends stream.
        post(stranger, "global", "not a friend");
        post(me, "global", "mine");
        // The expected order is the posting order reversed, leaving out the stranger: second from
        // pal, mine, first from pal.
        post(pal, "global", "second from pal");

        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        FriendsYappsListFragment friends = friendsPage(main);
        // The wait is for exactly three bodies; the stranger's post showing up would make four,
        // and the wait would time out.
        Screens.waitUntil("the friends stream", 10000, () -> bodies(friends.getAdapter()).size() == 3);
        assertEquals(List.of("second from pal", "mine", "first from pal"), bodies(friends.getAdapter()));
        ListView list = friends.getListView();
        // This reads the ListView's own adapter as well as the fragment's getter, so it checks
        // that the rows are bound to the list that is drawn.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1", ((TextView) friends.getView().findViewById(R.id.friends_following_count)).getText().toString());
        assertEquals("1", ((TextView) friends.getView().findViewById(R.id.friends_followers_count)).getText().toString());

        // Once the screen is closed, its streams schedule nothing more.
        Screens.close(main);
        // Settle lets the closed screen's pending work run before virtual time is moved ten
        // seconds on.
        Screens.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Idling ten seconds fires any refresh the streams had scheduled. A next scheduled time of
        // zero means the main looper holds no task, so nothing re-armed itself after the close.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void friendsStreamRefreshesOnPullAndPagesOnScroll() throws Exception {
        String name = Backend.uniqueName("pam");
        Map<String, Object> me = user(name);
        // 35 yapps span more than one page: the first load shows 30, and 5 are left for paging.
        for (int i = 1; i <= 35; i++) {
            post(me, "global", "yapp " + i);
        }
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        FriendsYappsListFragment friends = friendsPage(main);
        Screens.waitUntil("the first page", 10000, () -> bodies(friends.getAdapter()).size() == 30);
        // Newest first, so yapp 35 heads the first page.
        assertEquals("yapp 35", bodies(friends.getAdapter()).get(0));

        post(me, "global", "yapp 36");
        // onRefresh is called directly, as the pull gesture would call it. It adds only the newer
        // yapp, taking the count from 30 to 31.
        friends.onRefresh();
        Screens.waitUntil("the refresh", 10000, () -> bodies(friends.getAdapter()).size() == 31);
        assertEquals("yapp 36", bodies(friends.getAdapter()).get(0));

        // Selecting row 30 scrolls to the end of the list, which loads the next page. The five
        // remaining yapps (yapp 5 down to yapp 1) take the count from 31 to 36, with yapp 1 last
        // at index 35.
        friends.getListView().setSelection(30);
        Screens.waitUntil("the next page", 10000, () -> bodies(friends.getAdapter()).size() == 36);
        assertEquals("yapp 1", bodies(friends.getAdapter()).get(35));
    }

    @Test
    public void aYappPostedWhileTheStreamIsOpenArrivesThroughTheLongPollWithTheBanner() throws Exception {
        String name = Backend.uniqueName("liv");
        Map<String, Object> me = user(name);
        Map<String, Object> pal = user(Backend.uniqueName("pal"));
        follow(me, id(pal));
        // Twelve earlier yapps fill the stream first, so the live yapp has to be put at the top of
        // existing rows, not just be the only row.
        for (int i = 0; i < 12; i++) {
            post(pal, "global", "before " + i);
        }
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        FriendsYappsListFragment friends = friendsPage(main);
        Screens.waitUntil("the friends stream", 10000, () -> bodies(friends.getAdapter()).size() == 12);
        // The app asked for a long poll of the friends stream; the test takes that intent and runs
        // the service itself.
        Intent longPoll = nextLongPoll("friends");
        // The URL must be built on the server's base and point at the stream-api listen path.
        assertTrue(longPoll.getStringExtra("longPollUrl").startsWith(Backend.base() + "/stream-api/listen?"));
        ServiceController<LongPollService> service = run(longPoll);
        try {
            // The pause gives the service time to open its connection before the post, so the yapp
            // comes through the long poll.
            Screens.sleep(1000);
            post(pal, "global", "live from the game");
            Screens.waitUntil("the live yapp", 15000, () -> bodies(friends.getAdapter()).contains("live from the game"));
            assertEquals("live from the game", bodies(friends.getAdapter()).get(0));
            // The new-yapps banner must be visible and count 1, for the one live yapp.
            View banner = friends.getView().findViewById(R.id.new_yapps_msg_layout);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals("1", ((TextView) banner.findViewById(R.id.new_yapps_count)).getText().toString());

            // Once the service is stopped, its connection is closed: a later yapp does not come through it.
            service.destroy();
            // The receiver is registered only after the service is destroyed, so any new-yapp
            // broadcast it hears could only have come through a connection that was still open.
            List<Intent> heard = new ArrayList<>();
            LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, new IntentFilter(BroadcastReceivers.NEW_YAPP_INTENT));
            post(pal, "global", "after the service stopped");
            Screens.sleep(1000);
            // Idling the main looper delivers any broadcast that was already posted before the
            // list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(heard.isEmpty());
        } finally {
            // The finally block stops the service even when an assertion above fails; in the
            // passing case this is its second destroy.
            service.destroy();
        }
    }

    @Test
    public void aFailingLongPollFallsBackToPollingAndThenRetriesTheLongPoll() throws Exception {
        String name = Backend.uniqueName("fal");
        Map<String, Object> me = user(name);
        Map<String, Object> pal = user(Backend.uniqueName("pal"));
        // Only the pal's yapps belong in this user's friends stream.
        follow(me, id(pal));
        post(pal, "global", "before");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        FriendsYappsListFragment friends = friendsPage(main);
        Screens.waitUntil("the friends stream", 10000, () -> bodies(friends.getAdapter()).size() == 1);
        Intent longPoll = nextLongPoll("friends");
        String url = longPoll.getStringExtra("longPollUrl");
        // This yapp is posted after the stream has loaded and before any long poll runs, so it can
        // only reach the list through the fallback polling.
        post(pal, "global", "while the long poll is down");
        // The stream host answers 404: the service falls back, and the app polls the stream.
        ServiceController<LongPollService> failing = run(new Intent(longPoll).putExtra("longPollUrl",
                url.replace("/stream-api/listen", "/stream-api/gone")));
        try {
            Screens.waitUntil("the polled yapp", 15000, () -> bodies(friends.getAdapter()).contains("while the long poll is down"));
            // The next long poll must ask for the original listen URL, not the failing one, which
            // shows the app goes back to the real endpoint after falling back.
            assertEquals(url, nextLongPoll("friends").getStringExtra("longPollUrl"));
        } finally {
            // Stops the failing service even if an assertion above fails.
            failing.destroy();
        }
    }

    /** The visible texts of a screen, joined. */
    private static String texts(android.app.Activity screen) {
        // Collects every visible text under the screen's decor view.
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(screen.getWindow().getDecorView(), texts);
        // Joining with " | " lets a contains check find a user name anywhere on the screen.
        return String.join(" | ", texts);
    }

    @Test
    public void theFriendsHeaderButtonsListMyFollowersAndWhomIFollow() throws Exception {
        String name = Backend.uniqueName("flo");
        Map<String, Object> me = user(name);
        String palName = Backend.uniqueName("pal");
        Map<String, Object> pal = user(palName);
        String fanName = Backend.uniqueName("fan");
        Map<String, Object> fan = user(fanName);
        // me follows pal and fan follows me, so each list holds exactly one of the two names. The
        // negative asserts below catch the two lists being swapped.
        follow(me, id(pal));
        follow(fan, id(me));
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        FriendsYappsListFragment friends = friendsPage(main);
        // isShown needs the header and all of its ancestors to be visible, so the buttons are
        // reachable only after this.
        Screens.waitUntil("the header", 10000, () -> friends.getView().findViewById(R.id.friends_stream_header).isShown());

        friends.getView().findViewById(R.id.friends_following_btn).performClick();
        // The button starts a list activity; Screens.open builds it from the started intent.
        android.app.Activity following = Screens.open(Screens.nextStarted(2000));
        Screens.waitUntil("the following list", 10000, () -> texts(following).contains(palName));
        assertTrue(!texts(following).contains(fanName));

        friends.getView().findViewById(R.id.friends_followers_btn).performClick();
        android.app.Activity followers = Screens.open(Screens.nextStarted(2000));
        Screens.waitUntil("the followers list", 10000, () -> texts(followers).contains(fanName));
        assertTrue(!texts(followers).contains(palName));
    }

    /** The Teams tab's stream fragment, once the pager shows one. */
    private static com.ixretro.fragments.YappsListFragment teamsPage(MainActivity main) {
        Screens.waitUntil("a team stream", 10000, () -> main.getPages().getTopicPage() != null);
        // The cast assumes the Teams page always holds a YappsListFragment.
        return (com.ixretro.fragments.YappsListFragment) main.getPages().getTopicPage();
    }

    @Test
    public void theTeamsTabOpensThePickerAndShowsThePickedTeamsStream() throws Exception {
        String name = Backend.uniqueName("tom");
        Map<String, Object> fan = user(Backend.uniqueName("fan"));
        Map<String, Object> pal = user(Backend.uniqueName("pal"));
        // Two NBA posts and one NFL post: picking the NBA league must show the two and leave out
        // the NFL one.
        post(fan, "l-nba", "go nba");
        post(pal, "l-nba", "nba from a friend");
        post(fan, "l-nfl", "go nfl");
        MainActivity main = AccountJobsTest.signedIn(name);
        // The follow uses the token the app stored, so it is made as the signed-in user. It lets
        // the following-only filter keep pal's yapp later.
        Backend.call("POST", "/api/v3/user/follow?access_token=" + UserState.getAccessToken(main), "follow_user_id=" + id(pal));
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_bar)).getTabAt(1).select();
        // Selecting the Teams tab with no team picked starts the picker activity; its intent is
        // kept to match the result below.
        Intent pick = Screens.nextStarted(5000);
        android.app.Activity picker = Screens.open(pick);
        Screens.waitUntil("the sports", 10000, () -> texts(picker).contains("Basketball"));
        Screens.tapRow(picker, "Basketball");
        Screens.waitUntil("the leagues", 5000, () -> texts(picker).contains("NBA"));
        Screens.tapRow(picker, "NBA");
        // Tapping the league finishes the picker. receiveResult hands the picker's result to the
        // main screen, as the platform would on return.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        com.ixretro.fragments.YappsListFragment team = teamsPage(main);
        Screens.waitUntil("the NBA fans stream", 10000, () -> bodies(team.getAdapter()).size() == 2);
        // Newest first: pal's yapp was posted after the fan's, and the NFL yapp is left out.
        assertEquals(List.of("nba from a friend", "go nba"), bodies(team.getAdapter()));
        // Picking a team keeps the Teams tab selected.
        assertEquals(1, ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_bar)).getSelectedTabPosition());

        ((android.widget.CompoundButton) team.getView().findViewById(R.id.following_only)).setChecked(true);
        // With following-only checked, only the followed pal's NBA yapp remains.
        Screens.waitUntil("the following-only stream", 10000, () -> bodies(team.getAdapter()).equals(List.of("nba from a friend")));
    }

    /** A team stream opened from its scoreboard row shows the current game (g-1001, live) in the header, with Check In. */
    @Test
    public void aTeamStreamShowsItsCurrentGameInTheHeaderWithCheckIn() throws Exception {
        String name = Backend.uniqueName("hed");
        // The Knicks topic is favourited before sign-in, so the scoreboard read below has a Knicks
        // row.
        Backend.call("POST", "/api/v3/user/favorite?access_token=" + token(user(name)), "topic_id=t-nyk");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        Screens.settle();
        // Clicking the team2 area of the Knicks row opens that team's stream with its game header.
        ScoreboardJobsTest.row(ScoreboardJobsTest.scores(main, "Knicks").getListView(), "Knicks").findViewById(R.id.team2_ll).performClick();
        Screens.waitUntil("the game header", 10000, () -> main.findViewById(R.id.event_layout).isShown());
        assertEquals("t-nyk", main.getPages().getTeamPage().getStreamTopic().getId());
        assertEquals("CELTICS", ((TextView) main.findViewById(R.id.team1_score_layout_name)).getText().toString());
        assertEquals("KNICKS", ((TextView) main.findViewById(R.id.team2_score_layout_name)).getText().toString());
        // The score and status depend on the server's game state, so only their shape is checked:
        // digits for each score, and Q followed by one digit for the status.
        assertTrue(((TextView) main.findViewById(R.id.team1_score)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) main.findViewById(R.id.team2_score)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) main.findViewById(R.id.game_status)).getText().toString().matches("Q\\d"));
        assertTrue(main.findViewById(R.id.checkInBtn).isShown());
        // A live game offers Check In and hides the listen button.
        assertEquals(View.GONE, main.findViewById(R.id.event_listen_btn).getVisibility());
    }

    @Test
    public void theAllFansStreamShowsEveryFansYappsWithoutTheGameHeader() throws Exception {
        Map<String, Object> fan = user(Backend.uniqueName("fan"));
        post(fan, "t-nyk", "knicks fan here");
        post(fan, "l-nfl", "nfl fan here");
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("alf"));
        // Delivering a sy_eventId of all_fans through onNewIntent switches the Teams page to the
        // All Fans stream.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("sy_eventId", "all_fans"));
        com.ixretro.fragments.YappsListFragment all = teamsPage(main);
        Screens.waitUntil("the All Fans stream", 10000, () -> bodies(all.getAdapter()).size() >= 2);
        // The wait allows two or more rows and only the first two are compared, because the server
        // may hold other yapps. The newer NFL yapp comes first.
        assertEquals(List.of("nfl fan here", "knicks fan here"), bodies(all.getAdapter()).subList(0, 2));
        assertTrue(main.getPages().isAllFansStream());
        // The All Fans stream has no game, so the event header is gone.
        assertEquals(View.GONE, main.findViewById(R.id.event_layout).getVisibility());
    }

    /** An event the scoreboard does not hold is fetched (GET /event); its two-team picker opens a team stream. */
    @Test
    public void anEventFromElsewhereOffersItsTwoTeamsAndOpensThePickedStream() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("bea"));
        // g-1003 is an event the scoreboard does not hold, so the app has to fetch it before it
        // can offer its teams.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("sy_eventId", "g-1003"));
        android.app.Dialog[] picker = new android.app.Dialog[1];
        // Every dialog shown so far is scanned, and a showing one that holds the team1 view is
        // kept. The 20-second limit covers the event fetch.
        Screens.waitUntil("the team picker", 20000, () -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.team1) != null) {
                    picker[0] = dialog;
                }
            }
            return picker[0] != null;
        });
        assertEquals("Cowboys", ((TextView) picker[0].findViewById(R.id.team1_text)).getText().toString());
        // Choosing team2 starts an intent for the main screen. The test delivers it through
        // onNewIntent, as the platform would for the activity that is already running.
        picker[0].findViewById(R.id.team2).performClick();
        Intent picked = Screens.nextStarted(2000);
        main.onNewIntent(picked);
        // Both the topic and its id are checked, because the team page can exist before its topic
        // is set.
        Screens.waitUntil("the Giants stream", 10000, () -> main.getPages().getTeamPage().getStreamTopic() != null
                && "t-nyg".equals(main.getPages().getTeamPage().getStreamTopic().getId()));
        assertEquals(1, ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_bar)).getSelectedTabPosition());
    }

    /** An event arriving while the main screen still opens is fetched once: no loading dialog stays under its team picker. */
    @Test
    public void anEventArrivingAsTheMainScreenOpensLeavesNoLoadingDialogBehind() throws Exception {
        String name = Backend.uniqueName("bee");
        user(name);
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        // The event intent arrives right after sign-in, while the main screen is still loading its
        // own data.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("sy_eventId", "g-1003"));
        Screens.waitUntil("the team picker", 20000, () -> Screens.dialogView(R.id.team1) != null);
        Screens.settle();
        // Every ProgressDialog that was shown must be dismissed by now. The instanceof check lets
        // other dialogs, such as the team picker itself, stay up.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse("a loading dialog is still showing", dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
    }

    /** A new follower and a friend's check-in reach the Alerts and Check-ins badges by polling. */
    @Test
    public void pollingShowsNewAlertsAndCheckInsOnTheTabBadges() throws Exception {
        Map<String, Object> friend = user(Backend.uniqueName("cal"));
        String name = Backend.uniqueName("dot");
        Map<String, Object> me = user(name);
        follow(me, id(friend));
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        // The friend follows back only after sign-in, so that follower, and the check-in after it,
        // can reach the app only by polling, not by the first load.
        follow(friend, id(me));
        Backend.call("POST", "/api/v3/event/checkin?access_token=" + token(friend), "event_id=g-1001&user_id=" + id(friend)
                + "&topic_id=t-nyk&cc_twitter=false&cc_body=");
        // Tab 4 is Alerts and tab 2 is Check-ins; each tab's custom view carries its own tab_badge
        // text.
        TextView alerts = main.getPages().getTabLayout().getTabAt(4).getCustomView().findViewById(R.id.tab_badge);
        TextView checkIns = main.getPages().getTabLayout().getTabAt(2).getCustomView().findViewById(R.id.tab_badge);
        // Both badges are awaited together, since the two polls may land in either order.
        Screens.waitUntil("the badges", 20000, () -> alerts.getVisibility() == View.VISIBLE && checkIns.getVisibility() == View.VISIBLE);
        assertEquals("2", alerts.getText().toString()); // the new follower and the friend's check-in
        assertEquals("1", checkIns.getText().toString());
    }

    /** Signing in loads the user's following ids, pending follows, muted ids and settings from the server. */
    @Test
    public void signingInLoadsTheFollowingPendingMutedIdsAndSettings() throws Exception {
        Map<String, Object> followed = user(Backend.uniqueName("eli"));
        Map<String, Object> muted = user(Backend.uniqueName("fox"));
        Map<String, Object> closed = user(Backend.uniqueName("gil"));
        // closed's account is made private, so me's follow of it becomes a pending request rather
        // than a follow.
        Backend.call("POST", "/api/v3/user/settings?access_token=" + token(closed), "private_account=true");
        String name = Backend.uniqueName("hap");
        Map<String, Object> me = user(name);
        follow(me, id(followed));
        follow(me, id(closed));
        // The block call is what the app's blocked-id list is loaded from.
        Backend.call("POST", "/api/v3/user/block?access_token=" + token(me), "block_user_id=" + id(muted));
        Backend.call("POST", "/api/v3/user/settings?access_token=" + token(me), "approve_followers=true");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        // Settle lets the loads started at sign-in finish before SYState and the settings are
        // read.
        Screens.settle();
        assertTrue(com.ixretro.core.SYState.usersFollowing.contains(id(followed)));
        assertTrue(com.ixretro.core.SYState.usersPending.contains(id(closed)));
        assertTrue(com.ixretro.core.SYState.usersBlocked.contains(id(muted)));
        assertTrue(UserState.getSettings(main).isApprove_followers());
    }
}
