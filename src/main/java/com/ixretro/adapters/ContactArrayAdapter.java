/*
 * Backs a list that mixes section headers and contacts, where each contact row has a follow toggle
 * or an invite button, and the list can be searched by name. Rows are read from mObjects. After
 * the first search, mOriginalValues keeps the full list, writes go to it, and mObjects holds only
 * the search results. During onboarding, follow toggles only record a local choice in
 * mFollowedContacts, which getFollowedContacts returns. Outside onboarding, a toggle sends a real
 * follow or unfollow through UserActions. Views are recycled per row type, and each holder is kept
 * in the view's tag.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixretro.components.social.Invite;
import com.ixretro.core.SYState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.models.Contact;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactArrayAdapter extends BaseAdapter implements Filterable {

    /**
     * Describes one header row: a title plus an optional button. Each setter returns this so calls
     * can be chained, as in new Header().setTitle(t).setButtonText(b).
     */
    public static class Header {
        private String mText;
        private String mButtonText;
        private View.OnClickListener mButtonClickListener;

        public Header() {
        }

        public String getText() {
            return mText;
        }

        public Header setTitle(String text) {
            mText = text;
            return this;
        }

        public String getButtonText() {
            return mButtonText;
        }

        public Header setButtonText(String buttonText) {
            mButtonText = buttonText;
            return this;
        }

        public View.OnClickListener getButtonClickListener() {
            return mButtonClickListener;
        }

        public Header setButtonClickListener(View.OnClickListener buttonClickListener) {
            mButtonClickListener = buttonClickListener;
            return this;
        }
    }

    /**
     * Keeps the two views found in an inflated header layout, so a recycled header row is rebound
     * without calling findViewById again.
     */
    private static class HeaderViewHolder {
        final TextView title;
        final TextView button;

        public HeaderViewHolder(TextView title, TextView button) {
            this.title = title;
            this.button = button;
        }
    }

    /**
     * Keeps the five views of an inflated contact row, which is reused the same way as
     * HeaderViewHolder.
     */
    private static class ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView username;
        final ToggleButton followButton;
        final Button inviteButton;

        public ViewHolder(ImageView avatar, TextView name, TextView username, ToggleButton followButton, Button inviteButton) {
            this.avatar = avatar;
            this.name = name;
            this.username = username;
            this.followButton = followButton;
            this.inviteButton = inviteButton;
        }
    }

    /**
     * Returned by getItemViewType. ListView uses these values as recycler slots, so they must stay
     * within 0 to getViewTypeCount() minus 1.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTACT = 1;
    private String TAG = ContactArrayAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The rows that are shown now, indexed by position. publishResults replaces it with the list
     * of filter results.
     */
    private List<Object> mObjects = new ArrayList<>();
    /**
     * Contacts the user switched on during onboarding. setFollowed, remove and clear all change
     * it, and getFollowedContacts hands out a copy of it.
     */
    private List<Contact> mFollowedContacts = new ArrayList<>();

    private boolean mIsOnboarding;
    private boolean mIsFacebook;

    /**
     * Both flags are fixed for the adapter's life. The inflater is made once from the context and
     * reused for every row.
     */
    public ContactArrayAdapter(Context context, boolean isOnboarding, boolean isFacebook) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mIsOnboarding = isOnboarding;
        mIsFacebook = isFacebook;
    }

    /**
     * Lock used to modify the content of {@link #mObjects}. Any write operation
     * performed on the mObjects array list should be synchronized on this lock.
     * This lock is also used by the filter (see {@link #getFilter()} to make a synchronized copy of
     * the original array of data.
     */
    private final Object mLock = new Object();

    /**
     * A copy of the original mObjects array, initialized from and then used instead as soon as
     * the mFilter ArrayFilter is used. mObjects will then only contain the filtered values.
     */
    private List<Object> mOriginalValues;

    private Filter mFilter;

    /**
     * Once a filter has run, the new item goes into the full list, not the shown one. It appears
     * on screen only after the next filter pass rebuilds mObjects.
     */
    public void add(Object object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            } else {
                mObjects.add(object);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Follows the same routing rule as add: the full list once filtering has started, otherwise
     * the shown list.
     */
    public void addAll(Collection<?> collection) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            } else {
                mObjects.addAll(collection);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Also drops the contact from mFollowedContacts, so a contact removed from the list is no
     * longer returned as followed. Both removals match by equals.
     */
    public void remove(Object object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.remove(object);
            } else {
                mObjects.remove(object);
            }

            if (object instanceof Contact) {
                mFollowedContacts.remove(object);
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Empties whichever list is the master and also forgets all onboarding selections. After
     * filtering, mObjects keeps its current results until the filter runs again.
     */
    public void clear() {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            } else {
                mObjects.clear();
            }

            mFollowedContacts.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts only the shown rows, so after a search it counts the matches and headers, not the
     * full list.
     */
    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return mObjects.get(i);
    }

    /**
     * The id is just the position, so ids change whenever a filter or an edit shifts the rows.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Called by the onboarding toggle listener. The refresh rebinds rows so each toggle's checked
     * state is read back from mFollowedContacts.
     */
    public void setFollowed(Contact contact, boolean followed) {
        if (followed) {
            mFollowedContacts.add(contact);
        } else {
            mFollowedContacts.remove(contact);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers can't change the adapter's selection. It fails outside
     * onboarding, where follows go straight to UserActions.
     */
    public List<Contact> getFollowedContacts() {
        if (!mIsOnboarding) {
            throw new UnsupportedOperationException("Checkable followed contact list is only used during onboarding.");
        }
        return new ArrayList<>(mFollowedContacts);
    }

    @Override
    public int getViewTypeCount() {
        // Total number of different types of views, used by the recycling mechanism to properly
        // recycle views only to views of a similar type.
        return 2;
    }

    /**
     * Anything that is neither a Header nor a Contact gets IGNORE_ITEM_VIEW_TYPE, so ListView
     * won't recycle a view for it, and getView's switch has no case for it.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof Header ? VIEW_TYPE_HEADER : item instanceof Contact ? VIEW_TYPE_CONTACT : IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * Because each view type has its own recycler slot, a convertView passed in here was inflated
     * for the same type. That is why casting its tag to the matching holder works.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View retval = null;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                Header header = (Header) getItem(position);
                HeaderViewHolder headerViewHolder;

                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.row_user_list_header, parent, false);
                    headerViewHolder = new HeaderViewHolder(
                            (TextView) convertView.findViewById(R.id.header_title),
                            (TextView) convertView.findViewById(R.id.header_button));
                    convertView.setTag(headerViewHolder);
                } else {
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                }

                headerViewHolder.title.setText(header.getText());

                // The button's text and listener are set on every bind because a recycled header
                // view may still show another header's button. An empty text hides the button.
                if (!TextUtils.isEmpty(header.getButtonText())) {
                    headerViewHolder.button.setVisibility(View.VISIBLE);
                    headerViewHolder.button.setText(header.getButtonText());
                    headerViewHolder.button.setOnClickListener(header.getButtonClickListener());
                } else {
                    headerViewHolder.button.setVisibility(View.GONE);
                }

                retval = convertView;
                break;
            case VIEW_TYPE_CONTACT:
                ViewHolder viewHolder;
                final Contact contact = (Contact) getItem(position);

                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.sy_user_row_view, parent, false);

                    viewHolder = new ViewHolder(
                            (ImageView) convertView.findViewById(R.id.item_pic),
                            (TextView) convertView.findViewById(R.id.name),
                            (TextView) convertView.findViewById(R.id.username),
                            (ToggleButton) convertView.findViewById(R.id.follow_toggle),
                            (Button) convertView.findViewById(R.id.invite));
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.name.setText(contact.getName());

                // A null or empty username hides the line. Otherwise it is made visible again,
                // since a recycled row may have hidden it.
                if (TextUtils.isEmpty(contact.getUsername())) {
                    viewHolder.username.setVisibility(View.GONE);
                } else {
                    viewHolder.username.setVisibility(View.VISIBLE);
                    viewHolder.username.setText(contact.getUsername());
                }

                // A non-null avatar URI is loaded and cropped to a circle with CircleTransform,
                // straight into the recycled ImageView.
                if (contact.getAvatarUri() != null) {
                    // If we have an avatar set it
                    Picasso.with(mContext)
                            .load(contact.getAvatarUri())
                            .transform(new CircleTransform())
                            .into(viewHolder.avatar);
                } else {
                    // Cancelling first stops a Picasso load still running for this recycled
                    // ImageView from a previous contact. Otherwise that load could later overwrite
                    // the placeholder.
                    Picasso.with(mContext).cancelRequest(viewHolder.avatar);
                    viewHolder.avatar.setImageResource(R.drawable.circle_green);
                }

                // Hide the buttons
                viewHolder.followButton.setVisibility(View.GONE);
                // Both buttons are reset on every bind so a recycled row doesn't keep the button
                // of the contact it showed before. The switch then shows at most one of them.
                viewHolder.inviteButton.setVisibility(View.GONE);
                switch (contact.getType()) {
                    case 1:
                        // Contact matched to an app user
                        viewHolder.followButton.setVisibility(View.VISIBLE);

                        // The follow state is read from SYState using the matched user's id. If
                        // that user is private or approves followers and isn't followed yet, the
                        // row shows the pending style instead. For example, an unfollowed private
                        // user with a request pending shows checked and, outside onboarding,
                        // disabled.
                        boolean isFollowing = SYState.isFollowing(mContext, contact.getMatchedContactUser().getId());
                        // Figure out if it's a pending request.
                        if (!isFollowing && (contact.getMatchedContactUser().isApprove_followers() || contact.getMatchedContactUser().is_private())) {
                            // Now see if we are pending
                            boolean isPending = SYState.isPending(mContext, contact.getMatchedContactUser().getId());
                            viewHolder.followButton.setBackgroundResource(R.drawable.user_follow_pending_button_selector);
                            viewHolder.followButton.setChecked(isPending);

                            // During onboarding the button always stays toggleable
                            if (mIsOnboarding) {
                                viewHolder.followButton.setEnabled(true);
                            } else {
                                viewHolder.followButton.setEnabled(!isPending);
                            }
                        } else {
                            // It's not pending, set to default state
                            viewHolder.followButton.setBackgroundResource(R.drawable.user_follow_following_button_selector);
                            // Not-pending case: the row uses the normal following style, is
                            // checked only if already following, and stays enabled.
                            viewHolder.followButton.setChecked(isFollowing);
                            viewHolder.followButton.setEnabled(true);
                        }

                        // The click listener is replaced on every bind so it always refers to the
                        // contact now bound, not to one the recycled row showed before.
                        if (mIsOnboarding) {
                            // Save the manual selection of suggested friends
                            viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    setFollowed(contact, ((ToggleButton) view).isChecked());
                                }
                            });
                            // This overrides the checked state set from SYState above. During
                            // onboarding, only the local selection decides whether the toggle
                            // shows as checked.
                            viewHolder.followButton.setChecked(mFollowedContacts.contains(contact));
                        } else {
                            // If it's a regular follow
                            viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UserActions ua = new UserActions(mContext);
                                    // The toggle has already flipped when onClick runs, so checked
                                    // means the user just turned following on. The request shows a
                                    // toast and carries the Facebook flag.
                                    if (((CompoundButton) view).isChecked()) {
                                        ua.followUser(new UserActions.FollowRequest(contact.getMatchedContactUser())
                                                .setPopToast(true)
                                                .setFacebookFriend(mIsFacebook)
                                                .setOnFollowCallback(new OnFollowCallback() {
                                                    @Override
                                                    public void followed() {
                                                        // Every follow outcome, including failure, refreshes
                                                        // the list so the row is rebound and its toggle
                                                        // re-read from SYState.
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
                                    } else {
                                        // Unfollowing calls no callback, so the list is refreshed
                                        // right away.
                                        ua.unfollowUser(contact.getMatchedContactUser());
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        break;
                    case 2:
                        // Contact that can be invited
                        viewHolder.inviteButton.setVisibility(View.VISIBLE);
                        viewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // SMS is chosen only when the contact has a phone number and the
                                // device reports telephony. Otherwise email is used if an address
                                // exists. With neither, the click does nothing.
                                if (!TextUtils.isEmpty(contact.getPhoneNumber()) && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                    Invite.sendSMS(mContext, contact.getPhoneNumber(), mIsOnboarding);
                                } else if (!TextUtils.isEmpty(contact.getEmailAddress())) {
                                    Invite.sendEmail(mContext, contact.getEmailAddress(), mIsOnboarding);
                                }
                            }
                        });
                        break;
                    default:
                        // Any other contact type leaves both buttons hidden.
                        viewHolder.followButton.setVisibility(View.GONE);
                        break;
                }
                retval = convertView;
                break;
        }

        return retval;
    }

    /**
     * The filter is created once and reused, because it keeps no state of its own apart from the
     * adapter's lists.
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ContactNameFilter();
        }
        return mFilter;
    }


    /**
     * <p>Filters the contacts by name: keeps headers and the contacts whose
     * name contains the supplied text, ignoring case.</p>
     */
    private class ContactNameFilter extends Filter {
        private final String TAG = ContactNameFilter.class.getSimpleName();

        /**
         * Filter runs this on a worker thread, which is why every read of mOriginalValues is
         * copied under mLock. The first call snapshots mObjects as the master list. A null or
         * empty constraint returns a copy of the whole master list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Save the original so we can revert if needed
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Object>(mObjects);
                }
            }

            String prefixString = null;
            if (prefix != null) {
                // Matching lowercases both sides and uses contains, not a prefix test. For
                // example, "ann" matches "Joanna".
                prefixString = prefix.toString().toLowerCase();
                LogUtils.i(TAG, "Searching contacts with constraint NAME like:" + prefixString);

            }

            if (TextUtils.isEmpty(prefixString)) {
                ArrayList<Object> list;
                synchronized (mLock) {
                    list = new ArrayList<Object>(mOriginalValues);
                }

                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<Object> source;
                synchronized (mLock) {
                    source = new ArrayList<Object>(mOriginalValues);
                }
                ArrayList<Object> newValues = new ArrayList<Object>();

                for (Object objValue : source) {
                    // Headers are always kept, so a search with no contact matches still shows
                    // every header, and results.count includes the headers.
                    if (objValue instanceof Header) {
                        // Keep headers visible.
                        newValues.add(objValue);
                    } else if (objValue instanceof Contact) {
                        Contact contact = (Contact) objValue;
                        // Contacts with a null name never match a non-empty search.
                        if (contact.getName() != null && contact.getName().toLowerCase().contains(prefixString)) {
                            LogUtils.i(TAG, "Found Contact:" + contact.getName());
                            newValues.add(contact);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            LogUtils.i(TAG, "Publishing Results");
            //noinspection unchecked
            mObjects = (List<Object>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
