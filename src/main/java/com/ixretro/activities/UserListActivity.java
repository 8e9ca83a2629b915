/*
 * Shows the logged-in user's followers or followed users in a UsersListFragment, choosing the list
 * from the "userListType" extra. onCreate sets the title, rejects other types and installs the
 * fragment while keeping a reference to it. onCreateOptionsMenu wires an expanded search field
 * whose every text change is passed to that fragment's filter.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.ixretro.ActivitySkin;
import com.ixretro.core.UserState;
import com.ixretro.fragments.UsersListFragment;
import com.ixretro.v2.R;

public class UserListActivity extends AppCompatActivity {

    private static final String TAG = UserListActivity.class.getSimpleName();
    /**
     * Values read from the "userListType" extra. onCreate accepts only the first two and finishes
     * for any other value, including LIST_TYPE_HIGH_FIVES.
     */
    public static final int LIST_TYPE_FOLLOWERS = 0;
    public static final int LIST_TYPE_FOLLOWING = 1;
    public static final int LIST_TYPE_HIGH_FIVES = 2;

    private UsersListFragment mUsersListFragment;
    private int mListType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        ActivitySkin.defaultSystemBarTint(this);

        // With no extra, the followers list is shown.
        mListType = getIntent().getIntExtra("userListType", LIST_TYPE_FOLLOWERS);

        ActionBar actionBar = getSupportActionBar();

        if (mListType == LIST_TYPE_FOLLOWING) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.following_cap);
            }
        } else if (mListType == LIST_TYPE_FOLLOWERS) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.followers_cap);
            }
        } else {
            // Returning right after finish keeps the fragment transaction from running for an
            // unsupported type.
            finish();
            return;
        }

        // 4 lists the users being followed, 5 lists the followers
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mUsersListFragment = UsersListFragment.newInstance(
                        mListType == LIST_TYPE_FOLLOWING ?
                            4 :
                            5, UserState.getUserId(this), null, 1, false))
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_list_activity, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        // Keeps the search field expanded in the action bar instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        // Any type that is not the followers type gets the following hint; onCreate has already
        // closed the screen for other values.
        if (mListType == LIST_TYPE_FOLLOWERS) {
            searchView.setQueryHint("Search Followers");
        } else {
            searchView.setQueryHint("Search Following");
        }

        // Filtering happens on each keystroke through the fragment kept from onCreate. Submit
        // returns true, marking the event handled with nothing more to do, since the list is
        // already filtered.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mUsersListFragment.filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu);
        return true;
    }
}
