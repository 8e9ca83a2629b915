/*
 * Shows one user's profile: handle, bold name, verified badge and a row of circular favourite-team
 * icons, all filled from the User given at construction. onCreateView compares that user with the
 * logged-in user. On the user's own profile it offers an edit button that opens profile settings.
 * On anyone else's it offers a follow toggle and an options button that opens a spinner menu for
 * mute/unmute and report. All of these actions go through the one UserActions object made in
 * onCreateView. reanimateHeader loops a drift animation on the header image and steps through a
 * list of venue image URLs.
 */
package com.ixretro.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixretro.activities.SettingsProfileActivity;
import com.ixretro.adapters.SpinnerMenuAdapter;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Its base class starts and stops a request manager with the fragment, so this class only builds
 * and wires its views.
 */
public class ProfileFragment extends SYBaseListFragment {

    public static final String TAG = ProfileFragment.class.getSimpleName();
    private ImageButton friendBtn;
    private ImageButton moreBtn;
    private ImageButton editBtn;
    private Spinner moreActions;

    private User user;
    /**
     * Set in onCreateView; it is true only when someone is logged in and their id equals the
     * profile user's id.
     */
    private boolean isCurrentUser;
    /**
     * Made in onCreateView from the current activity; the follow, mute and report listeners all
     * send their actions through it.
     */
    private UserActions ua;

    private TextView txtBio;
    private ImageView headerBg;
    private LinearLayout headerBgOverlay;

    private HorizontalScrollView teamIconsScrollView;
    private LinearLayout teamIconsLayout;

    /**
     * Position of the next URL to take from venueImageUrls; reanimateHeader advances it by one per
     * call and wraps it to 0 once it reaches the list size.
     */
    private int venueImageIndex;
    private List<String> venueImageUrls;

    /**
     * The system restores the fragment through this constructor; ProfileActivity then builds a
     * new one with the user, so the restored copy has no user and shows nothing.
     */
    public ProfileFragment() {
        // The no-argument path leads to the same constructor with a null user.
        this(null);
    }

    /**
     * The user may be null; onCreateView then skips all user-specific setup.
     */
    public ProfileFragment(User user) {
        LogUtils.i(TAG, "ProfileFragment Created!");
        this.user = user;
        if(this.user==null){
            LogUtils.i(TAG, "ProfileFragment User is null.");
        }else{
            LogUtils.i(TAG, "ProfileFragment Valid User provided!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // Made before any listener below is set up, since those listeners use it when clicked.
        ua = new UserActions(getActivity());

        TextView username = (TextView) rootView.findViewById(R.id.username);
        TextView fullname = (TextView) rootView.findViewById(R.id.fullname);
        ImageView verifiedBadge = (ImageView) rootView.findViewById(R.id.verified_badge);

        friendBtn = (ImageButton) rootView.findViewById(R.id.friend_btn);
        moreBtn = (ImageButton) rootView.findViewById(R.id.options_btn);
        editBtn = (ImageButton) rootView.findViewById(R.id.edit_profile_btn);
        moreActions = (Spinner) rootView.findViewById(R.id.more_spinner);

        // The options button has no menu of its own; tapping it opens the spinner's dropdown, as
        // if the spinner itself had been tapped.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreActions.performClick();
            }
        });

        ImageView avatar_pic = (ImageView) rootView.findViewById(R.id.avatar_img);
        avatar_pic.setOnTouchListener(new SYUIUtils.ImageTouchListener());

