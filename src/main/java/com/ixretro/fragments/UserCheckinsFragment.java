/*
 * Lists the check-ins of one User, sorted by SYEventDateComparator, in a ListFragment.
 * onActivityCreated finds the views, starts a looping three-bubble loading animation, attaches an
 * empty EventArrayAdapter and calls refreshData. refreshData asks RestClient for the user's
 * check-ins. Both the success and failure paths go through handleCheckinNotificationRequest, which
 * either fills the adapter or shows an empty message, and then hides the progress bar. doCheckIn
 * records a check-in and marks it in the adapter that is already loaded.
 */
package com.ixretro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixretro.adapters.EventArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.User;
import com.ixretro.core.CheckIns;
import com.ixretro.core.UserState;
import com.ixretro.utils.SYEventDateComparator;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserCheckinsFragment extends SYBaseListFragment {

    public static final String TAG = UserCheckinsFragment.class.getSimpleName();

    private EventArrayAdapter checkinsAdapter;
    private RelativeLayout progressBar;
    private User user;
    private RelativeLayout backgroundView;
    private TextView backgroundMessage;

    /**
     * Android re-creates fragments through this empty constructor, and then user is null because
     * the User from the other constructor is not stored in the arguments.
     */
    public UserCheckinsFragment()
    {

    }

    public UserCheckinsFragment(User user)
    {
        this.user = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_user_checkins, container,
                false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backgroundView = (RelativeLayout) getView().findViewById(
                R.id.background_layout);
        backgroundMessage = (TextView) getView().findViewById(
                R.id.empty_message);
        progressBar = (RelativeLayout) getView().findViewById(
                R.id.progress_bar);
        startLoadingAnimation();
        // A cache colour hint of 0 is transparent, so the list background stays visible while
        // scrolling; the null divider removes the lines between rows.
        getListView().setCacheColorHint(0);
        getListView().setDivider(null);

        checkinsAdapter = new EventArrayAdapter(
                getActivity(), new ArrayList<Event>(), true);
        setListAdapter(checkinsAdapter);

        refreshData();
    }

    /**
     * Scales from 0 to full size over 350 ms. The pivot is at 90% of the width and 90% of the
     * height for the first bubble, and at 10% of the width and 90% of the height for the others.
     */
    private Animation getZoomAnimation(boolean first) {
        Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, first ? 0.9f : 0.1f,
                Animation.RELATIVE_TO_SELF, 0.9f);
        anim.setDuration(350);
        return anim;
    }

    /**
     * Shows three bubbles one after another, fades them out and starts over.
     */
    private void startLoadingAnimation() {
        // The bubbles run as a chain of listeners: the end of as1 on b1 starts as2 on b2, its end
        // starts as3 on b3, and its end fades out all three. When fadeOutAnim1 ends, as1 starts
        // again.
        progressBar.setVisibility(View.VISIBLE);
        Animation fadeInAnim1 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.quickfadein);
        final Animation fadeInAnim2 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.quickfadein);
        final Animation fadeInAnim3 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.quickfadein);

        // as1 is built with false, so each child animation keeps its own interpolator; as2 and as3
        // pass true and share the set's interpolator.
        final AnimationSet as1 = new AnimationSet(false);
        as1.setFillEnabled(true);
        as1.addAnimation(fadeInAnim1);
        as1.addAnimation(getZoomAnimation(true));

        final ImageView b1 = (ImageView) progressBar
                .findViewById(R.id.bubble_1);
        final ImageView b2 = (ImageView) progressBar
                .findViewById(R.id.bubble_2);
        final ImageView b3 = (ImageView) progressBar
                .findViewById(R.id.bubble_3);

        // All three start hidden. Each one is made visible only when its own zoom-in ends, which
        // gives the one-after-another effect.
        b1.setVisibility(View.INVISIBLE);
        b2.setVisibility(View.INVISIBLE);
        b3.setVisibility(View.INVISIBLE);

        b1.setColorFilter(getResources().getColor(R.color.game_on_green),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        b2.setColorFilter(getResources().getColor(R.color.game_on_green),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        b3.setColorFilter(getResources().getColor(R.color.game_on_green),
                android.graphics.PorterDuff.Mode.MULTIPLY);

        final AnimationSet as3 = new AnimationSet(true);
        as3.setFillEnabled(true);
        as3.addAnimation(fadeInAnim3);
        as3.addAnimation(getZoomAnimation(false));
        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                b3.setVisibility(View.VISIBLE);
                // If loading or starting the fade-outs throws, the exception is printed and no
                // listener is attached to fadeOutAnim1, so the loop stops at this point.
                try {
                    Animation fadeOutAnim1 = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.fadeout);
                    Animation fadeOutAnim2 = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.fadeout);
                    Animation fadeOutAnim3 = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.fadeout);
                    fadeOutAnim1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        // Only fadeOutAnim1 has a listener; the three fade-outs start together, so
                        // b1 finishing restarts the whole cycle.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            b1.setVisibility(View.INVISIBLE);
                            b2.setVisibility(View.INVISIBLE);
                            b3.setVisibility(View.INVISIBLE);
                            b1.startAnimation(as1);
                        }
                    });

                    b1.startAnimation(fadeOutAnim1);
                    b2.startAnimation(fadeOutAnim2);
                    b3.startAnimation(fadeOutAnim3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final AnimationSet as2 = new AnimationSet(true);
        as2.setFillEnabled(true);
        as2.addAnimation(fadeInAnim2);
        as2.addAnimation(getZoomAnimation(false));
        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                b2.setVisibility(View.VISIBLE);
                b3.startAnimation(as3);
            }
        });
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                b1.setVisibility(View.VISIBLE);
                b2.startAnimation(as2);
            }
        });
        // setAnimation attaches as1 to b1 to begin the first cycle; every later step is started
        // from the listeners above.
        b1.setAnimation(as1);
    }

    /**
     * Refresh the users checkins
     */
    public void refreshData() {

        // With no user, no request is made and the adapter stays empty.
        if (user != null) {
            RestClient.getApiService().getUserCheckIns(UserState.getAccessToken(), user.getId(), new Callback<List<Event>>() {
                @Override
                public void success(final List<Event> events, final Response response) {
                    try {
                        // The callback may arrive after the fragment is detached; isAdded guards
                        // the view and resource calls in the handler. Any exception inside it is
                        // reported to Crashlytics instead of reaching the callback thread.
                        if (isAdded()) {
                            handleCheckinNotificationRequest(events);
                        }
                    } catch (Exception e) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                // A failed request hides the progress animation and shows the empty message.
                @Override
                public void failure(final RetrofitError error) {
                    success(null, null);
                }
            });
        }
    }

    /**
     * The check-in is stored through CheckIns first, then the matching event in the adapter is
     * updated and the list redrawn, without fetching from the server again.
     */
    public void doCheckIn(final String eventId) {
        CheckIns.addCheckIn(getActivity(), eventId);
        checkinsAdapter.doCheckinForEvent(eventId);
        checkinsAdapter.notifyDataSetChanged();
    }

    private void handleCheckinNotificationRequest(
            final List<Event> syActivities) {

        // Both null, which comes from the failure path, and an empty list lead to the empty-state
        // branch.
        if (syActivities != null && syActivities.size() > 0) {
            backgroundView.setVisibility(View.GONE);
            // The list is sorted in place before being appended, and addAll adds to whatever the
            // adapter already holds.
            Collections.sort(syActivities, new SYEventDateComparator());
            checkinsAdapter.addAll(syActivities);
            checkinsAdapter.notifyDataSetChanged();
        } else {
            backgroundView.setVisibility(View.VISIBLE);

            if (user != null) {

                // The profile owner sees profile_no_games_me when the user's id equals the id of
                // UserState's current user; anyone else sees profile_no_games filled with the
                // user's name.
                if (user.getId().equals(UserState.getUser(getActivity()).getId())) {
                    backgroundMessage.setText(getString(R.string.profile_no_games_me));
                } else {
                    backgroundMessage.setText(getString(R.string.profile_no_games, user.getName()));
                }
            } else {
                backgroundMessage.setText(getString(R.string.profile_no_games, "This user"));
            }
        }

        // Runs in both branches, so the progress bar is hidden after any response.
        progressBar.setVisibility(View.GONE);

    }
}
