/*
 * Base list fragment that ties a RoboSpice request manager to the fragment's lifecycle: the
 * manager starts in onStart and is told to stop in onStop. It also keeps a page title across state
 * saving and restoring. Subclasses send requests through the shared manager between those two
 * calls.
 */
package com.ixretro.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.octo.android.robospice.SpiceManager;
import com.ixretro.requestmanager.BaseSpringAndroidRequestService;

public class SYBaseListFragment extends ListFragment{

    /**
     * One manager per fragment instance, bound to the activity in onStart and told to stop in
     * onStop.
     */
    protected  SpiceManager spiceManager = new SpiceManager(BaseSpringAndroidRequestService.class);
    private static final String BUNDLE_PAGE_TITLE = "page_title";
    private String pageTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored state without a saved title falls back to the empty string.
            pageTitle = savedInstanceState.getString(BUNDLE_PAGE_TITLE, "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An IllegalStateException from start is dropped without being logged.
        try {
            spiceManager.start(getActivity());
        } catch (IllegalStateException ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            spiceManager.shouldStop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreate can restore it after the fragment is re-created.
        outState.putString(BUNDLE_PAGE_TITLE, pageTitle);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

}
