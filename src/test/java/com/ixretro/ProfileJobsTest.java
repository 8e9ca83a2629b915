/*
 * Robolectric tests that drive the profile, follow, follow-request, favourite-team, search,
 * contacts-invite and social-connect screens against a local server, then check both what the
 * screens show and what the server's store holds. Most tests seed users and data through api
 * before signing in, then open each next screen by capturing its intent with Screens.nextStarted
 * and starting it with Screens.open. Where a screen returns a result, the test hands it back by
 * hand with receiveResult. The spinner system property is set before each test and cleared after
 * it. Contacts.ROWS is static and filled by the one test that needs it.
 */
package com.ixretro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.adapters.UserFragmentCollectionPagerAdapter;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.fragments.YappsListFragment;
import com.ixretro.server.Store.Account;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, following, search and invites, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileJobsTest {

    /** Robolectric's spinner tells its listener of every setSelection; a device's only of a change. */
    @Before
    public void deviceSpinners() {
        // Set before the test starts any screen, so every spinner it builds reports selections the
        // way a device does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void settle() {
        // Lets queued work finish while the property still holds, so late callbacks see the same
        // spinner behaviour as the test did.
        Screens.settle();
        // System properties are global to the JVM, so clearing it keeps it from reaching tests of
        // other classes run later.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Another verified user; returns its token. */
    static String other(String name) throws Exception {
        // Every extra user gets the same password; the cast assumes the map holds the token as a
        // String.
        return (String) Backend.verifiedUser(name, "secret1").get("access_token");
    }

    static Account account(String name) {
        // Gives the stored account, whose id the tests put in intents and pass to the store's
        // follow checks.
        return Backend.store().byUsername(name);
    }

    static <T> T api(String method, String path, String token, String form) throws Exception {
        // A path with a query gets the token after "&", otherwise after "?":
        // "/user/follow-requests?type=to" with token abc becomes
        // "/api/v3/user/follow-requests?type=to&access_token=abc". The generic return is
        // unchecked, so the caller's declared type sets the cast.
        return Backend.call(method, "/api/v3" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token, form);
    }

    static ProfileActivity loaded(Intent intent) {
        ProfileActivity profile = Screens.open(intent);
        // Both must hold, so a hidden overlay over a still-empty username does not count as
        // loaded; this waits up to 10 seconds.
        Screens.waitUntil("the profile", 10000, () -> profile.findViewById(R.id.loading_overlay).getVisibility() == View.GONE
                && ((TextView) profile.findViewById(R.id.username)).length() > 0);
        return profile;
    }

    static ProfileActivity profileOf(Activity from, String name) {
        // Opens by id; the other entry points tested are a link URI naming a username and a User
        // extra with only a username.
        return loaded(new Intent(from, ProfileActivity.class).putExtra("user_id", account(name).id));
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether any visible text on the screen contains the given one. */
    static boolean shows(Activity activity, String text) {
        // Matches substrings, so "1" is also found in "10"; only this activity's window is
        // searched, not a dialog's.
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts.stream().anyMatch(each -> each.contains(text));
    }

    /** The row of a list on the screen that shows the given text. */
    static View row(Activity activity, String text) {
        try {
            // Waits up to 10 seconds for the row to appear among the list rows currently laid out.
            Screens.waitUntil("a row with " + text, 10000, () -> findRow(activity.getWindow().getDecorView(), text) != null);
        } catch (AssertionError e) {
            List<String> texts = new ArrayList<>();
            Screens.visibleTexts(activity.getWindow().getDecorView(), texts);
            // Adds every visible text to the timeout message, so a failure shows what the screen
            // held instead.
            throw new AssertionError(e.getMessage() + " in " + texts);
        }
        // The wait gives back no view, so the row is searched for once more.
        return findRow(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that returns the first child of a visible ListView whose texts contain
     * the given one; only rows the list has laid out are checked, so rows scrolled off screen are
     * not found.
     */
    private static View findRow(View view, String text) {
        // ListView is itself a ViewGroup, so it is tested first; otherwise the recursion would
        // return the inner TextView rather than the whole row.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                Screens.visibleTexts(list.getChildAt(i), texts);
                if (texts.stream().anyMatch(each -> each.contains(text))) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for leaf views, hidden groups and lists with no matching row.
        return null;
    }

    /** Taps a row of a list, as a finger would. */
    static void tapRow(Activity activity, String text) {
        // row waits for the row first, so the tap lands on a laid-out view.
        Screens.tapRow(row(activity, text));
    }

    /** The yapps a page of a screen's pager has loaded, once it has some. */
    static List<String> yapps(Activity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page index selects the fragment through the pager's adapter and assumes that page
        // holds a YappsListFragment.
        YappsListFragment yapps = (YappsListFragment) ((UserFragmentCollectionPagerAdapter) pager.getAdapter()).getItem(page);
        List<String> bodies = new ArrayList<>();
        // Waits up to 15 seconds for a non-empty adapter, so a page that stays empty times out
        // instead of giving an empty list.
        Screens.waitUntil("the yapps", 15000, () -> yapps.getAdapter() != null && yapps.getAdapter().getCount() > 0);
        for (int i = 0; i < yapps.getAdapter().getCount(); i++) {
            // Reads each item's raw body, the text as posted, e.g. "Knicks win".
            bodies.add(((Yapp) yapps.getAdapter().getItem(i)).getObject().getBody_raw());
        }
        return bodies;
    }

    static void clickWhenShown(Activity activity, String text) {
        // Screens.click alone does not wait, so the text must be on screen first.
        Screens.waitUntil(text, 10000, () -> Screens.viewWithText(activity.getWindow().getDecorView(), text) != null);
        Screens.click(activity, text);
    }

    static void search(Activity activity, String query) {
        EditText field = activity.findViewById(R.id.search_text);
        field.setText(query);
        // Sends the search action as the keyboard's search key would, after the query text is set.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** At a phone's size (1080×1920) the header shows its team icons whole and leaves the lists room for whole rows. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void viewOwnProfileAnotherByIdByUsernameLinkAndByMention() throws Exception {
        String pat = Backend.uniqueName("pat");
        String patToken = other(pat);
        // Pat gets a full name, a bio, one favourite team and one yapp, which the assertions below
        // check for.
        api("POST", "/user", patToken, "name=Pat+Jones&bio=Hoops+fan");
        api("POST", "/user/favorite", patToken, "topic_id=t-nyk");
        api("POST", "/yapp", patToken, "body=Knicks+win");
        String me = Backend.uniqueName("meg");
        MainActivity main = AccountJobsTest.signedIn(me);
        // Pat follows the signed-in user, so that user's own follower count reads "1".
        api("POST", "/user/follow", patToken, "follow_user_id=" + UserState.getUser(main).getId());

        shadowOf(main).clickMenuItem(R.id.menu_profile);
        // The menu item starts the profile; nextStarted captures the intent within 2 seconds and
        // loaded opens it.
        ProfileActivity own = loaded(Screens.nextStarted(2000));
        assertEquals("@" + me, text(own, R.id.username));
        assertEquals("1", text(own, R.id.friended_count_txt));
        assertEquals(View.VISIBLE, own.findViewById(R.id.edit_profile_btn).getVisibility());

        ProfileActivity profile = profileOf(main, pat);
        assertEquals("Hoops fan", text(profile, R.id.userbio));
        // One favourite team gives one icon in the header.
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.team_icons_layout)).getChildCount());
        ViewGroup teamIcons = profile.findViewById(R.id.header_pager).findViewById(R.id.team_icons_layout);
        // Before a layout pass both heights are 0, which would pass the next check without showing
        // anything.
        Screens.waitUntil("the team icons' layout", 2000, () -> !teamIcons.isLayoutRequested());
        assertTrue("the team icons show whole", teamIcons.getHeight() >= teamIcons.getChildAt(0).getHeight());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.friend_btn).getVisibility());
        // Only Pat's one yapp is on the Yapps page.
        assertEquals(List.of("Knicks win"), yapps(profile, ProfileActivity.YAPPS_PAGE));
        ((View) profile.findViewById(R.id.checkins_txt).getParent()).performClick();
        Screens.waitUntil("the Games tab", 10000, () -> shows(profile, "Pat Jones hasn't checked in"));
        ((View) own.findViewById(R.id.friended_txt).getParent()).performClick();
        View follower = row(own, "@" + pat);
        // The row's bottom must lie inside its list's height, so the whole row shows at this
        // screen size.
        assertTrue("a whole row shows", follower.getBottom() <= ((View) follower.getParent()).getHeight());

        // A link naming the username; setClass sends it straight to ProfileActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/user/" + pat)).setClass(main, ProfileActivity.class);
        assertEquals("Pat Jones", text(loaded(link), R.id.fullname));
        Intent ownLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/user/" + me)).setClass(main, ProfileActivity.class);
        ProfileActivity ownByName = loaded(ownLink);
        // A link to the user's own name shows the edit button and hides the follow button.
        assertEquals(View.VISIBLE, ownByName.findViewById(R.id.edit_profile_btn).getVisibility());
        assertEquals(View.GONE, ownByName.findViewById(R.id.friend_btn).getVisibility());

        // A User carrying only a username, as a mention would pass it.
        User mentioned = new User();
        mentioned.setUsername(pat);
        assertEquals("Hoops fan", text(loaded(new Intent(main, ProfileActivity.class).putExtra("user", mentioned)), R.id.userbio));
    }

    @Test
    public void aPrivateAccountShowsTheRequestPanelAndAModeratedOneTheNotice() throws Exception {
        String pia = Backend.uniqueName("pia");
        // A private account, plus a "muted" entry in the store's moderations keyed by Pia's id.
        api("POST", "/user/settings", other(pia), "private_account=true");
        Backend.store().moderations.put(account(pia).id, List.of(java.util.Map.of("reason", "muted")));
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("ned"));
        ProfileActivity profile = profileOf(main, pia);
        // The notice appears as a dialog; the private panel replaces the pager.
        Screens.waitUntil("the moderation notice", 10000,
                () -> Screens.dialogText().contains(main.getString(R.string.muted_or_banned_msg)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.private_profile_content).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.pager).getVisibility());

        // The first tap sends a follow request, which the app records as pending.
        profile.findViewById(R.id.private_friend_btn).performClick();
        String piaId = account(pia).id;
        Screens.waitUntil("the request (202)", 10000, () -> SYState.isPending(main, piaId));
        // The request shows in Pia's follow-requests, read with a token the store mints for her.
        assertTrue(Backend.text("/api/v3/user/follow-requests?access_token=" + Backend.store().newToken(account(pia))).contains(UserState.getUser(main).getId()));
        // After the second tap the sum must be 1: one pending request and no follower gives 0 + 1,
        // so a second tap may not add another follow or request.
        profile.findViewById(R.id.private_friend_btn).performClick();
        Screens.settle();
        assertEquals(1, Backend.store().followersOf(piaId).size() + requestsTo(pia));
    }

    /** How many follow requests the user has to answer. */
    static int requestsTo(String name) {
        // Wraps the checked exception so this can be called inside wait conditions, as the request
        // test does.
        try {
            List<?> requests = api("GET", "/user/follow-requests?type=to", Backend.store().newToken(account(name)), null);
            return requests.size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aCheckInFromTheGamesTabShowsOnItsRow() throws Exception {
        String uma = Backend.uniqueName("uma");
        // Uma's check-in to game g-1001 gives her Games tab a row to check in from.
        api("POST", "/event/checkin", other(uma), "event_id=g-1001");
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("ivy"));
        // The screen turns first, so the system rebuilds its fragments.
        ProfileActivity profile = Screens.rotate(profileOf(main, uma));
        Screens.settle();
        ((View) profile.findViewById(R.id.checkins_txt).getParent()).performClick();
        // Waits for the row's "Check In" text, which only shows while the user has not checked in.
        Screens.waitUntil("the game row", 10000, () -> Screens.viewWithText(profile.getWindow().getDecorView(), "Check In") != null);
        Screens.click(profile, "Check In");
        Intent checkIn = Screens.nextStarted(2000);
        // Check In starts another screen, opened here by hand; its own Check In confirms.
        Activity screen = Screens.open(checkIn);
        Screens.click(screen, "Check In");
        // Robolectric does not carry that screen's result back, so its code and data are passed to
        // the profile here.
        shadowOf(profile).receiveResult(checkIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The row no longer offers "Check In" once the result is handled.
        Screens.waitUntil("the checked-in row", 10000, () -> Screens.viewWithText(profile.getWindow().getDecorView(), "Check In") == null);
        // The server's game must list the signed-in user among its check-ins.
        Screens.waitUntil("the server check-in", 10000, () -> Backend.store().games.get("g-1001").checkins.contains(UserState.getUser(main).getId()));
    }

    @Test
    public void followAndUnfollowFromTheProfile() throws Exception {
        String pam = Backend.uniqueName("pam");
        // Only the account is needed; the token is unused.
        other(pam);
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("ole"));
        String me = UserState.getUser(main).getId();
        ProfileActivity profile = profileOf(main, pam);
        profile.findViewById(R.id.friend_btn).performClick();
        // The follow lands on the server, Pam's follower count becomes "1" and the button shows
        // selected.
        Screens.waitUntil("the follow (200)", 10000, () -> Backend.store().follows(me, account(pam).id));
        Screens.waitUntil("the count", 10000, () -> "1".equals(text(profile, R.id.friended_count_txt)));
        assertTrue(profile.findViewById(R.id.friend_btn).isSelected());

        // The same button now unfollows: the server drops the follow, the count returns to "0" and
        // the app's following state is cleared.
        profile.findViewById(R.id.friend_btn).performClick();
        Screens.waitUntil("the unfollow", 10000, () -> !Backend.store().follows(me, account(pam).id));
        assertEquals("0", text(profile, R.id.friended_count_txt));
        assertFalse(SYState.isFollowing(main, account(pam).id));

        // The header page's own follow button.
        profile.findViewById(R.id.header_pager).findViewById(R.id.friend_btn).performClick();
        // The header page has a second button with the same id, found inside header_pager.
        Screens.waitUntil("the header's follow", 10000, () -> Backend.store().follows(me, account(pam).id));
    }

    @Test
    public void approveAndDenyFollowRequestsThenFollowBack() throws Exception {
        String me = Backend.uniqueName("vic");
        String myToken = (String) Backend.verifiedUser(me, "secret1").get("access_token");
        // A private account, so the two follows below arrive as requests.
        api("POST", "/user/settings", myToken, "private_account=true");
        String amy = Backend.uniqueName("amy");
        String bo = Backend.uniqueName("bo");
        api("POST", "/user/follow", other(amy), "follow_user_id=" + account(me).id);
        api("POST", "/user/follow", other(bo), "follow_user_id=" + account(me).id);
        MainActivity main = (MainActivity) AccountJobsTest.signIn(me, "secret1");
        Screens.settle();

        // The pending-followers screen lists both requesters.
        shadowOf(main).clickMenuItem(R.id.menu_pending_followers);
        Activity requests = Screens.open(Screens.nextStarted(2000));
        row(requests, "@" + amy).findViewById(R.id.approve).performClick();
        row(requests, "@" + bo).findViewById(R.id.deny).performClick();
        // The approval makes Amy a follower, the denial leaves Bo out, and no requests remain to
        // answer.
        Screens.waitUntil("the answers", 10000, () -> Backend.store().follows(account(amy).id, account(me).id)
                && !Backend.store().follows(account(bo).id, account(me).id) && requestsTo(me) == 0);
        // Bo's row stays in the list, now marked as denied.
        assertEquals(View.VISIBLE, row(requests, "@" + bo).findViewById(R.id.denied_status).getVisibility());

        // An approved row offers following back.
        View followBack = row(requests, "@" + amy).findViewById(R.id.follow_toggle);
        assertEquals(View.VISIBLE, followBack.getVisibility());
        followBack.performClick();
        Screens.waitUntil("the follow-back", 10000, () -> Backend.store().follows(account(me).id, account(amy).id));
    }

    @Test
    public void fullSizeAvatarFollowsOnce() throws Exception {
        String kim = Backend.uniqueName("kim");
        other(kim);
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("lu"));
        ProfileActivity profile = profileOf(main, kim);
        // Tapping the avatar starts the full-size image screen, which has its own follow toggle.
        profile.findViewById(R.id.avatar_img).performClick();
        Intent embiggen = Screens.nextStarted(2000);
        Activity avatar = Screens.open(embiggen);
        assertEquals("@" + kim, text(avatar, R.id.username));
        avatar.findViewById(R.id.image_follow_toggle).performClick();
        Screens.waitUntil("the follow", 10000, () -> Backend.store().follows(UserState.getUser(main).getId(), account(kim).id));
        // Only the result code is passed back; the profile then refreshes its follower count to
        // "1".
        shadowOf(profile).receiveResult(embiggen, shadowOf(avatar).getResultCode(), null);
        Screens.waitUntil("the count", 10000, () -> "1".equals(text(profile, R.id.friended_count_txt)));

        // The profile's button now unfollows.
        profile.findViewById(R.id.friend_btn).performClick();
        Screens.waitUntil("the unfollow", 10000, () -> !Backend.store().follows(UserState.getUser(main).getId(), account(kim).id));
        assertEquals("0", text(profile, R.id.friended_count_txt));
    }

    @Test
    public void unfavouriteATeamFromTheOwnProfile() throws Exception {
        String me = Backend.uniqueName("fay");
        // The favourite is set before sign-in, so the own profile shows one team icon.
        api("POST", "/user/favorite", (String) Backend.verifiedUser(me, "secret1").get("access_token"), "topic_id=t-nyk");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(me, "secret1");
        Screens.settle();
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        ProfileActivity own = loaded(Screens.nextStarted(2000));
        ViewGroup icons = own.findViewById(R.id.team_icons_layout);
        ((ViewGroup) icons.getChildAt(0)).getChildAt(0).performLongClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the dialog's item at position 1.
        choices.performItemClick(null, 1, 1);
        // The icon is removed at once, before the server is asked; the server drops the favourite
        // later.
        assertEquals(0, icons.getChildCount());
        Screens.waitUntil("the server to drop it", 10000, () -> account(me).favorites.isEmpty());
        // The toast names the team removed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Knicks"));
    }

    @Test
    public void favouriteATeamFromTheTeamPicker() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("tad"));
        String me = UserState.getUser(main).getId();
        shadowOf(main).clickMenuItem(R.id.menu_teams);
        Activity picker = Screens.open(Screens.nextStarted(2000));
        // Waiting for the "Basketball" category row means the picker has loaded.
        row(picker, "Basketball");
        List<View> searches = new ArrayList<>();
        // Collects SearchView instances on each try until the field exists.
        Screens.waitUntil("the search field", 5000, () -> {
            Screens.collect(picker.getWindow().getDecorView(), android.support.v7.widget.SearchView.class, searches);
            return !searches.isEmpty();
        });
        ((android.support.v7.widget.SearchView) searches.get(0)).setQuery("Knicks", false);
        row(picker, "New York Knicks").findViewById(R.id.favorite_toggle).performClick();
        assertEquals("Knicks added to your favorites", ShadowToast.getTextOfLatestToast());
        // Both the server's favourites and the app's topic listens must gain t-nyk; the listen API
        // then confirms it.
        Screens.waitUntil("the server's favourite and listen", 10000,
                () -> Backend.store().accounts.get(me).favorites.contains("t-nyk") && com.ixretro.core.TopicListens.contains("t-nyk"));
        assertTrue(api("GET", "/listen/topics", Backend.store().newToken(Backend.store().accounts.get(me)), null).toString().contains("t-nyk"));

        shadowOf(main).clickMenuItem(R.id.menu_teams);
        Activity again = Screens.open(Screens.nextStarted(2000));
        // On reopening, a "My Teams" section lists the team; tapping "Sports & Teams" shows the
        // categories again.
        row(again, "My Teams");
        row(again, "New York Knicks");
        tapRow(again, "Sports & Teams");
        row(again, "Basketball");
    }

    @Test
    public void searchPeopleThenYappsAndHashtags() throws Exception {
        String zed = Backend.uniqueName("zed");
        // Zed posts a yapp with a mixed-case hashtag.
        api("POST", "/yapp", other(zed), "body=" + Backend.encode("Big night #Zedtown"));
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("ray"));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Activity search = Screens.open(Screens.nextStarted(2000));
        search(search, zed);
        // Tapping the person found starts ProfileActivity.
        tapRow(search, "@" + zed);
        Intent profile = Screens.nextStarted(2000);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        search(search, "#zedtown");
        // The lower-case hashtag finds the mixed-case yapp on the search pager's page 1.
        assertEquals(List.of("Big night #Zedtown"), yapps(search, 1));
        search(search, "nothing-like-this");
        Screens.waitUntil("no results", 10000, () -> shows(search, search.getString(R.string.no_results)));
    }

    /** The phone's address book, as the contacts provider would answer the app's query. */
    public static class Contacts extends ContentProvider {
        /**
         * Filled by the test before the screen queries; static, so the provider instance the
         * system creates sees the same rows.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        /**
         * true marks the provider as ready.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI, projection, selection and sort: every query returns all rows in
            // insertion order with these five columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE, ContactsContract.Data.PHOTO_THUMBNAIL_URI});
            ROWS.forEach(cursor::addRow);
            return cursor;
        }

        /**
         * The provider is read-only: writes change nothing, and insert and getType give null.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void findFriendsInContactsFollowAllAndInviteBySmsAndEmail() throws Exception {
        String cal = Backend.uniqueName("cal");
        other(cal);
        // Cleared first, since the list is static.
        Contacts.ROWS.clear();
        // Cal's email belongs to a registered user; the phone number and the other email do not.
        Contacts.ROWS.add(new Object[] {1, "Cal Friend", cal + "@example.com", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, null});
        Contacts.ROWS.add(new Object[] {2, "Dot Phone", "+1 555 010 7788", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, null});
        Contacts.ROWS.add(new Object[] {3, "Eli Mail", "eli@elsewhere.example", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, null});
        // Registers the provider under the contacts authority so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("abe"));
        String me = UserState.getUser(main).getId();

        shadowOf(main).clickMenuItem(R.id.menu_add_friends);
        Activity friends = Screens.open(Screens.nextStarted(2000));
        // The row appearing means the contacts have loaded and matched.
        row(friends, "Cal Friend");
        Screens.click(friends, friends.getString(R.string.follow_all));
        // Follow all follows Cal, the only contact with an account.
        Screens.waitUntil("the follow", 10000, () -> Backend.store().follows(me, account(cal).id));

        row(friends, "Dot Phone").findViewById(R.id.invite).performClick();
        Intent sms = Screens.nextStarted(2000);
        // The phone number's "+" and spaces are dropped: "+1 555 010 7788" becomes "15550107788".
        assertEquals("smsto:15550107788", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Join me on IxreTro!"));
        row(friends, "Eli Mail").findViewById(R.id.invite).performClick();
        // The email invite comes wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = Screens.nextStarted(2000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("eli@elsewhere.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The invite text includes the inviter's username.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(UserState.getUser(main).getUsername()));
    }

    @Test
    public void connectFacebookFindsFriendsThenInvitesOthers() throws Exception {
        String fox = Backend.uniqueName("fox");
        // Links a social token, "fb" plus the username, to Fox's account so a friends lookup can
        // find him.
        Backend.call("GET", "/connect/facebook?facebook_access_token=fb" + fox + "&access_token=" + other(fox), null);
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("gil"));
        shadowOf(main).clickMenuItem(R.id.menu_add_friends);
        Activity friends = Screens.open(Screens.nextStarted(2000));
        friends.findViewById(R.id.social_1_btn).performClick();
        clickWhenShown(friends, friends.getString(R.string.connect_facebook));
        Intent connect = Screens.nextStarted(2000);
        // The connect screen finishes on its own; its result code is then handed back to the
        // friends screen.
        Activity facebook = Screens.open(connect);
        Screens.waitUntil("the Facebook link", 10000, facebook::isFinishing);
        shadowOf(friends).receiveResult(connect, shadowOf(facebook).getResultCode(), null);
        // Fox now shows as a friend found through the connection.
        row(friends, "@" + fox);

        Screens.click(friends, "Invite Facebook Friends");
        Activity invite = Screens.open(Screens.nextStarted(2000));
        // The invite screen also finishes itself, with a toast and RESULT_OK.
        Screens.waitUntil("the invites", 10000, invite::isFinishing);
        assertEquals("Invites sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
    }
}
