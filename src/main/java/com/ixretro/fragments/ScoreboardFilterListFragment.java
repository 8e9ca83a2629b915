/*
 * Shows a drill-down list of Topic entries for picking a scoreboard filter, keeping every visited
 * level on a stack of topic lists with a parallel stack of header names. A tap goes up a level,
 * hands a filter to the hosting activity through TopicInterface, or pushes the item's children as
 * a new level through changeList. back pops two levels and pushes the earlier one again, so every
 * screen is rebuilt the same way. A search pushes a "Search Results" level that replaces any
 * earlier search level, and clearSearch pops it. changeList updates the stacks at once and
 * attaches the new adapter later, on the UI thread.
 */
package com.ixretro.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.adapters.EventFilterArrayAdapter;
import com.ixretro.api.models.Topic;
import com.ixretro.helpers.ScoreboardFilter;
import com.ixretro.interfaces.TopicInterface;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activities containing this fragment MUST implement the {@link TopicInterface}
 * interface.
 */
public class ScoreboardFilterListFragment extends SYBaseListFragment {

    public final static String TAG = ScoreboardFilterListFragment.class.getSimpleName();
    /**
     * Set in onAttach. Used to push sub-filters, change the filter and ask for an events refresh.
     */
    private TopicInterface topicActivity;

    /**
     * Each entry is one level's raw list as it was passed in. The last entry is the level on
     * screen. The stack is also handed to each new adapter.
     */
    private List<List<Topic>> itemStack = new ArrayList<>();
    /**
     * Kept index for index with itemStack. Both stacks are pushed and popped together, so the
     * header at a given index names that level's list.
     */
    private List<String> headerStack = new ArrayList<>();
    private EventFilterArrayAdapter mAdapter;
    private TextView emptyMessage;

    /**
     * Set in changeList before the new level is pushed, so it is true only while one
     * level is on the stack.
     */
    private boolean isAtTop = true;
    /**
     * True while the top level is a search result. The next search replaces that level instead of
     * stacking on it, and back resets the flag.
     */
    private boolean previousSearchResult;

    private RelativeLayout breadcrumb;
    private TextView breadcrumbTxt;

