/*
 * Search screen that shows a people tab and a yapps tab for the text in a search box. onCreate
 * reads an optional query and search type from the launching intent. A non-empty query fills the
 * box, runs a search and selects the matching tab; otherwise the pages are built from the empty
 * box. The keyboard's search action calls doSearch, which remembers the current tab, hides the
 * keyboard and calls updateDisplayType to recreate both list fragments and the pager adapter, then
 * reselect that tab.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretro.ActivitySkin;
import com.ixretro.adapters.UserFragmentCollectionPagerAdapter;
import com.ixretro.fragments.SYBaseListFragment;
import com.ixretro.fragments.UsersListFragment;
import com.ixretro.fragments.YappsListFragment;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SYBaseActivity {
    public static final String TAG = SearchActivity.class.getSimpleName();
    public static final int YAPPS_DISPLAY_TYPE = 0;
    public static final int USERS_DISPLAY_TYPE = 1;
    /**
     * Page indexes follow the order fragments are added in updateDisplayType, and differ from the
     * display type values above.
     */
    private static final int USERS_PAGE = 0;
    private static final int YAPPS_PAGE = 1;
    private EditText searchText;
    private SYBaseListFragment yappsFragment;
    private SYBaseListFragment usersListFragment;
    private int displayType;
    private String query;
    private int searchType;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            query = getIntent().getStringExtra("search_query");
            // A missing search type falls back to the yapps type.
            searchType = getIntent().getIntExtra("search_type", YAPPS_DISPLAY_TYPE);
        }
        // The search runs at once for a given query, so the keyboard is kept hidden on open.
        if (query != null && !query.isEmpty()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        setContentView(R.layout.activity_search);
        ActivitySkin.defaultSystemBarTint(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        searchText = (EditText) findViewById(R.id.search_text);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });

        if (query != null && !query.isEmpty() ) {
            searchText.setText(query);
            doSearch();
            // Display type and page index are swapped: the users type 1 maps to page 0, and any
            // other value maps to page 1.
            if (searchType == USERS_DISPLAY_TYPE) {
                currentPage = USERS_PAGE;
            } else {
                currentPage = YAPPS_PAGE;
            }
            mViewPager.setCurrentItem(currentPage);
        }  else {
            // With no query, the pages are built from empty text, and currentPage is still 0, so
            // the people tab shows.
            updateDisplayType(searchType);
        }
    }

    @Override
    public void onBackPressed() {
        // yappsFragment is held as the base type, so it is checked before the cast; the first back
        // press only shrinks an enlarged image.
        if (yappsFragment != null && yappsFragment instanceof YappsListFragment &&
                ((YappsListFragment)yappsFragment).imageEnlarged()){

            ((YappsListFragment)yappsFragment).reshrinkImage();
        } else {
            super.onBackPressed();
        }
    }


    public void openProfile(View v) {
        if (v != null) {
            // The user id comes from the view's tag; a null view or tag opens nothing.
            String userId = (String) v.getTag();
            if (userId != null) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
            }
        }
    }

    private void doSearch() {
        try{
            // The tab is saved before the adapter is replaced, so the search keeps the user on the
            // same page.
            currentPage = mViewPager.getCurrentItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SYUIUtils.hideSoftKeyboard(this, searchText);
        // The stored displayType is passed back unchanged, so only the query taken from the box
        // differs.
        updateDisplayType(displayType);
    }


    /**
     * rebuilds the people and yapps pages for the current search text
     * @param displayType to update to
     */
    private void updateDisplayType(int displayType){
        this.displayType = displayType;
        String query = searchText.getText().toString();

        // Each call creates new fragment instances and drops the previous ones.
        yappsFragment = YappsListFragment.newInstance("search_yapp_stream",query);
        ((YappsListFragment) yappsFragment).setActive(true);

        usersListFragment = UsersListFragment.newInstance(1);
        // With empty text, the user fragment's arguments are left without a query.
        if(!query.isEmpty()){
            //set query for user fragment
            Bundle args = usersListFragment.getArguments();
            args.putString("search_query",query);
            usersListFragment.setArguments(args);
        }


        usersListFragment.setPageTitle("PEOPLE");
        yappsFragment.setPageTitle("YAPPS");

        List<SYBaseListFragment> fragments = new ArrayList<>();
        // Adding users first makes people page 0 and yapps page 1.
        fragments.add(usersListFragment);
        fragments.add(yappsFragment);

        mViewPager.setAdapter(new UserFragmentCollectionPagerAdapter(getSupportFragmentManager(), fragments));
        // The tabs are relinked after each new adapter so they match its pages.
        mTabLayout.setupWithViewPager(mViewPager);

        try {
            // This restores the page chosen in doSearch or onCreate on the fresh adapter.
            mViewPager.setCurrentItem(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }





}
