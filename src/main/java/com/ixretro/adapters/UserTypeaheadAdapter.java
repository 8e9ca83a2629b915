/*
 * Backs an auto-complete list of users for mentions. mAllUsers keeps every user given to the
 * constructor, while the ArrayAdapter's own list holds only the current matches. performFiltering
 * scans mAllUsers on the filter thread. publishResults then swaps the matches into the adapter's
 * list, and getView draws each match with a circular avatar, name, handle and verified badge.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.api.models.User;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggests users for an @mention. The filter gets the text typed after the '@' and keeps the users
 * whose username or name starts with it, or whose name has a word starting with it, ignoring
 * case. A picked user is written back as the bare username, since the '@' is already in the text.
 */
public class UserTypeaheadAdapter extends ArrayAdapter<User> {

    /**
     * Not changed after the constructor, so each filter pass starts from every user and earlier
     * results never narrow later ones.
     */
    private final List<User> mAllUsers;
    private final LayoutInflater mInflater;
    private Filter mFilter;

    public UserTypeaheadAdapter(Context context, List<User> users) {
        // The adapter's own list is a copy, since filtering clears and refills it.
        super(context, R.layout.user_typeahead_row, new ArrayList<>(users));
        mAllUsers = new ArrayList<>(users);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and their views cached in the tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_typeahead_row, parent, false);
            holder = new ViewHolder();
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.txtName = (TextView) convertView.findViewById(R.id.name);
            holder.txtUsername = (TextView) convertView.findViewById(R.id.username);
            holder.imgVerifiedBadge = (ImageView) convertView.findViewById(R.id.verified_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        holder.txtName.setText(user.getName());
        holder.txtUsername.setText("@" + user.getUsername());
        // Set in both states, because a recycled row may still show the badge of the previous
        // user.
        holder.imgVerifiedBadge.setVisibility(user.isIs_verified() ? View.VISIBLE : View.GONE);
        Picasso.with(getContext())
                .load(user.getAvatar_url())
                .transform(new CircleTransform())
                .into(holder.imgAvatar);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<User> matches = new ArrayList<>();
                    // A null or empty constraint matches nobody, so the list empties instead of
                    // offering every user.
                    if (constraint != null && constraint.length() > 0) {
                        // Lower-cased with a fixed locale, like the names in matches, so case
                        // folding does not depend on the device language.
                        String token = constraint.toString().toLowerCase(Locale.US);
                        for (User user : mAllUsers) {
                            if (matches(user, token)) {
                                matches.add(user);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Notification is switched off so that clear and addAll do not each redraw the
                    // list; a single notification follows.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<User>) results.values);
                    // A non-empty result is reported as a change, and an empty one invalidates the
                    // data instead.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return ((User) resultValue).getUsername();
                }
            };
        }
        return mFilter;
    }

    /**
     * For example, token "jo" matches username "JoeB", name "Joan Smith", and name "Mary Jones"
     * through " jo", but not name "Major". A user with a null username can still match by name.
     */
    private static boolean matches(User user, String token) {
        String username = user.getUsername();
        if (username != null && username.toLowerCase(Locale.US).startsWith(token)) {
            return true;
        }
        String name = user.getName();
        if (name != null) {
            name = name.toLowerCase(Locale.US);
            // Only words after a single space count, so a word following a hyphen matches only
            // when the whole name starts with the token.
            return name.startsWith(token) || name.contains(" " + token);
        }
        return false;
    }

    private static class ViewHolder {
        ImageView imgAvatar;
        TextView txtName;
        TextView txtUsername;
        ImageView imgVerifiedBadge;
    }
}
