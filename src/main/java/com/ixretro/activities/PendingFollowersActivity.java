/*
 * Shows pending follow requests in a list where each can be approved or denied, and an approved
 * requester can then be followed back. The list is filled from the PendingFollowers cache when it
 * already holds data; otherwise a change listener is registered and an update is requested. That
 * listener is removed on pause and checked again on resume until the data arrives once, and then
 * it is dropped. An approve or deny click changes the row and the stored follower count at once,
 * sends the decision to the API, removes the request from PendingFollowers on success, and puts
 * the row back to pending on failure.
 */
package com.ixretro.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixretro.ActivitySkin;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.PendingFollower;
import com.ixretro.api.models.User;
import com.ixretro.core.PendingFollowers;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PendingFollowersActivity extends SYBaseActivity {
    /**
     * Rows are added with addAll, either from the cached list or from the listener, and are not
     * cleared anywhere in this class.
     */
    private PendingFollowersAdapter mAdapter;
    /**
     * Kept as a field so onPause can unregister it and onResume register it again; null when
     * cached requests were available or once they have been delivered.
     */
    private PendingFollowers.OnChangeListener mPendingFollowersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is one ListView built in code, with no layout file, and
        // setFitsSystemWindows pads it clear of the system bars.
        ListView listView = new ListView(this);
        listView.setFitsSystemWindows(true);
        setContentView(listView);
        ActivitySkin.defaultSystemBarTint(this);

        // The title is set only when the theme supplies an action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setTitle(R.string.follow_requests);
        }

        mAdapter = new PendingFollowersAdapter(this);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent profileIntent = new Intent(PendingFollowersActivity.this, ProfileActivity.class);
                // No header views are added, so the clicked position maps straight to an adapter
                // item, and its requester id goes to ProfileActivity under "user_id".
                profileIntent.putExtra("user_id", mAdapter.getItem(position).getUserId());
                startActivity(profileIntent);
            }
        });

        // A null result is treated as not yet loaded and triggers an update, while a non-null
        // list, even an empty one, is used as it is.
        List<PendingFollower> pendingFollowers = PendingFollowers.get();
        if (pendingFollowers != null) {
            // We already have requests from our provider, use them immediately.
            mAdapter.addAll(pendingFollowers);
        } else {
            // Force an update and add our listener for when its complete, and when we need to pause.
            mPendingFollowersListener = new PendingFollowers.OnChangeListener() {
                @Override
                public void onChange(@NonNull List<PendingFollower> pendingFollowers) {
                    // Removing itself means the list is added only once, and clearing the field
                    // tells onResume that nothing is awaited any more.
                    mAdapter.addAll(pendingFollowers);
                    PendingFollowers.removeOnChangeListener(this);
                    mPendingFollowersListener = null;
                }

                @Override
                public void onRefreshFailure() {
                    // The listener stays registered after a failure, so a later successful update
                    // can still fill the list.
                    new AlertDialog.Builder(PendingFollowersActivity.this)
                            .setMessage(R.string.connection_error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            };
            // Because the listener is added before update is called, a change reported while
            // update runs still reaches it.
            PendingFollowers.addOnChangeListener(mPendingFollowersListener);
            PendingFollowers.update(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing on pause prevents callbacks into a paused activity; it is registered again on
        // resume while the requests are still awaited.
        PendingFollowers.removeOnChangeListener(mPendingFollowersListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Work is done here only while the requests are still awaited, because data may have
        // arrived while the activity was paused and the listener was off.
        if (mPendingFollowersListener != null) {
            List<PendingFollower> pendingFollowers = PendingFollowers.get();
            // The listener is removed before either branch, so the loaded branch leaves it
            // unregistered and the waiting branch adds it back once.
            PendingFollowers.removeOnChangeListener(mPendingFollowersListener);
            if (pendingFollowers != null) {
                mAdapter.addAll(pendingFollowers);
                mPendingFollowersListener = null;
            } else {
                PendingFollowers.addOnChangeListener(mPendingFollowersListener);
            }
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own rows and never uses ArrayAdapter's
     * default row view.
     */
    private static final class PendingFollowersAdapter extends ArrayAdapter<PendingFollower> {
        public PendingFollowersAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Only a new row is inflated and has its unused views hidden; a recycled row keeps
            // those settings and gets its holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sy_user_row_view, parent, false);
                viewHolder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.name),
                        (TextView) convertView.findViewById(R.id.username),
                        (ImageView) convertView.findViewById(R.id.item_pic),
                        (ImageButton) convertView.findViewById(R.id.approve),
                        (ImageButton) convertView.findViewById(R.id.deny),
                        (ToggleButton) convertView.findViewById(R.id.follow_toggle),
                        (TextView) convertView.findViewById(R.id.denied_status)
                );

                // Show the approve/deny buttons.
                viewHolder.approve.setVisibility(View.VISIBLE);
                viewHolder.deny.setVisibility(View.VISIBLE);
                convertView.setTag(viewHolder);

                //Remove UI elements.
                convertView.findViewById(R.id.trash_user).setVisibility(View.GONE);
                convertView.findViewById(R.id.verified_badge).setVisibility(View.GONE);
                convertView.findViewById(R.id.yapp_me).setVisibility(View.GONE);
                convertView.findViewById(R.id.friends).setVisibility(View.GONE);
                convertView.findViewById(R.id.follow_toggle).setVisibility(View.GONE);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Everything below runs on every bind, new row or recycled, so each value is set again
            // for the item at this position.
            final PendingFollower pendingFollower = getItem(position);

            // Update values for the current position.
            viewHolder.name.setText(pendingFollower.getUserName());
            // Adding a char to a String concatenates them, so '@' + "abc" gives "@abc".
            viewHolder.username.setText('@' + pendingFollower.getUserUsername());
            // Passing false only draws the current status; the stored status and the follower
            // count stay as they are.
            updateStatus(pendingFollower, viewHolder, pendingFollower.getStatus(), false);
            // Picasso crops the avatar to a circle, and loading into a recycled ImageView replaces
            // any earlier request for that view.
            Picasso.with(getContext()).load(pendingFollower.getUserAvatarUrl())
                    .transform(new CircleTransform())
                    .into(viewHolder.pic);

            // Handle approve/deny button clicks.
            View.OnClickListener clickListener = new View.OnClickListener() {
                // One listener, built again on each bind, serves both buttons for this row's item.
                final ViewHolder holder = viewHolder;

                @Override
                public void onClick(View v) {
                    // Update UI optimistically.
                    final PendingFollower.Status status = (v == holder.approve) ? PendingFollower.Status.APPROVED : PendingFollower.Status.DENIED;
                    // Passing true stores the new status and adjusts the follower count before the
                    // server answers, so approving a pending request adds 1 at once.
                    updateStatus(pendingFollower, holder, status, true);
                    RestClient.getApiService().updateFollowRequest(
                            UserState.getAccessToken(),
                            pendingFollower.getId(),
                            pendingFollower.getUserId(),
                            status,
                            new Callback<Void>() {
                                @Override
                                public void success(Void nothing, Response response) {
                                    // Only the shared store drops the request; the adapter's own
                                    // list is untouched, so the row stays with its new status.
                                    PendingFollowers.remove(pendingFollower);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Revert to pending, and show error message.
                                    updateStatus(pendingFollower, holder, PendingFollower.Status.PENDING, true);
                                    Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
            };
            // The listeners are set on every bind, so a recycled row never keeps the previous
            // item's listener.
            viewHolder.approve.setOnClickListener(clickListener);
            viewHolder.deny.setOnClickListener(clickListener);

            return convertView;
        }

        /**
         * Updates the status related views for the provided status/viewHolder pair.
         */
        private void updateStatus(final PendingFollower pendingFollower, final ViewHolder viewHolder, PendingFollower.Status status, boolean updateFollowerCount) {
            // Update approve/deny and follow toggle state depending on status.
            if (status == PendingFollower.Status.PENDING) {
                viewHolder.approve.setVisibility(View.VISIBLE);
                viewHolder.deny.setVisibility(View.VISIBLE);
                viewHolder.followToggle.setVisibility(View.GONE);
                viewHolder.deniedStatus.setVisibility(View.GONE);
            } else {
                // INVISIBLE, unlike GONE, keeps the space these buttons take in the row.
                viewHolder.approve.setVisibility(View.INVISIBLE);
                viewHolder.deny.setVisibility(View.INVISIBLE);
                if (status == PendingFollower.Status.APPROVED) {
                    viewHolder.deniedStatus.setVisibility(View.GONE);
                    viewHolder.followToggle.setVisibility(View.VISIBLE);
                    // A follow request already sent to this user takes priority and shows as
                    // checked, disabled and pending.
                    if (SYState.isPending(getContext(), pendingFollower.getUserId())) {
                        // Set the follow button to the requested state.
                        viewHolder.followToggle.setBackgroundResource(R.drawable.user_follow_pending_button_selector);
                        viewHolder.followToggle.setChecked(true);
                        viewHolder.followToggle.setEnabled(false);
                    } else {
                        viewHolder.followToggle.setBackgroundResource(R.drawable.user_follow_following_button_selector);
                        // When the user is already followed, the toggle shows checked and
                        // disabled; otherwise it stays enabled with a follow action.
                        if (SYState.isFollowing(getContext(), pendingFollower.getUserId())) {
                            // If the user is already following show the following state.
                            viewHolder.followToggle.setChecked(true);
                            viewHolder.followToggle.setEnabled(false);
                        } else {
                            viewHolder.followToggle.setChecked(false);
                            viewHolder.followToggle.setEnabled(true);
                            viewHolder.followToggle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Create a user object w/ just the id set to reuse functionality.
                                    User user = new User();
                                    user.setId(pendingFollower.getUserId());
                                    new UserActions(getContext()).followUser(new UserActions.FollowRequest(user)
                                            .setOnFollowCallback(new OnFollowCallback() {
                                                @Override
                                                public void followed() {
                                                    // Each follow outcome calls notifyDataSetChanged so
                                                    // getView runs again and the toggle reads isPending
                                                    // and isFollowing afresh.
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void requestSent() {
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void requestPending() {
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void failed() {
                                                    notifyDataSetChanged();
                                                }
                                            }));
                                }
                            });
                        }
                    }
                } else {
                    // A denied request shows the denied label and offers no follow toggle.
                    viewHolder.deniedStatus.setVisibility(View.VISIBLE);
                    viewHolder.followToggle.setVisibility(View.GONE);
                }
            }

            // Update follower count for signed in user.
            if (updateFollowerCount) {
                User user = UserState.getUser(getContext());
                if (user != null) {
                    // The old stored status is compared with the new one before it is overwritten
                    // below: APPROVED to PENDING gives -1, PENDING to APPROVED gives +1, and
                    // DENIED to PENDING gives no change.
                    if (pendingFollower.getStatus() == PendingFollower.Status.APPROVED && status != PendingFollower.Status.APPROVED) {
                        user.setFollower_count(user.getFollower_count() - 1);
                    } else if (pendingFollower.getStatus() != PendingFollower.Status.APPROVED && status == PendingFollower.Status.APPROVED) {
                        user.setFollower_count(user.getFollower_count() + 1);
                    }
                    UserState.setUser(getContext(), user);
                }
                // The status is saved even when no user is stored, but only when
                // updateFollowerCount is true.
                pendingFollower.setStatus(status);
            }
        }

        /**
         * Holds a row's child views, found once at inflation and reused through the row's tag.
         */
        private static final class ViewHolder {
            public final TextView name;
            public final TextView username;
            public final ImageView pic;
            public final ImageButton approve;
            public final ImageButton deny;
            public final ToggleButton followToggle;
            public final TextView deniedStatus;

            public ViewHolder(TextView name, TextView username, ImageView pic, ImageButton approve, ImageButton deny, ToggleButton followToggle, TextView deniedStatus) {
                this.name = name;
                this.username = username;
                this.pic = pic;
                this.approve = approve;
                this.deny = deny;
                this.followToggle = followToggle;
                this.deniedStatus = deniedStatus;
            }
        }
    }
}
