/*
 * Runs the app's posting flows end to end under Robolectric against the test backend: each test
 * signs a user in, opens the composer from some screen, picks a team, types, optionally attaches
 * media, tags or cross-posts, taps Yapp, then reads the backend's Store to check what arrived. The
 * helpers chain together: compose() and openPicker() click a button and open the intent that click
 * started, and they store that intent in a one-slot Intent array so the caller can later hand the
 * child's result back with receiveResult. Robolectric does not carry results between activities
 * itself, so every child screen's result is passed back by hand in that way. Reads of the store's
 * maps hold the store's monitor, which is also the lock the muted-account test takes when it
 * writes. Tests share the static Gallery.picture field and a system property that settle() clears
 * after each test.
 */
package com.ixretro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileObserver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.CameraActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.LoginFacebookActivity;
import com.ixretro.activities.LoginTwitterActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.SportSelectionActivity;
import com.ixretro.activities.TagFriendsActivity;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.fragments.FriendsYappsListFragment;
import com.ixretro.server.Store;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The posting jobs, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

    /**
     * Runs after every test: Screens.settle() first, then the spinner property is cleared so a
     * test that set it does not change how spinners behave in later tests.
     */
    @After
    public void settle() {
        Screens.settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Returns the first FriendsYappsListFragment in the fragment manager's list; when none is
     * attached it fails the test with an AssertionError instead of returning null.
     */
    private static FriendsYappsListFragment friendsStream(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FriendsYappsListFragment) {
                return (FriendsYappsListFragment) fragment;
            }
        }
        throw new AssertionError("no Friends stream");
    }

    /** The rows of the Friends stream. */
    static List<Yapp> friendsRows(MainActivity main) {
        // Returns an empty list when the adapter is still null, so callers can test isEmpty()
        // before the stream has loaded.
        List<Yapp> rows = new ArrayList<>();
        // The cast to ListFragment is what gives access to getListAdapter(), which holds the
        // stream's own rows without header views.
        ListAdapter adapter = ((ListFragment) friendsStream(main)).getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((Yapp) adapter.getItem(i));
        }
        return rows;
    }

    /** The view the Friends stream shows for its first row. */
    static View firstRow(MainActivity main) {
        ListView list = friendsStream(main).getListView();
        // When a ListView has header views, its getAdapter() wraps the data adapter and counts the
        // headers first, so the first data row is at position getHeaderViewsCount(); with one
        // header, for example, that is position 1. A null convertView makes the adapter build a
        // fresh row view.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** The user pulls the Friends stream down, and waits until it shows a row with that id. */
    static void refreshUntilShown(MainActivity main, String id) {
        ((SwipeRefreshLayout.OnRefreshListener) friendsStream(main)).onRefresh();
        // Only the top row is compared with the id, so an older row further down, or the
        // optimistic placeholder, does not end the wait; friendsRows is read again on each check.
        Screens.waitUntil("yapp " + id + " in the stream", 10000,
                () -> !friendsRows(main).isEmpty() && id.equals(friendsRows(main).get(0).getId()));
    }

    /** The server's yapps by that author, oldest first. */
    static List<Store.Post> postsBy(String userId) {
        // The list follows the order in which posts.values() yields them, and callers treat get(1)
        // as the second post made.
        List<Store.Post> posts = new ArrayList<>();
        // Iterating the store's map while holding the store's monitor keeps any writer that locks
        // the same object from changing it during the loop.
        synchronized (Backend.store()) {
            for (Store.Post post : Backend.store().posts.values()) {
                if (post.authorId.equals(userId)) {
                    posts.add(post);
                }
            }
        }
        return posts;
    }

    /** The first view of that type under root, or null. */
    static <T extends View> T viewOf(View root, Class<T> type) {
        // Searches depth first, checking the root itself before its children, and returns the
        // first match in child order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // For a view that is not a ViewGroup the loop condition is false at once, which ends the
        // recursion on that branch.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = viewOf(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the team picker from the composer; returns it. */
    static Activity openPicker(Activity compose, Intent[] picker) {
        // The started intent goes into picker[0] so that pickTeam and the No Team step can later
        // pass the picker's result back against the same intent.
        compose.findViewById(R.id.stream_picker).performClick();
        picker[0] = Screens.nextStarted(2000);
        assertEquals(SportSelectionActivity.class.getName(), picker[0].getComponent().getClassName());
        Activity selection = Screens.open(picker[0]);
        // The composer asks the picker to hide the all-fans choice through this boolean extra.
        assertTrue(picker[0].getBooleanExtra("hide_all_fans", false));
        // The search box is looked up through the whole window, and the wait ends once one exists
        // in the view tree.
        Screens.waitUntil("the search box", 5000, () -> viewOf(selection.getWindow().getDecorView(), SearchView.class) != null);
        return selection;
    }

    /** Picks a team in the composer's team picker by searching for it. */
    static void pickTeam(Activity compose, String query, String row) {
        Intent[] picker = new Intent[1];
        Activity selection = openPicker(compose, picker);
        // setQuery with submit false only fills in the text; the test then waits for a row showing
        // the full team name to appear.
        viewOf(selection.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        Screens.waitUntil("the team", 10000, () -> Screens.viewWithText(selection.getWindow().getDecorView(), row) != null);
        Screens.tapRow(selection, row);
        // Tapping a row must finish the picker; its result code and intent are then delivered to
        // the composer as if the platform had returned them.
        assertTrue(selection.isFinishing());
        shadowOf(compose).receiveResult(picker[0], shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
    }

    static Activity compose(MainActivity main, Intent[] started) {
        // The floating button starts the composer; started[0] keeps that intent so a test can
        // later feed the composer's result back to the main screen.
        main.findViewById(R.id.floating_button).performClick();
        started[0] = Screens.nextStarted(2000);
        return Screens.open(started[0]);
    }

    /** Types into the composer once it is drawn (its typeahead measures the text's layout). */
    static void type(Activity compose, String text) {
        // getLayout() stays null until the EditText has been measured and laid out, which is the
        // condition this wait checks.
        EditText field = compose.findViewById(R.id.yapp_text);
        Screens.waitUntil("the composer to be drawn", 5000, () -> field.getLayout() != null);
        field.setText(text);
    }

    /** Taps Yapp in the composer's action bar. */
    static void post(Activity compose) {
        // Robolectric's clickMenuItem runs the menu item as if the user tapped it in the action
        // bar.
        shadowOf(compose).clickMenuItem(R.id.menu_yapp);
    }

    /**
     * Returns an empty string rather than null when no toast has been shown, so waits can compare
     * with equals straight away.
     */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        // A toast with a custom view is read from its toast_text TextView; otherwise the shadow's
        // plain toast text is used, and String.valueOf turns a null text into the string "null".
        TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String token(Activity activity) {
        return UserState.getAccessToken(activity);
    }

    /** Signs another user up; returns their token. */
    static String otherUser(String name) throws Exception {
        // Every user made here has the password "secret1", which the private-account test reuses
        // to sign in as that user.
        return (String) Backend.verifiedUser(name, "secret1").get("access_token");
    }

    static void follow(String token, String userId) throws Exception {
        // The token belongs to the follower and userId is the account being followed.
        Backend.call("POST", "/api/v3/user/follow?access_token=" + token, "follow_user_id=" + userId);
    }

    static String idOf(String name) {
        // Resolves a username to its server id through the store's username lookup.
        return Backend.store().byUsername(name).id;
    }

    @Test
    public void postAYappToATeamFromTheFriendsTab() throws Exception {
        // The user name is made unique per run so the backend's accounts from other tests do not
        // collide with this one.
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("pat"));
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        // Before a team is chosen the picker is enabled and the label shows the add_team string.
        assertTrue(compose.findViewById(R.id.stream_picker).isEnabled());
        assertEquals(compose.getString(R.string.add_team), ((TextView) compose.findViewById(R.id.stream_name)).getText().toString());
        pickTeam(compose, "Knicks", "New York Knicks");
        assertEquals("Knicks", ((TextView) compose.findViewById(R.id.stream_name)).getText().toString());
        type(compose, "Go Knicks go");
        post(compose);
        assertTrue(compose.isFinishing());
        // Once the main screen gets the composer's result, the Friends stream shows an optimistic
        // row at the top, before the server has stored anything.
        shadowOf(main).receiveResult(started[0], shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        assertEquals(Yapp.OPTIMISTIC_YAPP_ID, friendsRows(main).get(0).getId());

        String me = UserState.getUser(main).getId();
        // Waits for exactly one post, then checks that searching "Knicks" mapped to topic t-nyk
        // and that the post went out public.
        Screens.waitUntil("the post on the server", 10000, () -> postsBy(me).size() == 1);
        Store.Post posted = postsBy(me).get(0);
        assertEquals("t-nyk", posted.topicId);
        assertEquals("Go Knicks go", posted.body);
        assertEquals("PUBLIC", posted.recipientType);
        refreshUntilShown(main, posted.id);
        // After the refresh the stream holds only the server's row, so the optimistic placeholder
        // was replaced rather than kept alongside it.
        assertEquals(1, friendsRows(main).size());

        // From the Knicks stream the composer opens with the team preset and locked; the listener
        // count comes back before the composer's menu is built.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/_redirect/nba/new-york-knicks")));
        // The deep link given to onNewIntent opens the Knicks team page; the wait ends when the
        // pages report a team page.
        Screens.waitUntil("the Knicks stream", 10000, () -> main.getPages().getTeamPage() != null);
        Activity teamCompose = compose(main, started);
        // Settling lets the composer finish applying the preset team before its picker's enabled
        // state is checked.
        Screens.settle();
        assertFalse(teamCompose.findViewById(R.id.stream_picker).isEnabled());
        assertEquals("Knicks", ((TextView) teamCompose.findViewById(R.id.stream_name)).getText().toString());
        type(teamCompose, "From the Knicks stream");
        post(teamCompose);
        Screens.waitUntil("the second post on the server", 10000, () -> postsBy(me).size() == 2);
        // The second post of this user, at index 1, is also filed under t-nyk, the team the stream
        // preset.
        assertEquals("t-nyk", postsBy(me).get(1).topicId);
    }

    @Test
    public void theComposerKeepsItsRules() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("rue"));
        String me = UserState.getUser(main).getId();
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        // Posting with no text shows the yapp_empty_error dialog; once text is typed, posting with
        // no team shows the no-team error.
        post(compose);
        assertTrue(Screens.dialogText().contains(compose.getString(R.string.yapp_empty_error)));
        type(compose, "Anyone there?");
        post(compose);
        assertTrue(Screens.dialogText().contains(compose.getString(R.string.yapp_no_team_error)));

        // "No Team": followers only, and the switch can't be turned off.
        Intent[] picker = new Intent[1];
        Activity selection = openPicker(compose, picker);
        // Choosing No Team from the picker's menu finishes it; its result is then handed back to
        // the composer by hand.
        shadowOf(selection).clickMenuItem(R.id.menu_no_team);
        shadowOf(compose).receiveResult(picker[0], shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        android.support.v7.widget.SwitchCompat followersOnly = compose.findViewById(R.id.followers_only);
        assertTrue(followersOnly.isChecked());
        // Unchecking is undone at once, so the switch reads checked again, and a dialog titled No
        // Team Added explains why.
        followersOnly.setChecked(false);
        assertTrue(followersOnly.isChecked());
        assertTrue(Screens.dialogText().contains("No Team Added"));
        post(compose);
        assertTrue(compose.isFinishing());
        Screens.waitUntil("the post on the server", 10000, () -> postsBy(me).size() == 1);
        // A No Team yapp is stored under Store.NO_TOPIC_ID and sent to followers only.
        assertEquals(Store.NO_TOPIC_ID, postsBy(me).get(0).topicId);
        assertEquals("FOLLOWERS", postsBy(me).get(0).recipientType);

        // The same text again within 10 s is refused; other text goes.
        Activity again = compose(main, started);
        pickTeam(again, "Knicks", "New York Knicks");
        type(again, "Anyone there?");
        post(again);
        // The duplicate text is refused and the composer stays open; different text then finishes
        // it and reaches the server.
        assertFalse(again.isFinishing());
        type(again, "Anyone there at all?");
        post(again);
        assertTrue(again.isFinishing());
        Screens.waitUntil("the second post", 10000, () -> postsBy(me).size() == 2);

        // A muted or banned account: the server answers 403 and the composer says so.
        synchronized (Backend.store()) {
            // The moderation entry is written under the store's lock, the same lock postsBy takes
            // when it reads.
            Backend.store().moderations.put(me, List.of(Map.of("reason", "muted")));
        }
        Activity third = compose(main, started);
        type(third, "Let me speak");
        post(third);
        Screens.waitUntil("the muted toast", 10000, () -> toastText().equals(third.getString(R.string.muted_or_banned_msg)));
        // The count staying at 2 shows that the refused post was not stored on the server.
        assertEquals(2, postsBy(me).size());
    }

    @Test
    public void aPrivateAccountYappsToFollowersOnly() throws Exception {
        String name = Backend.uniqueName("pia");
        String token = otherUser(name);
        // The account is made private through the settings call before the app signs in, so the
        // app gets the setting from the server rather than from the screen.
        Backend.call("POST", "/api/v3/user/settings?access_token=" + token, "private_account=true");
        MainActivity main = (MainActivity) AccountJobsTest.signIn(name, "secret1");
        Screens.settle();
        Activity compose = compose(main, new Intent[1]);
        // Waits until the composer's settings are loaded into UserState before the followers-only
        // switch is checked.
        Screens.waitUntil("the settings", 10000, () -> UserState.getSettings(compose) != null);
        android.support.v7.widget.SwitchCompat followersOnly = compose.findViewById(R.id.followers_only);
        assertTrue(followersOnly.isChecked());
        followersOnly.setChecked(false);
        // As with No Team, the switch cannot be turned off, and here the dialog names Private
        // Account as the reason.
        assertTrue(followersOnly.isChecked());
        assertTrue(Screens.dialogText().contains("Private Account"));
        pickTeam(compose, "Knicks", "New York Knicks");
        type(compose, "Just for you");
        post(compose);
        Screens.waitUntil("the post on the server", 10000, () -> postsBy(idOf(name)).size() == 1);
        // Even with a team picked, a private account's yapp is stored with recipient type
        // FOLLOWERS.
        assertEquals("FOLLOWERS", postsBy(idOf(name)).get(0).recipientType);
    }

    /** A gallery app and the media store, as the platform would offer them: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before any query; it is static so the provider instance the resolver
         * holds sees the file the test wrote.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }

        /**
         * Every query returns one row whose DATA column is the picture's absolute path, whatever
         * the uri, projection, selection or order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        /**
         * All other provider calls are fixed answers: the type is always image/jpeg, and insert,
         * delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the camera from the composer, with the permissions granted. */
    static Activity camera(Activity compose, Intent[] started) {
        // The permissions are granted before the tap so the camera opens directly instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        compose.findViewById(R.id.camera_btn).performClick();
        started[0] = Screens.nextStarted(2000);
        assertEquals(CameraActivity.class.getName(), started[0].getComponent().getClassName());
        return Screens.open(started[0]);
    }

    /** Taps done in the camera and hands its result to the composer. */
    static void done(Activity camera, Activity compose, Intent started) {
        // The done button becoming visible is the sign that the capture is ready; tapping it must
        // finish the camera.
        Screens.waitUntil("the captured media", 10000, () -> camera.findViewById(R.id.done_btn).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.done_btn).performClick();
        assertTrue(camera.isFinishing());
        // The camera's result goes back against the intent the composer started, so the composer
        // can attach the media.
        shadowOf(compose).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    static void waitForPreview(Activity compose) {
        // Uploads get a longer limit of 15000: the wait ends only when the progress container is
        // gone and the preview is visible together.
        Screens.waitUntil("the uploaded preview", 15000,
                () -> compose.findViewById(R.id.attachment_progress_container).getVisibility() == View.GONE
                        && compose.findViewById(R.id.attachment_preview).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.attachment_container).getVisibility());
    }

    @Test
    public void attachAPhotoFromTheCameraAndAVideoAndAGalleryPicture() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("cam"));
        String me = UserState.getUser(main).getId();
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        pickTeam(compose, "Knicks", "New York Knicks");

        Activity camera = camera(compose, started);
        // A plain tap on the shutter takes a photo.
        camera.findViewById(R.id.take_photo_btn).performClick();
        done(camera, compose, started[0]);
        waitForPreview(compose);
        type(compose, "Look at this");
        post(compose);
        Screens.waitUntil("the photo yapp", 10000, () -> postsBy(me).size() == 1);
        Map<String, Object> photo = postsBy(me).get(0).attachments.get(0);
        assertEquals("photo", photo.get("type"));
        // The attachment's url has the backend's base address stripped off, and the rest is
        // fetched from the backend to check the file is not empty.
        assertTrue(Backend.text(((String) photo.get("url")).substring(Backend.base().length())).length() > 0);

        // A video: held down to record, let go to stop.
        Activity second = compose(main, started);
        camera = camera(second, started);
        View shutter = camera.findViewById(R.id.take_photo_btn);
        // A long click starts recording; the ACTION_UP event, with the same down and event time at
        // point 0,0, stops it.
        shutter.performLongClick();
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The platform's part: the recorder closed the file it wrote.
        Field observer = CameraActivity.class.getDeclaredField("mVideoFileObserver");
        // setAccessible lets the test read the camera's mVideoFileObserver field whatever its
        // declared access, so it can send the close-write event itself.
        observer.setAccessible(true);
        ((FileObserver) observer.get(camera)).onEvent(FileObserver.CLOSE_WRITE, null);
        done(camera, second, started[0]);
        waitForPreview(second);
        // The play icon on the preview marks the attachment as a video, which the server stores
        // with type sy_video.
        assertEquals(View.VISIBLE, second.findViewById(R.id.attachment_play_img).getVisibility());
        type(second, "Watch this");
        post(second);
        Screens.waitUntil("the video yapp", 10000, () -> postsBy(me).size() == 2);
        assertEquals("sy_video", postsBy(me).get(1).attachments.get(0).get("type"));

        // A picture from the gallery.
        Gallery.picture = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registering Gallery under the MediaStore authority routes the app's content queries for
        // media uris to it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // With this ResolveInfo the package manager reports an activity for ACTION_PICK on the
        // images uri, as a device with a gallery app would.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        Activity third = compose(main, started);
        camera = camera(third, started);
        camera.findViewById(R.id.gallery_btn).performClick();
        Intent picking = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_PICK, picking.getAction());
        // The picked item's uri ends in 1, but Gallery ignores the id and answers with the temp
        // picture.
        shadowOf(camera).receiveResult(picking, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        done(camera, third, started[0]);
        waitForPreview(third);
    }

    @Test
    public void postingDuringAnUploadAndAFailedUpload() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("upl"));
        String me = UserState.getUser(main).getId();
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        pickTeam(compose, "Knicks", "New York Knicks");
        Activity camera = camera(compose, started);
        camera.findViewById(R.id.take_photo_btn).performClick();
        done(camera, compose, started[0]);
        type(compose, "Too quick");
        // Posting before the photo's upload ends shows the upload-not-finished prompt; confirming
        // with OK closes the composer.
        post(compose);
        assertTrue(Screens.dialogText().contains(compose.getString(R.string.yapp_attachment_upload_not_finished_prompt)));
        Screens.clickInDialog(compose.getString(android.R.string.ok));
        Screens.waitUntil("the composer to close", 5000, compose::isFinishing);
        // (Whether the photo goes along depends on whether its upload ended while the question was open.)
        Screens.waitUntil("the post", 10000, () -> postsBy(me).size() == 1);
        // Only the body is checked here, since the attachment may or may not have been included.
        assertEquals("Too quick", postsBy(me).get(0).body);

        // The session ends elsewhere while a photo uploads: the upload fails and the preview goes.
        Activity second = compose(main, started);
        camera = camera(second, started);
        camera.findViewById(R.id.take_photo_btn).performClick();
        // shot is a fixed copy of camera for the lambda, because camera is reassigned elsewhere in
        // this test.
        Activity shot = camera;
        Screens.waitUntil("the photo", 10000, () -> shot.findViewById(R.id.done_btn).getVisibility() == View.VISIBLE);
        // Signing the token out on the backend before done makes the upload that follows fail.
        Backend.call("DELETE", "/signout?access_token=" + token(main), null);
        done(camera, second, started[0]);
        Screens.waitUntil("the failure toast", 10000, () -> "Sorry, media upload failed. Please try again.".equals(toastText()));
        // After the failure the attachment container is hidden again.
        assertEquals(View.GONE, second.findViewById(R.id.attachment_container).getVisibility());
    }

    @Test
    public void tagMutualFriends() throws Exception {
        String friend = Backend.uniqueName("tag");
        String friendToken = otherUser(friend);
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("tgr"));
        String me = UserState.getUser(main).getId();
        // The two follows make the users mutual friends, which is what the tag screen lists.
        follow(token(main), idOf(friend));
        follow(friendToken, me);
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        pickTeam(compose, "Knicks", "New York Knicks");
        compose.findViewById(R.id.tag_btn).performClick();
        Intent tagging = Screens.nextStarted(2000);
        assertEquals(TagFriendsActivity.class.getName(), tagging.getComponent().getClassName());
        Activity tag = Screens.open(tagging);
        // Reads the tag screen's mSearchView field through Robolectric's ReflectionHelpers and
        // waits until it has been set.
        Screens.waitUntil("the search box", 5000,
                () -> org.robolectric.util.ReflectionHelpers.getField(tag, "mSearchView") != null);
        Screens.waitUntil("the mutual friends", 10000, () -> Screens.viewWithText(tag.getWindow().getDecorView(), "@" + friend) != null);
        View row = Screens.viewWithText(tag.getWindow().getDecorView(), "@" + friend);
        // The text view with the handle carries no click listener itself, so the loop climbs
        // parent by parent to the first view that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(tag).clickMenuItem(R.id.menu_done);
        assertTrue(tag.isFinishing());
        shadowOf(compose).receiveResult(tagging, shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());
        // After tagging, the tag button shows the count of tagged friends, here "1".
        assertEquals("1", ((TextView) compose.findViewById(R.id.tag_btn)).getText().toString());
        type(compose, "With a friend");
        post(compose);
        // Success is judged by the friend's notifications list containing the word tag once the
        // yapp is posted.
        Screens.waitUntil("the friend's tag alert", 10000, () -> {
            List<Map<String, Object>> alerts = Backend.store().notificationsOf(idOf(friend));
            return alerts != null && alerts.toString().contains("tag");
        });
    }

    @Test
    public void crossPostToFacebookLinksItFirstAndTheChoiceIsKept() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("fbx"));
        String me = UserState.getUser(main).getId();
        Intent[] started = new Intent[1];
        Activity compose = compose(main, started);
        pickTeam(compose, "Knicks", "New York Knicks");
        com.ixretro.controls.CheckableTintableImageButton facebook = compose.findViewById(R.id.fb);
        com.ixretro.controls.CheckableTintableImageButton twitter = compose.findViewById(R.id.twitter);
        twitter.performClick();
        Intent twitterLink = Screens.nextStarted(2000);
        assertEquals(LoginTwitterActivity.class.getName(), twitterLink.getComponent().getClassName());
        assertTrue(twitterLink.getBooleanExtra("link_account", false));
        // Cancelling the Twitter link screen leaves the Twitter toggle unchecked.
        shadowOf(compose).receiveResult(twitterLink, Activity.RESULT_CANCELED, null);
        assertFalse(twitter.isChecked());

        facebook.performClick();
        // Ticking Facebook first starts the login screen with link_account set; here it is opened
        // and the test waits until it finishes by itself.
        Intent link = Screens.nextStarted(2000);
        assertEquals(LoginFacebookActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getBooleanExtra("link_account", false));
        Activity facebookScreen = Screens.open(link);
        Screens.waitUntil("the Facebook link", 10000, facebookScreen::isFinishing);
        shadowOf(compose).receiveResult(link, shadowOf(facebookScreen).getResultCode(), null);
        assertTrue(SYState.isFacebookSynced(compose));
        assertTrue(facebook.isChecked());
        // Besides the toggle being checked, the backend account now has a Facebook id recorded.
        assertTrue(Backend.store().accounts.get(me).facebookId != null);
        type(compose, "Shared on Facebook too");
        post(compose);
        Screens.waitUntil("the post", 10000, () -> postsBy(me).size() == 1);

        Activity again = compose(main, started);
        // A new composer starts with Facebook checked and Twitter unchecked, so the earlier choice
        // carried over.
        assertTrue(((com.ixretro.controls.CheckableTintableImageButton) again.findViewById(R.id.fb)).isChecked());
        assertFalse(((com.ixretro.controls.CheckableTintableImageButton) again.findViewById(R.id.twitter)).isChecked());
    }

    /** A signed-in user who follows another; the other's yapp tops the Friends stream. */
    static MainActivity withFriendsYapp(String friend, String[] postId) throws Exception {
        // The friend posts a public Knicks yapp through the API; postId[0] returns its id to the
        // caller.
        String friendToken = otherUser(friend);
        Map<String, Object> yapp = Backend.call("POST", "/api/v3/yapp?access_token=" + friendToken,
                "topic_id=t-nyk&user_id=" + idOf(friend) + "&recipient_type=public&body=" + Backend.encode("Who's watching?"));
        postId[0] = (String) yapp.get("id");
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("fan"));
        follow(token(main), idOf(friend));
        // A new user follows the friend and refreshes until that yapp is the top row of the
        // Friends stream.
        refreshUntilShown(main, postId[0]);
        return main;
    }

    @Test
    public void yappAtAUserFromTheirProfile() throws Exception {
        // Robolectric's spinner tells its listener of every setSelection; a device's only of a change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        String friend = Backend.uniqueName("men");
        MainActivity main = withFriendsYapp(friend, new String[1]);
        String me = UserState.getUser(main).getId();
        // Tapping the avatar on the first row opens the author's profile.
        firstRow(main).findViewById(R.id.avatar_pic).performClick();
        Intent profileIntent = Screens.nextStarted(2000);
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        Activity profile = Screens.open(profileIntent);
        Screens.waitUntil("the Yapp button", 10000, () -> profile.findViewById(R.id.floating_button).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.floating_button).performClick();
        Intent mention = Screens.nextStarted(2000);
        Activity compose = Screens.open(mention);
        EditText text = compose.findViewById(R.id.yapp_text);
        // A yapp started from the profile is prefilled with the handle and a space, and the
        // followers-only switch is hidden.
        assertEquals("@" + friend + " ", text.getText().toString());
        assertEquals(View.GONE, compose.findViewById(R.id.followers_only).getVisibility());
        pickTeam(compose, "Knicks", "New York Knicks");
        // type() replaces the text, so the prefilled mention is read back and repeated ahead of
        // the new words.
        type(compose, text.getText() + "hi!");
        post(compose);
        assertTrue(compose.isFinishing());
        shadowOf(profile).receiveResult(mention, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        // Once the composer's result reaches the profile, its bezel shows Yapp Sent.
        assertEquals("Yapp Sent", ((TextView) profile.findViewById(R.id.bezel_text)).getText().toString());
        Screens.waitUntil("the mention", 10000, () -> postsBy(me).size() == 1);
        assertEquals("FOLLOWERS", postsBy(me).get(0).recipientType);
        // The mention is stored as the friend's id, and the yapp goes out to followers only.
        assertEquals(idOf(friend), postsBy(me).get(0).mentionedIds.get(0));
    }

    @Test
    public void replyToAYappFromTheStream() throws Exception {
        String friend = Backend.uniqueName("rep");
        String[] postId = new String[1];
        MainActivity main = withFriendsYapp(friend, postId);
        String me = UserState.getUser(main).getId();
        firstRow(main).findViewById(R.id.actionbar_reply_btn).performClick();
        Intent reply = Screens.nextStarted(2000);
        assertEquals(ComposeYappActivity.class.getName(), reply.getComponent().getClassName());
        // The reply composer is started for a result with the YAPP_WITH_CONFIRMATION request code.
        assertEquals(MainActivity.YAPP_WITH_CONFIRMATION, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Activity compose = Screens.open(reply);
        // A reply has the title Reply and a locked picker already set to the team of the yapp
        // being answered.
        assertEquals("Reply", ((ComposeYappActivity) compose).getSupportActionBar().getTitle().toString());
        assertFalse(compose.findViewById(R.id.stream_picker).isEnabled());
        assertEquals("Knicks", ((TextView) compose.findViewById(R.id.stream_name)).getText().toString());
        type(compose, "Me!");
        post(compose);
        assertTrue(compose.isFinishing());
        shadowOf(main).receiveResult(reply, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        // After its result is delivered, the main screen's bezel shows the yapp_sent_msg string.
        assertEquals(main.getString(R.string.yapp_sent_msg), ((TextView) main.findViewById(R.id.bezel_text)).getText().toString());
        Screens.waitUntil("the reply", 10000, () -> postsBy(me).size() == 1);
        Store.Post posted = postsBy(me).get(0);
        assertEquals(postId[0], posted.inReplyToId);
        assertEquals("t-nyk", posted.topicId);
        assertEquals("PUBLIC", posted.recipientType);
        // The stored reply links to the friend's post, keeps its topic, and the body starts with
        // the friend's handle and a space.
        assertEquals("@" + friend + " Me!", posted.body);
    }

    @Test
    public void shareTextFromAnotherAppIntoAYapp() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("shr"));
        String me = UserState.getUser(main).getId();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this http://news.example/1");
        // The package manager resolves a plain-text SEND intent to the composer, so the app takes
        // shares from other apps.
        ResolveInfo target = main.getPackageManager().resolveActivity(send, 0);
        assertEquals(ComposeYappActivity.class.getName(), target.activityInfo.name);
        // setClassName makes the SEND intent explicit so it opens the resolved composer directly.
        Activity compose = Screens.open(send.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        assertEquals("Read this http://news.example/1", ((EditText) compose.findViewById(R.id.yapp_text)).getText().toString());
        assertTrue(compose.findViewById(R.id.stream_picker).isEnabled());
        pickTeam(compose, "Knicks", "New York Knicks");
        // No typing is needed here because the shared text already fills the field.
        post(compose);
        assertTrue(compose.isFinishing());
        Screens.waitUntil("the shared yapp", 10000, () -> postsBy(me).size() == 1);
        assertEquals("Read this http://news.example/1", postsBy(me).get(0).body);
        // A shared yapp is a new post, not a reply, so its inReplyToId stays null.
        assertNull(postsBy(me).get(0).inReplyToId);
    }
}