        LogUtils.i(TAG, "ProfileFragment View Created!");
        if(user!=null) {
            LogUtils.i(TAG, "ProfileFragment User is not null!");
            // getUser is called twice: once for the null check, then for the id. With nobody
            // logged in, the result is false and the page takes the other-user branch.
            isCurrentUser = UserState.getUser(getActivity())!= null && UserState.getUser(getActivity()).getId().equals(user.getId());

            //Username
            username.setText("@"+user.getUsername());

            //Name
            fullname.setText(user.getName());
            fullname.setTypeface(fullname.getTypeface(), Typeface.BOLD);
            
            //Verified
            if(user.isIs_verified()){
                verifiedBadge.setVisibility(View.VISIBLE);
            }else{
                verifiedBadge.setVisibility(View.GONE);
            }

            //Team Icons
            teamIconsScrollView = (HorizontalScrollView) rootView.findViewById(R.id.team_icons_scroll);
            teamIconsLayout = (LinearLayout) rootView.findViewById(R.id.team_icons_layout);
            // This needs teamIconsLayout, which is assigned on the line above, so the two lines
            // must stay in this order.
            addTeamIconsToScrollView();

            // Own profile: follow and options are hidden and only the edit button shows.
            if (isCurrentUser) {
                friendBtn.setVisibility(View.GONE);
                moreBtn.setVisibility(View.GONE);
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // edit profile
                        Intent intent = new Intent(getActivity(), SettingsProfileActivity.class);
                        // REORDER_TO_FRONT brings an existing settings screen in the task to the
                        // front instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                });
            } else {
                friendBtn.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.GONE);

                // The ring and icon show the follow state as it is when the view is built.
                if(SYState.isFollowing(getActivity(), user.getId())){
                    friendBtn.setImageResource(R.drawable.icon_friend_add_active);
                    friendBtn.setBackgroundResource(R.drawable.rs_green_ring_border);
                }else{
                    friendBtn.setImageResource(R.drawable.icon_friend_add);
                    friendBtn.setBackgroundResource(R.drawable.rs_white_ring_border);
                }

                friendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(user!=null){
                            // The follow state is read again at click time, so the choice between
                            // follow and unfollow uses the current state, not the state from when
                            // the view was built.
                            boolean is_following = SYState.isFollowing(getActivity(), user.getId());
                            if(!is_following){
                                ua.followUser(new UserActions.FollowRequest(user));
                            }else{
                                ua.unfollowUser(user);
                            }
                        }
                    }
                });
            }

            // Runs in both branches, so the spinner is set up even on one's own profile, where the
            // options button is hidden.
            initMoreActions();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each call loads a fresh drift animation whose end listener calls this method again, so the
     * drift loops as long as each run reaches its end. Each call also takes the next venue URL.
     * With three URLs and the index at 3, the index resets to 0, the first URL is taken, and the
     * index is left at 1.
     */
    private void reanimateHeader() {
        Animation drift = AnimationUtils.loadAnimation(getActivity(), R.anim.profile_image_drift);
        drift.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation other) {}

            @Override
            public void onAnimationEnd(Animation other) {
                reanimateHeader(); // loop the animation by re-starting it after it ends
            }

            @Override
            public void onAnimationRepeat(Animation other) {}
        });
        // If anything in the block throws, the stack trace is printed and no animation is set. No
        // end callback then comes, so the loop stops.
        try {
            String url;
            if (venueImageUrls != null) {
                if (venueImageUrls.size() > venueImageIndex) {
                    url = venueImageUrls.get(venueImageIndex++);
                } else {
                    venueImageIndex = 0;
                    url = venueImageUrls.get(venueImageIndex++);
                }
            }
            headerBg.setAnimation(drift);
            headerBg.animate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Adds one circular thumbnail per favourite team, in list order; if the favourites list is
     * null, nothing is added.
     */
    private void addTeamIconsToScrollView(){
        if(user.getFavorites()!=null){
            int thmbSize = (int) getResources().getDimension(R.dimen.size_thumbnail_smaller);
            for(Team topic : user.getFavorites()){
                teamIconsLayout.addView(getTeamPic(topic));
            }
        }
    }

    /**
     * Builds a square ImageView sized from the smaller-thumbnail dimension. Picasso loads the
     * team's 120 image into it through a circle transform. The Team is stored as the view's tag so
     * code holding only the view can get back to it.
     */
    private View getTeamPic(Team t){
        ImageView teamPic = new ImageView(getActivity());
        int dim = (int) getResources().getDimension(R.dimen.size_thumbnail_smaller);
        teamPic.setLayoutParams(new LinearLayout.LayoutParams(dim, dim));
        // The circle takes the team's own RGB colour when it has one, and the app's green
        // otherwise.
        Picasso.with(getActivity()).load(t.getImage_url(Team.IMAGE_SIZE_120)).transform(new CircleTransform(t.getRgb_value() != null
                ? SYDataUtils.colorFromRgb(t.getRgb_value()) : ContextCompat.getColor(getActivity(), R.color.game_on_green))).into(teamPic);
        teamPic.setTag(t);
        return teamPic;
    }

    /**
     * Position 0 holds a placeholder that is never acted on. The spinner reports its first
     * selection, position 0, when the adapter is attached, and the switch below ignores it. After
     * each real choice the selection goes back to 0. Android sends no selection event when the
     * already-selected position is picked again, so resetting lets the same action be chosen twice
     * in a row.
     */
    private void initMoreActions(){
        List<String> actions = new ArrayList<>();
        // Read once, here; the label and the mute/unmute choice stay as they are until this method
        // runs again.
        final boolean isBlocking = UserBlocking.isBlocking(getActivity(), user.getId());
        actions.add("dummy");
        // Builds "Unmute this Yapper" while blocking and "Mute this Yapper" otherwise.
        actions.add((isBlocking?"Unm":"M")+"ute this Yapper");
        actions.add("Report this Yapper");
        SpinnerMenuAdapter dataAdapter = new SpinnerMenuAdapter(getActivity(), android.R.layout.simple_spinner_item, actions);
        moreActions.setAdapter(dataAdapter);
        moreActions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int select, long l) {
                // Positions match the list above: 1 is the mute toggle, 2 is report, and 0 does
                // nothing.
                switch(select){
                    case 1:
                        if(isBlocking){
                            // unmute
                            ua.unmuteUser(user, "Profile", null);
                        }else{
                            // mute
                            ua.muteUser(user, true, "Profile");
                        }
                        break;
                    case 2:
                        // report
                        try {
                            // Any exception from reporting is printed and dropped, so the spinner
                            // reset below still runs.
                            ua.reportUser(user, true, "Profile", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Going back to the placeholder triggers this listener again with position 0,
                // which the switch passes over.
                moreActions.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

}
