/*
 * Bottom-anchored picker that loads the user's reciprocal followers and lets them toggle a
 * selection of them. The network callback inflates one row per user into mUserViews, then
 * preselects any ids passed in the "user_ids" intent extra. Each toggle reorders the rows,
 * selected first, and reports the selection to the subclass through onSelectedUsersChanged. A
 * search action view in the menu hides rows that don't match its text. While the search is
 * expanded, the other menu items are hidden.
 */
package com.ixretro.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseChooseReciprocalFollowersActivity extends SYBaseActivity {

    private Menu mMenu;
    private LinearLayout mUserContainer;
    /**
     * Insertion order follows the server's list order, and reorderUserViews relies on that order
     * to lay out the rows.
     */
    private LinkedHashMap<User, View> mUserViews = new LinkedHashMap<>();
    private SearchView mSearchView;
    /**
     * Matched with contains and remove, so a user is in here at most once. Its order is the order
     * of selection, not display order.
     */
    protected List<User> mSelectedUsers = new ArrayList<>();

    /**
     * Called after every reorder with the live selection list, including once after the initial
     * load.
     */
    protected abstract void onSelectedUsersChanged(@NonNull List<User> selectedUsers);

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pins the window to the bottom of the screen.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(wmlp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mUserContainer = (LinearLayout) findViewById(R.id.user_container);
        // The callback runs asynchronously, so the rows appear only after the request returns.
        RestClient.getApiService().getReciprocalFollowers(UserState.getAccessToken(this), UserState.getUserId(this), new retrofit.Callback<List<User>>() {
            @Override
            public void success(List<User> users, Response response) {
                // Both a null list and an empty list show the "no friends" message instead of
                // rows.
                if (users != null && users.size() > 0) {
                    mUserViews.clear();
                    LayoutInflater inflater = getLayoutInflater();
                    // Ids to preselect; the extra may be absent, in which case nothing is
                    // preselected.
                    String[] userIds = getIntent().getStringArrayExtra("user_ids");
                    for (final User user : users) {
                        View view = inflater.inflate(R.layout.reciprocal_follower, mUserContainer, false);
                        // The row must be registered before toggleUserSelected below, because that
                        // method looks the view up in this map.
                        mUserViews.put(user, view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleUserSelected(user);
                                // Clears the filter text without submitting it when a user becomes
                                // selected during a search; deselecting leaves the query alone.
                                if (mSelectedUsers.contains(user) && !TextUtils.isEmpty(mSearchView.getQuery())) {
                                    mSearchView.setQuery(null, false);
                                }
                                reorderUserViews();
                            }
                        });

                        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                        Picasso.with(BaseChooseReciprocalFollowersActivity.this).load(user.getAvatar_url()).transform(new CircleTransform()).into(avatar);
                        ((TextView) view.findViewById(R.id.name)).setText(user.getName());
                        ((TextView) view.findViewById(R.id.username)).setText("@" + user.getUsername());

                        if (userIds != null) {
                            for (String userId : userIds) {
                                // The break ensures a duplicate id in the extra toggles the user
                                // only once; a second toggle would deselect them.
                                if (userId != null && userId.equals(user.getId())) {
                                    toggleUserSelected(user);
                                    break;
                                }
                            }
                        }
                    }
                    // A single reorder after all rows are built, which also notifies the subclass
                    // of the preselection.
                    reorderUserViews();
                } else {
                    showErrorMessage(R.string.share_no_friends);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showErrorMessage(R.string.share_friends_load_error);
            }
        });
    }

    /**
     * Flips membership: an unselected user is added and its highlight and checkmark shown; a
     * selected user is removed and both hidden.
     */
    private void toggleUserSelected(User user) {
        View view = mUserViews.get(user);
        if (!mSelectedUsers.contains(user)) {
            mSelectedUsers.add(user);
            view.findViewById(R.id.avatar_highlight).setVisibility(View.VISIBLE);
            view.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else {
            mSelectedUsers.remove(user);
            view.findViewById(R.id.avatar_highlight).setVisibility(View.GONE);
            view.findViewById(R.id.checkmark).setVisibility(View.GONE);
        }
    }

    /**
     * Each view is null-checked, so this works even if a layout lacks the progress bar or error
     * text.
     */
    private void showErrorMessage(@StringRes int message) {
        View progressBar = findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        TextView errorMessage = (TextView) findViewById(R.id.error_message);
        if (errorMessage != null) {
            errorMessage.setText(message);
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selected rows go first, then the rest, each group in the map's original order. For example,
     * with rows A, B, C, D and D then B selected, the result is B, D, A, C.
     */
    private void reorderUserViews() {
        mUserContainer.removeAllViews();

        for (Iterator<User> iterator = mUserViews.keySet().iterator(); iterator.hasNext();) {
            User user = iterator.next();
            if (mSelectedUsers.contains(user)) {
                mUserContainer.addView(mUserViews.get(user));
            }
        }

        for (Iterator<User> iterator = mUserViews.keySet().iterator(); iterator.hasNext();) {
            User user = iterator.next();
            if (!mSelectedUsers.contains(user)) {
                mUserContainer.addView(mUserViews.get(user));
            }
        }

        onSelectedUsersChanged(mSelectedUsers);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.base_choose_reciprocal_followers_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Tints every menu icon grey, drawing the colour over the icon's own pixels.
        int iconColor = Color.parseColor("#aaaaaa");
        for (int i = 0; i < menu.size(); i ++){
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getIcon() != null) {
                menuItem.getIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search_inline);
        // The search view is captured here, so it is only available once the menu has been
        // prepared.
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so filtering happens only as the
                // text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                for (User user : mUserViews.keySet()) {
                    // Case-insensitive substring match on name or username, using the default
                    // locale. An empty query shows every row. For example, "jo" shows a user named
                    // "John" or with username "bojo".
                    if (TextUtils.isEmpty(newText)
                            || user.getName().toLowerCase(Locale.getDefault()).contains(newText.toLowerCase(Locale.getDefault()))
                            || user.getUsername().toLowerCase(Locale.getDefault()).contains(newText.toLowerCase(Locale.getDefault()))) {
                        mUserViews.get(user).setVisibility(View.VISIBLE);
                    } else {
                        mUserViews.get(user).setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        // Returning true from both callbacks lets the action view expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hides every other item while the search field is open; mMenu is the menu stored
                // in onCreateOptionsMenu.
                for (int i = 0; i < mMenu.size(); i ++) {
                    MenuItem menuItem = mMenu.getItem(i);
                    if (item != menuItem) {
                        menuItem.setVisible(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing shows every item again, including the search item itself.
                for (int i = 0; i < mMenu.size(); i ++) {
                    MenuItem menuItem = mMenu.getItem(i);
                    menuItem.setVisible(true);
                }
                return true;
            }
        });
        return true;
    }

}
