/*
 * Drives the app's yapp detail screen end to end under Robolectric against the replacement server.
 * Each test seeds fresh users, follows and yapps through Backend calls, then signs in through the
 * app's real sign-in. It then taps a stream row and checks what the detail screen shows or what it
 * sends back to the server. The helpers chain: user and post build server state, signIn yields
 * MainActivity, tap finds the yapp's adapter row, clicks it and returns the started intent, and
 * detail opens that intent and waits for loading to end. Real spinner selection is switched on
 * before each test and cleared after it.
 */
package com.ixretro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.HighFiveListActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.fragments.YappsListFragment;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The yapp detail jobs, from the launcher and the Friends stream, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class YappDetailJobsTest {

    /** ProfileActivity's "more" spinner needs real selection (see ProfileJobsTest). */
    @Before
    public void deviceSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void settle() {
        // Pending work from the test is settled first, while real spinner selection is still
        // switched on; only then is the property cleared.
        Screens.settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A verified user with a display name; returns {id, token}. */
    private static String[] user(String name) throws Exception {
        // The login map carries access_token and a user map with the id; the next call sets the
        // display name to the given name plus " Lee".
        Map<String, Object> login = Backend.verifiedUser(name, "secret1");
        String token = (String) login.get("access_token");
        Backend.call("POST", "/api/v3/user", "access_token=" + token + "&name=" + Backend.encode(name + " Lee"));
        // Index 0 is the user id and index 1 the access token; every helper below reads the array
        // that way.
        return new String[] {(String) ((Map<?, ?>) login.get("user")).get("id"), token};
    }

    private static String post(String[] author, String body, String more) throws Exception {
        // Posts a public yapp with no tagged users; the body is encoded but `more` is appended as
        // it stands, so callers pass ready-made pairs such as "&in_reply_to_id=" plus an id.
        Map<String, Object> yapp = Backend.call("POST", "/api/v3/yapp", "access_token=" + author[1]
                + "&recipient_type=public&tagged_users=&body=" + Backend.encode(body) + more);
        return (String) yapp.get("id");
    }

    private static void follow(String[] who, String[] whom) throws Exception {
        // The follower's token authenticates, and the followed user's id is the target.
        Backend.call("POST", "/api/v3/user/follow", "access_token=" + who[1] + "&follow_user_id=" + whom[0]);
    }

    private static MainActivity signIn(String name) {
        // Uses the password "secret1", the same one user() registered.
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        Screens.settle();
        return main;
    }

    private static YappsListFragment friends(MainActivity main) {
        return main.getPages().getFriendsPage();
    }

    private static int row(MainActivity main, String yappId) {
        return row(friends(main), yappId);
    }

    /** The row of the yapp in the stream, once it is there; -1 when it is not. */
    private static int row(YappsListFragment stream, String yappId) {
        YappArrayAdapter adapter = stream.getAdapter();
        // A linear search by yapp id; while the fragment has no adapter yet the loop never runs
        // and -1 comes back.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (yappId.equals(((Yapp) adapter.getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    private static Intent tap(MainActivity main, String yappId) {
        return tap(friends(main), yappId);
    }

    /** Taps the yapp's row in the stream; returns the intent of the screen it starts. */
    private static Intent tap(YappsListFragment stream, String yappId) {
        // Waits up to 10 seconds for the row to appear, then looks it up again, since the stream
        // may have changed while waiting.
        Screens.waitUntil("the yapp in the stream", 10000, () -> row(stream, yappId) >= 0);
        ListView list = stream.getListView();
        // Adapter rows sit below the list's header views: one header and adapter row 2 give list
        // position 3.
        int position = list.getHeaderViewsCount() + row(stream, yappId);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // The intent of the next activity the click starts, within 2 seconds.
        return Screens.nextStarted(2000);
    }

    /** The Friends stream's row view of the yapp, as on screen. */
    private static View rowView(MainActivity main, String yappId) {
        Screens.waitUntil("the yapp in the Friends stream", 10000, () -> row(main, yappId) >= 0);
        ListView list = friends(main).getListView();
        // ListView children hold only the rows on screen, so the child index is the list position
        // minus the first visible position: one header, row 5 and first visible 4 give child 2.
        View view = list.getChildAt(list.getHeaderViewsCount() + row(main, yappId) - list.getFirstVisiblePosition());
        // When the row is off screen there is no child, so the adapter builds the row's view with
        // the list as parent.
        return view != null ? view : friends(main).getAdapter().getView(row(main, yappId), null, list);
    }

    private static YappDetailActivity detail(Intent intent) {
        // Fails early if the tap started some other screen.
        assertEquals(YappDetailActivity.class.getName(), intent.getComponent().getClassName());
        YappDetailActivity detail = Screens.open(intent);
        // The detail is loaded once its waiting layout is gone.
        Screens.waitUntil("the detail to load", 10000,
                () -> detail.findViewById(R.id.waiting_layout).getVisibility() == View.GONE);
        Screens.settle(); // the poster, thread and replies it asks for have come back
        return detail;
    }

    /** On the detail, the yapp itself (below its thread); elsewhere the whole screen. */
    private static View yappView(Activity activity) {
        // The yapp's own view is the sibling right after this divider, so lookups by id skip the
        // same ids in the thread above and the replies below.
        View divider = activity.findViewById(R.id.scoll_to_divider);
        if (divider == null) {
            // On screens without the divider, ids are looked up in the whole window.
            return activity.getWindow().getDecorView();
        }
        android.view.ViewGroup parent = (android.view.ViewGroup) divider.getParent();
        return parent.getChildAt(parent.indexOfChild(divider) + 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) yappView(activity).findViewById(id)).getText().toString();
    }

    @Test
    public void viewAYappInDetailWithItsThreadRepliesAndHighFivers() throws Exception {
        String me = Backend.uniqueName("kim");
        String[] kim = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        String[] fan = user(Backend.uniqueName("fan"));
        follow(kim, pal);
        // Builds a thread: a root, then the yapp replying to it with a photo attachment, then
        // fan's reply to the yapp.
        String root = post(pal, "Kickoff soon", "");
        String yapp = post(pal, "What a goal", "&in_reply_to_id=" + root
                + "&attachment_type=photo&attachment_url=" + Backend.encode(Backend.base() + "/media/files/none.jpg"));
        post(fan, "Agreed", "&in_reply_to_id=" + yapp);
        // Fan high-fives first, then pal; the list check at the end expects fan in position 0.
        for (String[] each : new String[][] {fan, pal}) {
            Backend.call("POST", "/api/v3/yapp/highfive", "access_token=" + each[1] + "&activity_id=" + yapp);
        }

        MainActivity main = signIn(me);
        YappDetailActivity detail = detail(tap(main, yapp));
        // The poster comes from the yapp the stream handed to the detail in its intent, so the
        // labels are checked against what the app was given.
        User poster = ((Yapp) detail.getIntent().getSerializableExtra("sy_activity")).getObject().getUser();
        assertEquals(pal[0], poster.getId());
        assertEquals(poster.getName(), text(detail, R.id.name));
        assertEquals("@" + poster.getUsername(), text(detail, R.id.username));
        // Checked with endsWith, so text shown ahead of the body does not fail the check.
        assertTrue(text(detail, R.id.body), text(detail, R.id.body).endsWith("What a goal"));
        assertEquals(View.VISIBLE, yappView(detail).findViewById(R.id.media_attachment_container).getVisibility());
        assertEquals("2 High Fives", text(detail, R.id.highfive_count));
        // One yapp in the thread above (the root) and one reply below (fan's).
        assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.replied_to_view)).getChildCount());
        assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.replies_view)).getChildCount());
        assertEquals("1 Reply", ((TextView) detail.findViewById(R.id.replies_count_divider)).getText().toString());

        // The count opens the list of who high-fived.
        yappView(detail).findViewById(R.id.highfive_count).performClick();
        Intent list = Screens.nextStarted(2000);
        assertEquals(HighFiveListActivity.class.getName(), list.getComponent().getClassName());
        Activity highFives = Screens.open(list);
        // The high-five list's ListView is the first child of the content view.
        ListView users = (ListView) ((android.view.ViewGroup) highFives.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, users.getCount());
        assertEquals(fan[0], ((User) users.getItemAtPosition(0)).getId());
    }

    @Test
    public void highFiveFromAStreamRowAndFromTheDetail() throws Exception {
        String me = Backend.uniqueName("lou");
        String[] lou = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        follow(lou, pal);
        String first = post(pal, "First half", "");
        String second = post(pal, "Second half", "");
        MainActivity main = signIn(me);

        // The high-five button inside the Friends stream row of the first yapp.
        View button = rowView(main, first).findViewById(R.id.actionbar_highfive_btn);
        button.performClick();
        // The button is disabled as soon as it is clicked, before the server has answered.
        assertFalse(button.isEnabled());
        // The server side is checked through the replacement server's store.
        Screens.waitUntil("the row's high five", 10000, () -> Backend.store().posts.get(first).highfives.contains(lou[0]));

        YappDetailActivity detail = detail(tap(main, second));
        View detailButton = yappView(detail).findViewById(R.id.actionbar_highfive_btn);
        detailButton.performClick();
        assertFalse(detailButton.isEnabled());
        // The detail shows the singular "1 High Five" for a single high five.
        assertEquals("1 High Five", text(detail, R.id.highfive_count));
        Screens.waitUntil("the detail's high five", 10000, () -> Backend.store().posts.get(second).highfives.contains(lou[0]));
    }

    @Test
    public void aDeletedYappAndAPrivateYappSaySoAndClose() throws Exception {
        String me = Backend.uniqueName("max");
        String[] max = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        follow(max, pal);
        String gone = post(pal, "Soon gone", "");
        String secret = post(pal, "Followers only", "&recipient_type=followers");
        MainActivity main = signIn(me);
        // Both rows must be in the stream before the server changes, because the rows are what
        // gets tapped afterwards.
        Screens.waitUntil("both yapps in the stream", 10000, () -> row(main, gone) >= 0 && row(main, secret) >= 0);
        // The first yapp is deleted, and unfollowing makes the followers-only yapp unreadable for
        // max.
        Backend.call("DELETE", "/api/v3/yapp?access_token=" + pal[1] + "&activity_id=" + gone, null);
        Backend.call("DELETE", "/api/v3/user/follow?access_token=" + max[1] + "&unfollow_user_id=" + pal[0], null);

        Activity detail = Screens.open(tap(main, gone));
        Screens.waitUntil("the 404 to close the detail", 10000, detail::isFinishing);
        // Each failure closes the detail with its own toast text.
        assertEquals("This Yapp no longer exists.", ShadowToast.getTextOfLatestToast());
        Activity privateDetail = Screens.open(tap(main, secret));
        Screens.waitUntil("the 401 to close the detail", 10000, privateDetail::isFinishing);
        assertEquals("This Yapp is private.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteMyOwnYappFromTheDetail() throws Exception {
        String me = Backend.uniqueName("ned");
        String[] ned = user(me);
        String mine = post(ned, "Oops, wrong game", "");
        post(ned, "Keeper", "");
        MainActivity main = signIn(me);
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        com.ixretro.activities.ProfileActivity profile = ProfileJobsTest.loaded(Screens.nextStarted(2000));
        Screens.waitUntil("both yapps on my profile", 15000,
                () -> ProfileJobsTest.yapps(profile, com.ixretro.activities.ProfileActivity.YAPPS_PAGE).size() == 2);
        // The user's own yapp is tapped from the Friends stream.
        YappDetailActivity detail = detail(tap(main, mine));
        yappView(detail).findViewById(R.id.actionbar_delete_btn).performClick();
        // The delete asks for confirmation first.
        Screens.clickInDialog("Yes");
        Screens.waitUntil("the detail to close", 5000, detail::isFinishing);
        Screens.waitUntil("the yapp to leave the Friends stream", 5000, () -> row(main, mine) < 0);
        // The store keeps the deleted post and marks it, so the lookup stays non-null.
        Screens.waitUntil("the server to delete it", 10000, () -> Backend.store().posts.get(mine).deleted);
        assertEquals(List.of("Keeper"), ProfileJobsTest.yapps(profile, com.ixretro.activities.ProfileActivity.YAPPS_PAGE));
    }

    @Test
    public void reportAYappFromAStreamRow() throws Exception {
        String me = Backend.uniqueName("ora");
        String[] ora = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        follow(ora, pal);
        String yapp = post(pal, "Rude words", "");
        MainActivity main = signIn(me);
        // The row's more button opens a list of actions, and the chosen report is then confirmed.
        rowView(main, yapp).findViewById(R.id.actionbar_more_btn).performClick();
        Screens.clickItemInDialog("Report Yapp");
        Screens.clickInDialog("Yes");
        // The report must name the reporter, the reported user and the yapp.
        Screens.waitUntil("the report on the server", 10000, () -> Backend.store().reports.stream().anyMatch(report ->
                ora[0].equals(report.get("reporter_id")) && pal[0].equals(report.get("reported_user_id"))
                        && yapp.equals(report.get("activity_id"))));
    }

    @Test
    public void shareAYappWithAMutualFollowerAndAsALink() throws Exception {
        String me = Backend.uniqueName("pia");
        String[] pia = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        follow(pia, pal);
        // Pia and pal follow each other, so pal is listed as a mutual follower on the share
        // screen; pal's account is then made private.
        follow(pal, pia);
        Backend.call("POST", "/api/v3/user/settings", "access_token=" + pal[1] + "&private_account=true");
        String yapp = post(pal, "Great save", "");
        MainActivity main = signIn(me);
        YappDetailActivity detail = detail(tap(main, yapp));
        yappView(detail).findViewById(R.id.actionbar_share_btn).performClick();
        Activity share = Screens.open(Screens.nextStarted(2000));
        assertEquals(View.VISIBLE, share.findViewById(R.id.private_message).getVisibility());

        shadowOf(share).clickMenuItem(R.id.menu_share);
        Intent chooser = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link shared through the chooser is the fixed link prefix followed by the yapp id.
        assertEquals("http://links.example/yapp/" + yapp,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        android.view.ViewGroup friends = share.findViewById(R.id.user_container);
        // Waits for exactly one mutual follower row, with its checkmark view in place.
        Screens.waitUntil("the mutual followers", 10000, () -> friends.getChildCount() == 1
                && friends.getChildAt(0).findViewById(R.id.checkmark) != null);
        // Send stays disabled until a recipient is picked.
        assertFalse(share.findViewById(R.id.send).isEnabled());
        friends.getChildAt(0).performClick();
        ((TextView) share.findViewById(R.id.comment)).setText("Look at this");
        share.findViewById(R.id.send).performClick();
        // The share is posted as pia's yapp that refers to the shared yapp and carries the comment
        // as its body.
        Screens.waitUntil("the share to be posted", 10000, () -> Backend.store().posts.values().stream().anyMatch(each ->
                pia[0].equals(each.authorId) && yapp.equals(each.inRefToId) && "Look at this".equals(each.body)));
        // Pal, the recipient, gets a notification of type "share".
        assertTrue(Backend.store().notificationsOf(pal[0]).stream().anyMatch(each -> "share".equals(each.get("type"))));
        Screens.waitUntil("the share screen to close", 10000, share::isFinishing);
    }

    /** The authors of the yapps of the server's All Fans stream, as the user sees it. */
    private static String allFansAuthors(String[] viewer) throws Exception {
        // Returns the raw response text, so callers check for a user id with contains.
        return Backend.text("/api/v3/stream/topic/fans?stream_id=global&access_token=" + viewer[1]);
    }

    @Test
    public void muteAndUnmuteAReplierFromTheDetail() throws Exception {
        String me = Backend.uniqueName("quin");
        String[] quin = user(me);
        String[] pal = user(Backend.uniqueName("pal"));
        String[] fan = user(Backend.uniqueName("fan"));
        follow(quin, pal);
        String thread = post(pal, "Who wins tonight?", "");
        // Fan replies in the thread and also posts a standalone yapp, which makes fan an author in
        // the All Fans stream.
        post(fan, "Us", "&in_reply_to_id=" + thread);
        post(fan, "My team, obviously", "");
        MainActivity main = signIn(me);
        assertTrue(allFansAuthors(quin).contains(fan[0]));

        YappDetailActivity detail = detail(tap(main, thread));
        // The more button of the first reply, which is fan's.
        View more = ((android.view.ViewGroup) detail.findViewById(R.id.replies_view)).getChildAt(0)
                .findViewById(R.id.actionbar_more_btn);
        more.performClick();
        Screens.clickItemInDialog("Mute User");
        Screens.clickInDialog("Mute");
        Screens.waitUntil("the mute on the server", 10000, () -> Backend.store().blockedBy(quin[0]).contains(fan[0]));
        // Once muted, none of fan's yapps are in quin's All Fans stream.
        assertFalse(allFansAuthors(quin).contains(fan[0]));

        // The same button now offers Unmute User in its list, and unmuting needs no confirmation.
        more.performClick();
        Screens.clickItemInDialog("Unmute User");
        Screens.waitUntil("the unmute on the server", 10000, () -> !Backend.store().blockedBy(quin[0]).contains(fan[0]));
        assertTrue(allFansAuthors(quin).contains(fan[0]));
    }

    /** Muting from a stream row's detail: the detail's mute result takes the poster's yapps out of the All Fans stream. */
    @Test
    public void muteAPosterInTheDetailOfAnAllFansRow() throws Exception {
        String me = Backend.uniqueName("ray");
        String[] ray = user(me);
        String[] fan = user(Backend.uniqueName("fan"));
        String first = post(fan, "Loud opinion", "");
        String second = post(fan, "Louder opinion", "");
        MainActivity main = signIn(me);
        // A new intent with the event id "all_fans" switches MainActivity to the All Fans topic
        // page.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("sy_eventId", "all_fans"));
        Screens.waitUntil("the All Fans stream", 10000, () -> main.getPages().getTopicPage() != null);
        YappsListFragment all = (YappsListFragment) main.getPages().getTopicPage();
        Screens.waitUntil("both yapps in All Fans", 10000, () -> row(all, first) >= 0 && row(all, second) >= 0);

        Intent started = tap(all, second);
        YappDetailActivity detail = detail(started);
        yappView(detail).findViewById(R.id.actionbar_more_btn).performClick();
        Screens.clickItemInDialog("Mute User");
        Screens.clickInDialog("Mute");
        // The detail reports the mute to its caller with result code 10999.
        Screens.waitUntil("the detail's mute result", 5000, () -> shadowOf(detail).getResultCode() == 10999);
        // Until MainActivity receives that result, the other yapp by the same poster stays in the
        // stream.
        assertTrue(row(all, first) >= 0);
        // The detail's result is handed to MainActivity here, as the result of the tap's intent.
        shadowOf(main).receiveResult(started, 10999, shadowOf(detail).getResultIntent());
        // Handling the result removes every yapp of the muted poster from the stream, the tapped
        // one included.
        assertTrue(row(all, first) < 0 && row(all, second) < 0);
        Screens.waitUntil("the mute on the server", 10000, () -> Backend.store().blockedBy(ray[0]).contains(fan[0]));
    }

}
