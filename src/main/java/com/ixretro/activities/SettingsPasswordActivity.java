/*
 * Changes the user's password from three fields: current, new and confirm. Text watchers on the
 * fields re-check the input as it is typed and set the canChange flag. onPrepareOptionsMenu then
 * enables or disables the change menu item from that flag, and enableSubmit or disableSubmit
 * trigger the refresh. Both the menu item and the confirm field's editor action lead to
 * doPasswordChange, which checks the input, shows a progress dialog and calls postPasswordRequest.
 * The request callback either finishes the activity or reports the error. Error messages fade in
 * and out, and the two animation fields track running fades so that a new show can cancel a
 * fade-out that is still running.
 */
package com.ixretro.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.ActivitySkin;
import com.ixretro.api.RestClient;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsPasswordActivity extends SYBaseActivity
{
    private TextView errorText;
    private Animation hideErrorAnimation;
    private Animation showErrorAnimation;
    private EditText currentPasswordText;
    private EditText passwordText;
    private EditText confirmPasswordText;
    private ProgressDialog prog;

    /**
     * Decides whether the change menu item is enabled. It is set only through enableSubmit and
     * disableSubmit.
     */
    private boolean canChange;

    /**
     * Checked only in doPasswordChange. The live text checks ignore length, so a shorter matching
     * password can still enable the menu item, and the length dialog then appears on submit.
     */
    static final int MIN_PASSWORD_CHARS = 6;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_password);
        ActivitySkin.defaultSystemBarTint(this);

        // canChange starts false, so this call changes nothing and the menu item starts disabled.
        // It runs before the views are looked up, which is fine because it does not touch them.
        disableSubmit();

        errorText = (TextView) findViewById(R.id.password_error_txt);
        currentPasswordText = (EditText) findViewById(R.id.current_password);
        passwordText = (EditText) findViewById(R.id.initial_new_password);
        confirmPasswordText = (EditText) findViewById(R.id.new_password);

        errorText.setVisibility(View.GONE);

        // Any editor action on the confirm field submits, whatever the actionId; a hardware enter
        // key submits on key down only. doPasswordChange still checks the input itself.
        confirmPasswordText.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    doPasswordChange();
                return true;
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The field being typed is passed first, so an error can only appear once it is at
                // least as long as the other field.
                showErrorsFromPassFieldLengths(passwordText.getText(), confirmPasswordText.getText());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        confirmPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Arguments are swapped so the confirm field is checked against the new password.
                // For example, with new "secret1" (7 characters) and confirm "sec" (3), confirm is
                // shorter, so the error is hidden and submit stays off. Typing "secreX1" then
                // shows the mismatch error.
                showErrorsFromPassFieldLengths(confirmPasswordText.getText(), passwordText.getText());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        currentPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The check reruns only when the two new fields already match, so filling in the
                // current password can enable submit through verifyAllInputs.
                if (passwordText.getText().toString().equals(confirmPasswordText.getText().toString()))
                    showErrorsFromPassFieldLengths(passwordText.getText(), confirmPasswordText.getText());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        getSupportActionBar().setTitle(R.string.change_password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_password_menu, menu);

        // The flag is always true, so the action bar is always set to show its title and the up
        // arrow.
        boolean hardcodeDefaultTabToForceTranslucentEffect = true;
        if (hardcodeDefaultTabToForceTranslucentEffect)
        {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Read each time the menu is prepared; invalidateOptionsMenu in enableSubmit and
        // disableSubmit makes this run again.
        menu.findItem(R.id.menu_change).setEnabled(canChange);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_change:
                doPasswordChange();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Enables submit only when the current password is not empty and the two new fields match.
     * While the current field is empty, each call adds a watcher to it that reruns this check once
     * it has text, and shows the blank error again when it is cleared.
     */
    private void verifyAllInputs()
    {
        String currentPassword = currentPasswordText.getText().toString();

        if (currentPassword.isEmpty()) {
            currentPasswordText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (s.length() > 0) {
                        hideError();
                        verifyAllInputs();
                    } else {
                        showError(R.string.current_password_blank_error);
                        disableSubmit();
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
            disableSubmit();
            showError(R.string.current_password_blank_error);
        } else if (!passwordText.getText().toString().equals(confirmPasswordText.getText().toString()))
            showMismatchError();
        else
            enableSubmit();
    }

    private void showErrorsFromPassFieldLengths(Editable editText1, Editable editText2)
    {
        // Compares the fields only when the second one has text and the first has reached its
        // length. Otherwise the error is hidden and submit is disabled.
        if (editText2.length() > 0 && editText1.length() >= editText2.length())
        {
            if (editText1.toString().equals(editText2.toString()))
            {
                hideError();
                // Matching new passwords still need a non-empty current password, which is checked
                // next.
                verifyAllInputs();
            }
            else
            {
                showMismatchError();
                disableSubmit();
            }
        }
        else
        {
            hideError();
            disableSubmit();
        }
    }

    private void enableSubmit()
    {
        this.canChange = true;
        // Always rebuilds the menu. disableSubmit below rebuilds only when the flag actually
        // flips, so repeated calls while already disabled do nothing.
        invalidateOptionsMenu();
    }

    private void disableSubmit()
    {
        if (canChange)
        {
            this.canChange = false;
            invalidateOptionsMenu();
        }
    }

    private void showError(CharSequence errorMsg)
    {
        // A running fade-out is stopped: its listener is dropped so its onAnimationEnd cannot set
        // GONE later, and the view is forced to GONE so a fresh fade-in can start.
        if (hideErrorAnimation != null && !hideErrorAnimation.hasEnded())
        {
            hideErrorAnimation.setAnimationListener(null);
            hideErrorAnimation = null;
            errorText.clearAnimation();
            errorText.setVisibility(View.GONE);
        }
        // An error already on screen keeps its text. For example, the blank-current message stays
        // up when a mismatch error follows it.
        if (errorText.getVisibility() == View.GONE)
        {
            errorText.setText(errorMsg);
            // No new fade-in starts while one is still running.
            if (showErrorAnimation == null || showErrorAnimation.hasEnded())
            {
                showErrorAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
                if (showErrorAnimation != null)
                {
                    showErrorAnimation.setAnimationListener(new AnimationListener() {
                        public void onAnimationEnd(Animation animation)
                        {}
                        public void onAnimationRepeat(Animation animation)
                        {}
                        public void onAnimationStart(Animation animation)
                        {
                            // Made visible when the fade-in starts so the view is drawn during it.
                            errorText.setVisibility(View.VISIBLE);
                        }
                    });
                    errorText.startAnimation(showErrorAnimation);
                }
            }
        }
    }

    private void showError(int errorMsgResource)
    {
        showError(getResources().getText(errorMsgResource));
    }

    private void hideError()
    {
        // Skipped when the text is already hidden or a fade-out is already running.
        if (errorText.getVisibility() == View.VISIBLE && (hideErrorAnimation == null || hideErrorAnimation.hasEnded()))
        {
            hideErrorAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            hideErrorAnimation.setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation animation)
                {
                    // Set to GONE only after the fade-out ends. Until then the view still counts
                    // as VISIBLE; showError stops a fade-out that is still running.
                    errorText.setVisibility(View.GONE);
                }
                public void onAnimationRepeat(Animation animation)
                {}
                public void onAnimationStart(Animation animation)
                {}
            });
            errorText.startAnimation(hideErrorAnimation);
        }
    }

    private void showMismatchError()
    {
        showError(R.string.passwords_dont_match_error);
    }

    private void doPasswordChange()
    {
        String currentPassword = currentPasswordText.getText().toString();
        String password = passwordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();

        // An empty new password sends nothing and only shows a toast. The match and length checks
        // come after this.
        if (!password.isEmpty())
        {
            if (confirmPassword.equals(password))
            {
                // For example, "abc12" has 5 characters, which is below 6, so the length dialog is
                // shown and no request is sent.
                if (password.length() >= MIN_PASSWORD_CHARS)
                {
                    // Stored in prog so the request callback can dismiss it.
                    prog = SYUIUtils.newLoadingDialog(this, "Changing Password...");
                    prog.show();
                    postPasswordRequest(currentPassword, password);
                }
                else
                    SYUIUtils.newMessageDialog(this, "Incorrect Length", "Password must be at least " + MIN_PASSWORD_CHARS + " characters long.", "OK", Gravity.NO_GRAVITY).show();
            }
            else
                SYUIUtils.newMessageDialog(this, "Passwords Don't Match", "Please double-check that both new passwords match.", "OK", Gravity.NO_GRAVITY).show();
        }
        else
            Toast.makeText(SettingsPasswordActivity.this, "Password unchanged.", Toast.LENGTH_SHORT).show();
    }

    private void postPasswordRequest(String currentPassword, String password)
    {
        setProgressBarIndeterminateVisibility(true);
        RestClient.getApiService().updatePassword(UserState.getAccessToken(), currentPassword, password, new Callback<Void>() {
            @Override
            public void success(Void response, Response status)
            {
                hooray();
            }

            @Override
            public void failure(RetrofitError error)
            {
        	  /* There was an internet problem or the request returned non-200 status */
                int statusCode = RestResponseUtils.getStatusCode(error);
                // A failure carrying status 200 is treated as a successful change.
                if (statusCode == 200){
                    hooray();
                } else {
                    // Any exception raised while dismissing the dialog or showing the message is
                    // logged to Crashlytics instead of being thrown.
                    try
                    {
                        prog.dismiss();

                        // 401 means the current password was wrong; every other status gets the
                        // generic retry toast.
                        if (statusCode == 401)
                            SYUIUtils.newMessageDialog(SettingsPasswordActivity.this, "Incorrect Password", "Your current password given was incorrect.", "OK", Gravity.NO_GRAVITY).show();
                        else
                            Toast.makeText(SettingsPasswordActivity.this, "Couldn't save new password at the moment. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex)
                    {
                        Crashlytics.getInstance().core.logException(ex);
                    }
                }

            }

            // Shared success path for both callbacks. It dismisses the dialog, confirms with a
            // toast, records the event and closes the screen, logging any exception instead of
            // throwing it.
            private void hooray()
            {
                try
                {
                    prog.dismiss();
                    Toast.makeText(SettingsPasswordActivity.this, "Password changed!", Toast.LENGTH_LONG).show();
                    SYState.trackEvent(SettingsPasswordActivity.this, "Users", "PasswordUpdated", null);
                    SettingsPasswordActivity.this.finish();
                }
                catch (Exception ex)
                {
                    Crashlytics.getInstance().core.logException(ex);
                }
            }
        });
    }
}
