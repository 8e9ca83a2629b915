/*
 * Runs a six-step signup wizard: account credentials, profile (name, bio, avatar), SMS
 * verification, favorite teams, phone-contact invites and Facebook-contact invites. currentPhase
 * holds the step. nextStep checks and submits the current step, goToNextStep or prevStep changes
 * the number, and setState redraws the dot indicator and shows exactly one step panel. On the
 * account step a new visitor is signed up and advanced only from the signup callback, while an
 * existing non-guest user gets username and settings updates sent without waiting. The final step
 * follows the chosen contacts and then hands off to MainActivity and finishes.
 */
package com.ixretro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.ActivitySkin;
import com.ixretro.MainActivity;
import com.ixretro.adapters.TeamArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.LoginResponse;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.components.teams.Favorites;
import com.ixretro.components.teams.Hierarchy;
import com.ixretro.components.user.Avatar;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.fragments.InviteFacebookContactsFragment;
import com.ixretro.fragments.InvitePhoneContactsFragment;
import com.ixretro.fragments.SMSVerificationFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.NameValidator;
import com.ixretro.helpers.PasswordValidator;
import com.ixretro.helpers.SignupHelpers;
import com.ixretro.helpers.UserActions;
import com.ixretro.helpers.UsernameValidator;
import com.ixretro.helpers.Validator;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.interfaces.RequestNotifyCallback;
import com.ixretro.models.Contact;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.PushUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateAccountActivity extends SYBaseActivity implements SMSVerificationFragment.Callbacks {

    /**
     * Log tag for this activity; it is also passed to the crash logger for signup errors.
     */
    private static String TAG = CreateAccountActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the team
     * picker's result from the camera's.
     */
    private final static int REQUEST_CODE_FAV_TEAM_SELECT = 1;
    private final static int REQUEST_CODE_CAMERA = 2;

    /**
     * Step numbers run 1 to 6 with no gaps, because goToNextStep and prevStep just add or subtract
     * one. setState and nextStep switch on these exact values.
     */
    private static final int PROFILE_STEP = 2;
    private static final int SMS_VERIFY_STEP = 3;
    private static final int FAV_TEAMS_STEP = 4;
    private static final int INVITE_CONTACTS_STEP = 5;
    private static final int INVITE_FACEBOOK_STEP = 6;

    /**
     * Number of dots setState draws in the indicator; it equals the last step number,
     * INVITE_FACEBOOK_STEP.
     */
    private static final int PHASES = 6;
    private static final int ACCOUNT_STEP = 1;
    /**
     * Loading dialog shared by createAccount and followCheckedUsers; each reassigns it, and the
     * callbacks dismiss whichever dialog was assigned last.
     */
    private ProgressDialog prog;

    private TextView titleText;
    private LinearLayout phaseIndicator;

    private TextView description;

    private LinearLayout account;
    private EditText emailText;
    private EditText usernameText;
    private EditText passwordText;
    private Button nextText;

    private LinearLayout profile;
    private EditText firstnameText;
    private EditText lastnameText;
    private EditText bioText;
    private ImageView avatarBtn;

    private FrameLayout smsVerify;
    private SMSVerificationFragment smsVerifyFragment;
    /**
     * Set only by skipVerification so the SMS step can advance without a successful submit;
     * nextStep clears it on every advance, so one skip covers one step.
     */
    private boolean forceAllowNextStep;

    private RelativeLayout favoriteTeams;
    private TeamArrayAdapter teamSelectAdapter;

    private FrameLayout invitePhoneContacts;
    private InvitePhoneContactsFragment mInvitePhoneContactsFragment;

    private FrameLayout inviteFacebookContacts;
    private InviteFacebookContactsFragment mInviteFacebookContactsFragment;

    /**
     * Starts at 0, but onCreate sets ACCOUNT_STEP before the first draw.
     */
    private int currentPhase = 0;
    /**
     * Read from the "onboarding_social" intent extra; when true, back on the first step is
     * swallowed instead of closing the activity.
     */
    private boolean preventBackExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared ahead of super.onCreate so the flag is already false while the base class sets
        // up, because signup starts without a logged-in user.
        requiresAuth = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);
        ActivitySkin.defaultSystemBarTint(this);

        nextText = (Button) findViewById(R.id.next_text);
        titleText = (TextView) findViewById(R.id.create_title);

        phaseIndicator = (LinearLayout) findViewById(R.id.phase_indicator);

        description = (TextView) findViewById(R.id.create_desc);

        account = (LinearLayout) findViewById(R.id.create_account);
        profile = (LinearLayout) findViewById(R.id.create_profile);
        smsVerify = (FrameLayout) findViewById(R.id.create_sms_verify);
        favoriteTeams = (RelativeLayout) findViewById(R.id.create_fav_teams);
        invitePhoneContacts = (FrameLayout) findViewById(R.id.create_invite_phone_contacts);
        inviteFacebookContacts = (FrameLayout) findViewById(R.id.create_invite_facebook_contacts);

        // setState runs here, before the EditText fields below are looked up; that works only
        // because the ACCOUNT_STEP branch touches layouts and titleText but none of those fields.
        currentPhase = ACCOUNT_STEP;
        setState(currentPhase);

        preventBackExit = getIntent().getBooleanExtra("onboarding_social", false);

        avatarBtn = (ImageView) findViewById(R.id.create_avatar_pic);
        firstnameText = (EditText) findViewById(R.id.name);
        lastnameText = (EditText) findViewById(R.id.last_name);
        emailText = (EditText) findViewById(R.id.email_address);
        usernameText = (EditText) findViewById(R.id.username);
        bioText = (EditText) findViewById(R.id.bio);
        passwordText = (EditText) findViewById(R.id.password);

        // Both the password and bio editors send IME actions through the same listener, which
        // checks the three account fields, not the field that fired.
        passwordText.setOnEditorActionListener(new NextStepEditorActionListener());
        bioText.setOnEditorActionListener(new NextStepEditorActionListener());

        passwordText.setImeActionLabel("Sign Up", EditorInfo.IME_ACTION_DONE);

        ListView lvFavTeams = (ListView) findViewById(R.id.fav_teams_list);
        // Adapter starts empty and is filled later by populateFavoritesList from the cached user's
        // favorites; single selection is turned on.
        teamSelectAdapter = new TeamArrayAdapter(this, new ArrayList<Team>(), true);
        teamSelectAdapter.setSingleSelection(true);
        lvFavTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before remove(position), because removing shifts the later
                // rows. Tapping a row unfavorites the team right away, with no confirmation.
                unfavoriteTeam((Team) teamSelectAdapter.getItem(position));
                teamSelectAdapter.remove(position);
            }
        });
        lvFavTeams.setAdapter(teamSelectAdapter);

        Hierarchy.fetchHierarchy();

        // Only a stored user who is not a guest gets recommended teams favorited and the form
        // fields prefilled; a fresh visitor sees empty forms.
        if (isCreatedUser()) {
            RestClient.getApiService().getTeamRecommendations(UserState.getAccessToken(), new Callback<Team[]>() {
                @Override
                public void success(Team[] teams, Response response) {
                    try {
                        // Each recommended team is favorited one by one, then the list is rebuilt
                        // from the user's stored favorites. Any exception is logged and the list
                        // may stay partly filled.
                        for (Team team : teams) {
                            doFavorite(team);
                        }
                        populateFavoritesList();
                    }catch(Exception e){
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

            populateProfileFields();
        }
    }

    @Override
    public void onBackPressed() {
        // Past the first step, back moves one step backwards instead of leaving the wizard.
        if (currentPhase > ACCOUNT_STEP) {
            prevStep();
        } else if (!preventBackExit) {
            super.onBackPressed();
        }
    }

    public void refreshState() {
        setState(currentPhase);
    }

    /**
     * Rebuilds the indicator from scratch, then shows the one panel for the phase. Dots with index
     * below phase are green, so phase 3 gives dots 0, 1 and 2 green and 3, 4 and 5 white: the
     * current step counts as reached.
     */
    private void setState(int phase) {
        phaseIndicator.removeAllViews();
        // Each dot is 12dp square with a right margin of half that, 6dp, between dots.
        int circleSize = SYUIUtils.dipToPx(this, 12);
        for (int i = 0; i < PHASES; i++) {
            ImageView img = new ImageView(this);
            if (i < phase) {
                img.setImageResource(R.drawable.circle_green);
            } else {
                img.setImageResource(R.drawable.circle_white);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(circleSize, circleSize);
            lp.rightMargin = circleSize / 2;
            img.setLayoutParams(lp);
            phaseIndicator.addView(img);
        }

        switch (phase) {
            case ACCOUNT_STEP:
                titleText.setText(R.string.onboarding_account_title);
                description.setVisibility(View.GONE);
                account.setVisibility(View.VISIBLE);
                profile.setVisibility(View.GONE);
                smsVerify.setVisibility(View.GONE);
                favoriteTeams.setVisibility(View.GONE);
                invitePhoneContacts.setVisibility(View.GONE);
                inviteFacebookContacts.setVisibility(View.GONE);
                break;
            // Every case sets all six panels, making one visible and the rest GONE, so moving in
            // either direction leaves no stale panel on screen.
            case PROFILE_STEP:
                nextText.setText(R.string.onboarding_next);
                titleText.setText(R.string.onboarding_profile_title);
                description.setVisibility(View.GONE);
                account.setVisibility(View.GONE);
                profile.setVisibility(View.VISIBLE);
                smsVerify.setVisibility(View.GONE);
                favoriteTeams.setVisibility(View.GONE);
                invitePhoneContacts.setVisibility(View.GONE);
                inviteFacebookContacts.setVisibility(View.GONE);
                firstnameText.requestFocus();
                break;
            case SMS_VERIFY_STEP:
                nextText.setText(R.string.onboarding_next);
                titleText.setText(R.string.onboarding_verify_sms_title);
                description.setVisibility(View.GONE);
                account.setVisibility(View.GONE);
                profile.setVisibility(View.GONE);
                smsVerify.setVisibility(View.VISIBLE);
                favoriteTeams.setVisibility(View.GONE);
                invitePhoneContacts.setVisibility(View.GONE);
                inviteFacebookContacts.setVisibility(View.GONE);

                // The fragment is created and attached only on the first visit; later visits just
                // show its container again, so its entered state survives going back and forth.
                if (smsVerifyFragment == null) {
                    smsVerifyFragment = SMSVerificationFragment.newInstance(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.create_sms_verify, smsVerifyFragment)
                            .commit();
                }
                break;
            case FAV_TEAMS_STEP:
                nextText.setText(R.string.onboarding_next);
                titleText.setText(R.string.onboarding_teams_title);
                description.setVisibility(View.GONE);
                account.setVisibility(View.GONE);
                profile.setVisibility(View.GONE);
                smsVerify.setVisibility(View.GONE);
                favoriteTeams.setVisibility(View.VISIBLE);
                invitePhoneContacts.setVisibility(View.GONE);
                inviteFacebookContacts.setVisibility(View.GONE);
                break;
            case INVITE_CONTACTS_STEP:
                nextText.setText(R.string.onboarding_next);
                // The title depends on whether the phone-contacts fragment already has a list
                // adapter. On the first entry the fragment is still null, so the default title and
                // description show; a later refreshState can switch to the "contacts found" title.
                if (mInvitePhoneContactsFragment != null && mInvitePhoneContactsFragment.getListAdapter() != null) {
                    titleText.setText(R.string.onboarding_invite_title_contacts_found);
                    description.setVisibility(View.GONE);
                } else {
                    titleText.setText(R.string.onboarding_invite_title);
                    description.setVisibility(View.VISIBLE);
                    description.setText(R.string.onboarding_invite_contacts_description);
                }
                account.setVisibility(View.GONE);
                profile.setVisibility(View.GONE);
                smsVerify.setVisibility(View.GONE);
                favoriteTeams.setVisibility(View.GONE);
                invitePhoneContacts.setVisibility(View.VISIBLE);
                inviteFacebookContacts.setVisibility(View.GONE);

                if (mInvitePhoneContactsFragment == null) {
                    mInvitePhoneContactsFragment= InvitePhoneContactsFragment.newInstance(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.create_invite_phone_contacts, mInvitePhoneContactsFragment)
                            .commit();
                }
                break;
            case INVITE_FACEBOOK_STEP:
                // The last step labels the button "Done", since nextStep here finishes the wizard
                // instead of advancing.
                nextText.setText("Done");
                // Facebook sync state, stored at signup from the user's facebook URL, chooses
                // between an invite prompt and the friends-found title.
                if (!SYState.isFacebookSynced(this)) {
                    titleText.setText(R.string.onboarding_invite_title);
                    description.setVisibility(View.VISIBLE);
                    description.setText(R.string.onboarding_invite_facebook_description);
                } else {
                    titleText.setText(R.string.onboarding_invite_title_friends_found);
                    description.setVisibility(View.GONE);
                }
                account.setVisibility(View.GONE);
                profile.setVisibility(View.GONE);
                smsVerify.setVisibility(View.GONE);
                favoriteTeams.setVisibility(View.GONE);
                invitePhoneContacts.setVisibility(View.GONE);
                inviteFacebookContacts.setVisibility(View.VISIBLE);

                if (mInviteFacebookContactsFragment == null) {
                    mInviteFacebookContactsFragment = InviteFacebookContactsFragment.newInstance(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.create_invite_facebook_contacts, mInviteFacebookContactsFragment)
                            .commit();
                }
                break;
            // Any phase outside 1 to 6 only logs; the panels and title keep whatever they showed
            // before, though the dots are still redrawn.
            default:
                LogUtils.e(TAG, "Woah there, chief. You're out of bounds.");
                break;
        }
    }

    /**
     * Overload for code callers such as the SMS callbacks and the editor listener; the View
     * argument of the other form is never read.
     */
    public void nextStep() {
        nextStep(null);
    }

    public void nextStep(View v) {
        // The guard covers every step from 1 to 6; step 6 itself never advances, because that
        // branch sets shouldMoveToNextStep to false.
        if (currentPhase <= INVITE_FACEBOOK_STEP) {

            // Defaults to true, so the favorite-teams and phone-invite steps advance with no
            // checks at all.
            boolean shouldMoveToNextStep = true;

            // A new visitor's signup is asynchronous; advancing happens in postSignUpRequest's
            // success callback, hence false here. An existing user advances as soon as the account
            // fields pass validation, without waiting for the server.
            if (currentPhase == ACCOUNT_STEP) {
                if (isCreatedUser()) {
                    shouldMoveToNextStep = updateAccount();
                } else {
                    createAccount();
                    shouldMoveToNextStep = false;
                }
            }
            else if (currentPhase == PROFILE_STEP) {
                // Hides the keyboard using the password field's window token; any view in the same
                // window yields the same token.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

                // The full name joins first and last with one space, the same shape updateProfile
                // later sends after trimming each part.
                String fullname = Validator.getValue(firstnameText) + " " + Validator.getValue(lastnameText);
                boolean valFirst = Validator.isPopulated(firstnameText);
                boolean valLast = Validator.isPopulated(lastnameText);

                if (!valFirst || !valLast) {
                    boolean clearBoth = false;
                    String enter = "";

                    // Wording and focus follow which fields are empty: both empty gives "first and
                    // last" with focus on the first name, otherwise the single missing field is
                    // named and focused.
                    if (!valFirst && !valLast) {
                        enter = "first and last";
                        clearBoth = true;
                    }
                    if (clearBoth) {
                        firstnameText.requestFocus();
                    } else if (!valFirst) {
                        enter = "first";
                        firstnameText.requestFocus();
                    } else {
                        enter = "last";
                        lastnameText.requestFocus();
                    }

                    SYUIUtils.newMessageDialog(this, "Full name is required", "Please enter your " + enter + " name.", "OK", 0).show();
                    return;
                } else if (!NameValidator.isValidLength(fullname)){
                    int overflow = fullname.length() - 32;
                    SYUIUtils.newMessageDialog(this,
                            getString(R.string.invalid_name_error_title),
                            getString(R.string.invalid_name_error, overflow, 32),
                            "OK", 0).show();
                    firstnameText.requestFocus();
                    return;
                }

                // updateProfile's return value is ignored, so the step advances even if its checks
                // fail or the request later errors.
                updateProfile(); // allow server call to occur without hindering app flow
            }
            else if (currentPhase == SMS_VERIFY_STEP) {
                // A pending skip bypasses submit; otherwise the fragment's submit result decides
                // whether to advance.
                if (forceAllowNextStep || smsVerifyFragment.submit()) {
                    shouldMoveToNextStep = true;
                } else {
                    shouldMoveToNextStep = false;
                }
            }
            else if (currentPhase == INVITE_FACEBOOK_STEP) {
                // The final step never advances; followCheckedUsers ends the wizard through
                // onOnboardingCompleted, possibly after its follow requests finish.
                shouldMoveToNextStep = false;
                followCheckedUsers();
            }

            if (shouldMoveToNextStep) {
                // The skip flag is cleared on every advance so it cannot carry over to a later
                // visit of the SMS step.
                forceAllowNextStep = false;
                goToNextStep();
            }
        }
    }

    /**
     * Moves forward one step and redraws; callers must have checked the current step first, as
     * nextStep and the signup callback do.
     */
    private void goToNextStep() {
        currentPhase++;
        setState(currentPhase);
    }

    public void prevStep() {
        prevStep(null);
    }

    /**
     * Moves back one step with no lower bound of its own; onBackPressed only calls it above
     * ACCOUNT_STEP.
     */
    public void prevStep(View v) {
        currentPhase--;
        setState(currentPhase);
    }

    /**
     * A stored guest user counts as not created, so guests go through the full signup request.
     */
    private boolean isCreatedUser() {
        User user = UserState.getUser(this);
        return (user != null && !user.isGuest());
    }

    /**
     * Checks in a fixed order: all three fields filled, then email format, username length,
     * password length. Only the first failure shows a dialog and focuses its field, so at most one
     * dialog appears per call.
     */
    private boolean accountIsValid() {
        boolean isValid = false;

        String email = Validator.getValue(emailText);
        String username = Validator.getValue(usernameText);
        String password = Validator.getValue(passwordText);

        if (Validator.isPopulated(email) && Validator.isPopulated(username) && Validator.isPopulated(password)) {
            EmailValidator eval = EmailValidator.getInstance();
            if (!eval.isValid(email)) {
                AlertDialog alert = SYUIUtils.newMessageDialog(this,
                        getString(R.string.invalid_email_error_title),
                        getString(R.string.invalid_email_error),
                        "OK", 0);
                alert.show();
                emailText.requestFocus();
            }
            else if (!UsernameValidator.isValidLength(username)){
                AlertDialog alert = SYUIUtils.newMessageDialog(this,
                        getString(R.string.invalid_username_error_title),
                        getString(R.string.invalid_username_error, 16),
                        "OK", 0);
                alert.show();
                usernameText.requestFocus();
            }
            else if (!PasswordValidator.isValidLength(password)) {
                AlertDialog alert = SYUIUtils.newMessageDialog(this,
                        getString(R.string.invalid_password_error_title),
                        getString(R.string.invalid_password_error, 6),
                        "OK", 0);
                alert.show();
                passwordText.requestFocus();
            }
            else {
                isValid = true;
            }
        } else {
            // The empty-field case shows a dialog but moves no focus, unlike the format and length
            // failures.
            AlertDialog alert = SYUIUtils.newMessageDialog(this,
                    "All Fields Required",
                    "Please fill out all fields to continue.",
                    "OK", 0);
            alert.show();
        }

        return isValid;
    }

    /**
     * The loading dialog is shown before the connectivity check and dismissed again if offline, so
     * the offline case shows only the message dialog.
     */
    private void createAccount() {
        if (accountIsValid()) {
            prog = SYUIUtils.newLoadingDialog(this, "Signing up...");
            prog.show();

            if (!SYUtils.isConnected(this)) {
                prog.dismiss();
                AlertDialog alert = SYUIUtils.newMessageDialog(this,
                        "No Internet Connection",
                        "You must be connected to the internet to sign up. Please connect and try again.",
                        "OK", 0);
                alert.show();
            } else {
                String email = Validator.getValue(emailText);
                String username = Validator.getValue(usernameText);
                String password = Validator.getValue(passwordText);

                // Full name is sent as null; the name is collected on the profile step and sent
                // later by updateProfile.
                postSignUpRequest(email, null, password, username);
            }
        }
    }

    /**
     * Sends the signup through the unauthenticated API, since no access token exists yet, and on
     * success stores the session and moves to the profile step.
     */
    private void postSignUpRequest(String email, String fullname, String password, String username) {
        RestClient.getUnauthApiService().signup(email, password, fullname, username, new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse respLogin, Response response) {
                try {
                    prog.dismiss();

                    SYState.trackEvent(CreateAccountActivity.this, "Users", "Signup", "Email");

                    // The user and access token are stored before goToNextStep, because every
                    // later step's request reads UserState.getAccessToken().
                    UserState.setUser(CreateAccountActivity.this, respLogin.user);
                    UserState.setAccessToken(CreateAccountActivity.this, respLogin.access_token);
                    SYState.initial_signin = respLogin.initial_signin;
                    // Sync flags are set from whether the returned user has a non-empty facebook
                    // or twitter URL; the Facebook flag later picks the last step's title.
                    SYState.setFacebookSynced(CreateAccountActivity.this, !TextUtils.isEmpty(respLogin.user.getFacebook_url()));
                    SYState.setTwitterSynced(CreateAccountActivity.this, !TextUtils.isEmpty(respLogin.user.getTwitter_url()));
                    PushUtils.registerDevice(CreateAccountActivity.this);
                    goToNextStep();
                }catch(Exception e){
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                prog.dismiss();
                int respStatusCode = RestResponseUtils.getStatusCode(error);
                String respLog = RestResponseUtils.getBody(error);
                // A 409 conflict is narrowed by the response body, username first and then email;
                // a body matching neither keeps the generic "email or username" message.
                if (respStatusCode == 409) {
                    LogUtils.d(TAG, "409 ERROR: " + respLog);
                    String errorTitle = "Error";
                    String errorMsg = "It looks like that email or username is already registered. Please change one and try again.";
                    if (SignupHelpers.isUsernameConflict(respLog)) {
                        errorTitle = "Username Taken";
                        errorMsg = "This username is already taken. Please choose another one.";
                    } else if (SignupHelpers.isEmailConflict(respLog)) {
                        errorTitle = "Email in Use";
                        errorMsg = "This email is already in use. Please use a different one.";
                    }
                    AlertDialog alert = SYUIUtils.newMessageDialog(CreateAccountActivity.this, errorTitle, errorMsg, "OK", 0);
                    alert.show();
                } else {
                    // Only 400 and 412 are also written to the crash log; every status other than
                    // 409 shows the same generic failure dialog.
                    switch (respStatusCode) {
                        case 400:
                        case 412:
                            Crashlytics.getInstance().core.log(Log.ERROR, TAG, "Error " + respStatusCode + ": " + respLog);
                            break;
                    }
                    AlertDialog alert = SYUIUtils.newMessageDialog(CreateAccountActivity.this,
                            "Error",
                            "Sorry, we couldn't sign you up. Please try again later.",
                            "OK", 0);
                    alert.show();
                }
            }
        });
    }

    /**
     * Merges the contacts marked as followed in both invite fragments into one list; the Facebook
     * ones are also kept separately so each follow request can be flagged as a Facebook friend.
     */
    private void followCheckedUsers() {
        List<Contact> mFollowContacts = new ArrayList<Contact>();
        final List<Contact> mFollowFacebookContacts = new ArrayList<Contact>();
        if (mInvitePhoneContactsFragment != null) {
            mFollowContacts.addAll(mInvitePhoneContactsFragment.getFollowedContacts());
        }
        if (mInviteFacebookContactsFragment != null) {
            mFollowFacebookContacts.addAll(mInviteFacebookContactsFragment.getFollowedContacts());
            mFollowContacts.addAll(mFollowFacebookContacts);
        }
        if (mFollowContacts.size() > 0) {
            final UserActions ua = new UserActions(this);

            prog = SYUIUtils.newLoadingDialog(this, "Finishing up...");
            // Counts follow requests still outstanding; getAndIncrement returning 0 means the
            // first request, so the dialog is shown once. With three matched contacts the count
            // goes to 3, and each callback takes one off until 0 ends the wizard.
            final AtomicInteger pendingRequests = new AtomicInteger(0);

            // If contacts exist but none has a matched user, no request is sent and onboarding
            // completes right after the loop.
            boolean anyMatched = false;
            for (Contact contact : mFollowContacts) {
                if (contact.getMatchedContactUser() != null) {
                    anyMatched = true;
                    if (pendingRequests.getAndIncrement() == 0) {
                        prog.show();
                    }
                    ua.followUser(new UserActions.FollowRequest(contact.getMatchedContactUser())
                                    .setFacebookFriend(mFollowFacebookContacts.contains(contact))
                                    .setOnFollowCallback(new OnFollowCallback() {
                                        @Override
                                        public void followed() {
                                            onWhatever();
                                        }

                                        @Override
                                        public void requestSent() {
                                            onWhatever();
                                        }

                                        @Override
                                        public void requestPending() {
                                            onWhatever();
                                        }

                                        @Override
                                        public void failed() {
                                            onWhatever();
                                        }

                                        // Followed, sent, pending and failed outcomes all count
                                        // the same, so a failed follow still lets onboarding
                                        // finish.
                                        private void onWhatever() {
                                            if (pendingRequests.decrementAndGet() <= 0) {
                                                prog.dismiss();
                                                onOnboardingCompleted();
                                            }
                                        }
                                    })
                    );
                }
            }
            if (!anyMatched) {
                onOnboardingCompleted();
            }
        } else {
            // With no followed contacts in either fragment, the wizard ends at once without a
            // loading dialog.
            onOnboardingCompleted();
        }
    }

    /**
     * Opens MainActivity with reorder-to-front, so an existing instance in the task is brought
     * forward instead of stacking a new one. The is_first_login extra is set, and finish removes
     * the wizard from the back stack.
     */
    private void onOnboardingCompleted() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("is_first_login", true);
        startActivity(intent);
        finish();
    }

    private void populateProfileFields() {
        if (isCreatedUser()) {
            // Splits the stored name on single spaces: "Ana Maria Lopez" gives first "Ana" and
            // last "Maria Lopez". A one-word name gives an empty last name, since
            // copyOfRange(parts, 1, 1) is empty.
            String[] nameParts = UserState.getUser(this).getName().split(" ");
            String last_name = StringUtils.join(Arrays.copyOfRange(nameParts, 1, nameParts.length), ' ');

            firstnameText.setText(nameParts[0]);
            lastnameText.setText(last_name);
            usernameText.setText(UserState.getUser(this).getUsername());

            SYSettings settings = UserState.getSettings(this);
            // Uses cached settings when present; otherwise fetches them and fills the email on
            // success, leaving it blank on failure.
            if (settings != null) {
                emailText.setText(settings.getEmail_address());
            } else {
                UserState.fetchSettings(this, new OnLoadedCallback<SYSettings>() {
                    @Override
                    public void onSuccess(SYSettings respSettings) {
                        emailText.setText(respSettings.getEmail_address());
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        }
    }

    /**
     * Opens CameraActivity restricted to images with gallery cropping; the result comes back with
     * REQUEST_CODE_CAMERA.
     */
    public void selectImage(View v) {
        Intent i = new Intent(this, CameraActivity.class);
        i.putExtra("images_only", true);
        i.putExtra("crop_gallery_images", true);
        startActivityForResult(i, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CAMERA) {
            // The picked file is shown at once as a circle in the green theme color, then
            // uploaded. On success the returned URL is stored on the cached user; on failure the
            // upload is not retried.
            if (data != null && data.hasExtra("image_path")) {
                final File img = (File) data.getSerializableExtra("image_path");
                Picasso.with(this)
                        .load(img)
                        .transform(new CircleTransform(getResources().getColor(R.color.game_on_green)))
                        .into(avatarBtn);

                Avatar.upload(img, new RequestNotifyCallback<String>() {
                    @Override
                    public void success(String result) {
                        try{
                            UserState.getUser(CreateAccountActivity.this).setAvatar_url(result);
                        } catch (Exception e){e.printStackTrace();}
                        Toast.makeText(CreateAccountActivity.this, "Your avatar was successfully uploaded.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(int retCode, String log) {
                        Toast.makeText(CreateAccountActivity.this, "There was an error uploading your avatar!", Toast.LENGTH_SHORT).show();
                        LogUtils.e(TAG, "FAILED ("+retCode+"): " + log);
                    }
                });
            }
        }
        else if (requestCode == REQUEST_CODE_FAV_TEAM_SELECT) {
            // Returning from the team picker rebuilds the list from the user's stored favorites,
            // which the picker may have changed.
            populateFavoritesList();
        }

        // Runs after every result, redrawing the current step so titles that depend on fragment or
        // sync state are brought up to date.
        refreshState();
    }

    /**
     * For an existing user: validates the account fields, then sends a username-only profile
     * update (name and bio null) and an email and password update side by side. It returns true as
     * soon as they are sent, so errors arrive later as toasts after the wizard has moved on.
     */
    private boolean updateAccount() {
        boolean isValid = false;

        if (accountIsValid()) {
            isValid = true;

            // Username and email are trimmed, but the password is sent exactly as typed.
            final String username = usernameText.getText().toString().trim();
            String email = emailText.getText().toString().trim();
            String password = passwordText.getText().toString();

            RestClient.getApiService().updateProfile(UserState.getAccessToken(), null, username, null, new Callback<Void>() {

                // Mirrors the new username into the cached user; a missing cached user is logged
                // instead of crashing.
                private void yippee() {
                    try {
                        UserState.getUser(CreateAccountActivity.this).setUsername(username);
                    } catch (NullPointerException e){
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                @Override
                public void success(Void aVoid, Response response) {
                    yippee();
                }

                @Override
                public void failure(RetrofitError error) {
                    int respCode = RestResponseUtils.getStatusCode(error);
                    // A failure that still carries status 200 is handled as success and updates
                    // the cache.
                    if (respCode != 200) {
                        LogUtils.e(TAG, respCode+", "+RestResponseUtils.getBody(error));
                        Toast.makeText(CreateAccountActivity.this, "Sorry, couldn't save profile at the moment. Please try again later.", Toast.LENGTH_LONG).show();
                    } else {
                        yippee();
                    }
                }
            });

            saveEmailAndPassword(email, password);
        }

        return isValid;
    }

    /**
     * Reruns the account-field validation, then sends name, username and bio. The username comes
     * from the cached user, falling back to the typed field when getUser returns null and the call
     * throws.
     */
    private boolean updateProfile() {
        boolean isValid = false;

        if (accountIsValid()) {
            isValid = true;

            final String name = firstnameText.getText().toString().trim() + " " + lastnameText.getText().toString().trim();
            final String bio = bioText.getText().toString().trim();
            String username;
            try {
                username = UserState.getUser(this).getUsername();
            }catch(NullPointerException e){
                username = usernameText.getText().toString().trim();
            }
            // Final copy of the chosen username for the callback, since username is reassigned in
            // the catch.
            final String forrealUsername = username;

            RestClient.getApiService().updateProfile(UserState.getAccessToken(), name, username, bio, new Callback<Void>() {

                private void yippee() {
                    try{
                        UserState.getUser(CreateAccountActivity.this).setName(name);
                        UserState.getUser(CreateAccountActivity.this).setUsername(forrealUsername);
                        UserState.getUser(CreateAccountActivity.this).setBio(bio);
                    }catch(NullPointerException e){
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                @Override
                public void success(Void aVoid, Response response) {
                    yippee();
                }

                @Override
                public void failure(RetrofitError error) {
                    int respCode = RestResponseUtils.getStatusCode(error);
                    if (respCode != 200) {
                        LogUtils.e(TAG, respCode+", "+RestResponseUtils.getBody(error));
                        Toast.makeText(CreateAccountActivity.this, "Sorry, couldn't save profile at the moment. Please try again later.", Toast.LENGTH_LONG).show();
                    } else {
                        yippee();
                    }
                }
            });
        }

        return isValid;
    }

    /**
     * Sends email and password to the settings endpoint. Success does nothing; a 409 toast names
     * the conflict found in the body, logging bodies that match neither username nor email, and
     * any other non-200 status shows a generic toast.
     */
    private void saveEmailAndPassword(String email, String password) {
        // Captured so the anonymous callback can pass the activity to Toast.
        final CreateAccountActivity activity = this;
        RestClient.getApiService().updateUserSettings(UserState.getAccessToken(),
                email, password, new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) { /* no-op */ }

                    @Override
                    public void failure(RetrofitError error) {
                        int respCode = RestResponseUtils.getStatusCode(error);
                        String respBody = RestResponseUtils.getBody(error);
                        if(respCode == 409) {
                            String errorMessage = "It looks like that email address is already in use. Please choose another one.";
                            if(SignupHelpers.isUsernameConflict(respBody)){
                                errorMessage = "This username is already taken. Please choose another one.";
                            } else if(SignupHelpers.isEmailConflict(respBody)){
                                errorMessage = "This email is already in use. Please use a different one.";
                            } else {
                                Crashlytics.getInstance().core.log("CreateAccountActivity conflict wasn't email or username: " + respBody);
                            }
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        } else if (respCode != 200) {
                            Toast.makeText(activity, "Sorry, couldn't save email address changes at the moment. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    /**
     * Opens the sport selector in onboarding mode with the favorite and recent lists off; its
     * result reaches onActivityResult with REQUEST_CODE_FAV_TEAM_SELECT.
     */
    public void doFavTeams(View v) {
        Intent intent = new Intent(this, SportSelectionActivity.class);
        intent.putExtra("sport_selector_onboarding", true);
        intent.putExtra("sport_favorite_teams", false);
        intent.putExtra("sport_recent_teams", false);
        startActivityForResult(intent, REQUEST_CODE_FAV_TEAM_SELECT);
    }

    private void doFavorite(Team team) {
        Favorites.addFavorite(this, team, null, "Onboarding", "SignupFavoriteAdded");
    }

    public void unfavoriteTeam(Team team) {
        Favorites.removeFavorite(this, team, null, "Onboarding", "SignupFavoriteRemoved");
    }

    /**
     * Replaces the adapter's contents with the cached user's favorites; with no stored user the
     * list is left unchanged.
     */
    private void populateFavoritesList() {
        User user = UserState.getUser(this);
        if(user != null) {
            List<Team> favorites = user.getFavorites();
            teamSelectAdapter.clear();
            teamSelectAdapter.addAll(favorites);
            teamSelectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void completeVerification() {
        // SMS verification success
        nextStep();
    }

    @Override
    public void skipVerification() {
        // The flag is set before nextStep so the SMS step advances without calling submit on the
        // fragment.
        forceAllowNextStep = true;
        nextStep();
    }

    /**
     * Any editor action first moves focus to the first empty account field in the order email,
     * username, password. Only when all three are filled and the action is DONE does it call
     * nextStep; returning false lets the keyboard's default handling run too.
     */
    private class NextStepEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (emailText.getText().length() == 0) {
                emailText.requestFocus();
            } else if (usernameText.getText().length() == 0) {
                usernameText.requestFocus();
            } else if (passwordText.getText().length() == 0) {
                passwordText.requestFocus();
            } else if (i == EditorInfo.IME_ACTION_DONE) {
                nextStep();
            }
            return false;
        }
    }
}
