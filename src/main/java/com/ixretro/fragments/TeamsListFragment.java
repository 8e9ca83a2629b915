/*
 * Shows a list of Team entries in a mode picked by newInstance's list type: the sports hierarchy,
 * favorites, recents, or favorites and recents together. changeList pushes each shown list on
 * itemStack, orders it for the mode, adds navigation and curated rows in the favorite modes, and
 * refills the one adapter in place. back pops two levels and pushes the earlier one again. A
 * search pushes a results level that replaces any earlier one. While resumed, changes to topic
 * listener counts and listens make the adapter redraw.
 */
package com.ixretro.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.PagesInterface;
import com.ixretro.adapters.TeamArrayAdapter;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.SYHomeItem;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.TopicListenerCount;
import com.ixretro.api.models.User;
import com.ixretro.components.teams.Hierarchy;
import com.ixretro.components.teams.Recents;
import com.ixretro.core.CuratedTopics;
import com.ixretro.core.EmptyTeam;
import com.ixretro.core.RecentTeams;
import com.ixretro.core.SYNavItem;
import com.ixretro.core.SYState;
import com.ixretro.core.TeamHeader;
import com.ixretro.core.TopicListenerCounts;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TeamsListFragment extends SYBaseListFragment {


    public final static String TAG = TeamsListFragment.class.getSimpleName();
    private static final String BUNDLE_LISTYPE = "listtype";
    private static final String BUNDLE_IS_ONBOARDING = "is_onboarding";
    /**
     * LIST_TYPE_ALL sets both flags. LIST_TYPE_NONE, or any other value, sets neither, which
     * selects the hierarchy.
     */
    public static final String LIST_TYPE_ALL = "allTeams";
    public static final String LIST_TYPE_FAVORITE = "favoriteTeams";
    public static final String LIST_TYPE_RECENT = "recentTeams";
    public static final String LIST_TYPE_NONE = "noTeams";
    /**
     * Raw lists of visited levels. The last one is on screen.
     */
    private List<List<Team>> itemStack = new ArrayList<>();
    private TeamArrayAdapter mAdapter;
    private PagesInterface pagesInterface;
    private RelativeLayout backgroundLayout;
    private TextView emptyMessage;
    private boolean previousSearchResult;
    private boolean favoriteTeams;
    private boolean recentTeams;
    private boolean isSearching;
    private boolean hideAllFans;
    private boolean mIsOnboarding;
    /**
     * The pending retry of the hierarchy fetch, kept so that a new fetch can cancel it.
     */
    private Runnable r;
    private Handler handler = new Handler();
    /**
     * Index of the last inserted non-topic row. It is reset to -1 on each changeList, so the first
     * insert lands at 0.
     */
    private int lastNonTopicItemIndex = -1;

    private TopicListenerCounts.OnChangeListener mTopicListenerCountsOnChangeListener;
    private TopicListens.OnChangeListener mTopicListensOnChangeListener;

    public static TeamsListFragment newInstance(String listType, boolean isOnboarding) {
        TeamsListFragment fragment = new TeamsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_LISTYPE, listType);
        bundle.putBoolean(BUNDLE_IS_ONBOARDING, isOnboarding);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments neither flag is set, so the hierarchy is shown and onboarding is off.
        if (getArguments() != null) {
            String listType = getArguments().getString(BUNDLE_LISTYPE);
            if (LIST_TYPE_ALL.equals(listType)) {
                this.favoriteTeams = true;
                this.recentTeams = true;
            } else if (LIST_TYPE_FAVORITE.equals(listType)) {
                this.favoriteTeams = true;
            } else if (LIST_TYPE_RECENT.equals(listType)) {
                this.recentTeams = true;
            }
            mIsOnboarding = getArguments().getBoolean(BUNDLE_IS_ONBOARDING);
        }

        mTopicListenerCountsOnChangeListener = new TopicListenerCounts.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<TopicListenerCount> topicListenerCounts) {
                // Only redraws the rows. The list passed in is not used here.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRefreshFailure() {
            }
        };

        mTopicListensOnChangeListener = new TopicListens.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<String> topicIds) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRefreshFailure() {
            }
        };
    }

    /**
     * Needed for viewReady. Without it, becoming visible notifies no one.
     */
    public void setCallback(PagesInterface pi) {
        pagesInterface = pi;
    }

    public void setHideAllFans(boolean state) {
        this.hideAllFans = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_select, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // A fresh adapter on every activity creation, which changeList below then fills.
        mAdapter = new TeamArrayAdapter(getActivity(), new ArrayList<Team>(), mIsOnboarding);
        setListAdapter(mAdapter);
        emptyMessage = (TextView) getView().findViewById(R.id.empty_message);
        backgroundLayout = (RelativeLayout) getView().findViewById(R.id.background_layout);

        User user = UserState.getUser(getActivity());
        // Order matters. Both flags with a user give the combined list. Favorites alone need a
        // user. With no user, the ALL type falls to recents and the favorites type falls to the
        // hierarchy.
        if (user != null && favoriteTeams && recentTeams) {
            changeList(getCombinedFavoritesAndRecents(user));
        } else if (favoriteTeams && user != null) {
            changeList(user.getFavorites());
        } else if (recentTeams) {
            changeList(Recents.getAll(getActivity()));

        } else if (Hierarchy.getHierarchy() == null || Hierarchy.getHierarchy().size() == 0) {

            performSportsHierarchyRequest();

        } else {
            changeList(Hierarchy.getHierarchy());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered only while resumed and removed in onPause, so no redraws reach
        // a paused fragment.
        TopicListenerCounts.addOnChangeListener(mTopicListenerCountsOnChangeListener);
        TopicListens.addOnChangeListener(mTopicListensOnChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        TopicListenerCounts.removeOnChangeListener(mTopicListenerCountsOnChangeListener);
        TopicListens.removeOnChangeListener(mTopicListensOnChangeListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // viewReady fires only when the page becomes visible and a callback has been set.
        if (isVisibleToUser && pagesInterface != null) {
            pagesInterface.viewReady();
        }
    }

    /**
     * Builds a sectioned list. Recent teams that are not favorites go under a header, wrapped in
     * one RecentTeams entry. Then comes a "My Teams" header followed by sorted favorites, or by an
     * EmptyTeam row. With favorites [B, A] and recents [A, C], the result is [Recent header,
     * RecentTeams([C]), My Teams header, A, B].
     */
    public List<Team> getCombinedFavoritesAndRecents(User user) {
        List<Team> favTeams = user.getFavorites();
        List<Team> recentTeams = Recents.getAll(getActivity());
        List<Team> toShow = new ArrayList<>();

        if (recentTeams != null) {
            List<Team> newRecentList = new ArrayList<>();
            for (Team t : recentTeams) {
                if (!favTeams.contains(t)) {
                    newRecentList.add(t);
                }
            }
            // The recent section is left out when every recent team is also a favorite.
            if (newRecentList.size() > 0) {
                toShow.add(new TeamHeader("Recent Teams"));
                toShow.add(new RecentTeams(newRecentList));
            }
        }

        toShow.add(new TeamHeader("My Teams"));
        if (favTeams.size() > 0) {
            // A sorted copy, so the headers stay in place and the user's own list keeps its order.
            toShow.addAll(sortAndFilterListAlpha(new ArrayList<Team>(favTeams)));
        } else {
            toShow.add(new EmptyTeam());
        }
        return toShow;
    }


    public void changeList(List<Team> topics) {
        changeList(topics, false, false, null);
    }

    /**
     * Pushes the list, orders it for the mode, and refills the adapter. The adapter is cleared and
     * reused rather than replaced.
     */
    public void changeList(List<Team> topics, boolean isSearchResult, boolean andSearch, String newString) {

        if (backgroundLayout != null) {
            backgroundLayout.setVisibility(View.GONE);
        }

        // Replaces an earlier results level, so repeated searches keep a single one.
        if (isSearchResult) {
            if (previousSearchResult) {
                itemStack.remove(itemStack.size() - 1);
            }
        }

        itemStack.add(topics);

        if (isSearchResult) {
            previousSearchResult = true;
        }

        lastNonTopicItemIndex = -1;
        List<Team> sortedList = sortAndFilterList(topics, isSearchResult || andSearch);

        mAdapter.clear();
        mAdapter.addAll(sortedList);

        // In the favorite and recent modes, the adapter is never at root level. In the hierarchy,
        // only a single stacked level counts as root.
        if (favoriteTeams || recentTeams) {
            mAdapter.setRootLevel(false);
            mAdapter.setFavoritesAndRecents(true);
        } else {
            mAdapter.setRootLevel(itemStack.size() < 2);
            mAdapter.setFavoritesAndRecents(false);
        }

        // Curated topics are added only in the favorite modes, and only when all-fans rows are not
        // hidden.
        if (favoriteTeams && !hideAllFans) {

            List<CuratedTopic> curatedTopics = CuratedTopics.getAll(getContext());
            if (curatedTopics != null && mAdapter != null) {
                mAdapter.clearCuratedTopics();
                if (curatedTopics.size() > 0) {
                    // Curated entries with no topic are removed from the list that CuratedTopics
                    // returned, through its iterator.
                    Iterator<CuratedTopic> iterator = curatedTopics.iterator();
                    while (iterator.hasNext()) {
                        CuratedTopic curatedTopic = iterator.next();
                        if (curatedTopic.getTopic() == null) {
                            iterator.remove();
                        }
                    }
                    // Curated topics go right after the last non-topic row. With navigation and
                    // home rows at 0 and 1 they go at 2. In a search no rows are added, so they go
                    // at 0.
                    lastNonTopicItemIndex++;
                    mAdapter.addCuratedTopics(lastNonTopicItemIndex, curatedTopics);
                }
            }
        }

        LogUtils.i(TAG, "SYDataUtils updating list");
        mAdapter.notifyDataSetChanged();

        if (emptyMessage != null) {
            // Tests the list as passed in. The message text depends on the mode, and the
            // no-results text clears isSearching once shown.
            if (topics == null || topics.size() == 0) {
                emptyMessage.setVisibility(View.VISIBLE);
                if (isAdded()) {
                    if (favoriteTeams) {
                        emptyMessage.setText(getResources().getString(R.string.empty_my_teams));
                    } else if (recentTeams) {
                        emptyMessage.setText(getResources().getString(R.string.empty_recent_teams));
                    } else if (isSearching) {
                        isSearching = false;
                        emptyMessage.setText("No results were found.");
                    }
                }
            } else {
                emptyMessage.setVisibility(View.GONE);
                // A follow-up search on the restored list, as requested by back(true, text).
                if (andSearch && newString != null) {
                    searchByName(newString);
                }
            }
        }
    }

    public List<Team> back() {
        return back(false, null);
    }

    public List<Team> back(boolean andSearch, String searchText) {
        List<Team> list = null;
        // Needs two levels. It pops the top and the one below, then changeList pushes the lower
        // one again: [root, A, B] becomes [root, A].
        if (itemStack.size() > 1) {
            previousSearchResult = false;
            int itemIndex = itemStack.size() - 2;
            list = itemStack.get(itemIndex);
            itemStack.remove(itemIndex + 1);
            itemStack.remove(itemIndex);
            if (andSearch && searchText != null) {
                changeList(list, false, true, searchText);
            } else {
                changeList(list);
            }
        }
        return list;
    }

    /**
     * Favorite modes add navigation rows; favorites alone are also sorted by name. Recents are
     * sorted by name. The hierarchy puts favorites first, in their original order, then the rest,
     * dropping nulls.
     */
    private List<Team> sortAndFilterList(List<Team> topics, boolean isSearching) {
        if (favoriteTeams) {
            // The combined list is not sorted as a whole, as that would move its headers; its
            // favorites are sorted when it is built.
            if (!recentTeams) {
                topics = sortAndFilterListAlpha(topics);
            }
            // Inserts the rows into topics itself, not into a copy.
            addAllTeamsItem(topics, isSearching);
            return topics;
        } else if (recentTeams) {
            topics = sortAndFilterListAlpha(topics);
            return topics;
        } else {
            List<Team> favorites = new ArrayList<>();
            List<Team> theRest = new ArrayList<>();
            if (topics != null) {
                for (Team item : topics) {
                    if (item != null && SYState.isFavorite(item.getId(), getActivity())) {
                        favorites.add(item);
                    } else if (item != null) {
                        theRest.add(item);
                    }
                }
            }
            favorites.addAll(theRest);
            return favorites;
        }
    }

    /**
     * Advances the index, then inserts only if it lies inside the list. With three teams, the
     * inserts land at 0 and 1. With an empty list nothing is inserted, but the index still moves.
     */
    private void addNonTopicItem(List<Team> items, Team newItem) {
        lastNonTopicItemIndex++;
        if (lastNonTopicItemIndex < items.size()) {
            items.add(lastNonTopicItemIndex, newItem);
        }
    }

    /**
     * Outside a search, the navigation row, plus a home row unless all-fans is hidden, is added
     * unless the list already starts with a SYNavItem, so a list shown again gets no duplicates.
     * In a search, a leading SYNavItem is removed instead.
     */
    private void addAllTeamsItem(List<Team> teams, boolean isSearching) {
        if (teams != null) {
            if (!isSearching) {
                if (teams.size() == 0 || teams.get(0) == null || !(teams.get(0) instanceof SYNavItem)) {
                    addNonTopicItem(teams, new SYNavItem("Sports & Teams", R.drawable.ic_sport_general));
                    if (!hideAllFans) {
                        addNonTopicItem(teams, new SYHomeItem());
                    }
                }
            } else {
                if (teams.size() > 0) {
                    Team firstItem = teams.get(0);
                    if (firstItem instanceof SYNavItem) {
                        teams.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Sorts in place and returns the same list. A null team or null name compares equal to
     * anything.
     */
    private List<Team> sortAndFilterListAlpha(List<Team> topics) {
        if (topics != null && topics.size() > 0) {
            Comparator<Team> comparator = new Comparator<Team>() {
                @Override
                public int compare(Team object1, Team object2) {
                    if (object1 != null && object1.getName() != null && object2 != null && object2.getName() != null) {
                        return object1.getName().compareTo(object2.getName());
                    } else {
                        return 0;
                    }
                }
            };
            Collections.sort(topics, comparator);
        }
        return topics;
    }

    private void performSportsHierarchyRequest() {
        // Cancels any pending retry, so only one fetch loop runs.
        handler.removeCallbacks(r);

        Hierarchy.fetchHierarchy(new OnLoadedCallback<List<Team>>() {
            @Override
            public void onSuccess(List<Team> data) {
                backgroundLayout.setVisibility(View.GONE);
                changeList(data);
            }

            @Override
            public void onFailure() {

                // Retries every 500 ms while the fragment is added, until a fetch succeeds.
                if (isAdded()) {
                    r = new Runnable() {
                        @Override
                        public void run() {
                            performSportsHierarchyRequest();
                        }
                    };
                    handler.postDelayed(r, 500);
                }

            }
        });
    }

    /**
     * Asks the adapter for matches and pushes them as a search level, which sets the search flag
     * for the no-results message.
     */
    public void searchByName(String searchText) {
        if (mAdapter != null) {
            LogUtils.i(TAG, "Searching by query:" + searchText);
            isSearching = true;
            changeList(mAdapter.searchByName(searchText), true, false, null);
        }
    }

    public void clearSearch() {
        clearSearch(false, null);
    }

    /**
     * Pops only when the top level is a search. With andSearch, newSearch runs on the restored
     * level.
     */
    public void clearSearch(boolean andSearch, String newSearch) {
        isSearching = andSearch;
        if (previousSearchResult) {
            back(andSearch, newSearch);
        }
    }


}
