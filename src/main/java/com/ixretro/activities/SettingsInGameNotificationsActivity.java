/*
 * Shows the list of in-game event notifications and keeps it in step with the shared EventListens
 * store. onCreate builds the adapter, creates one change listener and asks the store to refresh.
 * The listener is attached in onResume and detached in onPause, so the adapter only receives
 * changes while the activity is in the foreground.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.ixretro.ActivitySkin;
import com.ixretro.adapters.EventListenArrayAdapter;
import com.ixretro.api.models.EventListen;
import com.ixretro.core.EventListens;
import com.ixretro.v2.R;

import java.util.List;

public class SettingsInGameNotificationsActivity extends SYBaseActivity
{
	/**
	 * Kept in a field so onPause passes removeOnChangeListener the same instance that onResume
	 * added.
	 */
	private EventListens.OnChangeListener mEventListenOnChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_in_game_notifications);
		ActivitySkin.defaultSystemBarTint(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(R.string.in_game_notifications);

		final EventListenArrayAdapter adapter = new EventListenArrayAdapter(this);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		mEventListenOnChangeListener = new EventListens.OnChangeListener()
		{
			@Override
			public void onChange(@NonNull List<EventListen> eventListens)
			{
				// Clearing before addAll replaces the whole list with the latest snapshot, so
				// entries from earlier deliveries do not pile up.
				adapter.clear();
				adapter.addAll(eventListens);
			}

			@Override
			public void onRefreshFailure()
			{
				// fail silently
			}
		};

		// This call does not fill the adapter itself; rows only appear when the listener's
		// onChange is called.
		EventListens.refresh(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EventListens.addOnChangeListener(mEventListenOnChangeListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		EventListens.removeOnChangeListener(mEventListenOnChangeListener);
	}
}
