/*
 * Drives the scoreboard, the check-ins tab, the check-in flow and the in-game notification bell
 * through the real activities under Robolectric, against a backend reached through Backend.call.
 * Each test first builds its server-side world with the user and api helpers: users, follows,
 * favourite teams, check-ins and listens. It then signs in through AccountJobsTest.signIn and
 * opens a tab with scores or checkIns. From there it polls the visible texts of list rows until
 * the expected row appears. Users are plain maps holding an access_token and a nested user map
 * with id and username.
 */
package com.ixretro;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.CheckInActivity;
import com.ixretro.activities.CrosspostMessageComposeActivity;
import com.ixretro.activities.InGameNotificationActivity;
import com.ixretro.fragments.CheckInsFragment;
import com.ixretro.fragments.EventsListFragment;
import com.ixretro.server.Store;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scoreboard and check-in jobs, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardJobsTest {

    @After
    public void settle() {
        Screens.settle();
    }

    /**
     * Calls the v3 API as the user. A null form makes it a GET and any form makes it a POST. The
     * token goes on as a query parameter, joined with & when the path already has a query, so
     * "/listen/events" becomes "/api/v3/listen/events?access_token=…". Whatever Backend.call
     * returns is turned into text with String.valueOf, so tests check it with contains.
     */
    private static String api(String path, Map<String, Object> user, String form) throws Exception {
        Object result = Backend.call(form == null ? "GET" : "POST", "/api/v3" + path
                + (path.contains("?") ? "&" : "?") + "access_token=" + user.get("access_token"), form);
        return String.valueOf(result);
    }

    /**
     * The cast fails if the nested id is not a String.
     */
    @SuppressWarnings("unchecked")
    private static String id(Map<String, Object> user) {
        return (String) ((Map<String, Object>) user.get("user")).get("id");
    }

    /** A verified user, named as its username, who follows the users given and favours the teams given. */
    private static Map<String, Object> user(String name, List<Map<String, Object>> follows, String... favourites) throws Exception {
        // Every user gets the same password, which signIn relies on. The display name is set to
        // the username. Each follow uses the other user's id, and each favourite is a topic id
        // such as t-nyk. An empty follows list and no favourites leave just the named user.
        Map<String, Object> user = Backend.verifiedUser(name, "secret1");
        api("/user", user, "name=" + name);
        for (Map<String, Object> other : follows) {
            api("/user/follow", user, "follow_user_id=" + id(other));
        }
        for (String team : favourites) {
            api("/user/favorite", user, "topic_id=" + team);
        }
        return user;
    }

    /** A user (named fan…) who checked in to game g-1001 after posting a yapp. */
    private static Map<String, Object> fanAtG1() throws Exception {
        // The fan follows nobody and favours no team. The yapp's body is the text that the
        // recent-yapps test later waits for.
        Map<String, Object> fan = user(Backend.uniqueName("fan"), new ArrayList<>());
        api("/yapp", fan, "topic_id=t-nyk&body=Knicks+all+the+way");
        api("/event/checkin", fan, "event_id=g-1001&topic_id=t-nyk");
        return fan;
    }

    @SuppressWarnings("unchecked")
    private static String name(Map<String, Object> user) {
        return (String) ((Map<String, Object>) user.get("user")).get("username");
    }

    /**
     * Settling after sign-in lets the requests the sign-in started answer before the test reads
     * any screen.
     */
    private static MainActivity signIn(String name) {
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        Screens.settle();
        return main;
    }

    /** The visible texts under a view. */
    static String texts(View view) {
        // Joining with " | " keeps the order, so a test can check it with startsWith or a regex,
        // as in "My Games | … | Celtics".
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(view, texts);
        return String.join(" | ", texts);
    }

    /** The shown row of a list that holds that text, or null. */
    static View row(ListView list, String text) {
        // Only the children the ListView has laid out are searched, so a row scrolled out of view
        // is not found and null comes back. The first matching child wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void waitForRow(ListView list, String text) {
        // Fails after 15 seconds. The message holds the list's texts as they were when waiting
        // began, because the string is built once before polling starts.
        Screens.waitUntil(text + " in " + texts(list), 15000, () -> row(list, text) != null);
    }

    /** Opens the Scores tab and waits until its list says that text. */
    static EventsListFragment scores(MainActivity main, String text) {
        // The fragment is read from the pages after the tab is selected. The wait then covers the
        // time its list takes to fill from the server.
        main.getPages().getTabLayout().getTabAt(Pages.SCORES_TAB).select();
        EventsListFragment scores = main.getPages().getScoreboard();
        waitForRow(scores.getListView(), text);
        return scores;
    }

    /**
     * Same pattern as scores, for the Check-ins tab.
     */
    static CheckInsFragment checkIns(MainActivity main, String text) {
        main.getPages().getTabLayout().getTabAt(Pages.CHECK_INS_TAB).select();
        CheckInsFragment checkIns = main.getPages().getCheckIns();
        waitForRow(checkIns.getListView(), text);
        return checkIns;
    }

    @Test
    public void scoreboardShowsMyGamesByDayAndPullRefreshesFriendsCheckIns() throws Exception {
        // The signed-in user follows the fan and favours t-nyk. The scoreboard therefore opens on
        // today's My Games with the Knicks–Celtics game, no friend line, and the row's check-ins
        // count gone.
        Map<String, Object> fan = user(Backend.uniqueName("fan"), new ArrayList<>());
        String name = Backend.uniqueName("eve");
        user(name, List.of(fan), "t-nyk");
        MainActivity main = signIn(name);
        EventsListFragment scores = scores(main, "Knicks");
        String today = texts(scores.getListView());
        assertTrue(today, today.startsWith("My Games | ") && today.contains("Celtics"));
        assertFalse(today, today.contains("friend here"));
        assertEquals(View.GONE, row(scores.getListView(), "Knicks").findViewById(R.id.check_ins_count_text).getVisibility());

        // The fan's check-in is made on the server only after the list has loaded. That way only
        // the explicit onRefresh can bring in "1 friend here". The fan checks in under t-bos, not
        // t-nyk.
        api("/event/checkin", fan, "event_id=g-1001&topic_id=t-bos");
        scores.onRefresh();
        waitForRow(scores.getListView(), "1 friend here");

        // The second date button moves to the next day, where no Knicks row is shown.
        main.findViewById(R.id.date_2_btn).performClick();
        Screens.waitUntil("tomorrow's games", 5000, () -> row(scores.getListView(), "Knicks") == null);
    }

    /** A new day that comes before 10am keeps the scoreboard on the day that just ended. */
    @Test
    public void aNewDayBeforeTenStaysOnTheDayBefore() throws Exception {
        // The offset is 5 minus the current UTC hour, written with a sign and two digits. At 03:xx
        // UTC it is 5 - 3 = 2, giving GMT+02:00, where local time is 05:xx. The default zone is
        // JVM-wide, so it is put back in finally even when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now between 5 and 6 in the morning.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 5 - System.currentTimeMillis() / 3600000 % 24)));
        try {
            MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("dan"));
            EventsListFragment scores = scores(main, "No Games");
            // currentDay is private, so reflection moves the fragment back by 24 hours, as if it
            // had stayed open overnight. After the refresh, with local time before 10, the first
            // date button must stay selected and the second must not.
            Field currentDay = EventsListFragment.class.getDeclaredField("currentDay");
            currentDay.setAccessible(true);
            currentDay.set(scores, new Date(System.currentTimeMillis() - 24 * 3600000L));
            scores.onRefresh();
            Screens.settle();
            assertTrue(main.findViewById(R.id.date_0_btn).isSelected());
            assertFalse(main.findViewById(R.id.date_2_btn).isSelected());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void filterNarrowsTheScoreboardToALeagueAndBackToFavorites() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("flo"));
        EventsListFragment scores = scores(main, "No Games");
        // A new user with no favourites sees "No Games". The filter list must read FAVORITES, then
        // NBA, then NFL, in that order.
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        ListView filters = (ListView) main.findViewById(R.id.popdown_scoreboard_filter_fragment).findViewById(android.R.id.list);
        waitForRow(filters, "NBA");
        assertTrue(texts(filters), texts(filters).matches(".*FAVORITES.*NBA.*NFL"));
        View nba = row(filters, "NBA");
        // The child's index is used as the position. That equals the adapter position only while
        // the list is scrolled to the top.
        filters.performItemClick(nba, filters.indexOfChild(nba), 0);
        waitForRow(scores.getListView(), "Knicks");
        assertFalse(texts(scores.getListView()), texts(scores.getListView()).contains("My Games"));
        assertTrue(texts(main.findViewById(R.id.breadcrumb)).contains("NBA"));

        // The filters view found earlier is reused after the menu is reopened. Choosing FAVORITES
        // brings back the empty favourites view.
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        View favorites = row(filters, "FAVORITES");
        filters.performItemClick(favorites, filters.indexOfChild(favorites), 0);
        waitForRow(scores.getListView(), "No Games");
    }

    @Test
    public void friendsGamesAreListedAndTheGameDetailNamesTheFriends() throws Exception {
        // This user follows the fan but favours no team, so the only game listed comes under
        // FRIENDS' GAMES. The detail dialog must name the fan and both teams but not the signed-in
        // user.
        Map<String, Object> fanUser = fanAtG1();
        String fan = name(fanUser);
        String name = Backend.uniqueName("gus");
        user(name, List.of(fanUser));
        MainActivity main = signIn(name);
        EventsListFragment scores = scores(main, "1 friend here");
        assertTrue(texts(scores.getListView()), texts(scores.getListView()).startsWith("FRIENDS' GAMES | "));
        Screens.click(main, "1 friend here");
        // Waiting on the fan's name, not just on any dialog text, makes sure the friends list has
        // arrived and not only the dialog frame.
        Screens.waitUntil("the friends in the game detail", 10000, () -> Screens.dialogText().contains(fan));
        String dialog = Screens.dialogText();
        assertTrue(dialog, dialog.contains("1 friend checked in") && dialog.contains("Celtics") && dialog.contains("Knicks"));
        assertFalse(dialog, dialog.contains(name));
    }

    @Test
    public void checkInFromTheScoreboardWithAnEditedTweet() throws Exception {
        String name = Backend.uniqueName("hal");
        Map<String, Object> me = user(name, new ArrayList<>(), "t-nyk");
        // Links a handle made of the username plus "tw" through the server's callback route. The
        // check-in screen then starts with its crosspost box ticked, and mail for "@" plus that
        // handle can be read back later.
        Backend.call("GET", "/oauth/twitter/callback?handle=" + name + "tw&access_token=" + me.get("access_token"), null);
        MainActivity main = signIn(name);
        EventsListFragment scores = scores(main, "Knicks");
        row(scores.getListView(), "Knicks").findViewById(R.id.game_checkin_btn).performClick();
        // The started intent is taken from the queue and opened by Screens.open. Each screen is
        // built on its own, so results have to be passed back by hand with receiveResult.
        Intent checkInIntent = Screens.nextStarted(2000);
        Activity checkIn = Screens.open(checkInIntent);
        assertEquals(CheckInActivity.class, checkIn.getClass());
        assertTrue(((CheckBox) checkIn.findViewById(R.id.twitter_check)).isChecked());

        Screens.click(checkIn, "Edit message");
        Intent composeIntent = Screens.nextStarted(2000);
        Activity compose = Screens.open(composeIntent);
        assertEquals(CrosspostMessageComposeActivity.class, compose.getClass());
        EditText message = compose.findViewById(R.id.msg_text);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("I checked in to Celtics"));
        message.setText("Watching the Knicks tonight");
        shadowOf(compose).clickMenuItem(R.id.menu_done);
        // The compose screen's result is handed to the check-in screen explicitly. Without this,
        // the edited message would never reach it.
        shadowOf(checkIn).receiveResult(composeIntent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());

        Screens.click(checkIn, "Check In");
        Screens.waitUntil("the checked-in dialog to close", 10000, checkIn::isFinishing);
        // The result code and data the check-in screen set are forwarded to main. The scoreboard
        // row must then swap its Check In button for the bell.
        shadowOf(main).receiveResult(checkInIntent, shadowOf(checkIn).getResultCode(), shadowOf(checkIn).getResultIntent());
        Screens.settle();
        // The server must now hold an opted-in event listen, the check-in to g-1001, and the
        // edited text as the message sent to the linked handle.
        assertTrue(api("/listen/events", me, null).contains("opt_in=true"));
        assertTrue(api("/user/checkins", me, null).contains("id=g-1001"));
        assertEquals("Watching the Knicks tonight", Backend.mailTo("@" + name + "tw"));
        View game = row(scores.getListView(), "Knicks");
        assertEquals(View.GONE, game.findViewById(R.id.game_checkin_btn).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.event_listen_btn).getVisibility());
        // Succeeds once the check-ins tab lists a row holding the user's own name.
        checkIns(main, name);
    }

    /** Checking in from the team stream header: Check In (code 300) swaps the header's button for the bell. */
    @Test
    public void checkInFromTheTeamStreamHeaderShowsTheBellThere() throws Exception {
        String name = Backend.uniqueName("hdr");
        Map<String, Object> me = user(name, new ArrayList<>(), "t-nyk");
        MainActivity main = signIn(name);
        // Tapping the second team's area of the Knicks row opens that team's stream inside main.
        // Its header carries a Check In button.
        row(scores(main, "Knicks").getListView(), "Knicks").findViewById(R.id.team2_ll).performClick();
        View checkInButton = main.findViewById(R.id.checkInBtn);
        Screens.waitUntil("the header's Check In", 10000, checkInButton::isShown);
        checkInButton.performClick();
        Intent checkInIntent = Screens.nextStarted(2000);
        Activity checkIn = Screens.open(checkInIntent);
        Screens.click(checkIn, "Check In");
        Screens.waitUntil("the checked-in dialog to close", 10000, checkIn::isFinishing);
        shadowOf(main).receiveResult(checkInIntent, shadowOf(checkIn).getResultCode(), shadowOf(checkIn).getResultIntent());
        Screens.settle();
        assertTrue(api("/user/checkins", me, null).contains("id=g-1001"));
        // The same header button that was clicked is now gone, and a bell shows in its place.
        assertEquals(View.GONE, checkInButton.getVisibility());
        assertTrue(main.findViewById(R.id.event_listen_btn).isShown());
    }

    @Test
    public void checkInsTabShowsFeaturedGamesAndFriendsCheckIns() throws Exception {
        // The user favours t-dal and follows the fan. The separate wait on the fan's name is
        // needed because the friends section may fill after the Featured Games header has
        // appeared.
        Map<String, Object> fanUser = fanAtG1();
        String fan = name(fanUser);
        String name = Backend.uniqueName("ivy");
        user(name, List.of(fanUser), "t-dal");
        MainActivity main = signIn(name);
        CheckInsFragment checkIns = checkIns(main, "Featured Games");
        waitForRow(checkIns.getListView(), fan);
        String rows = texts(checkIns.getListView());
        // The curated game first, then my teams' games I have not checked in to, then friends' check-ins.
        assertTrue(rows, rows.startsWith("Featured Games | Lakers | vs | Bulls | Check In | Cowboys | vs | Giants | Check In | "
                + "Friends Checked In | " + fan));
    }

    @Test
    public void checkInsSearchFindsGamesByTeam() throws Exception {
        // The Scores tab is loaded before switching to Check-ins. The search item is read from the
        // toolbar's menu only once it exists. Typing Lakers without submitting must narrow the
        // list to a Lakers game with its Check In button and no Knicks row.
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("jay"));
        scores(main, "No Games");
        CheckInsFragment checkIns = checkIns(main, "Friends Checked In");
        Toolbar actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        Screens.waitUntil("the search action", 5000, () -> actionBar.getMenu().findItem(R.id.menu_search_inline) != null);
        MenuItem search = actionBar.getMenu().findItem(R.id.menu_search_inline);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Lakers", false);
        waitForRow(checkIns.getListView(), "Lakers");
        assertNotNull(row(checkIns.getListView(), "Check In"));
        assertTrue(texts(checkIns.getListView()), row(checkIns.getListView(), "Knicks") == null);
    }

    @Test
    public void bellTurnsInGameNotificationsOffAndRevertsTheSwitchOnFailure() throws Exception {
        String name = Backend.uniqueName("kim");
        // Before sign-in the user checks in to g-1001 and opts in to its listen, so the row's bell
        // shows both visible and selected.
        Map<String, Object> me = user(name, new ArrayList<>(), "t-nyk");
        api("/event/checkin", me, "event_id=g-1001&topic_id=t-nyk");
        api("/listen/event", me, "event_id=g-1001&opt_in=true");
        MainActivity main = signIn(name);
        EventsListFragment scores = scores(main, "Knicks");
        View bell = row(scores.getListView(), "Knicks").findViewById(R.id.event_listen_btn);
        assertTrue(bell.isShown() && bell.isSelected());
        bell.performClick();
        Activity notifications = Screens.open(Screens.nextStarted(2000));
        assertEquals(InGameNotificationActivity.class, notifications.getClass());
        Screens.settle(); // its refresh of the listens is back and can't overwrite the toggle's state later
        SwitchCompat toggle = notifications.findViewById(R.id.switch_notifications);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The switch stays disabled while its request runs, so becoming enabled again means the
        // answer has arrived. The server must then hold opt_in=false.
        Screens.waitUntil("the switch to be saved", 10000, toggle::isEnabled);
        assertTrue(api("/listen/events", me, null).contains("opt_in=false"));

        // With g-1001 taken out of the store, the next listen request fails. It is put back in
        // finally so later tests sharing the store still find the game.
        Store.Game g1 = Backend.store().games.remove("g-1001");
        try {
            toggle.performClick();
            Screens.waitUntil("the failed switch", 10000, toggle::isEnabled);
        } finally {
            Backend.store().games.put("g-1001", g1);
        }
        // After the failed switch-on, the switch reverts to off, the state the first click saved,
        // and the failure toast is the latest.
        assertFalse(toggle.isChecked());
        assertEquals(notifications.getString(R.string.event_listen_toast_failed), ShadowToast.getTextOfLatestToast());
    }

    /** With no listen stored for the game, a failed switch-on goes back off after a single try. */
    @Test
    public void bellWithoutAListenRevertsAFailedSwitchOnceOnly() throws Exception {
        String name = Backend.uniqueName("kit");
        Map<String, Object> me = user(name, new ArrayList<>(), "t-nyk");
        api("/event/checkin", me, "event_id=g-1001&topic_id=t-nyk");
        MainActivity main = signIn(name);
        View bell = row(scores(main, "Knicks").getListView(), "Knicks").findViewById(R.id.event_listen_btn);
        assertTrue(bell.isShown() && !bell.isSelected());
        bell.performClick();
        Activity notifications = Screens.open(Screens.nextStarted(2000));
        Screens.settle();
        SwitchCompat toggle = notifications.findViewById(R.id.switch_notifications);
        assertFalse(toggle.isChecked());

        // The toast count is taken before the failing click. The wait also ends once more than one
        // extra toast has shown, so a repeated request fails the assertion below instead of timing
        // out.
        int toasts = ShadowToast.shownToastCount();
        Store.Game g1 = Backend.store().games.remove("g-1001");
        try {
            toggle.performClick();
            Screens.waitUntil("the failed switch", 10000, () -> toggle.isEnabled() || ShadowToast.shownToastCount() > toasts + 1);
        } finally {
            Backend.store().games.put("g-1001", g1);
        }
        assertEquals("failed requests", 1, ShadowToast.shownToastCount() - toasts);
        assertFalse(toggle.isChecked());
        // The failed attempt must leave no listen for g-1001 on the server.
        assertFalse(api("/listen/events", me, null).contains("g-1001"));
    }

    @Test
    public void recentYappsOfAFriendOpenFromTheirCheckIn() throws Exception {
        // The fan's check-in row opens a dialog of their recent yapps. It must show the yapp
        // posted in fanAtG1 and the fan's @username.
        Map<String, Object> fanUser = fanAtG1();
        String fan = name(fanUser);
        String name = Backend.uniqueName("lou");
        user(name, List.of(fanUser));
        MainActivity main = signIn(name);
        CheckInsFragment checkIns = checkIns(main, fan);
        row(checkIns.getListView(), fan).findViewById(R.id.recent_yapps).performClick();
        Screens.waitUntil("the recent yapps", 10000, () -> Screens.dialogText().contains("Knicks all the way"));
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("@" + fan));
    }
}
