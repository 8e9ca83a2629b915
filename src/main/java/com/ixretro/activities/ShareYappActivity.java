/*
 * Shares a yapp passed in the sy_activity extra in two ways. Send posts it privately to users
 * picked through the reciprocal-followers base class, and the menu shares it publicly as a link
 * through the system share sheet. Send posts a new yapp that carries the original's id, the
 * comment text and a comma-separated list of recipient ids, then reports the outcome with a bezel
 * or an error dialog. A notice appears when the yapp's author is private: the embedded user is
 * checked first, and a fetched profile otherwise. The base class reports selection changes through
 * onSelectedUsersChanged, which keeps Send disabled until someone is chosen.
 */
package com.ixretro.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.UserState;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.BuildConfig;
import com.ixretro.v2.R;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareYappActivity extends BaseChooseReciprocalFollowersActivity {

    private Yapp mYapp;
    private EditText mComment;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mYapp = (Yapp) getIntent().getSerializableExtra("sy_activity");
        // Without a yapp the activity finishes before a layout is set, so none of the views below
        // exist.
        if (mYapp == null) {
            finish();
        } else {
            setContentView(R.layout.activity_share_yapp);
            setTitle(R.string.share_with_friends);

            mComment = (EditText) findViewById(R.id.comment);

            mSendButton = (Button) findViewById(R.id.send);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a comma-separated id list with no trailing comma; users with ids 7
                    // and 12 give 7,12, and an empty selection gives an empty string.
                    StringBuilder shareToUserIdsStringBuilder = new StringBuilder();
                    for (User user : mSelectedUsers) {
                        if (shareToUserIdsStringBuilder.length() > 0) {
                            shareToUserIdsStringBuilder.append(",");
                        }
                        shareToUserIdsStringBuilder.append(user.getId());
                    }

                    // Posts to the original yapp's topic as the current user with followers
                    // visibility. It passes the typed comment, the original yapp's id and the
                    // recipient list; the remaining optional arguments are null or false.
                    RestClient.getApiService().postYapp(
                            UserState.getAccessToken(ShareYappActivity.this),
                            mYapp.getObject().getTopic().getId(),
                            UserState.getUserId(ShareYappActivity.this),
                            "followers",
                            false,
                            false,
                            mComment.getText().toString(),
                            null,
                            mYapp.getId(),
                            shareToUserIdsStringBuilder.toString(),
                            null,
                            null,
                            null,
                            new Callback<Yapp>() {
                                @Override
                                public void success(Yapp yapp, Response response) {
                                    // On success a bezel with the shared icon is shown and the
                                    // activity stays open.
                                    SYUIUtils.popImprovingHangouts(ShareYappActivity.this,
                                            getLayoutInflater(),
                                            R.drawable.bezel_shared,
                                            "Yapp Shared",
                                            ContextCompat.getColor(
                                                    ShareYappActivity.this,
                                                    android.R.color.white
                                            ),
                                            true);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    new AlertDialog.Builder(ShareYappActivity.this)
                                            .setMessage(R.string.share_error_message)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                    );
                }
            });

            // An author already marked private in the embedded user gets the notice at once, with
            // no request.
            if (mYapp.getObject().getUser().is_private()) {
                TextView privateMessage = (TextView) findViewById(R.id.private_message);
                privateMessage.setVisibility(View.VISIBLE);
                privateMessage.setText(Html.fromHtml(
                        getString(R.string.share_private_yapp,
                                mYapp.getObject().getUser().getName())));
            } else {
                // Otherwise the author's profile is fetched and the notice is shown only if that
                // profile is private; a failed fetch shows nothing.
                RestClient.getApiService().getUserById(UserState.getAccessToken(this),
                        mYapp.getObject().getUser().getId(),
                        new Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                if (user.is_private()) {
                                    TextView privateMessage =
                                            (TextView) findViewById(R.id.private_message);
                                    privateMessage.setVisibility(View.VISIBLE);
                                    privateMessage.setText(Html.fromHtml(
                                            getString(R.string.share_private_yapp,
                                                    mYapp.getObject().getUser().getName())));
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {}
                        }
                );
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.share_yapp_activity, menu);
        // Brings Send in line with the current selection once the menu exists.
        onSelectedUsersChanged(mSelectedUsers);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_share:
                String yappPermalink;
                // Development builds link to the staging host and all others to the public link
                // host; both append the yapp id.
                if (BuildConfig.DEV_ENV) {
                    yappPermalink = "http://staging.example/yapp/" + mYapp.getId();
                } else {
                    yappPermalink = "http://links.example/yapp/" + mYapp.getId();
                }
                // A plain-text ACTION_SEND through a chooser lets the user pick any app that
                // accepts text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.share_chooser_subject, mYapp.getObject().getUser().getName()));
                shareIntent.putExtra(Intent.EXTRA_TEXT, yappPermalink);
                Intent openInChooser = Intent.createChooser(shareIntent, getString(R.string.share_chooser_title));
                startActivity(openInChooser);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onSelectedUsersChanged(@NonNull List<User> selectedUsers) {
        // Send stays disabled while no user is selected.
        mSendButton.setEnabled(selectedUsers.size() > 0);
    }
}
