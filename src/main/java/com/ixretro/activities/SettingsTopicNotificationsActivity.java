/*
 * Shows the user's favorite teams with only their notification toggles, and redraws the list
 * whenever TopicListens reports a change. Without a stored user the activity finishes before any
 * layout is set. The listener is created in onCreate, registered in onResume and removed in
 * onPause, so updates reach the adapter only while the screen is in the foreground.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.ixretro.ActivitySkin;
import com.ixretro.adapters.TeamArrayAdapter;
import com.ixretro.api.models.User;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

import java.util.List;

public class SettingsTopicNotificationsActivity extends SYBaseActivity {

    private TopicListens.OnChangeListener mTopicListenOnChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = UserState.getUser(this);
        if (user == null) {
            finish();
        } else {
            setContentView(R.layout.activity_settings_topic_notifications);
            ActivitySkin.defaultSystemBarTint(this);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.team_notifications);
            }

            final TeamArrayAdapter adapter = new TeamArrayAdapter(this, user.getFavorites(),
                    false);
            adapter.setNotificationTogglesOnly(true);
            ((ListView) findViewById(R.id.list)).setAdapter(adapter);

            mTopicListenOnChangeListener = new TopicListens.OnChangeListener() {
                @Override
                public void onChange(@NonNull List<String> topicIds) {
                    // A redraw lets the toggles reflect the changed listens.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onRefreshFailure() {

                }
            };

            // Requests fresh topic listens; the result reaches the adapter through the listener
            // added in onResume.
            TopicListens.refresh(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TopicListens.addOnChangeListener(mTopicListenOnChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TopicListens.removeOnChangeListener(mTopicListenOnChangeListener);
    }
}
