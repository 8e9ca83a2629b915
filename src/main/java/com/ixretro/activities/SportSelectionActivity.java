/*
 * Lets the user browse teams and sports in one of three TeamsListFragment lists (favorites,
 * recents or the full team list), which are swapped into R.id.fragment_content, searched from the
 * action bar, and used to return a picked stream Team to the caller under "sy_item_selected".
 * setFragment chooses the list from intent extras. When those extras are absent it shows favorites
 * if the user has any favorites or recents. Each set*ItemsListener attaches click handling to its
 * fragment's ListView once the transaction has run, and onResume attaches them again.
 * shouldBackToAll records that the user moved from favorites into the full list, so that back
 * returns to favorites instead of finishing.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.ActivitySkin;
import com.ixretro.MainActivity;
import com.ixretro.adapters.TeamArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.components.stream.StreamConstants;
import com.ixretro.components.teams.Recents;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.EmptyTeam;
import com.ixretro.core.RecentTeams;
import com.ixretro.core.SYNavItem;
import com.ixretro.core.SYState;
import com.ixretro.core.TeamHeader;
import com.ixretro.core.TopicListenerCounts;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.fragments.TeamsListFragment;
import com.ixretro.ui.Dialogs;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import org.apache.commons.lang3.StringUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lets the user pick a team or sport and returns the selection to the caller
 */
public class SportSelectionActivity extends SYBaseActivity implements TeamArrayAdapter.OnRecentTeamClickListener {

    private static final String TAG = SportSelectionActivity.class.getSimpleName();

    /**
     * The fragments are cached and reused across setFragment calls, so each list keeps its
     * contents when the screen switches between them.
     */
    private TeamsListFragment favoriteListFragment;
    private TeamsListFragment recentListFragment;
    private TeamsListFragment teamListFragment;

    /**
     * Set when the favorites list starts another selector to add teams; onResume then rebuilds the
     * favorites list and clears the flag.
     */
    private boolean favoritesNeedRefresh = false;
    private Menu mMenu;
    private SearchView mSearchView;
    /**
     * Controls whether the "no team" menu item is visible and whether the search view starts
     * iconified.
     */
    private boolean mShowNoTeam;

    boolean mIsOnboarding;
    boolean hideAllFans;
    /**
     * favoriteTeams and recentTeams are recomputed on every setFragment call, and they decide
     * which list a search or clear acts on.
     */
    boolean favoriteTeams;
    boolean recentTeams;


