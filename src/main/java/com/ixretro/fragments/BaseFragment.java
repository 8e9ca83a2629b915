/*
 * Holds a protected page title that subclasses can override, defaulting to "BaseFragment".
 */
package com.ixretro.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	protected String pageTitle = "BaseFragment";
	
}
