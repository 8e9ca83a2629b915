/*
 * Friend stream screen: a stream of yapps limited to the signed-in user's own posts and those of
 * users they follow, under a header of following and follower counts that open user lists. While
 * started, it listens to CheckInNotifications. When anyone other than the user has checked in, the
 * add-friends button is swapped for a check-ins button that selects a tab of the main activity.
 * Follow counts are redrawn from the stored user on each resume. The header gives way to an invite
 * button when both counts are zero or less.
 */
package com.ixretro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.MainActivity;
import com.ixretro.Pages;
import com.ixretro.activities.UserListActivity;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.social.AddFriendsActivity;
import com.ixretro.core.CheckInNotifications;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

import java.util.List;

public class FriendsYappsListFragment extends BaseStreamModuleYappsFragment implements CheckInNotifications.OnChangeListener
{
    private static final String TAG = FriendsYappsListFragment.class.getSimpleName();
    private TextView followingCount;
    private TextView followersCount;

    private View mAddFriendsBtn;
    private View mFriendsCheckInsBtn;
    private TextView mFriendsCheckInsText;

    /**
     * Passes the stream type and team through the arguments bundle under the keys stream_type and
     * stream, so they survive recreation.
     */
    public static FriendsYappsListFragment newInstance(String stream_type, Team stream)
    {
        FriendsYappsListFragment fragment = new FriendsYappsListFragment();
        Bundle args = new Bundle();
        args.putString("stream_type", stream_type);
        args.putSerializable("stream", stream);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public FriendsYappsListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_friend_stream, container, false);
        followingCount = (TextView) view.findViewById(R.id.friends_following_count);
        followersCount = (TextView) view.findViewById(R.id.friends_followers_count);

        mAddFriendsBtn = view.findViewById(R.id.friends_add_friends_btn);
        mFriendsCheckInsBtn = view.findViewById(R.id.friends_check_ins_btn);
        mFriendsCheckInsText = (TextView) view.findViewById(R.id.friends_check_ins_text);

        mAddFriendsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(getActivity(), AddFriendsActivity.class);
                startActivity(i);
            }
        });
        mFriendsCheckInsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Requires the host activity to be MainActivity, whose pages own the tab layout;
                // the click selects the tab at index 2 there.
                MainActivity parentActivity = (MainActivity) getActivity();
                Pages pages = parentActivity.getPages();
                TabLayout.Tab tab = pages.getTabLayout().getTabAt(2);
                tab.select();
            }
        });

        view.findViewById(R.id.friends_following_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(getActivity(), UserListActivity.class);
                // The following button opens UserListActivity with list type 1; the followers
                // button below uses 0.
                i.putExtra("userListType", 1);
                startActivity(i);
            }
        });
        view.findViewById(R.id.friends_followers_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(getActivity(), UserListActivity.class);
                i.putExtra("userListType", 0);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so change callbacks, which update this
        // fragment's buttons, only arrive while it is started.
        CheckInNotifications.addOnChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CheckInNotifications.removeOnChangeListener(this);
    }

    @Override
    public void addActivity(Yapp newYapp, boolean didWeJustInsert)
    {
        // Only add a yapp if it is ours or we follow that user
        String userId = UserState.getUserId(getActivity());
        // Accepts the yapp when its author is the signed-in user or someone they follow. Any other
        // yapp is dropped before it reaches the base stream.
        if (newYapp.getObject().getUser().getId().equals(userId) ||
                SYState.isFollowing(getActivity(), newYapp.getObject().getUser().getId()))
        {
            super.addActivity(newYapp, didWeJustInsert);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Counts are redrawn on every resume so that follow changes made on other screens show on
        // return.
        updateFollowCounts();
    }

    public void updateFollowCounts()
    {
        User user = UserState.getUser(getActivity());

        View view = getView();
        // Skips the update when no user is stored or there is no view, such as a call before
        // onCreateView or after the view is destroyed.
        if (user == null || view == null) return;

        Integer flwg = user.getFollowing_count();
        Integer flwr = user.getFollower_count();
        RelativeLayout hdrFriends = (RelativeLayout) view.findViewById(R.id.friends_stream_header);
        Button anotherInviteBtn = (Button) view.findViewById(R.id.invite_button_hdr);
        // With no followers and no following, for example a new account at 0 and 0, the count
        // header is hidden and the invite button shown in its place. Any positive count shows the
        // header and hides the button.
        if (flwr <= 0 && flwg <= 0)
        {
            hdrFriends.setVisibility(View.GONE);
            anotherInviteBtn.setVisibility(View.VISIBLE);
            anotherInviteBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(getActivity(), AddFriendsActivity.class);
                    startActivity(i);
                }
            });
        } else
        {
            hdrFriends.setVisibility(View.VISIBLE);
            followingCount.setText(Integer.toString(flwg));
            followersCount.setText(Integer.toString(flwr));

            anotherInviteBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void onChange(@NonNull List<Yapp> checkInNotifications)
    {
        // Counts notifications not posted by the current user. For example, three notifications of
        // which one is the user's own give 2, and the button text takes that plural form.
        int checkIns = 0;
        for (Yapp checkInNotification : checkInNotifications)
        {
            if (!checkInNotification.getObject().getUser().getId().equals(UserState.getUserId(getContext())))
            {
                checkIns++;
            }
        }

        if (checkIns > 0)
        {
            mAddFriendsBtn.setVisibility(View.GONE);
            mFriendsCheckInsBtn.setVisibility(View.VISIBLE);
            mFriendsCheckInsText.setText(getResources().getQuantityString(R.plurals.check_ins, checkIns, checkIns));
        }
        else
        {
            // With no check-ins by others, including an empty list, the add-friends button comes
            // back and the check-ins button is hidden.
            mAddFriendsBtn.setVisibility(View.VISIBLE);
            mFriendsCheckInsBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshFailure()
    {
        // On a failed refresh do nothing
    }
}