    /**
     * When null, the search hint falls back to "Enter Team".
     */
    private String customQueryPlaceholder = null;
    private boolean shouldBackToAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sport_selection);
        ActivitySkin.defaultSystemBarTint(this);

        // These extras are read before setFragment because the fragments are created with
        // mIsOnboarding and hideAllFans.
        mIsOnboarding = getIntent().getBooleanExtra("sport_selector_onboarding", false);
        customQueryPlaceholder = getIntent().getStringExtra("query_placeholder");
        hideAllFans = getIntent().getBooleanExtra("hide_all_fans", false);
        mShowNoTeam = getIntent().getBooleanExtra("sport_selector_show_no_team", false);
        boolean changingStream = getIntent().getBooleanExtra("sport_selector_changing_stream", false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setFragment(getIntent());

        // The subscription pass runs only while "team_notifications_tip_shown" is still false.
        if (changingStream && !Preferences.getSharedPreferences(this).getBoolean("team_notifications_tip_shown", false)){
            // listen to every favorite team that isn't listened to yet
            User user = UserState.getUser(this);
            if (user != null) {
                for (Team t : user.getFavorites()) {
                    // Teams already in TopicListens are skipped, and a successful call adds the id
                    // so the local set matches the server; on failure the id is not added.
                    if (!TopicListens.contains(t.getId())) {
                        SYState
                            .trackEvent(this, "TeamNotifications",
                                "Enabled", t.getId());
                    RestClient.getApiService()
                        .listenToTopic(UserState.getAccessToken(this), t.getId(),
                            new retrofit.Callback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    TopicListens.add(t.getId());
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                }
                            });
                }
            }

        }
        // Shows a dialog with a custom header explaining team notifications, then stores the flag
        // so the subscription step is skipped on later opens.
        View header = getLayoutInflater().inflate(R.layout.alertdialog_icon_title, null);
        ((TextView)header.findViewById(R.id.hdr_text)).setText(R.string.team_notification_headline);
            new AlertDialog.Builder(this)
                    .setCustomTitle(header)
                    .setMessage(R.string.team_notification)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            Preferences.getEditor(this).putBoolean("team_notifications_tip_shown", true).apply();
        }
        // Refreshes the listened-topic set and the listener counts each time the screen is
        // created.
        TopicListens.refresh(this);
        TopicListenerCounts.refresh(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setFragment uses the new intent directly; getIntent() still returns the original intent,
        // which is where selections are later stored.
        setFragment(intent);
        super.onNewIntent(intent);
    }

    private void setFragment(Intent intent) {
        // The try sets this value; when the user or the favorites list is null, the
        // NullPointerException makes it false.
        boolean favoritesOrRecentsToShow = true;

        try {
            favoritesOrRecentsToShow = UserState.getUser(this).getFavorites().size() > 0 || Recents.getAll(this).size() > 0;
        }
        catch (NullPointerException e) {
            favoritesOrRecentsToShow = false;
        }

        // For example, a user with no favorites and two recents gets true, so both flags default
        // to true and the combined favorites view is shown.
        favoriteTeams = intent.getBooleanExtra("sport_favorite_teams", favoritesOrRecentsToShow);
        recentTeams = intent.getBooleanExtra("sport_recent_teams", favoritesOrRecentsToShow);

        // Rebuilds the options menu after the mode flags change.
        invalidateOptionsMenu();

        FragmentManager fm = getSupportFragmentManager();
        // Both lists active: favorites is built in "allTeams" mode, and the full list is prepared
        // early so a search can swap it in.
        if (favoriteTeams && recentTeams){
            getSupportActionBar().setTitle("Teams");
            if(favoriteListFragment == null){
                favoriteListFragment = TeamsListFragment.newInstance("allTeams", mIsOnboarding);
                favoriteListFragment.setHideAllFans(hideAllFans);
            }

            if(teamListFragment == null){
                teamListFragment = TeamsListFragment.newInstance("noTeams", mIsOnboarding);
                teamListFragment.setHideAllFans(hideAllFans);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_content, favoriteListFragment);
            ft.commit();
            // Running the transaction now creates the fragment's view, which the listener setter
            // needs in order to reach its ListView.
            fm.executePendingTransactions();
            setFavoriteItemsListener();
        }
        else if(favoriteTeams){
            getSupportActionBar().setTitle("Teams");
            if(favoriteListFragment == null){
                favoriteListFragment = TeamsListFragment.newInstance("favoriteTeams", mIsOnboarding);
                favoriteListFragment.setHideAllFans(hideAllFans);
            }

            if(teamListFragment == null){
                teamListFragment = TeamsListFragment.newInstance("noTeams", mIsOnboarding);
                teamListFragment.setHideAllFans(hideAllFans);
            }
            // An IllegalStateException, such as one from committing after state is saved, is
            // ignored; attaching the listener is still attempted.
            try {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_content, favoriteListFragment);
                ft.commit();
                fm.executePendingTransactions();
            }
            catch(IllegalStateException e){
            }
            setFavoriteItemsListener();
        }
        else if(recentTeams){
            getSupportActionBar().setTitle("Recent Teams");
            if(recentListFragment == null){
                recentListFragment = TeamsListFragment.newInstance("recentTeams", mIsOnboarding);
                recentListFragment.setHideAllFans(hideAllFans);
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_content, recentListFragment);
            ft.commit();
            fm.executePendingTransactions();
            setRecentItemsListener();
        }
        else{
            getSupportActionBar().setTitle("Select Sport");
            // shouldBackToAll forces a fresh full list, so children the user drilled into earlier
            // are discarded.
            if(teamListFragment == null || shouldBackToAll){
                teamListFragment = TeamsListFragment.newInstance("noTeams", mIsOnboarding);
                teamListFragment.setHideAllFans(hideAllFans);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_content, teamListFragment);
            ft.commit();
            fm.executePendingTransactions();
            setTeamItemsListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached again on every resume; each setter returns quietly when its
        // fragment has no list view.
        if(teamListFragment != null)
            setTeamItemsListener();

        if(favoriteListFragment != null)
            setFavoriteItemsListener();

        if(recentListFragment != null)
            setRecentItemsListener();

        // reload the favorites after returning from adding teams
        if(favoritesNeedRefresh) {
            // favoriteListFragment is dereferenced directly here, so this relies on the flag being
            // set only while a favorites fragment exists.
            favoriteListFragment.changeList(favoriteListFragment.getCombinedFavoritesAndRecents(UserState.getUser(this)));
            favoritesNeedRefresh = false;
        }
    }

    /**
     * Drills into a team's children by replacing the full list's contents and retitling the bar,
     * even when the click came from another list.
     */
    protected void changeList(List<Team> childLevelList){
        updateHeaderTitle(childLevelList);
        if(teamListFragment != null)
            teamListFragment.changeList(childLevelList);
    }



    /**
     * Order of precedence: recents first, then favorites, then the full list; on the favorites
     * path the search runs over all teams and that list is swapped onto the screen.
     */
    private void doSearch(String query){
        if(recentTeams && recentListFragment != null) {
            recentListFragment.searchByName(query);
        } else if(favoriteTeams && favoriteListFragment != null){
            if (teamListFragment != null) {
                teamListFragment.searchByName(query);
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_content, teamListFragment);
                    ft.commit();
                    fm.executePendingTransactions();
                } catch (IllegalStateException ise) {
                    LogUtils.e(TAG, "IllegalState when trying to search all teams!");
                }
                setTeamItemsListener();
            } else {
                favoriteListFragment.searchByName(query);
            }
        } else {
            if (teamListFragment != null) {
                teamListFragment.searchByName(query);
            }
        }
    }

    /**
     * clear is true when the query got shorter and false when it was emptied; only the false case
     * on the favorites path swaps the favorites list back onto the screen.
     */
    private void clearSearch(boolean clear, String query) {
        if(recentTeams && recentListFragment != null) {
            recentListFragment.clearSearch(clear, query);
        } else if(favoriteTeams && favoriteListFragment != null){
            if(teamListFragment != null) {
                teamListFragment.clearSearch(clear, query);
            } else {
                favoriteListFragment.clearSearch(clear, query);
            }
            if (!clear) {
                FragmentManager fm = getSupportFragmentManager();
                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_content, favoriteListFragment);
                    ft.commit();
                    fm.executePendingTransactions();
                } catch (IllegalStateException ise) {
                    LogUtils.e(TAG, "IllegalState when trying to return to favoriteListFragment!");
                }
                setFavoriteItemsListener();
            }
        } else {
            if(teamListFragment != null) {
                teamListFragment.clearSearch(clear, query);
            }
        }
    }

    /**
     * lastText holds the previous query. "Lake" then "Lak" is shorter, so it calls
     * clearSearch(true, "Lak"); "Lak" then "Lake" calls doSearch("Lake"); an empty query calls
     * clearSearch(false, null) and resets lastText.
     */
    final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        String lastText;
        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText == null || newText.length() <= 0) {
                clearSearch(false, null);
                lastText = null;
            }
            else {
                if(lastText != null && newText.length() < lastText.length()) {
                    clearSearch(true, newText);
                } else {
                    doSearch(newText);
                }
                lastText = newText;
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting an empty or null query does nothing.
            if(query != null && query.length() > 0) {
                doSearch(query);

            }
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mMenu = menu;

        getMenuInflater().inflate(R.menu.sport_selection_activity, menu);

        // The item is shown only when the caller asked for it with "sport_selector_show_no_team".
        menu.findItem(R.id.menu_no_team).setVisible(mShowNoTeam);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setQueryHint(customQueryPlaceholder != null ? customQueryPlaceholder : "Enter Team");
        // The search view is iconified by default only in no-team mode, and goUp checks this to
        // collapse an open search before leaving.
        mSearchView.setIconifiedByDefault(mShowNoTeam);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goUp();
                break;
            case R.id.menu_done:
                // Done returns RESULT_OK with no data intent.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.menu_no_team:
                // Builds a placeholder Team with StreamConstants.NO_TOPIC_ID and the "no team"
                // label, and returns it as the selection.
                Team no_team = new Team(StreamConstants.NO_TOPIC_ID, getString(R.string.no_team));
                no_team.setShort_name(getString(R.string.no_team));
                Intent intentNT = new Intent();
                intentNT.putExtra("sy_item_selected", no_team);
                setResult(RESULT_OK, intentNT);
                finish();
                break;

        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through goUp so an open search or drill-down is handled first.
        goUp();
    }

    @Override
    public void finish(){
        // Every selection path ends in finish, so the keyboard is hidden here in one place.
        SYUIUtils.hideSoftKeyboard(this, mSearchView);
        super.finish();
    }

    private void goUp(){
        // If the search view is expanded, back only collapses it.
        if (mSearchView.isIconfiedByDefault() && !mSearchView.isIconified()){
            mSearchView.setIconified(true);
        } else {
            // This intent carries only the favorites flag; the recents flag falls back to
            // favoritesOrRecentsToShow, so a user with favorites returns to the combined favorites
            // view.
            if (shouldBackToAll){
                Intent intent = new Intent(this, SportSelectionActivity.class);
                intent.putExtra("sport_favorite_teams", true);
                setFragment(intent);
                shouldBackToAll = false;
            } else {
                setResult(RESULT_CANCELED);
                // super.onBackPressed is called directly because this class's onBackPressed routes
                // to goUp.
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets the title to "Select " plus the capitalized type of the first child; an empty or null
     * list leaves the title as it is.
     */
    private void updateHeaderTitle(List<Team> children) {
        try {
            if(children != null && children.size() > 0){
                getSupportActionBar().setTitle("Select " + StringUtils.capitalize(children.get(0).getType()));
            }
        }
        catch(NullPointerException npe){
        }
    }

    private void setTeamItemsListener() {

        final ListView lv;
        try {
            // A fragment that is not added has no list view, so the method returns without
            // attaching anything.
            if (teamListFragment.isAdded()) {
                lv = teamListFragment.getListView();
            } else {
                lv = null;
            }
            if (lv == null) {
                return;
            }
        }
        catch(Exception e){
            return;
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Team team = (Team) teamListFragment.getListAdapter().getItem(position);
                LogUtils.i(TAG, "onClick dawg: " + team.getClass().getSimpleName());

                // Stream items are selectable; during onboarding a click toggles the favorite
                // instead of returning the item.
                if (team.isStream()){
                    if (mIsOnboarding) {
                        view.findViewById(R.id.favorite_toggle).performClick();
                    } else {
                        getIntent().putExtra("sy_item_selected", team);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                } else if (team instanceof EmptyTeam) {

                    // Switches this activity in place to the full list and sets shouldBackToAll so
                    // back returns to favorites.
                    Intent i = new Intent(SportSelectionActivity.this, SportSelectionActivity.class);
                    i.putExtra("sport_selector_onboarding", true);
                    i.putExtra("sport_favorite_teams", false);
                    i.putExtra("sport_recent_teams", false);
                    shouldBackToAll = true;
                    onNewIntent(i);
                } else if (team instanceof SYNavItem) {
                    return;
                } else if(team instanceof CuratedTopic){
                    // Curated entries open a topic in MainActivity, show a picker for an event's
                    // first two resources (nothing for an event with fewer than two), or start a
                    // search of type 0.
                    if (((CuratedTopic) team).getTopic() != null) {
                        Intent intent = new Intent(SportSelectionActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("sy_item", ((CuratedTopic) team).getTopic());
                        startActivity(intent);
                    } else if (((CuratedTopic) team).getEvent() != null){
                        List<Team> resources = ((CuratedTopic) team).getEvent().getResources();
                        if (resources.size() >= 2) {
                            Dialogs.createTeamPicker(SportSelectionActivity.this, resources.get(0), resources.get(1)).show();
                        }
                    } else if (((CuratedTopic)team).getSearch() != null) {
                        Intent goTo = new Intent(SportSelectionActivity.this, SearchActivity.class);
                        goTo.putExtra("search_query", ((CuratedTopic)team).getSearch());
                        goTo.putExtra("search_type", 0);
                        startActivity(goTo);
                    }
                } else if(team instanceof TeamHeader || team instanceof RecentTeams){
                    return;
                } else {
                    // Any other item drills into its children, or into an empty list when it has
                    // none, and clears shouldBackToAll.
                    shouldBackToAll = false;
                    if (team.getChildren() != null) {
                        changeList(team.getChildren());
                    } else {
                        changeList(new ArrayList<>());
                    }
                }
            }
        });

        // A cache color hint of 0 makes the hint transparent.
        lv.setCacheColorHint(0);
    }

    private void setFavoriteItemsListener() {

        ListView favlv;
        try {
            favlv = favoriteListFragment.getListView();
            if (favlv == null) {
                return;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }
        favlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Team team = (Team) favoriteListFragment.getListAdapter().getItem(position);

                if(team.isStream()){
                    if (mIsOnboarding) {
                        view.findViewById(R.id.favorite_toggle).performClick();
                    } else {
                        getIntent().putExtra("sy_item_selected", team);

                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
                else if (team instanceof EmptyTeam) {
                    // Here EmptyTeam starts a separate selector activity, and favoritesNeedRefresh
                    // makes onResume rebuild favorites when the user comes back.
                    Intent i = new Intent(SportSelectionActivity.this, SportSelectionActivity.class);
                    i.putExtra("sport_selector_onboarding", true);
                    i.putExtra("sport_favorite_teams", false);
                    i.putExtra("sport_recent_teams", false);
                    startActivity(i);
                    favoritesNeedRefresh = true;
                }
                else if (team instanceof SYNavItem) {
                    // A nav item switches this activity to the full list in place and sets
                    // shouldBackToAll so back returns to favorites.
                    Intent i = new Intent(SportSelectionActivity.this, SportSelectionActivity.class);
                    i.putExtra("sport_favorite_teams", false);
                    i.putExtra("sport_recent_teams", false);
                    shouldBackToAll = true;

                    onNewIntent(i);
                }
                else if(team instanceof CuratedTopic){
                    if(((CuratedTopic) team).getTopic() != null) {
                        Intent intent = new Intent(SportSelectionActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("sy_item", ((CuratedTopic) team).getTopic());

                        startActivity(intent);
                    } else if (((CuratedTopic) team).getEvent() != null){
                        List<Team> resources = ((CuratedTopic) team).getEvent().getResources();
                        if (resources.size() >= 2) {
                            Dialogs.createTeamPicker(SportSelectionActivity.this, resources.get(0), resources.get(1)).show();
                        }
                    } else if (((CuratedTopic)team).getSearch() != null) {
                        Intent goTo = new Intent(SportSelectionActivity.this, SearchActivity.class);
                        goTo.putExtra("search_query", ((CuratedTopic)team).getSearch());
                        goTo.putExtra("search_type", 0);
                        startActivity(goTo);
                    }
                } else if(team instanceof TeamHeader || team instanceof RecentTeams){
                    // headers are not selectable
                } else {
                    List<Team> children = team.getChildren();

                    // Unlike the full list, the favorites list only drills down when there are
                    // children; otherwise the click does nothing.
                    if (children != null && children.size() > 0) {
                        changeList(children);
                    }
                }
            }
        });

        favlv.setCacheColorHint(0);
    }

    private void setRecentItemsListener() {

        ListView favlv;
        try {
            favlv = recentListFragment.getListView();
            if (favlv == null) {
                return;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }
        favlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Team team = (Team) recentListFragment.getListAdapter().getItem(position);

                if(team.isStream()){
                    if (mIsOnboarding) {
                        view.findViewById(R.id.favorite_toggle).performClick();
                    } else {
                        getIntent().putExtra("sy_item_selected", team);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
                else{
                    // Children are passed as they are, so null reaches changeList, whose title
                    // update skips null.
                    changeList(team.getChildren());
                }
            }
        });

        favlv.setCacheColorHint(0);
    }

    @Override
    public void onRecentTeamClicked(Team team) {
        getIntent().putExtra("sy_item_selected", team);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
