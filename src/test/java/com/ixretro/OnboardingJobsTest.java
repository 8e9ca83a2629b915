/*
 * Walks a new account through CreateAccountActivity's onboarding steps under Robolectric. Chained
 * helpers reach each step: signedUp fills in the email sign-up, atSmsStep fills in the profile,
 * and atTeamsStep skips the SMS step. Tests act on one step and then check the replacement
 * server's Store through account, for names, avatars, phone verification, favourites and follows.
 * Activities are built from the intents the app starts with Screens.open, and their results are
 * fed back with receiveResult, as the platform would on return. AddressBook stands in as the
 * contacts or media store provider, answering every query with the static ROWS a test fills in
 * just before.
 */
package com.ixretro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.activities.AccountJobsTest;
import com.ixretro.activities.CameraActivity;
import com.ixretro.activities.CreateAccountActivity;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.models.Contact;
import com.ixretro.server.Store;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The onboarding jobs: CreateAccountActivity's steps after signing up from Landing. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {

    @After
    public void settle() {
        // Lets work still running in the app finish before the next test starts.
        Screens.settle();
    }

    /** Signs up by email from the launcher through Landing; returns onboarding on its profile step. */
    static CreateAccountActivity signedUp(String name) {
        // Landing is opened from the launcher, so each sign-up starts from the app's real entry
        // point.
        Activity landing = AccountJobsTest.landing();
        landing.findViewById(R.id.landing_signup_btn).performClick();
        // Each click starts an activity that Robolectric does not run by itself; nextStarted takes
        // the intent, and open builds the screen from it.
        Activity signup = Screens.open(Screens.nextStarted(2000));
        signup.findViewById(R.id.email_login).performClick();
        CreateAccountActivity create = Screens.open(Screens.nextStarted(2000));
        // The name is both the email's local part and the username, so each test's uniqueName
        // gives fresh credentials.
        type(create, R.id.email_address, name + "@example.com");
        type(create, R.id.username, name);
        type(create, R.id.password, "secret1");
        create.findViewById(R.id.next_text).performClick();
        // shows waits up to ten seconds for the profile container to become visible after Next.
        shows(create, R.id.create_profile);
        return create;
    }

    /** Onboarding past its profile step: returns it on the SMS step. */
    static CreateAccountActivity atSmsStep(String name) {
        CreateAccountActivity create = signedUp(name);
        // The profile step is left with a first and last name but no avatar or bio.
        type(create, R.id.name, "Al");
        type(create, R.id.last_name, "Bo");
        create.findViewById(R.id.next_text).performClick();
        // The SMS step is recognised by its phone_number field existing, not by that field being
        // visible.
        Screens.waitUntil("the SMS step", 5000, () -> create.findViewById(R.id.phone_number) != null);
        return create;
    }

    /** Sends the number from the SMS step (onboarding's Next or the settings menu); returns the code texted. */
    static String sendNumber(Runnable next, String number) throws Exception {
        // next is a Runnable, so the same helper serves onboarding's Next button and the SMS
        // screen's menu item.
        next.run();
        // A confirm dialog must show the number in its formatted form with the country code; the
        // dialog's text doubles as the failure message.
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("+1 201-555-01"));
        // The outbox size is taken before OK, so the wait below sees only the text that this send
        // adds.
        int sent = Backend.store().outbox.size();
        Screens.clickInDialog("OK");
        Screens.waitUntil("the text", 10000, () -> Backend.store().outbox.size() > sent);
        Screens.settle(); // the screen asks for the code once the server's answer is in
        // The code is taken from what the server texted to the number with +1 in front. replaceAll
        // drops every non-digit, so a message such as "Code: 123456" gives "123456".
        return Backend.mailTo("+1" + number).replaceAll("\\D", "");
    }

    /** Onboarding with the SMS step skipped: returns it on the favourite-teams step. */
    static CreateAccountActivity atTeamsStep(String name) {
        CreateAccountActivity create = atSmsStep(name);
        // Skipping takes two clicks: the step's own skip button, then the skip button in the
        // confirm dialog it opens.
        create.findViewById(R.id.skip_btn).performClick();
        Screens.dialogView(R.id.skip_btn).performClick();
        shows(create, R.id.create_fav_teams);
        return create;
    }

    /** Whether the invite list in that step's container offers the user. */
    static boolean lists(Activity activity, int container, String userId) {
        // The list is looked up inside the given container, because each invite step has its own
        // list with the android.R.id.list id. A null adapter counts as not listing anyone.
        ListAdapter adapter = ((ListView) activity.findViewById(container).findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Contact items matched to an app user count, and the match is by that user's id.
            if (item instanceof Contact && ((Contact) item).getMatchedContactUser() != null
                    && userId.equals(((Contact) item).getMatchedContactUser().getId())) {
                return true;
            }
        }
        return false;
    }

    static void grantCamera() {
        // Camera, storage and audio are granted up front, so the camera screen runs without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void shows(Activity activity, int id) {
        // The wait's description names the step by its resource entry name, e.g. "step
        // create_profile", in a timeout message.
        Screens.waitUntil("step " + activity.getResources().getResourceEntryName(id), 10000,
                () -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static Store.Account account(Activity activity) {
        // Reads the server's account for the user the app has signed in, by the id UserState
        // keeps, so tests check what the server stored rather than what the screen shows.
        return Backend.store().accounts.get(UserState.getUser(activity).getId());
    }

    @Test
    public void profileStepSavesNameBioAndACameraAvatar() {
        CreateAccountActivity create = signedUp(Backend.uniqueName("amy"));
        grantCamera();
        // Tapping the avatar has to start CameraActivity; the test checks the target and runs the
        // camera itself.
        create.findViewById(R.id.create_avatar_pic).performClick();
        Intent cameraIntent = Screens.nextStarted(2000);
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        Activity camera = Screens.open(cameraIntent);
        camera.findViewById(R.id.take_photo_btn).performClick();
        // The Done button appears only after a photo is taken.
        shows(camera, R.id.done_btn);
        camera.findViewById(R.id.done_btn).performClick();
        assertTrue(camera.isFinishing());
        // The camera's result code and intent go back to onboarding, which uploads the picture.
        shadowOf(create).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Screens.waitUntil("the avatar upload", 10000,
                () -> ShadowToast.showedToast("Your avatar was successfully uploaded."));
        // The stored avatar must hold some bytes.
        assertTrue(account(create).avatar.length > 0);

        type(create, R.id.name, "Amy");
        type(create, R.id.last_name, "Lee");
        type(create, R.id.bio, "Knicks fan");
        create.findViewById(R.id.next_text).performClick();
        // The SMS step is checked first and the profile save is awaited after, so a save that
        // lands after the step change still passes.
        shows(create, R.id.create_sms_verify);
        Screens.waitUntil("the profile save", 10000, () -> "Amy Lee".equals(account(create).name));
        assertEquals("Knicks fan", account(create).bio);
        // The avatar URL ends in v=1 after this account's single upload.
        assertTrue(UserState.getUser(create).getAvatar_url().endsWith("v=1"));
    }

    @Test
    public void aGalleryPictureIsCroppedSquareForTheAvatar() throws Exception {
        CreateAccountActivity create = signedUp(Backend.uniqueName("ada"));
        grantCamera();
        // An 800 by 400 picture, twice as wide as it is tall, so a square crop shows up in the
        // stored size.
        File picture = new File(create.getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // AddressBook stands in for the media store here: its one row holds the file's path, and
        // any media query returns that row.
        AddressBook.ROWS.clear();
        AddressBook.ROWS.add(new Object[]{picture.getPath()});
        Robolectric.setupContentProvider(AddressBook.class, MediaStore.AUTHORITY);
        // External storage is reported as mounted, so the gallery path can be taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A gallery activity is registered for ACTION_PICK on external images, so the camera
        // screen's gallery button finds something to start.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(create.getPackageManager()).addResolveInfoForIntent(pick, gallery);

        create.findViewById(R.id.create_avatar_pic).performClick();
        Intent cameraIntent = Screens.nextStarted(2000);
        Activity camera = Screens.open(cameraIntent);
        camera.findViewById(R.id.gallery_btn).performClick();
        // The gallery's answer is a content URI for image 1 under the external images table, which
        // the AddressBook row resolves.
        shadowOf(camera).receiveResult(Screens.nextStarted(2000), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // The camera then starts a crop screen; its result goes back to the camera before Done is
        // pressed.
        Intent cropIntent = Screens.nextStarted(2000);
        Activity crop = Screens.open(cropIntent);
        shadowOf(camera).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        camera.findViewById(R.id.done_btn).performClick();
        shadowOf(create).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Screens.waitUntil("the avatar upload", 10000, () -> account(create).avatar != null);
        Bitmap avatar = BitmapFactory.decodeByteArray(account(create).avatar, 0, account(create).avatar.length);
        // The 800 by 400 input comes back square, at 640 a side.
        assertEquals(640, avatar.getWidth());
        assertEquals(640, avatar.getHeight());
    }

    @Test
    public void smsStepTextsACodeAndTakesOnlyThatCode() throws Exception {
        CreateAccountActivity create = atSmsStep(Backend.uniqueName("ben"));
        // The number is typed with a country code, spaces, brackets and a dash, which the app must
        // normalise.
        type(create, R.id.phone_number, "+1 (201) 555-0123");
        String code = sendNumber(() -> create.findViewById(R.id.next_text).performClick(), "2015550123");
        // The wrong code can never equal the real one: 000000, or 111111 when the real code is
        // 000000.
        type(create, R.id.phone_number, code.equals("000000") ? "111111" : "000000");
        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the wrong-code dialog", 10000, () -> Screens.dialogText().contains("Invalid Code"));
        Screens.clickInDialog("OK");
        // After a wrong code the server account is still unverified.
        assertFalse(account(create).verifiedPhone);

        type(create, R.id.phone_number, code);
        create.findViewById(R.id.next_text).performClick();
        shows(create, R.id.create_fav_teams);
        assertTrue(account(create).verifiedPhone);
        // The server keeps the number as digits with the country code and no punctuation.
        assertEquals("12015550123", account(create).phoneNumber);
    }

    @Test
    public void smsStepRejectsABadNumberAndCanBeSkipped() {
        CreateAccountActivity create = atSmsStep(Backend.uniqueName("cy"));
        // Two digits are refused as an invalid number at once, before any send dialog.
        type(create, R.id.phone_number, "12");
        create.findViewById(R.id.next_text).performClick();
        assertTrue(Screens.dialogText().contains("Invalid Number"));
        Screens.clickInDialog("OK");
        create.findViewById(R.id.skip_btn).performClick();
        Screens.dialogView(R.id.skip_btn).performClick();
        shows(create, R.id.create_fav_teams);
        // A null pendingPhone shows no number reached the server before the skip.
        assertEquals(null, account(create).pendingPhone);
    }

    @Test
    public void smsStepStaysOnTheNumberWhenTheServerTurnsItDown() throws Exception {
        CreateAccountActivity create = atSmsStep(Backend.uniqueName("dee"));
        // Signing the token out on the server makes the send request fail while the app still
        // holds that token.
        Backend.call("DELETE", "/signout?access_token=" + UserState.getAccessToken(create), null);
        type(create, R.id.phone_number, "2015550127");
        create.findViewById(R.id.next_text).performClick();
        // Confirms the send; the failure then comes from the server's answer.
        Screens.clickInDialog("OK");
        Screens.waitUntil("the error", 10000, () -> ShadowToast.showedToast(create.getString(R.string.error_try_again)));
        // The field still shows the phone-number hint, so the step stayed on number entry and did
        // not switch to code entry.
        assertEquals(create.getString(R.string.hint_phone_number), ((TextView) create.findViewById(R.id.phone_number)).getHint().toString());
    }

    @Test
    public void settingsVerifiesThePhoneAndShowsItsNationalForm() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("dot"));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = Screens.open(Screens.nextStarted(2000));
        // Waits until the settings have been loaded into UserState.
        Screens.waitUntil("the settings", 10000, () -> UserState.getSettings(settings) != null);
        settings.findViewById(R.id.sms_verify_btn).performClick();
        Intent smsIntent = Screens.nextStarted(2000);
        Activity sms = Screens.open(smsIntent);
        type(sms, R.id.phone_number, "2015550124");
        // The SMS screen sends through its menu's Next item instead of a button.
        String code = sendNumber(() -> shadowOf(sms).clickMenuItem(R.id.menu_next), "2015550124");
        type(sms, R.id.phone_number, code);
        shadowOf(sms).clickMenuItem(R.id.menu_next);
        Screens.waitUntil("the verification", 10000, sms::isFinishing);
        // The SMS screen's result goes back to settings, which confirms with a dialog.
        shadowOf(settings).receiveResult(smsIntent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        assertTrue(Screens.dialogText().contains("Your phone number was verified!"));
        Screens.settle();
        // Settings shows the verified number in national form, without the country code.
        assertEquals("(201) 555-0124", ((TextView) settings.findViewById(R.id.sms_verify_val)).getText().toString());
        assertTrue(account(settings).verifiedPhone);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity again = Screens.open(Screens.nextStarted(2000));
        Screens.settle();
        // A fresh settings screen shows the same form, so it comes from the stored settings and
        // not only from the result.
        assertEquals("(201) 555-0124", ((TextView) again.findViewById(R.id.sms_verify_val)).getText().toString());
    }

    /** The screen turns while the code is checked: the code is taken, and the old screen's answer goes nowhere. */
    @Test
    public void aCodeCheckedWhileTheScreenTurnsIsTaken() throws Exception {
        MainActivity main = AccountJobsTest.signedIn(Backend.uniqueName("rex"));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = Screens.open(Screens.nextStarted(2000));
        Screens.waitUntil("the settings", 10000, () -> UserState.getSettings(settings) != null);
        settings.findViewById(R.id.sms_verify_btn).performClick();
        Activity sms = Screens.open(Screens.nextStarted(2000));
        type(sms, R.id.phone_number, "2015550126");
        String code = sendNumber(() -> shadowOf(sms).clickMenuItem(R.id.menu_next), "2015550126");
        type(sms, R.id.phone_number, code);
        synchronized (Backend.store()) { // the server answers once the screen has turned
            shadowOf(sms).clickMenuItem(R.id.menu_next);
            Screens.rotate(sms);
        }
        // The server's account is checked through the settings screen's user, since the SMS screen
        // was recreated by the rotation.
        Screens.waitUntil("the verification", 10000, () -> account(settings).verifiedPhone);
        // Settle lets the old screen's late answer run now, inside this test.
        Screens.settle();
    }

    /** Phone verification from the composer's verify tip: a verified phone verifies the account, so the tip ends. */
    @Test
    public void theComposerTipVerifiesByPhone() throws Exception {
        signedUp(Backend.uniqueName("ivy"));
        // The account just signed up has no verified phone, so the composer opened after the
        // relaunch offers the verify tip.
        MainActivity main = AccountJobsTest.relaunched();
        main.findViewById(R.id.floating_button).performClick();
        Activity compose = Screens.open(Screens.nextStarted(2000));
        Screens.waitUntil("the verify tip", 10000, () -> Screens.dialogView(R.id.verify_phone_btn) != null);
        // The latest dialog is the verify tip; the same instance is clicked again after the phone
        // is verified.
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.verify_phone_btn).performClick();
        Activity sms = Screens.open(Screens.nextStarted(2000));
        type(sms, R.id.phone_number, "2015550125");
        String code = sendNumber(() -> shadowOf(sms).clickMenuItem(R.id.menu_next), "2015550125");
        type(sms, R.id.phone_number, code);
        shadowOf(sms).clickMenuItem(R.id.menu_next);
        Screens.waitUntil("the verification", 10000, sms::isFinishing);
        // verified_btn tells the tip that the phone was verified, after which the settings must
        // count the account as verified.
        tip.findViewById(R.id.verified_btn).performClick();
        Screens.waitUntil("the account to count as verified", 10000, () -> UserState.getSettings(compose).isVerified_account());
        Screens.settle();
        // The tip's offer to verify by phone must be gone from the dialogs.
        assertFalse(Screens.dialogText().contains("Verify by Phone Instead"));
    }

    @Test
    public void teamsStepFavouritesPickedTeamsWithNotificationsAndARowTapDropsOne() throws Exception {
        CreateAccountActivity create = atTeamsStep(Backend.uniqueName("eli"));
        // The add-team control is found by its text.
        Screens.click(create, create.getString(R.string.add_team));
        Intent pickerIntent = Screens.nextStarted(2000);
        Activity picker = Screens.open(pickerIntent);
        Screens.tapRow(picker, "Basketball");
        // Tapping the NBA league favourites the league itself, stored as l-nba.
        Screens.tapRow(picker, "NBA");
        List<View> searches = new ArrayList<>();
        // The picker's SearchView is found by type. It is expanded with setIconified(false), and
        // the query is set without submitting.
        Screens.collect(picker.getWindow().getDecorView(), SearchView.class, searches);
        SearchView search = (SearchView) searches.get(0);
        search.setIconified(false);
        search.setQuery("Knicks", false);
        Screens.tapRow(picker, "New York Knicks");
        // Each pick is saved on the server at once, before the picker is closed.
        Screens.waitUntil("both favourites", 10000, () -> account(create).favorites.size() == 2);
        // The picker is backed out of twice before its result is read.
        picker.onBackPressed();
        picker.onBackPressed();
        shadowOf(create).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.row(create, "New York Knicks");
        // The favourites keep the pick order, and the listen-topics endpoint returns the same
        // list, so favourites are also the topics listened to.
        assertEquals(Arrays.asList("l-nba", "t-nyk"), account(create).favorites);
        assertEquals(Arrays.asList("l-nba", "t-nyk"),
                Backend.call("GET", "/api/v3/listen/topics?access_token=" + UserState.getAccessToken(create), null));

        // Tapping the NBA row on the step unfavourites it, leaving only the team.
        Screens.tapRow(create, "NBA");
        Screens.waitUntil("NBA unfavourited", 10000, () -> account(create).favorites.equals(Arrays.asList("t-nyk")));
    }

    @Test
    public void facebookSignUpFavouritesTheRecommendedTeams() throws Exception {
        Activity signup = AccountJobsTest.landing();
        signup.findViewById(R.id.landing_signup_btn).performClick();
        // The variable now holds the sign-up screen that Landing's button started.
        signup = Screens.open(Screens.nextStarted(2000));
        signup.findViewById(R.id.fb_login).performClick();
        Intent facebook = Screens.nextStarted(2000);
        Activity facebookScreen = Screens.open(facebook);
        // The Facebook screen finishes by itself once its sign-up is done.
        Screens.waitUntil("the Facebook sign-up", 10000, facebookScreen::isFinishing);
        // The result is passed as RESULT_OK with no data intent.
        shadowOf(signup).receiveResult(facebook, Activity.RESULT_OK, null);
        Intent onboarding = Screens.nextStarted(2000);
        // The new user's favourite, made on another device, is what the recommendations follow.
        Backend.call("POST", "/api/v3/user/favorite", "access_token=" + UserState.getAccessToken(signup) + "&topic_id=t-nyk");
        // The favourite is made after the onboarding intent is started but before the screen is
        // built, so the screen sees it when it loads its recommendations.
        CreateAccountActivity create = Screens.open(onboarding);
        Screens.waitUntil("the recommended teams", 10000, () -> account(create).favorites.size() == 4);
        // t-nyk plus three recommended teams; they are compared as sets, so their order is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("t-nyk", "t-bos", "t-lal", "t-chi")), new HashSet<>(account(create).favorites));
    }

    @Test
    public void inviteStepsFollowTheCheckedContactsAndFacebookFriendsThenOpenMain() throws Exception {
        String pal = Backend.uniqueName("pal");
        String other = Backend.uniqueName("oli");
        Backend.verifiedUser(pal, "secret1");
        Backend.verifiedUser(other, "secret1");
        // Connecting a new Facebook token creates a server user, whose id is the friend expected
        // on the Facebook step.
        String fbPal = (String) ((Map<?, ?>) Backend.<Map<String, Object>>call("GET",
                "/connect/facebook?facebook_access_token=" + Backend.uniqueName("fbid"), null).get("user")).get("id");
        AddressBook.ROWS.clear();
        // Each row has five values to match the five columns the app's contacts query asks for,
        // since MatrixCursor rejects a row whose length differs from the projection. Two email
        // rows match app users, and the phone row matches none.
        AddressBook.ROWS.add(new Object[]{1, "Pal", pal + "@example.com", Email.CONTENT_ITEM_TYPE, null});
        AddressBook.ROWS.add(new Object[]{2, "Oli", other + "@example.com", Email.CONTENT_ITEM_TYPE, null});
        AddressBook.ROWS.add(new Object[]{3, "Nobody", "555-0100", Phone.CONTENT_ITEM_TYPE, null});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        CreateAccountActivity create = atTeamsStep(Backend.uniqueName("fay"));
        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the contacts step", 5000, () -> create.findViewById(R.id.invite_contacts_btn) != null);
        create.findViewById(R.id.invite_contacts_btn).performClick();
        // Pal's row is only waited for and stays checked; Oli's follow toggle is clicked to
        // uncheck it.
        Screens.row(create, "@" + pal);
        Screens.row(create, "@" + other).findViewById(R.id.follow_toggle).performClick();

        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the Facebook step", 5000, () -> create.findViewById(R.id.connect_facebook_btn) != null);
        create.findViewById(R.id.connect_facebook_btn).performClick();
        Intent facebook = Screens.nextStarted(2000);
        Activity facebookScreen = Screens.open(facebook);
        Screens.waitUntil("the Facebook link", 10000, facebookScreen::isFinishing);
        // The Facebook screen's result code goes back to onboarding with no data.
        shadowOf(create).receiveResult(facebook, shadowOf(facebookScreen).getResultCode(), null);
        // The Facebook step must list the friend created by the connect call.
        Screens.waitUntil("the Facebook friends", 10000, () -> lists(create, R.id.create_invite_facebook_contacts, fbPal));

        create.findViewById(R.id.next_text).performClick();
        Intent main = Screens.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is opened as the first login.
        assertTrue(main.getBooleanExtra("is_first_login", false));
        String me = UserState.getUser(create).getId();
        assertTrue(Backend.store().follows(me, Backend.store().byUsername(pal).id));
        assertTrue(Backend.store().follows(me, fbPal));
        // The unchecked contact is not followed.
        assertFalse(Backend.store().follows(me, Backend.store().byUsername(other).id));
    }

    /** A checked contact whose account is deleted before Done is not followed, and onboarding still opens Main. */
    @Test
    public void aCheckedContactDeletedBeforeDoneStillLetsOnboardingFinish() throws Exception {
        String pal = Backend.uniqueName("pia");
        Map<String, Object> palLogin = Backend.verifiedUser(pal, "secret1");
        // The id is read from the store now, because the account is deleted before Done.
        String palId = Backend.store().byUsername(pal).id;
        AddressBook.ROWS.clear();
        AddressBook.ROWS.add(new Object[]{1, "Pia", pal + "@example.com", Email.CONTENT_ITEM_TYPE, null});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        CreateAccountActivity create = atTeamsStep(Backend.uniqueName("hal"));
        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the contacts step", 5000, () -> create.findViewById(R.id.invite_contacts_btn) != null);
        create.findViewById(R.id.invite_contacts_btn).performClick();
        // Waiting for the row leaves the contact checked by default.
        Screens.row(create, "@" + pal);
        // The contact deletes the account (as Settings does) while it is still checked here.
        Backend.call("DELETE", "/api/v3/user?access_token=" + palLogin.get("access_token"), null);

        // Next moves from the contacts step to the Facebook step, and the second Next is Done.
        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the Facebook step", 5000, () -> create.findViewById(R.id.connect_facebook_btn) != null);
        create.findViewById(R.id.next_text).performClick();
        Intent main = Screens.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(create.isFinishing());
        // No "Finishing up" dialog may still show once the main screen has started.
        assertFalse(Screens.dialogText(), Screens.dialogText().contains("Finishing up"));
        assertTrue("no toast says the follow failed", ShadowToast.getLatestToast() != null);
        // The failure is shown through a custom toast view whose toast_text holds the message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("Sorry, that follow didn't go through. Please try again.", toast.getText().toString());
        // The app's own state must not count the deleted contact as followed.
        assertFalse(SYState.isFollowing(create, palId));
    }

    @Test
    public void inviteStepsWithNothingFoundFinishAtOnce() {
        CreateAccountActivity create = atTeamsStep(Backend.uniqueName("gil"));
        create.findViewById(R.id.next_text).performClick();
        // With no contacts provider rows set up, a second Next moves straight on to the Facebook
        // step.
        create.findViewById(R.id.next_text).performClick();
        Screens.waitUntil("the Facebook step", 5000, () -> create.findViewById(R.id.connect_facebook_btn) != null);
        // The Facebook step's button reads Done, since there is nothing to connect.
        assertEquals("Done", ((TextView) create.findViewById(R.id.next_text)).getText().toString());
        create.findViewById(R.id.next_text).performClick();
        Intent main = Screens.nextStarted(2000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(create.isFinishing());
        // Finishing followed no one.
        assertTrue(Backend.store().followingOf(UserState.getUser(create).getId()).isEmpty());
    }

    /** A device's content provider (address book, media store): the rows any query of it gets. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static and shared: tests clear and refill it before registering the provider, and the
         * rows stay until the next clear.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are the caller's projection; every row is returned whatever the
            // uri, selection or sort order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are ignored and return no uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes remove nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }
    }
}
