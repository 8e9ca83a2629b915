/*
 * Shows a borderless dialog for one team, passed in as a serialized argument. The dialog has the
 * team's logo, a switch that turns the user's notifications for the team on or off, and the list
 * of users listening to it. The switch is compared with the shared TopicListens set, and the
 * listen or unlisten endpoint is only called when the two differ. The set is updated when the call
 * succeeds, and the switch flips back when it fails. The subheader count is first read from the
 * TopicListenerCounts cache, then replaced, along with the cache entry, once the listener list
 * loads.
 */
package com.ixretro.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.adapters.SYUserArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.TopicListenerCount;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.TopicListenerCounts;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Show the notification settings for the selected team
 */
public class FavoriteTeamNotificationsDialogFragment extends DialogFragment {

    /**
     * Argument key that newInstance stores the Team under and onCreate reads it back from.
     */
    private static final String BUNDLE_TEAM = "team";

    /**
     * Team read from the arguments in onCreate. onViewCreated uses it for every image, request and
     * cache lookup, so it must be set before the view is created.
     */
    private Team mTeam;

    /**
     * Hands the team over through the arguments bundle rather than a constructor, so it is still
     * there when the system recreates the fragment.
     */
    public static FavoriteTeamNotificationsDialogFragment newInstance(Team team) {
        FavoriteTeamNotificationsDialogFragment frag = new FavoriteTeamNotificationsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_TEAM, team);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTeam = (Team) args.getSerializable(BUNDLE_TEAM);
        }
    }

    @Override
    @android.support.annotation.NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed and the window background made transparent, so only the
        // inflated layout's own background shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_team_notifications, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the team logo
        Picasso.with(getContext()).load(mTeam.getImage_url(Team.IMAGE_SIZE_300)).into(
                (ImageView) view.findViewById(R.id.team_logo));

        // Assign the notifications info onClick
        view.findViewById(R.id.team_notifications_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.friend_description)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        // Assign the notifications switch checked and onChange
        final SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.team_notifications_switch);
        // Starts from the shared listen state. It is set before the listener is attached, so this
        // call cannot trigger a request.
        switchCompat.setChecked(TopicListens.contains(mTeam.getId()));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Acts only when the new state differs from TopicListens. This also stops the
                // revert in failure() from sending a second request: after a failed enable the set
                // still lacks the team, so flipping back to unchecked matches it and is skipped.
                if (isChecked != TopicListens.contains(mTeam.getId())) {
                    // Disabled until the request finishes so a second toggle cannot be sent
                    // meanwhile. Both callbacks re-enable it.
                    buttonView.setEnabled(false);

                    // Track the event
                    SYState.trackEvent(getContext(), "TeamNotifications", isChecked ?
                            "Enabled" : "Disabled", mTeam.getId());

                    // Assign the callback
                    Callback<Void> callback = new Callback<Void>() {
                        @Override
                        public void success(Void s, Response response) {
                            switchCompat.setEnabled(true);

                            // Set the global value
                            if (isChecked) {
                                // TopicListens changes only after the server confirms, so it keeps
                                // matching what the server last accepted.
                                TopicListens.add(mTeam.getId());
                            } else {
                                TopicListens.remove(mTeam.getId());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            switchCompat.setEnabled(true);
                            // Puts the switch back. The listener runs again, but the guard above
                            // sees that the state matches TopicListens and does nothing.
                            switchCompat.setChecked(!isChecked);
                            Toast.makeText(switchCompat.getContext(), R.string.connection_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    };

                    // Listen to or unlisten depending on state
                    if (isChecked) {
                        RestClient.getApiService().listenToTopic(
                                UserState.getAccessToken(getContext()), mTeam.getId(), callback);
                    } else {
                        RestClient.getApiService().unlistenToTopic(
                                UserState.getAccessToken(getContext()), mTeam.getId(), callback);
                    }
                }
            }
        });

        // Set the initial subheader
        TopicListenerCount cachedTopicListenerCount = TopicListenerCounts.get(mTeam.getId());
        // Falls back to zero when this team has no cached count, for example on its first opening,
        // until the load below replaces it.
        int listenerCount = cachedTopicListenerCount != null ? cachedTopicListenerCount
                .getListenerCount() : 0;
        ((TextView) view.findViewById(R.id.subheader)).setText(Html.fromHtml(
                getResources().getQuantityString(R.plurals.friends_have_notifications_on,
                        listenerCount, listenerCount)));

        // Load the list
        RestClient.getApiService()
                .getTopicListeners(UserState.getAccessToken(getActivity()), mTeam.getId(),
                        new Callback<List<User>>() {
                            @Override
                            public void success(List<User> users, Response arg1) {
                                // The spinner is hidden whether or not any listeners came back.
                                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                // Stays 0 when the list is null or empty, so the subheader and
                                // cache then show zero listeners.
                                int listenerCount = 0;

                                // The adapter is only set when users arrived, so an empty or null
                                // result leaves the list without one.
                                if (users != null && users.size() > 0) {
                                    // Setup the list
                                    listenerCount = users.size();
                                    ListView list = (ListView) view.findViewById(R.id.list);
                                    SYUserArrayAdapter adapter =
                                            new SYUserArrayAdapter(view.getContext(), users);
                                    adapter.setButtonType(0);
                                    list.setAdapter(adapter);
                                }

                                // Set the subheader
                                ((TextView) view.findViewById(R.id.subheader)).setText(
                                        Html.fromHtml(view.getResources()
                                                .getQuantityString(R.plurals.friends_have_notifications_on,
                                                        listenerCount, listenerCount)));

                                // Update the cache
                                TopicListenerCount topicListenerCount = new TopicListenerCount();
                                topicListenerCount.setTopicId(mTeam.getId());
                                topicListenerCount.setListenerCount(listenerCount);
                                // Caches the fresh count so the next dialog for this team can show
                                // it before loading.
                                TopicListenerCounts.add(topicListenerCount);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Hides the progress bar and keeps the current subheader and cache.
                                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                Toast.makeText(view.getContext(), R.string.connection_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
    }
}
