package com.ixretro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixretro.interfaces.ProfileInterface;

/**
 * A fragment representing a list of Yapps.
 */
public class YappsProfileFragment extends YappsListFragment {
	
    /**
     * Used as the log tag, so it follows the class name if the class is renamed.
     */
    private static final String TAG = YappsProfileFragment.class.getSimpleName();

    /**
     * Returns a new instance of this fragment for the given stream.
     */
    public static YappsProfileFragment newInstance(String streamType, String streamId, String userId, String customEmptyMessage) {
    	YappsProfileFragment fragment = new YappsProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("stream_type", streamType);
        bundle.putString("stream_id", streamId);
        bundle.putString("user_id", userId);
        bundle.putString("custom_empty_message", customEmptyMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Switches the shared list behaviour in the parent into profile mode before any view is
		// built.
		setIsProfile(true);
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the containing activity implements the listener callback interface:
        try {
            profileCallback = (ProfileInterface) activity;
        } catch (ClassCastException e) {
            // The containing activity doesn't implement the interface, set profileCallback null to avoid it being used
            profileCallback = null;
        }
    }
	
	/**
	 * Hides the invite button once the user follows someone for the first time. It does nothing if
	 * the button view has not been created yet.
	 */
	public void didFirstFollow() {
		if (inviteButton != null) inviteButton.setVisibility(View.GONE);
	}
	
}
