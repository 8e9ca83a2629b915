/*
 * A user list fragment with a search box. Pressing the keyboard's search action stores the typed
 * text as the list query and resets the list, while activate and deactivate let a host move focus
 * and the soft keyboard into and out of the box.
 */
package com.ixretro.components.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretro.fragments.UsersListFragment;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

public class UserSearchFragment extends UsersListFragment {
	EditText searchText;

    /** Static Factories */
    public static UserSearchFragment newInstance() {
        UserSearchFragment frag = new UserSearchFragment();

        Bundle b = new Bundle();
		b.putInt("list_type", 1);
		b.putInt("button_type", 1);
        frag.setArguments(b);

        return frag;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_search, null);

		searchText = (EditText) v.findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; returning false for any other action leaves
				// it to the editor's default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					doUserSearch(v.getText().toString());

					SYUIUtils.hideSoftKeyboard(getActivity(), v);
					return true;
				} else
					return false;
			}
		});

		return v;
    }
	
	private void doUserSearch(String query) {
		// The query has to be set before resetData runs so that the reset uses the new text.
		this.query = query;
		resetData();
    }

	/** Activates the search field, taking focus and showing the keyboard */
	public void activate() {
		// searchText stays null until onCreateView has run, so a call made before then does
		// nothing.
		if (searchText != null) {
			searchText.requestFocus();
            SYUIUtils.showSoftKeyboard(getActivity(), searchText);
		}
	}

	/** Deactivates the search field, hiding the keyboard. */
	public void deactivate() {
		SYUIUtils.hideSoftKeyboard(getActivity(), searchText);
	}
}
