/*
 * Shows a stream's yapps, taking the stream type and team from the fragment arguments. New yapps
 * are either added to the list at once or queued for the stream.
 */
package com.ixretro.fragments;

import android.os.Bundle;

import com.ixretro.api.models.Team;
import com.ixretro.api.models.Yapp;

public class BaseStreamModuleYappsFragment extends YappsListFragment implements StreamModule {

	public static BaseStreamModuleYappsFragment newInstance(String streamType, Team stream) {
		BaseStreamModuleYappsFragment fragment = new BaseStreamModuleYappsFragment();

		Bundle args = new Bundle();
        args.putString("stream_type", streamType);
        args.putSerializable("stream", stream);
        fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void addNewYapp(Yapp newActivity) {
		addActivity(newActivity);
	}

    @Override
    public void addNewYapp(Yapp yapp, boolean didWeJustInsert) {
        // The flag is ignored, and the yapp is always queued rather than added right away.
        queueActivityForStream(yapp);
    }

    @Override
    public void reconnectLongPollWithEvent() {
        
    }

}
