/*
 * Shows, as a full-screen list, the users who high-fived a Yapp passed in the launching intent,
 * and opens a user's profile when a row is tapped. The activity closes itself at once when the
 * extra is missing or the list is empty, so every list it shows has at least one row.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixretro.ActivitySkin;
import com.ixretro.adapters.SYUserArrayAdapter;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.models.helpers.YappObjectHelpers;

import java.util.List;

public class HighFiveListActivity extends SYBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // users stays null when no Yapp extra came in, and the check below treats that the same as
        // an empty list.
        List<User> users = null;
        final Yapp yapp = (Yapp) getIntent().getSerializableExtra("sy_activity");
        if (yapp != null) {
            users = YappObjectHelpers.getHighfivesList(yapp.getObject());
        }
        if (null == users || users.size() == 0) {
            finish();
            // Returning right after finish() skips building the view for an activity that is
            // already closing.
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("High Fives");
        }

        ListView listView = new ListView(this);
        listView.setFitsSystemWindows(true);
        listView.setDividerHeight(0);

        final SYUserArrayAdapter adapter = new SYUserArrayAdapter(this, users);
        adapter.setButtonType(5);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Intent intent = new Intent(HighFiveListActivity.this, ProfileActivity.class);
                // The tapped row's User goes to the profile screen under the "user" extra;
                // position indexes the adapter built from users.
                intent.putExtra("user", adapter.getItem(position));
                startActivity(intent);
            }
        });
        setContentView(listView);

        ActivitySkin.defaultSystemBarTint(this);
    }
}
