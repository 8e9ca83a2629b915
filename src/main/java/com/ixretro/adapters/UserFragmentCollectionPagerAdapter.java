package com.ixretro.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixretro.fragments.SYBaseListFragment;

import java.util.List;

/**
 * Pages over a fixed list of already-built fragments, each titled by its own page title.
 */
public class UserFragmentCollectionPagerAdapter extends FragmentPagerAdapter {

    private final List<SYBaseListFragment> mFragments;

    public UserFragmentCollectionPagerAdapter(FragmentManager fm, List<SYBaseListFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * Each built fragment is its own item: a pager given a new adapter with new fragments (a new
     * search, a reloaded profile) shows those, not the ones the manager kept under the position.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragments.get(position));
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getPageTitle();
    }
}
