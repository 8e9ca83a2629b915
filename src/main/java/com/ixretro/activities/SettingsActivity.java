/*
 * Shows and edits the signed-in user's account settings: the privacy switches, the email and phone
 * verification rows, the linked Twitter and Facebook rows, and links to sub-screens, support mail
 * and policy pages. onCreate gives both privacy switches one shared listener and keeps them
 * disabled. It then loads the settings object through UserState; once that arrives, the settings
 * field fills the verification rows and the switches are enabled. onResume redraws the avatar and
 * the social rows, whose click handlers swap between linkSocial and unlinkSocial. Results from SMS
 * verification and account linking come back through onActivityResult, matched by the request-code
 * constants.
 */
package com.ixretro.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixretro.ActivitySkin;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.User;
import com.ixretro.components.social.AddFriendsActivity;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("deprecation")
public class SettingsActivity extends SYBaseActivity {
	
    public static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Filled by the asynchronous load in onCreate and null until that load succeeds. The listener,
	 * the verification rows, profile navigation and onActivityResult all read it.
	 */
	private SYSettings settings;
	private TextView verifyEmailVal;
	private TextView verifyPhoneVal;
    private SwitchCompat mPrivateAccountSwitch;
    private SwitchCompat mApproveFollowersSwitch;
    private TextView twitterLabel;
    private TextView facebookLabel;
    /**
     * Holds the last toast shown by crackEggs so it can be cancelled before the next one appears.
     */
    private Toast hint;
    /**
     * Tap counter for crackEggs; it goes back to 0 on the tenth tap.
     */
    private int eggsCracked = 0; // easter eggs

    /**
     * These request codes go to startActivityForResult and are matched in onActivityResult, so
     * they must stay distinct.
     */
    private static final int FACEBOOK_LINK = 0;
    private static final int TWITTER_LINK = 1;
    private static final int REQUEST_SMS_VERIFY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActivitySkin.defaultSystemBarTint(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setTitle(getString(R.string.settings)); }

        TextView yappMediaTxt = (TextView) findViewById(R.id.yapp_media_year);
        yappMediaTxt.setText(getString(R.string.yapp_media_year, Calendar.getInstance().get(Calendar.YEAR)));

        verifyEmailVal = (TextView) findViewById(R.id.resend_verification_val);
        verifyPhoneVal = (TextView) findViewById(R.id.sms_verify_val);
        mPrivateAccountSwitch = (SwitchCompat) findViewById(R.id.switch_private_account);
        mApproveFollowersSwitch = (SwitchCompat) findViewById(R.id.switch_approve_followers);
        twitterLabel = (TextView) findViewById(R.id.twitter_label);
        facebookLabel = (TextView) findViewById(R.id.facebook_label);

        // Disable switches until initial fetch is completed
        mPrivateAccountSwitch.setEnabled(false);
        mApproveFollowersSwitch.setEnabled(false);

