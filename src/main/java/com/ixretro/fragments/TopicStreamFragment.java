/*
 * Shows a topic's stream with a switch that chooses between the topic_friend_stream and
 * topic_fan_stream types, on top of BaseStreamModuleYappsFragment. newInstance stores the Team and
 * the starting type in the arguments, and onCreate reads the Team back. An Event is kept across
 * re-creation through the saved state. Turning the switch calls deactivate, changes the type, then
 * calls activate.
 */
package com.ixretro.fragments;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.v2.R;

public class TopicStreamFragment extends BaseStreamModuleYappsFragment {

	private static final String TAG = TopicStreamFragment.class.getSimpleName();
	
	private static final String BUNDLE_STREAM = "stream";
	private static final String BUNDLE_EVENT = "event";
	private Team mStream;
	private Event mEvent;
	
	/**
	 * followingOnly sets the starting type under stream_type: true gives topic_friend_stream and
	 * false gives topic_fan_stream; the Team goes into the Bundle as a Serializable.
	 */
	public static TopicStreamFragment newInstance(Team stream,  boolean followingOnly) {
		TopicStreamFragment tsf = new TopicStreamFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_STREAM, stream);
		if (followingOnly) {
			args.putString("stream_type", "topic_friend_stream");
		} else {
			args.putString("stream_type", "topic_fan_stream");
		}
		tsf.setArguments(args);
		return tsf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mStream = (Team)args.getSerializable(BUNDLE_STREAM);
		}
		
		// mEvent is read only from saved state and never from the arguments, so a new instance
		// holds null until setEvent is called.
		if (savedInstanceState != null) {
			mEvent = (Event)savedInstanceState.getSerializable(BUNDLE_EVENT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(BUNDLE_EVENT, mEvent);
	}
	
	public Team getStream() {
		return mStream;
	}
	
	public void setEvent(Event event) {
		mEvent = event;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.fragment_teams_stream,
				container,
				false);
		
		v.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
					.setMessage(R.string.followers_only_info)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
		
		SwitchCompat followingOnlySwitch = (SwitchCompat)v.findViewById(R.id.following_only);
		// The checked state is set before the listener is attached, so this first setChecked does
		// not run the deactivate and activate sequence.
		followingOnlySwitch.setChecked(isFriendsStream());
		followingOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Order matters here: deactivate runs before the type changes and activate runs
				// after it.
				deactivate();
				if (isChecked) {
					setStreamType("topic_friend_stream");
				} else {
					setStreamType("topic_fan_stream");
				}
				activate();
			}
		});
		
		return v;
	}
}
