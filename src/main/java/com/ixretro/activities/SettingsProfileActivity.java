/*
 * Lets a signed-in, non-guest user edit their name, email address and bio, and replace their
 * avatar. Account settings arrive as an intent extra or through UserState.fetchSettings. Until
 * they are present, the email field stays locked; updateView unlocks and fills it once
 * OnSettingsLoaded stores them. Saving validates the input and sends name and bio through
 * updateProfile when either changed, then chains saveEmail when the email also changed. Both
 * requests share the prog dialog, and the activity finishes only after the last request succeeds.
 * Avatar changes go through CameraActivity, then a local preview and an upload shown as an ongoing
 * notification.
 */
package com.ixretro.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixretro.ActivitySkin;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.User;
import com.ixretro.components.user.Avatar;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.NameValidator;
import com.ixretro.helpers.Validator;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.interfaces.RequestNotifyCallback;
import com.ixretro.ui.Toasts;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.apache.commons.validator.routines.EmailValidator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsProfileActivity extends SYBaseActivity {
    private final String TAG = SettingsProfileActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the CameraActivity result.
     */
    private static final int REQUEST_CODE_CAMERA = 1;

    private EditText nameText;
    private EditText emailText;
    private EditText bioText;
    private ImageView avatar;
    /**
     * Shared by saveProfile and saveEmail: shown before the first request and dismissed by
     * whichever request ends the chain, or in onStop.
     */
    private ProgressDialog prog;

    /**
     * Whether this is non-null decides if updateView unlocks the email field, and emailChanged in
     * saveProfile requires it.
     */
    private SYSettings settings; // comes from the launching activity, or is fetched when absent

    protected void onCreate(Bundle onSavedInstance){
        super.onCreate(onSavedInstance);
        setContentView(R.layout.activity_settings_profile);
        ActivitySkin.defaultSystemBarTint(this);

        // getSupportActionBar can return null when the theme has no action bar; the resulting
        // NullPointerException is swallowed, so the title is simply not set.
        try {
            getSupportActionBar().setTitle(R.string.edit_profile);
        } catch (NullPointerException e) {
        }

        nameText = (EditText) findViewById(R.id.name);
        emailText = (EditText) findViewById(R.id.email);
        bioText = (EditText) findViewById(R.id.bio);
        avatar = (ImageView) findViewById(R.id.edit_avatar_pic);

        prog = SYUIUtils.newLoadingDialog(this, "Saving...");

        // pull settings out of the intent, and if its present update the view.
        if (getIntent().getExtras() != null) {
            // An extras bundle without a settings entry leaves settings null, and onResume's
            // updateView then fetches them.
            settings = (SYSettings) getIntent().getSerializableExtra("settings");
            if (settings != null){
                updateView();
            }
        } else {
            // updateView in onResume also issues a fetch while settings are still null, so two
            // fetches can be in flight.
            UserState.fetchSettings(this, new OnSettingsLoaded());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.settings_profile_menu, menu);

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // Up navigation behaves like the back button and leaves without saving.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_save:
                saveProfile();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored user on every return to the foreground, which also overwrites
        // unsaved text in the fields with the stored values.
        updateView();
    }

    @Override
    public void onStop() {
        // Potentially dismiss spinner on forward navigation to next activity, i.e. CameraActivity
        if (prog != null && prog.isShowing()) {
            prog.dismiss();
        }
        super.onStop();
    }

    private void updateView() {
        // A missing user or a guest leaves every field untouched, including the email field, which
        // keeps its layout state.
        if (UserState.getUser(this) != null &&
                !UserState.getUser(this).isGuest()) {

            // Assign user data to views
            ImageView avatar = (ImageView) findViewById(R.id.edit_avatar_pic);
            // skipMemoryCache makes Picasso load the avatar again rather than reuse a bitmap
            // cached in memory.
            Picasso.with(this)
                    .load(UserState.getUser(this).getAvatar_url())
                    .transform(new CircleTransform())
                    .skipMemoryCache()
                    .into(avatar);

            nameText.setText(UserState.getUser(this).getName());

            // lock the email field until the settings are loaded
            if (settings != null) {
                // The field becomes editable only once settings exist; saveProfile checks
                // focusability to tell a real address from the Loading... placeholder.
                emailText.setFocusable(true);
                emailText.setFocusableInTouchMode(true);
                emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailText.setText(settings.getEmail_address());
            } else {
                // TYPE_NULL and non-focusable keep the placeholder from being edited;
                // OnSettingsLoaded calls back into updateView to unlock the field.
                emailText.setInputType(InputType.TYPE_NULL);
                emailText.setText("Loading...");
                emailText.setFocusable(false);
                UserState.fetchSettings(this, new OnSettingsLoaded());
            }

            bioText.setText(UserState.getUser(this).getBio());
            // Initialize height if no bio present
            if (bioText.getText().toString().length() > 0) {
                // Only a non-empty bio gets the four-line height; an empty one keeps the layout's
                // default.
                bioText.setLines(4);
            }
        }
    }

    private void saveProfile() {

        // Get values from TextViews
        final String name = Validator.getValue(nameText);
        final String email = Validator.getValue(emailText);
        final String biography = Validator.getValue(bioText);


        // True only when the field is editable, settings are loaded and the text differs from the
        // stored address, so the placeholder is never taken for a new email.
        final boolean emailChanged = emailText.isFocusable() && emailText.isFocusableInTouchMode() &&
                                settings != null && !email.equals(settings.getEmail_address());

        // Validate update
        if (!NameValidator.isValidLength(name)) {
            // Number of characters over the 32-character limit, passed to the error string
            // together with the limit.
            int diff = name.length() - 32;
            Toast.makeText(this, getString(R.string.invalid_name_error, diff, 32),
                    Toast.LENGTH_LONG).show();
            nameText.requestFocus();
        } else {
            // Validate email
            if (emailChanged) {
                // Only a changed address is validated, so the stored address is never rejected.
                EmailValidator emailValidator = EmailValidator.getInstance();
                if (!emailValidator.isValid(email)) {
                    Toast.makeText(this, getString(R.string.invalid_email_error), Toast.LENGTH_LONG)
                            .show();
                    emailText.requestFocus();
                    return;
                }
            }

            // If user didn't modify profile, finish activity immediately
            final User currentUser = UserState.getUser(this);
            // The comparison uses the locally stored user, which yippee updates after a successful
            // save.
            if (name.equals(currentUser.getName()) && biography.equals(currentUser.getBio())) {

                if (emailChanged) {
                    prog.show();
                    saveEmail(email);
                } else {
                    finish();
                    Toast.makeText(this, "Saved.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            prog.show();

            // local reference for use in nested class
            final boolean z = emailChanged;

            // local reference for use in nested callback
            final SettingsProfileActivity activity = this;

            // Name and bio are always sent together; the third argument is sent as null.
            RestClient.getApiService().updateProfile(UserState.getAccessToken(), name, null, biography,
                    new Callback<Void>() {

                        // Shared success path. It updates the local user copy, then either
                        // continues to the email step or dismisses, finishes and toasts, and
                        // tracks ProfileUpdated in both cases.
                        private void yippee() {
                            // save data locally
                            currentUser.setName(name);
                            currentUser.setBio(biography);

                            if (z) {
                                SettingsProfileActivity.this.saveEmail(email);
                            } else {
                                if (SettingsProfileActivity.this.prog.isShowing()) {
                                    SettingsProfileActivity.this.prog.dismiss();
                                }
                                SettingsProfileActivity.this.finish();
                                Toast.makeText(activity, "Saved.", Toast.LENGTH_SHORT)
                                        .show();
                            }


                            SYState.trackEvent(SettingsProfileActivity.this, "Users", "ProfileUpdated", null);
                        }

                        @Override
                        public void success(Void aVoid, Response response) {
                            yippee();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            final int statusCode = RestResponseUtils.getStatusCode(error);
                            // A failure that still reports status 200 is handled as a success.
                            if (statusCode == 200) {
                                yippee();
                            } else {
                                if (SettingsProfileActivity.this.prog.isShowing()) {
                                    SettingsProfileActivity.this.prog.dismiss();
                                }

                                LogUtils.e(TAG, statusCode + ", " + RestResponseUtils.getBody(error));

                                Toast.makeText(activity,
                                        "Sorry, couldn't save profile at the moment. Please try again later." ,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        }
    }

    // there can be problems updating the email, catch the ones we know and show nice error messages for them
    private void saveEmail(final String email) {
        final SettingsProfileActivity activity = this;
        RestClient.getApiService().updateUserSettings(UserState.getAccessToken(), email,
                new Callback<Void>() {

                    // Dismisses the shared dialog, toasts, records the new address locally, starts
                    // a background refresh of the cached settings and finishes.
                    private void yippee() {
                        if (prog.isShowing()) {
                            prog.dismiss();
                        }
                        Toast.makeText(activity, "Saved.", Toast.LENGTH_SHORT).show();

                        // settings is non-null here, because both callers reach saveEmail only
                        // when emailChanged holds, and emailChanged requires it.
                        SettingsProfileActivity.this.settings.setEmail_address(email);

                        // refresh the cached settings in the background
                        UserState.fetchSettings(SettingsProfileActivity.this);
                        SettingsProfileActivity.this.finish();
                    }


                    @Override
                    public void success(Void aVoid, Response response) {
                        yippee();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        int statusCode = RestResponseUtils.getStatusCode(error);
                        if (statusCode == 200) {
                            yippee();
                        } else {
                            if (prog.isShowing()) {
                                SettingsProfileActivity.this.prog.dismiss();
                            }

                            // Status 409 gets the address-in-use message and resets the field to
                            // the stored address; any other status keeps the typed text so the
                            // user can try again.
                            if (statusCode == 409) {
                                Toasts.makeCenter(SettingsProfileActivity.this,
                                        "It looks like that email address is already in use. Please choose another one.",
                                        Toast.LENGTH_LONG).show();
                                SettingsProfileActivity.this.emailText.setText(SettingsProfileActivity.this.settings.getEmail_address());
                            } else {
                                Toasts.makeCenter(SettingsProfileActivity.this,
                                        "Sorry, couldn't save email address changes at the moment. Please try again later.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Starts camera activity which will setup emitting an image file with specified dimensions.
     *
     * @param v the button view object that triggered the event
     */
    public void selectImage(View v) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("images_only", true);
        intent.putExtra("crop_gallery_images", true);
        // The result comes back to onActivityResult under REQUEST_CODE_CAMERA.
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any result with an image_path extra is previewed and
        // uploaded.
        if (requestCode == REQUEST_CODE_CAMERA && data != null &&
                data.hasExtra("image_path")) {
            File imageFile =
                    (File) data.getSerializableExtra("image_path");
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Set image on picture preview
            Picasso.with(this)
                    .load(imageFile)
                    .transform(new CircleTransform())
                    .skipMemoryCache()
                    .into(avatar);

            LogUtils.i("ImageLoader", "submitting");
            // Submit image file to server
            submitAvatar(imageFile);
        }
    }

    /**
     * A null file is only logged. Otherwise an ongoing notification with an indeterminate bar is
     * posted under id 100 before the upload starts.
     */
    private void submitAvatar(File avatarFile) {

        if (avatarFile != null) {

            final NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext());

            notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.upload_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.upload_icon))
                    .setContentTitle("Avatar Upload")
                    .setContentText("Upload in progress").setTicker("Uploading avatar")
                    .setProgress(0, 0, true);

            notificationManager.notify(100, notificationBuilder.build());

            Avatar.uploadWithNotification(this, avatarFile,
                    new RequestNotifyCallback<String>() {
                        @Override
                        public void success(String avatarUrl) {
                            // The preview reloads from the stored user's avatar URL; any exception
                            // while loading is printed and otherwise ignored.
                            avatar.setVisibility(View.VISIBLE);
                            // Set image on picture preview
                            try {
                                Picasso.with(SettingsProfileActivity.this)
                                        .load(UserState.getUser(SettingsProfileActivity.this).getAvatar_url())
                                        .transform(new CircleTransform())
                                        .skipMemoryCache()
                                        .into(avatar);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(int httpStatus, String responseBody) {
                        }
                    }
            );
        } else {
            LogUtils.e(TAG, "photo was null on submit attempt");
        }
    }

    /**
     * Callback for UserState.fetchSettings: on success it stores the settings and reruns
     * updateView, which unlocks and fills the email field.
     */
    private class OnSettingsLoaded implements OnLoadedCallback<SYSettings> {
        @Override
        public void onSuccess(final SYSettings respSettings) {
            settings = respSettings;
            updateView();
        }

        @Override
        public void onFailure() {
            // On failure settings stay null, so the email field remains locked.
            SYUIUtils.popCinnamonToastCrunch(SettingsProfileActivity.this, getLayoutInflater(),
                    "Unable to load data, check your internet settings.");
        }
    }
}