        // Private account toggler
        CompoundButton.OnCheckedChangeListener privacyListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls made by code also land here. This check makes the listener skip
                // them while the switch is disabled, so loading the initial values or forcing the
                // approve switch sends no request.
                if (buttonView.isEnabled()) {
                    // If private account is enabled, following a user requires approval
                    if (mPrivateAccountSwitch.isChecked()) {
                        // The switch is disabled before setChecked(true). The nested listener call
                        // then sees a disabled switch and returns without sending a second
                        // request.
                        mApproveFollowersSwitch.setEnabled(false);
                        mApproveFollowersSwitch.setChecked(true);
                    } else {
                        // Turning private off leaves approve_followers as it was; the user may now
                        // uncheck it.
                        mApproveFollowersSwitch.setEnabled(true);
                    }

                    // Both flags are always sent together and are read after the adjustment above,
                    // so the forced value goes out. For example, turning private on sends
                    // private_account=true and approve_followers=true.
                    final Map<String, Boolean> params = new HashMap<String, Boolean>();
                    params.put("private_account", mPrivateAccountSwitch.isChecked());
                    params.put("approve_followers", mApproveFollowersSwitch.isChecked());
                    final Callback<Void> callback = new Callback<Void>() {
                        @Override
                        public void success(Void nothing, Response response) {
                            // The local object and the stored copy are updated only after the
                            // server replies, and they use exactly the values that were sent.
                            settings.setPrivate_account(params.get("private_account"));
                            settings.setApprove_followers(params.get("approve_followers"));
                            UserState.setSettings(SettingsActivity.this, settings);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A 200 status that arrives in failure() is handled as success, as the
                            // unlink and resend callbacks in this class also do.
                            if (RestResponseUtils.getStatusCode(error) == 200) {
                                success(null, null);
                            } else {
                                Toast.makeText(SettingsActivity.this, "Please check your internet connection and try changing this again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // The request runs asynchronously; the callback later reads the params map it
                    // captured.
                    RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, callback);
                }
            }
        };
        // One listener serves both switches. It reads the state of both switches instead of the
        // isChecked argument.
        mPrivateAccountSwitch.setOnCheckedChangeListener(privacyListener);
        mApproveFollowersSwitch.setOnCheckedChangeListener(privacyListener);

        // This might pull from cache if it was initialized before
        UserState.getSettingsOrFetch(this, new OnLoadedCallback<SYSettings>() {
            @Override
            public void onSuccess(SYSettings respSettings) {
                // If the result is null, both switches stay disabled and the verification rows are
                // not filled.
                settings = respSettings;
                if (settings != null) {
                    setUserVerificationButtons();
                    mPrivateAccountSwitch.setChecked(settings.isPrivate_account());
                    mApproveFollowersSwitch.setChecked(settings.isApprove_followers());

                    // The switches are enabled only after setChecked, so the listener ignores the
                    // loaded values. The approve switch stays locked while the account is private,
                    // the same rule the listener keeps.
                    mPrivateAccountSwitch.setEnabled(true);
                    if (!settings.isPrivate_account()) {
                        mApproveFollowersSwitch.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailure() { /* nop */ }
        });
    }

    /**
     * Sets the Twitter row to its linked look (grey label, check icon, a click unlinks) or its
     * unlinked look (black label, chevron, a click links). Each call replaces the click listener,
     * so the row's action follows the last state passed in.
     */
    private void setTwitterSynced(boolean isSynced) {
        final ImageView twitterChevron = (ImageView) findViewById(R.id.twitter_chevron);
        final ImageView twitterConnected = (ImageView) findViewById(R.id.twitter_connected);
        final RelativeLayout twitterBtn = (RelativeLayout) findViewById(R.id.twitter_btn);
        if (isSynced) {
            twitterLabel.setText(getString(R.string.twitter));
            twitterLabel.setTextColor(getResources().getColor(R.color.medium_grey));
            twitterChevron.setVisibility(View.GONE);
            twitterConnected.setVisibility(View.VISIBLE);
            twitterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlinkSocial(view);
                }
            });
        } else {
            twitterLabel.setText(getString(R.string.connect_twitter));
            twitterLabel.setTextColor(getResources().getColor(R.color.text_black));
            twitterChevron.setVisibility(View.VISIBLE);
            twitterConnected.setVisibility(View.GONE);
            twitterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkSocial(view);
                }
            });
        }
    }

    /**
     * Works like setTwitterSynced, but for the Facebook row.
     */
    private void setFacebookSynced(boolean isSynced) {
        final ImageView fbChevron = (ImageView) findViewById(R.id.facebook_chevron);
        final ImageView fbConnected = (ImageView) findViewById(R.id.facebook_connected);
        final RelativeLayout fbBtn = (RelativeLayout) findViewById(R.id.facebook_btn);
        if (isSynced) {
            facebookLabel.setText(getString(R.string.facebook));
            facebookLabel.setTextColor(getResources().getColor(R.color.medium_grey));
            fbChevron.setVisibility(View.GONE);
            fbConnected.setVisibility(View.VISIBLE);
            fbBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlinkSocial(view);
                }
            });
        } else {
            facebookLabel.setText(getString(R.string.connect_facebook));
            facebookLabel.setTextColor(getResources().getColor(R.color.text_black));
            fbChevron.setVisibility(View.VISIBLE);
            fbConnected.setVisibility(View.GONE);
            // This lookup finds the same view as fbBtn.
            findViewById(R.id.facebook_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkSocial(view);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        User user = UserState.getUser(this);
        if (user != null && !user.isGuest()) {
            // Skip the memory cache for the avatar
            ImageView avatar = (ImageView) findViewById(R.id.settings_avatar_pic);
            // CircleTransform crops the avatar to a circle before it is shown.
            Picasso.with(this).load(user.getAvatar_url())
                    .transform(new CircleTransform()).skipMemoryCache().into(avatar);

            // Link Twitter account button
            setTwitterSynced(SYState.isTwitterSynced(this));

            // Link Facebook account button
            setFacebookSynced(SYState.isFacebookSynced(this));
        }
    }

	@Override
	public void doLogout(View v) {
		SYState.forceLogoutAsync(this);

		// Start login again
		Intent intent = new Intent(this, IxreTroActivity.class);
		startActivity(intent);
		finish();
	}

	// allow clicking the checkbox and/or label
	public void doToggleProfanity(View v) {
		try {
			ToggleButton toggle = (ToggleButton) v;
			// The toggle is flipped by hand because this is reached from a label click as well,
			// and then the new state is stored. If v is not a ToggleButton, the cast throws and
			// the exception is only printed.
			toggle.setChecked(!toggle.isChecked());
			doProfanityFilter(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the toggle's checked state under "profanityFilterKey". On any exception the
	 * preference is not written.
	 */
	public void doProfanityFilter(View v) {
		try {
			ToggleButton toggle = (ToggleButton) v;
			Preferences.putPref(this, "profanityFilterKey",
					toggle.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * After a yes, sends the delete request and, without waiting for the reply, clears the local
     * user and state and goes to the login screen.
     */
    public void doAccountRemove(View v) {
        final SettingsActivity activity = this;
        SYUIUtils.newYesNoDialog(this,
                "Delete Account",
                "Are you sure you want to delete your account? This cannot be undone.",
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Callback<Void> callback = new Callback<Void>() {
                            @Override
                            public void success(Void avoid, Response response) {
                                SYState.trackEvent(SettingsActivity.this, "Users", "Deleted", null);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                LogUtils.e(TAG, "Couldn't delete user! " + RestResponseUtils.getStatusCode(error));
                            }
                        };
                        RestClient.getApiService().deleteUser(UserState.getAccessToken(), callback);

                        // Local state is cleared as soon as the request is queued. The callback
                        // only tracks the event or logs the status code.
                        Context context = activity;
                        SYState.clearUser(context);
                        SYState.resetState(context);

                        Intent intent = new Intent(context, IxreTroActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, null).show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SMS_VERIFY && resultCode == RESULT_FIRST_USER) {
			SYUIUtils.newMessageDialog(this, "Verified",
					"Your phone number was verified!",
					getString(android.R.string.ok), 0).show();
			// The local copy takes the returned number right away and fetchSettings refreshes the
			// stored settings. The rows are then redrawn from the local copy.
			settings.setVerified_phone(true);
			settings.setPhone_number(data
					.getStringExtra("verified_phone_number"));
			UserState.fetchSettings(this);
			setUserVerificationButtons();
		} else if (resultCode == RESULT_OK) {
			if (requestCode == FACEBOOK_LINK) {
				// Check if Facebook is used before enabling the entry to Connect Facebook
				if (SYState.isFacebookSynced(this)) {
                    setFacebookSynced(true);
					SYState.trackEvent(this, "Settings", "ConnectFacebook", "Enabled");
				} else {
					LogUtils.e(TAG, "Facebook wasn't synced!");
				}
			} else if (requestCode == TWITTER_LINK) {
                if (SYState.isTwitterSynced(this)) {
                    setTwitterSynced(true);
                    SYState.trackEvent(this, "Settings", "ConnectTwitter", "Enabled");
                } else {
                    LogUtils.e(TAG, "Twitter wasn't synced!");
                }
            }
		}
	}

	/**
	 * Opens the sub-screen for the tapped row. Only the profile screen gets the settings field as
	 * an extra. FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance of that screen forward
	 * instead of stacking a second one.
	 */
	public void doSettingsNavigate(View v) {
        if (R.id.editprofile_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsProfileActivity.class);
            intent.putExtra("settings", settings);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.changepassword_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsPasswordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.pushnotif_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsNotificationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.in_game_notifications_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsInGameNotificationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.topic_notifications_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsTopicNotificationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.manageblocked_btn == v.getId()) {
            Intent intent = new Intent(this, SettingsBlockedUsersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (R.id.addfriends_btn == v.getId()) {
            // Unlike the rows above, this intent sets no reorder flag.
            Intent intent = new Intent(this, AddFriendsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Handles the other rows: support mail, phone verification, policy pages, the attribution
     * dialog, and resending the verification email.
     */
    public void doMiscNavigate(View v) {
        if (R.id.contact_btn == v.getId()) {
            final User me = UserState.getUser(this);
            // The subject carries the current user's username, and the body starts with their name
            // and id.
            SYUtils.startMail(
                    this,
                    getString(R.string.email_support),
                    "Contact from user " + me.getUsername(),
                    "User " + me.getName() + " / " + me.getId() + "\n\n");
        } else if (R.id.sms_verify_btn == v.getId()) {
            // Changing a verified number needs confirmation first. Both paths use
            // REQUEST_SMS_VERIFY so that onActivityResult picks up the result.
            if (settings.isVerified_phone()) {
                SYUIUtils.newOkCancelDialog(this, "Change Number",
                        "Do you really want to change your number?", 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                Intent intent = new Intent(SettingsActivity.this,
                                        SettingsSMSVerificationActivity.class);
                                startActivityForResult(intent, REQUEST_SMS_VERIFY);
                            }
                        }, null).show();
            } else {
                Intent i = new Intent(this, SettingsSMSVerificationActivity.class);
                startActivityForResult(i, REQUEST_SMS_VERIFY);
            }
        } else if (R.id.tos_btn == v.getId()) {
            SYUtils.startBrowser(this, getString(R.string.url_tos));
        } else if (R.id.privacy_policy_btn == v.getId()) {
            SYUtils.startBrowser(this, getString(R.string.url_privacy));
        } else if (R.id.stats_btn == v.getId()) {
            SYUIUtils.newMessageDialog(this, "Stats", "Live scores and team logos provided by Stats, Inc.", "OK", 0).show();
        } else if (R.id.conduct_btn == v.getId()) {
            SYUtils.startBrowser(this, getString(R.string.url_conduct));
        } else if (R.id.resend_verification_btn == v.getId()) {
            // Disable and change text of the button
            final TextView resendButtonText = (TextView) v.findViewById(R.id.resend_verification_txt);
            resendButtonText.setText("Sending...");
            resendButtonText.setEnabled(false);

            // The user id and access token are both read from UserState at the time of the tap.
            RestClient.getApiService().resendVerifyEmail(UserState.getAccessToken(), UserState.getUser(this).getId(), new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // Change button label to 'Email'
                    resendButtonText.setText(R.string.settings_email_label);
                    // Redraws both verification rows from the settings field.
                    setUserVerificationButtons();
                    Toast.makeText(SettingsActivity.this, "Sent!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A 200 status seen in failure() counts as a successful send. This mirrors the
                    // privacy callback. A plain success() call updates the row the same way.
                    if (RestResponseUtils.getStatusCode(error) != 200) {
                        // Rollback to initial value
                        resendButtonText.setEnabled(true);
                        // The disabled state set before the request is undone only on this path.
                        resendButtonText.setText(getString(R.string.settings_item_resend_verify_email));
                        Toast.makeText(SettingsActivity.this, "Sorry, re-send failed. Please try again.", Toast.LENGTH_SHORT).show();
                    } else {
                        success(null, null);
                    }
                }
            });
        }
	}

	/**
	 * Fills the phone and email rows from the settings field, which must already be loaded. The
	 * labels and the visibility of the value views follow the two verified flags.
	 */
	private void setUserVerificationButtons() {
        TextView resendVerificationText;
        TextView smsVerifyText = (TextView) findViewById(R.id.sms_verify_txt);
        smsVerifyText.setText(settings.isVerified_phone() ? R.string.settings_phone_number_label : R.string.sms_enter_number);
        String formatted = settings.getPhone_number();
        // A null or empty number skips parsing and is shown as it is.
        if (settings.getPhone_number() != null && !settings.getPhone_number().isEmpty()) {
            Phonenumber.PhoneNumber phoneNumber;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // The default locale's country is passed as the region, for example "US". If parse
                // rejects the number and throws, the raw stored number is shown.
                phoneNumber = phoneUtil.parse(settings.getPhone_number(), Locale.getDefault().getCountry());
                if (phoneNumber != null
                        && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
                    // Only a number that parses and is valid gets NATIONAL format. For example,
                    // "+14155550123" with region US becomes "(415) 555-0123". Anything else keeps
                    // the raw text.
                    formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } else {
                    formatted = settings.getPhone_number();
                }
            } catch (NumberParseException e) {
                formatted = settings.getPhone_number();
            }
        }
        verifyPhoneVal.setText(formatted);
        // The number is formatted either way but shown only once it is verified.
        verifyPhoneVal.setVisibility(settings.isVerified_phone() ? View.VISIBLE : View.GONE);

        resendVerificationText = (TextView) findViewById(R.id.resend_verification_txt);
		resendVerificationText.setText(settings.isHas_verified_email() ? R.string.settings_email_label : R.string.settings_item_resend_verify_email);
		verifyEmailVal.setText(settings.getEmail_address());
		// The email value is shown only when the email is verified; otherwise the row just offers
		// a resend.
		verifyEmailVal.setVisibility(settings.isHas_verified_email() ? View.VISIBLE : View.GONE);
	}

    /**
     * Opens the Twitter or Facebook login screen with link_account set to true, under the request
     * code that onActivityResult checks. Other ids do nothing.
     */
    public void linkSocial(View v) {
        if (R.id.twitter_btn == v.getId()) {
            Intent intent = new Intent(this, LoginTwitterActivity.class);
            intent.putExtra("link_account", true);
            startActivityForResult(intent, TWITTER_LINK);
        } else if (R.id.facebook_btn == v.getId()) {
            Intent intent = new Intent(this, LoginFacebookActivity.class);
            intent.putExtra("link_account", true);
            startActivityForResult(intent, FACEBOOK_LINK);
        }
    }

    /**
     * The site name in the dialog comes from the view id. After confirmation, the matching unlink
     * endpoint is called.
     */
    public void unlinkSocial(final View v) {
        String socialSite;
        if (R.id.twitter_btn == v.getId()) {
            socialSite = "Twitter";
        } else if (R.id.facebook_btn == v.getId()) {
            socialSite = "Facebook";
        } else {
            socialSite = "WTF?";
        }
        SYUIUtils.newCustomYesNoDialog(
                this,
                "Disconnect " + socialSite,
                "Do you want to disconnect " + socialSite + "?",
                0, "Disconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setProgressBarIndeterminateVisibility(true);
                        if (R.id.twitter_btn == v.getId()) {
                            // Goes through getUnauthApiService, with the access token passed as a
                            // call argument.
                            RestClient.getUnauthApiService().unlinkTwitter(
                                    UserState.getAccessToken(), new Callback<Void>() {
                                        @Override
                                        public void success(Void nothing, Response response) {
                                            LogUtils.d(TAG, "Successfully unlinked Twitter! In success method.");
                                            // Clears the stored synced flag and the Twitter
                                            // session before redrawing, so a later onResume also
                                            // shows the row as unlinked.
                                            SYState.setTwitterSynced(SettingsActivity.this, false);
                                            SYState.logoutTwitter(SettingsActivity.this);
                                            setTwitterSynced(false);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            int statusCode = RestResponseUtils.getStatusCode(error);
                                            // A 200 here takes the same steps as success(). Any
                                            // other code is only logged, and the row stays linked.
                                            if (statusCode == 200) {
                                                LogUtils.d(TAG, "Successfully unlinked Twitter! In failure method.");
                                                // Change Connect button to normal one
                                                SYState.setTwitterSynced(SettingsActivity.this, false);
                                                SYState.logoutTwitter(SettingsActivity.this);
                                                setTwitterSynced(false);
                                            } else {
                                                LogUtils.e(TAG, "Couldn't unlink (" + statusCode + ")");
                                            }
                                        }
                                    });
                        } else if (R.id.facebook_btn == v.getId()) {
                            RestClient.getUnauthApiService().unlinkFacebook(
                                    UserState.getAccessToken(), new Callback<Void>() {
                                        @Override
                                        public void success(Void nothing, Response response) {
                                            LogUtils.d(TAG, "Successfully unlinked Facebook! In success method.");
                                            // Change Connect button to normal one
                                            SYState.setFacebookSynced(SettingsActivity.this, false);
                                            // Unlike Twitter, Facebook gets no separate logout
                                            // call; only the synced flag is cleared.
                                            setFacebookSynced(false);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            int statusCode = RestResponseUtils.getStatusCode(error);
                                            // A 200 here is handled the same way as in success().
                                            if (statusCode == 200) {
                                                LogUtils.d(TAG, "Successfully unlinked Facebook! In failure method.");
                                                SYState.setFacebookSynced(SettingsActivity.this, false);
                                                setFacebookSynced(false);
                                            } else {
                                                LogUtils.e(TAG, "Couldn't unlink (" + statusCode + ")");
                                            }
                                        }
                                    });
                        }
                    }
                }, null
        ).show();
    }

	/**
	 * Taps 1 and 2 show nothing, and taps 3 to 9 show a countdown toast. The tenth tap flips the
	 * isUSA preference, resets the count, shows a mode toast and clears the spiceManager cache.
	 */
	public void crackEggs(View v) {
		eggsCracked++;
		if (eggsCracked == 10) {
			eggsCracked = 0;
			// Cancelling the previous toast keeps rapid taps from queueing several toasts.
			if (hint != null) {
				hint.cancel();
			}

			// swap USA
			boolean isAmerica = SYState.speaksMurican(this);
			// Stores the opposite of the current SYState.speaksMurican value.
			isAmerica = !isAmerica ? true : false;
			Preferences.putPref(this, "isUSA", isAmerica);

			// give the hint
			hint = Toast.makeText(this, (isAmerica ? "Whatup dude? (USA mode)"
					: "'Ello gov'na! (UK mode)"), Toast.LENGTH_SHORT);
			hint.show();

			// clear everything
			spiceManager.removeAllDataFromCache();
		} else if (eggsCracked >= 3 && eggsCracked < 10) {
			// give the hint
			if (hint != null) {
				hint.cancel();
			}
			// 10 - eggsCracked is the number of taps left. For example, the third tap gives 10 - 3
			// = 7 and shows "7 more kicks.".
			hint = Toast.makeText(this, (10 - eggsCracked + " more kicks."),
					Toast.LENGTH_SHORT);
			hint.show();
		}
	}
}
