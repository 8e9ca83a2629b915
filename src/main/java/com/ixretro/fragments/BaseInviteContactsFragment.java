/*
 * Builds a list of contacts to follow or invite. Once a subclass hands over loaded contacts and
 * matched users, it drops the signed-in user and adds a header plus one row per matched user. It
 * then adds an invite header and the plain contacts, and installs the adapter on the list view.
 * Subclasses choose onboarding mode, which pre-marks matched users as followed and ignores row
 * taps, or normal mode, which adds a follow-all button and opens profiles. The adapter built here
 * is shared by item clicks, getListAdapter and getFollowedContacts, so those see nothing until
 * contacts have loaded.
 */
package com.ixretro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixretro.activities.CreateAccountActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.adapters.ContactArrayAdapter;
import com.ixretro.api.models.MatchedContactUser;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.models.Contact;
import com.ixretro.v2.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseInviteContactsFragment extends ListFragment {
	private final static String TAG = BaseInviteContactsFragment.class.getSimpleName();

	private ContactArrayAdapter mAdapter;

    /**
     * Must run after the list view exists, since it calls getListView. Either list may be null or
     * empty, which just leaves out that section, and each call replaces the adapter with a new
     * one.
     */
    protected void onContactsLoaded(@Nullable final List<Contact> contacts,
                                    @Nullable final List<MatchedContactUser> matchedUsers) {
        if (getActivity() == null) {
            // The fragment is not attached to an activity; nothing to show.
            return;
        }

        mAdapter = new ContactArrayAdapter(getActivity(), isOnboarding(), isFacebook());

        // Remove the currently logged-in user.
        final User user = UserState.getUser(getActivity());
        // With no signed-in user the id is null, and equals(null) is false, so no one is removed.
        final String userId = user == null ? null : user.getId();
        if (matchedUsers != null) {
            // Removal goes through the iterator, so the caller's list itself loses the signed-in
            // user.
            final Iterator<MatchedContactUser> i = matchedUsers.iterator();
            while (i.hasNext()) {
                final MatchedContactUser matchedUser = i.next();
                if (matchedUser.getId().equals(userId)) {
                    i.remove();
                }
            }
        }

        if (matchedUsers != null && matchedUsers.size() > 0) {
            if (isOnboarding()) {
                // The count is passed twice, once to pick the plural form and once as the format
                // argument, so 3 users picks the form for 3 and fills in 3.
                mAdapter.add(new ContactArrayAdapter.Header().setTitle(getResources().getQuantityString(
                        this.getHeaderText(), matchedUsers.size(), matchedUsers.size())));
            } else {
                mAdapter.add(new ContactArrayAdapter.Header().setTitle(getResources().getQuantityString(
                        this.getHeaderText(), matchedUsers.size(), matchedUsers.size()))
                    .setButtonText(getString(R.string.follow_all))
                    .setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final UserActions ua = new UserActions(getActivity());
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage("Following...");

                            // Counts follow requests still in flight: the dialog is shown on the
                            // first increment and dismissed when a callback brings the count back
                            // to zero.
                            final AtomicInteger pendingRequests = new AtomicInteger(0);

                            for (final MatchedContactUser matchedUser : matchedUsers) {
                                // Users already followed or with a pending request are skipped, so
                                // if every user is, no request is sent and the dialog never
                                // appears.
                                if (!SYState.isPending(getActivity(), matchedUser.getId()) && !SYState.isFollowing(
                                        getActivity(), matchedUser.getId())) {
                                    if (pendingRequests.getAndIncrement() == 0) {
                                        progressDialog.show();
                                    }

                                    ua.followUser(
                                            new UserActions.FollowRequest(matchedUser)
                                            .setOnFollowCallback(new OnFollowCallback() {
                                                // Every outcome, success or failure, counts as
                                                // finished, so a failed request does not leave the
                                                // dialog open.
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

                                                private void onWhatever() {
                                                    // Refresh the list if there is an adapter, and hide the
                                                    // progress dialog once all requests have finished.
                                                    if (mAdapter != null) {
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                    if (pendingRequests.decrementAndGet() <= 0) {
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            })
                                    );
                                }
                            }
                        }
                    }));
            }

            for (MatchedContactUser matchedUser : matchedUsers) {
                final Contact c = new Contact(matchedUser);
                mAdapter.add(c);
                // In onboarding every matched user starts marked as followed, which
                // getFollowedContacts later reports.
                if (isOnboarding()) {
                    mAdapter.setFollowed(c, true);
                }
            }
        }

        // Plain contacts go below a single invite header, after any matched users.
        if (contacts != null && contacts.size() > 0) {
            mAdapter.add(new ContactArrayAdapter.Header().setTitle(getString(R.string.invite)));
            mAdapter.addAll(contacts);
        }

        final ListView listView = getListView();
        listView.setAdapter(mAdapter);
        listView.setDivider(null);

        // Switches the ListFragment from its loading indicator to the list.
        setListShown(true);

        final Activity activity = getActivity();
        if (activity instanceof CreateAccountActivity) {
            ((CreateAccountActivity)activity).refreshState();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Only rows of view type 1 open a profile, and the cast assumes those rows hold Contact
        // objects; a contact with no matched user does nothing.
        if (!isOnboarding() && mAdapter.getItemViewType(position) == 1) {
            final Contact c = (Contact) mAdapter.getItem(position);
            if (c.getMatchedContactUser() != null) {
                final Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("user", c.getMatchedContactUser());
                startActivity(intent);
            }
        }
    }

    /**
     * The adapter is set on the ListView directly rather than through setListAdapter, so this
     * override exposes it; it is null before contacts load.
     */
    @Override
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public List<Contact> getFollowedContacts() {
		// Returns an empty list before contacts have loaded instead of failing on a null adapter.
		return mAdapter == null ? Collections.<Contact>emptyList() : mAdapter.getFollowedContacts();
	}

    /**
     * Plurals resource used for the matched-users header title.
     */
    @PluralsRes protected abstract int getHeaderText();

    protected abstract boolean isOnboarding();

    protected abstract boolean isFacebook();
}
