/*
 * Shows the blocked users in a UsersListFragment placed in the blocked_users container, with a
 * custom empty-list message and its own action bar title.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.ixretro.ActivitySkin;
import com.ixretro.fragments.UsersListFragment;
import com.ixretro.v2.R;

public class SettingsBlockedUsersActivity extends SYBaseActivity {

    private UsersListFragment blockedListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_blocked_users);
        ActivitySkin.defaultSystemBarTint(this);

        // List of blocked users
        blockedListFragment = UsersListFragment.newInstance(6, 2, null);
        blockedListFragment.setEmptyMessage("No muted users.");
        // replace puts a new fragment in the container, even after the activity is recreated, and
        // swaps out any fragment that was restored there.
        getSupportFragmentManager().beginTransaction().replace(R.id.blocked_users, blockedListFragment).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setTitle(R.string.blocked_users); }

    }

}
