/*
 * Invite-contacts page for Facebook friends, built on BaseInviteContactsFragment. When the account
 * is Facebook-synced, it fetches matched friends from the API and passes them to onContactsLoaded.
 * Otherwise it shows a connect button that starts the Facebook login activity to link the account,
 * and it reloads when that activity returns OK. setListShown fades between the progress bar and
 * the list container with its invite button. The hook methods report to the base class that this
 * is the Facebook variant and whether it runs during onboarding.
 */
package com.ixretro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixretro.activities.InviteFacebookActivity;
import com.ixretro.activities.LoginFacebookActivity;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.MatchedContactUser;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteFacebookContactsFragment extends BaseInviteContactsFragment
{
    private static final String TAG = InviteFacebookContactsFragment.class.getSimpleName();

    /**
     * Request code checked in onActivityResult to recognise the return from the Facebook link
     * screen.
     */
    private static final int REQUEST_CODE_CONNECT_FACEBOOK = 1000;

    private static final String BUNDLE_IS_ONBOARDING = "is_onboarding";

    public static InviteFacebookContactsFragment newInstance(boolean isOnboarding)
    {
        InviteFacebookContactsFragment fragment = new InviteFacebookContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_IS_ONBOARDING, isOnboarding);
        fragment.setArguments(args);
        return fragment;
    }

    private Button mConnectFacebookBtn;
    private View mListContainer;
    private ProgressBar mProgressBar;
    private View mEmptyView;
    private Button mInviteBtn;

    /**
     * Set this to true if the fragment is being used by part of the on-boarding process
     */
    private boolean mIsOnboarding;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, mIsOnboarding keeps its default of false.
        if (getArguments() != null)
        {
            mIsOnboarding = getArguments().getBoolean(BUNDLE_IS_ONBOARDING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_invite_facebook_contacts, container, false);

        mConnectFacebookBtn = (Button) v.findViewById(R.id.connect_facebook_btn);
        mConnectFacebookBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), LoginFacebookActivity.class);
                // Opens the login screen with link_account set. Its result comes back through
                // onActivityResult with REQUEST_CODE_CONNECT_FACEBOOK.
                intent.putExtra("link_account", true);
                startActivityForResult(intent, REQUEST_CODE_CONNECT_FACEBOOK);
            }
        });

        mListContainer = v.findViewById(R.id.list_container);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mEmptyView = v.findViewById(R.id.empty);

        mInviteBtn = (Button) v.findViewById(R.id.invite_facebook_btn);
        mInviteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), InviteFacebookActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loads only after the view exists, because getFacebookUsers changes the visibility of
        // views found in onCreateView.
        getFacebookUsers();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogUtils.i(TAG, "onActivityResult: %d, %d", requestCode, resultCode);

        // A cancelled or failed login leaves the screen unchanged; only an OK result from the link
        // request is tracked and triggers a reload.
        if (requestCode == REQUEST_CODE_CONNECT_FACEBOOK && resultCode == Activity.RESULT_OK)
        {
            // Facebook connected! Get the users
            SYState.trackEvent(getActivity(), "Add Friends", "ConnectFacebook", "Enabled");
            getFacebookUsers();
        }
    }

    @Override
    public void setListShown(boolean show)
    {
        ListView listView = getListView();
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        // The empty view is attached only while the list is shown, so the empty message stays
        // hidden during loading. Hiding the list also hides the invite button.
        if (show)
        {
            mProgressBar.startAnimation(fadeOut);
            mProgressBar.setVisibility(View.GONE);
            mListContainer.startAnimation(fadeIn);
            mListContainer.setVisibility(View.VISIBLE);
            mInviteBtn.setVisibility(View.VISIBLE);
            listView.setEmptyView(mEmptyView);
        }
        else
        {
            mProgressBar.startAnimation(fadeIn);
            mProgressBar.setVisibility(View.VISIBLE);
            mListContainer.startAnimation(fadeOut);
            mListContainer.setVisibility(View.GONE);
            mInviteBtn.setVisibility(View.GONE);
            listView.setEmptyView(null);
        }
    }

    private void getFacebookUsers()
    {
        // Sync state decides between loading friends and offering the connect button. This runs
        // when the view is created and again after a successful link.
        if (SYState.isFacebookSynced(getActivity()))
        {
            mConnectFacebookBtn.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            // Grab the facebook users
            RestClient.getApiService().getUserFacebookFriends(
                    UserState.getAccessToken(), new Callback<List<MatchedContactUser>>()
                    {
                        @Override
                        public void success(List<MatchedContactUser> matchedUsers, Response response)
                        {
                            onContactsLoaded(null, matchedUsers);
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            // A failed request is routed through success with null arguments, so
                            // onContactsLoaded is called either way, with null users on failure.
                            success(null, null);
                        }
                    });
        }
        else
        {
            mConnectFacebookBtn.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isOnboarding()
    {
        return mIsOnboarding;
    }

    @Override
    protected boolean isFacebook()
    {
        return true;
    }

    @Override
    protected int getHeaderText()
    {
        // Returns a plurals resource id rather than a plain string id.
        return R.plurals.friends;
    }
}