    private boolean isSearching;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_filter, container, false);

        breadcrumb = (RelativeLayout) view.findViewById(R.id.breadcrumb);
        breadcrumbTxt = (TextView) view.findViewById(R.id.parent_name);
        // Hidden at first because the list starts at the root. A tap on it goes up one level.
        breadcrumb.setVisibility(View.GONE);
        breadcrumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a TopicInterface fails here, with the activity named in the
            // rethrown message.
            topicActivity = (TopicInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TopicInterface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emptyMessage = (TextView) getView().findViewById(R.id.empty_message);

        // The adapter is only created here if none exists. An adapter already built by changeList
        // is kept.
        if (mAdapter == null) {
            mAdapter = new EventFilterArrayAdapter(getActivity(), new ArrayList<Topic>());
            setListAdapter(mAdapter);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter holds the sorted, team-free copy of the level, so position indexes that copy
        // and not the raw list on itemStack.
        Topic topic = (Topic) getListAdapter().getItem(position);

        if (topic.isUpItem()) {
            back();

        } else if (topic.getName().equals("FAVORITES") || topic.isFilter()) {
            // Favorites or a filter item was clicked
            navigateToFilter(topic);
        } else if (topic.getChildren() != null) {
            // NCAA and soccer topics do not drill down. Their non-team children go to the activity
            // as sub-filters, and the topic itself becomes the current filter.
            if (ScoreboardFilter.isNCAA(topic) || ScoreboardFilter.isSoccer(topic)) {
                prepareNCAASubFilter(topic, topic.getChildren());
                // Set the current filter
                navigateToFilter(topic);
            } else {

                changeList(topic.getChildren(), topic.getName());
                breadcrumb.setVisibility(View.VISIBLE);
                breadcrumbTxt.setText(topic.getName());
            }
        } else {
            // A leaf topic still pushes a level, with an empty list, so the empty message shows
            // and back can return.
            changeList(new ArrayList<Topic>(), topic.getName());
            breadcrumb.setVisibility(View.VISIBLE);
            breadcrumbTxt.setText(topic.getName());
        }

    }

    /**
     * Collects the direct non-team children, each re-parented along with its subtree onto the
     * tapped topic, and hands them to the activity.
     */
    private void prepareNCAASubFilter(Topic parent, List<Topic> topics) {
        // Create a new array with the selected as the parent
        List<Topic> subFilters = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.isTeam()) {
                subFilters.add(setParentDeep(parent, t));
            }
        }
        // Set the filters in the Activity
        topicActivity.setSubFilters(subFilters);
    }

    /**
     * Sets the same parent on the topic and on every non-team descendant, so a whole subtree
     * points at the tapped topic. For example, a conference and its division under NCAA both get
     * NCAA. A team node is skipped along with its subtree. The Topic objects are changed in place,
     * and the same topic is returned.
     */
    private Topic setParentDeep(Topic parent, Topic topic) {
        if (!topic.isTeam()) {
            topic.setParent(parent);

            List<Topic> children = topic.getChildren();
            if (children != null && children.size() > 0) {
                for (Topic child : children) {
                    setParentDeep(parent, child);
                }
            }
        }

        return topic;
    }

    private void navigateToFilter(Topic filter) {
        topicActivity.changeFilter(filter, false);
    }

    /**
     * A plain push, with no search replacement and no follow-up search.
     */
    public void changeList(List<Topic> topics, String parent) {
        changeList(topics, parent, false, false, null);
    }

    /**
     * With isSearchResult the new list replaces an earlier search level. With andSearch and
     * newString, a search runs on the new level once it is attached.
     */
    public void changeList(final List<Topic> topics, final String parent, final boolean isSearchResult, final boolean andSearch, final String newString) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (isSearchResult) {
                    // Drops the earlier results level, so repeated searches keep a single one:
                    // [root, A, results1] becomes [root, A, results2].
                    if (previousSearchResult) {
                        itemStack.remove(itemStack.size() - 1);
                        headerStack.remove(headerStack.size() - 1);
                    }
                }

                // Worked out before the push. An empty stack means the level being pushed is the
                // root.
                if (itemStack.size() == 0) {
                    isAtTop = true;
                } else {
                    isAtTop = false;
                }
                itemStack.add(topics);
                headerStack.add(parent);

                if (isSearchResult) {
                    previousSearchResult = true;
                }

                // The adapter is built here and only attached in onPostExecute.
                mAdapter = new EventFilterArrayAdapter(getActivity(), sortAndFilterList(topics), itemStack);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Nothing runs off the UI thread. The task only orders the pre and post steps.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread, after onPreExecute has pushed the level.
                setListAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                try {
                    // The breadcrumb is only hidden here. onListItemClick shows it for deeper
                    // levels.
                    if (isAtTop) {
                        breadcrumb.setVisibility(View.GONE);
                    }
                    // Tests the list as passed in, not the filtered list the adapter shows.
                    if (topics == null || topics.size() == 0) {
                        emptyMessage.setVisibility(View.VISIBLE);
                    } else {
                        emptyMessage.setVisibility(View.GONE);
                        // Used by back(true, text), so a new search text runs against the level
                        // that was just restored.
                        if (andSearch && newString != null) {
                            searchByName(newString);
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        };
        // The stacks are changed on the calling thread in onPreExecute, and the serial executor
        // keeps the onPostExecute calls in the order of the changeList calls.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    public List<Topic> back() {
        return back(false, null);
    }

    public List<Topic> back(boolean andSearch, String searchText) {

        List<Topic> list = null;
        // Needs at least two levels. At the root nothing changes and null is returned.
        if (itemStack.size() > 1) {
            previousSearchResult = false;
            // Pops the top level and the one below it, then changeList pushes the lower one again,
            // which rebuilds its adapter and works out isAtTop afresh. With [root, A, B],
            // itemIndex is 1 and list is A. The stack becomes [root], then [root, A].
            int itemIndex = itemStack.size() - 2;
            list = itemStack.get(itemIndex);
            // The higher index is removed first, so the lower index still points at the same
            // element.
            itemStack.remove(itemIndex + 1);
            itemStack.remove(itemIndex);
            int headerIndex = headerStack.size() - 2;
            String newHeader = headerStack.get(headerIndex);
            // Set now, since the pushed level only updates the breadcrumb's visibility, not its
            // text.
            breadcrumbTxt.setText(newHeader);
            headerStack.remove(headerIndex + 1);
            headerStack.remove(headerIndex);
            if (andSearch && searchText != null) {
                changeList(list, newHeader, false, true, searchText);
            } else {
                changeList(list, newHeader, false, false, null);
            }
            // The host refreshes its events after each step up.
            topicActivity.forceEventsFilterUpdate();
        }
        return list;
    }

    public void goToTop() {
        // isAtTop is updated as soon as each back() call pushes its level, so this loop ends at
        // the top level.
        while (!isAtTop) {
            back();
        }
    }

    /**
     * Drops nulls and teams, then sorts by name. The stacked raw list stays as it was.
     */
    private List<Topic> sortAndFilterList(List<Topic> topics) {
        topics = filterList(topics);
        return this.sortListAlpha(topics);
    }

    private List<Topic> filterList(List<Topic> topics) {
        // A new list, so the sort that follows does not reorder the list kept on itemStack.
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (t != null && !t.isTeam()) {
                list.add(t);
            }
        }
        return list;
    }

    private List<Topic> sortListAlpha(List<Topic> topics) {
        if (topics != null && topics.size() > 0) {
            Collections.sort(topics, new Comparator<Topic>() {
                @Override
                public int compare(Topic object1, Topic object2) {
                    // A null topic or null name compares equal to anything, so such entries do not
                    // throw.
                    if (object1 != null && object1.getName() != null && object2 != null && object2.getName() != null) {
                        return object1.getName().compareTo(object2.getName());
                    } else {
                        return 0;
                    }
                }
            });
        }
        return topics;
    }

    public boolean isAtTop() {
        return isAtTop;
    }

    /**
     * Replaces the adapter's rows without touching either stack.
     */
    public void setTopics(List<Topic> topics) {
        mAdapter.replaceAll(topics);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the current adapter for matches and pushes them as a search level, replacing any
     * earlier search level.
     */
    public void searchByName(String searchText) {
        if (mAdapter != null) {
            isSearching = true;
            changeList(mAdapter.searchByName(searchText), "Search Results", true, false, null);
        }
    }

    public void clearSearch() {
        clearSearch(false, null);
    }

    /**
     * Pops only when the top level is a search. With andSearch, newSearch then runs on the
     * restored level.
     */
    public void clearSearch(boolean andSearch, String newSearch) {
        isSearching = andSearch;
        if (previousSearchResult) {
            back(andSearch, newSearch);
        }
    }
}
