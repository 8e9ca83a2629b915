/*
 * Hosts three pages in a ViewPager (phone contacts, Facebook contacts and user search) with a tab
 * button for each. Tapping a button moves the pager, and every page change goes through
 * onPageSelected. That method marks the matching button, focuses the search field with the
 * keyboard when the search page is shown, and hides the keyboard again when the user leaves it.
 * The adapter keeps its page list in step with the fragments the pager actually shows, so the
 * fragment being activated is the live one.
 */
package com.ixretro.components.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ixretro.ActivitySkin;
import com.ixretro.components.search.UserSearchFragment;
import com.ixretro.fragments.InviteFacebookContactsFragment;
import com.ixretro.fragments.InvitePhoneContactsFragment;
import com.ixretro.v2.R;

import java.util.ArrayList;

public class AddFriendsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = AddFriendsActivity.class.getSimpleName();

	AddFriendsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
	private UserSearchFragment userSearchFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_friends);
        ActivitySkin.defaultSystemBarTint(this);

		mSectionsPagerAdapter = new AddFriendsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(this);
		// The limit equals the page count (three), so every page stays created and the search
		// fragment keeps its view while other tabs are shown.
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());

		// Applies the first page's tab selection and keyboard state at startup.
		onPageSelected(0);
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Enable keyboard when appropriate
		Fragment page = mSectionsPagerAdapter.getItem(position);
		if (page instanceof UserSearchFragment) {
			userSearchFragment = (UserSearchFragment) page;
			userSearchFragment.activate();

		}
		else if (userSearchFragment != null) {
			userSearchFragment.deactivate();
			userSearchFragment = null;
		}

		// Adjust colors
		setTabSelected(position);
	}
	
	/**
	 * Position -1 clears all three buttons, positions 0 to 2 clear them and then select one, and
	 * any other position changes nothing.
	 */
	private void setTabSelected(int position) {
		View btn0 = findViewById(R.id.social_0_btn);
		View btn1 = findViewById(R.id.social_1_btn);
		View btn2 = findViewById(R.id.social_2_btn);
		
		switch (position) {
		case -1:
			btn0.setSelected(false);
			btn1.setSelected(false);
			btn2.setSelected(false);
			break;
		case 0:
			setTabSelected(-1);
			btn0.setSelected(true);
			break;
		case 1:
			setTabSelected(-1);
			btn1.setSelected(true);
			break;
		case 2:
			setTabSelected(-1);
			btn2.setSelected(true);
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	public void doTab(View v) {
		switch (v.getId()) {
		case R.id.social_0_btn:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.social_1_btn:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.social_2_btn:
			mViewPager.setCurrentItem(2);
			break;
		}
	}

	
	/*******************/
	/* Private Members */
	/*******************/

	private static class AddFriendsPagerAdapter extends FragmentPagerAdapter {
		ArrayList<ListFragment> pages = new ArrayList<ListFragment>();
		public AddFriendsPagerAdapter(FragmentManager fm) {
			super(fm);
			pages.add(InvitePhoneContactsFragment.newInstance(false));
			pages.add(InviteFacebookContactsFragment.newInstance(false));
			pages.add(UserSearchFragment.newInstance());
		}
		
		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Stores the fragment the manager returned, which can be an existing one rather than
			// the instance built in the constructor, so getItem later returns the fragment that is
			// actually on screen.
			pages.set(position, (ListFragment) fragment);
			return fragment;
		}
		@Override
		public int getCount() {
			return pages.size();
		}
	}

}
