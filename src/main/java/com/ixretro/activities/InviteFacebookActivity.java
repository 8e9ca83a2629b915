/*
 * Opens the Facebook app-requests dialog so the user can invite friends. If the session is neither
 * opened nor closed, it first sends the user to LoginFacebookActivity. onStart picks between the
 * login screen and the dialog, and onActivityResult shows the dialog after a successful login or
 * finishes otherwise. The dialog decides how the activity exits: RESULT_OK when a request id comes
 * back, and a plain finish when there is no id, an error or a cancel. Back and the up button use
 * freshFinish, which logs out of Facebook before closing.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ixretro.core.SYState;
import com.ixretro.helpers.FacebookPublisher;
import com.ixretro.v2.R;

public class InviteFacebookActivity extends AppCompatActivity {
    private static final String TAG = InviteFacebookActivity.class.getSimpleName();

    /**
     * Request code for the login screen; onActivityResult acts only on results that carry it.
     */
    public static final int LOGIN_FACEBOOK_REQUEST = 1;
    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

    /**
     * Kept so sendRequestDialog can tell whether a dialog is already showing and avoid opening a
     * second one.
     */
    private WebDialog requestDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_facebook);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Only sets up the action bar; no menu items are added.
        return true;
    }

    @Override
    public void onBackPressed() {
        freshFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                freshFinish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Session session = FacebookPublisher.getSession(this);
        // A closed session is not sent to login. It falls through to sendRequestDialog, which
        // shows "Please try again." and calls freshFinish because the session is not opened.
        if (!session.isOpened() && !session.isClosed()) {
            Intent i = new Intent(this, LoginFacebookActivity.class);
            startActivityForResult(i, LOGIN_FACEBOOK_REQUEST);
        } else {
            // This runs on every onStart, so returning to this activity while it is still open
            // shows the dialog again unless it is still showing.
            sendRequestDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LOGIN_FACEBOOK_REQUEST == requestCode) {
            if (resultCode == RESULT_OK) {
                sendRequestDialog();
            } else {
                Toast.makeText(this, "Didn't log in to Facebook.", Toast.LENGTH_SHORT).show();
                // Any non-OK login result, cancel included, closes the activity through finish(),
                // not freshFinish.
                finish();
            }
        }
    }

    private void sendRequestDialog() {
        // Stops repeated onStart calls from stacking several dialogs.
        if (requestDialog != null && requestDialog.isShowing()) {
            return;
        }
        Bundle params = new Bundle();
        // The "method" parameter selects Facebook's apprequests dialog, and "message" is the text
        // the invited friends see.
        params.putString("method", "apprequests");
        params.putString("message", "Join me on IxreTro!");
        final Session session = FacebookPublisher.getSession(this);
        if (session.isOpened()) {
            requestDialog = new WebDialog.RequestsDialogBuilder(this, session, params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error == null) {
                                // A request id means the invites were actually sent.
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                    Toast.makeText(InviteFacebookActivity.this, "Invites sent!", Toast.LENGTH_LONG).show();
                                    finishSuccess();
                                } else {
                                    // With no error and no request id, no invites went out. The
                                    // activity finishes without setting a result, so the caller
                                    // gets Android's default RESULT_CANCELED.
                                    finish();
                                }
                            } else {
                                // A cancelled dialog is not reported as an error.
                                if (!(error instanceof FacebookOperationCanceledException)) {
                                    Toast.makeText(InviteFacebookActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        }
                    })
                    .build();
            requestDialog.show();
        } else {
            Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
            freshFinish();
        }
    }

    private void freshFinish() {
        // Used for back, up and a session that did not open. The dialog's own outcomes call
        // finish() or finishSuccess instead and keep the Facebook session.
        SYState.logoutFacebook();
        finish();
    }

    private void finishSuccess() {
        // RESULT_OK tells the caller that invites were sent; every other exit leaves the default
        // canceled result.
        setResult(RESULT_OK, null);
        finish();
    }
}
