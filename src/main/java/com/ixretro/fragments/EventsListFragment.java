/*
 * Shows a pull-to-refresh list of scheduled events, filtered by a day tab and by a topic filter
 * chosen in the host activity. onActivityCreated starts two network requests: events through
 * RoboSpice and filter topics through Retrofit. Event results are stored in loadedEvents, merged
 * and organized on a worker thread into the shared ScoreboardFilter, and then cut down by
 * filterData to the selected date and topic before they fill the adapter. The event and filter
 * listeners reschedule themselves through one Handler, using the runnables r and eventFilterR, and
 * onPause cancels both. Three date buttons carry Date tags, and a tap on one filters again in the
 * background. The host must implement TopicInterface and may implement ISYEventReceiver to hear
 * refresh and load events.
 */
package com.ixretro.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.ixretro.adapters.EventArrayAdapter;
import com.ixretro.adapters.FilterMenuAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.Topic;
import com.ixretro.core.CheckIns;
import com.ixretro.core.ISYEventReceiver;
import com.ixretro.core.SYAppEvent;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.ScoreboardFilter;
import com.ixretro.interfaces.TopicInterface;
import com.ixretro.models.helpers.SYTopicHelpers;
import com.ixretro.requests.EventsRequest;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Relies on two host interfaces: TopicInterface is required and checked in onAttach, while
 * ISYEventReceiver is optional and tested with instanceof before each notification.
 */
public class EventsListFragment extends SYBaseListFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = EventsListFragment.class.getSimpleName();

    /**
     * Counts consecutive failed event requests. A successful result sets it back to 0 in
     * handleEventsResults, and so does the fourth failure in a row after it shows its toast.
     */
    private int failCounter;

    /**
     * Bound to the looper of the thread that constructs the fragment. Every delayed refresh and
     * retry in this class is posted here, which lets onPause cancel them all with one call.
     */
    private Handler handler = new Handler();
    /**
     * Holds the single pending event refresh. Every place that schedules one first removes the
     * previous r, so a new schedule replaces the old one instead of adding to it.
     */
    private Runnable r;
    /**
     * Holds the pending filter-request retry and is replaced in the same way as r, so repeated
     * failures still leave only one retry queued.
     */
    private Runnable eventFilterR;

    /**
     * Thirty seconds. It is used as the delay between successful refreshes, as the longer wait
     * after the fourth consecutive failure, and as the cache duration in the two-argument
     * performEventRequest.
     */
    public static final long EVENTS_REFRESH_INTERVAL = 30000;

    /**
     * 30,000 ms, the cache age that doUpdate accepts unless pull-to-refresh replaces it with -1.
     */
    public static final long EVENT_CACHE_DURATION = 1000 * 30;

    /**
     * Evaluates to 1: ceil(1.5) is 2, minus 1. Tab 1 is labelled "Today"; tabs 0 and 2 are dated
     * one day before and one day after.
     */
    public static final int TODAY_INDEX = (int) Math.ceil(1.5) - 1;

    /**
     * The tab before today. TODAY_TAB_INDEX counts past DAYS_TO_DISPLAY, so its "date_N_btn" view
     * is absent; setSelectedDateFilter swallows the resulting null.
     */
    public static final int YESTERDAY_TAB_INDEX = 0;
    public static final int TODAY_TAB_INDEX = 3;

    public static final int EVENT_FULL_REFRESH = 0;
    public static final int EVENT_STATE_REFRESH = 1;

    /**
     * Argument key that onCreate reads into streamType.
     */
    public static final String KEY_STREAM_TYPE = "streamType";

    /**
     * Number of date buttons, looked up by name as date_0_btn through date_2_btn.
     */
    public static final int DAYS_TO_DISPLAY = 3;

    /**
     * Retry delay after each of the first three consecutive event request failures.
     */
    public static final long EVENTS_FAILED_REFRESH_INTERVAL = 1000 * 3;

    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours. doUpdate passes it to
     * SYState.shouldDoFullEventRefresh to decide when a periodic update becomes a full refresh.
     */
    public static final long FULL_REFRESH_INTERVAL = 1000 * 60 * 60 * 3;

    /**
     * Values for streamType, which handleEventsResults passes to
     * filterAndOrganizeEventsByCategory. When the argument is absent the int field stays 0, which
     * is ALL_STREAM_TYPE.
     */
    public static final int ALL_STREAM_TYPE = 0;
    public static final int FRIENDS_STREAM_TYPE = 1;
    public static final int MY_TEAMS_STREAM_TYPE = 2;
    public static final int TEAM_STREAM_TYPE = 3;


    private RelativeLayout breadcrumb;
    private TextView breadcrumbTxt;

    private EventArrayAdapter mAdapter;

    /**
     * Kept as the same list object the caller passed to setSubFilters. The spinner listener
     * appends to it, so the caller's list grows as well.
     */
    private List<Topic> subFilters;

    private LinearLayout dateFilterLayout;
    private HorizontalScrollView dateFilterScrollView;

    /**
     * True only for the duration of activate(). It makes setupDateFilterTabs rebuild the tabs and
     * restore the last selection even when the day has not changed.
     */
    private boolean isActivating = false;

    private Spinner ncaaFilterSpinner;
    private ImageView subfilterSpinnerTrigger;

    /**
     * The day the tabs were last built for. It starts null, and setupDateFilterTabs sets it to now
     * whenever SYUtils.isSameDay reports that it is not today.
     */
    private Date currentDay;

    /**
     * Separates the first tab setup, which selects Today, from a later day rollover, which selects
     * tab 0 and sets filtersReinited.
     */
    private boolean dateFiltersInitialized;

    /**
     * Set on a day rollover. While it is true, each setupDateFilterTabs call runs
     * setSelectedFilterIndex, which moves the selection to Today once it is no longer before 10am
     * and then clears this flag.
     */
    private boolean filtersReinited;

    /**
     * Last index given to setSelectedDateFilter, where -1 means none yet. activate() reselects it.
     */
    private int dateSelectedIdx = -1;

    private SwipeRefreshLayout swipeRefreshLayout;

    private int streamType;

    private TopicInterface topicActivity;

    /**
     * Shared state for the whole fragment: the organized and chronological event lists, the
     * selected date and topic, and per-filter game counts. It is created in onActivityCreated and
     * is read and written from both the main thread and AsyncTask workers.
     */
    private ScoreboardFilter eventsFilter;

    /**
     * Top-level filter topics from the filter request, assigned in setupEventFilterAdapter. While
     * it is null or empty, event processing and doDateFilter request the filters again.
     */
    private Topic[] baseTopicFilters;

    /**
     * Last array delivered by onRequestSuccess, including an empty one.
     * processEventsWithLoadedFilters reads it at run time rather than capturing it, so a later
     * response replaces what a pending task will process.
     */
    private Event[] loadedEvents;
    /**
     * Whether loadedEvents came from an active-only request. If so, handleEventsResults merges
     * those events into the existing list instead of replacing it.
     */
    private boolean eventsActive;
    /**
     * Becomes true only when a filter response arrives after events are loaded. Until then every
     * filter success schedules another filter request one second later.
     */
    private boolean eventFiltersLoaded = false;
    /**
     * Makes sure topicActivity.changeList is called only for the first built filter list; later
     * builds only go through setTopics.
     */
    private boolean eventFiltersInitiallyPopulated = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments Bundle. getArguments() returns null for a fragment created without
        // one, and this line would then throw.
        if (getArguments().containsKey(KEY_STREAM_TYPE)) {
            streamType = getArguments().getInt(KEY_STREAM_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup layout = (ViewGroup) view;

        breadcrumbTxt = (TextView) view.findViewById(R.id.parent_name);

        breadcrumb = (RelativeLayout) view.findViewById(R.id.breadcrumb);

        ncaaFilterSpinner = (Spinner) view.findViewById(R.id.filter_sub_filter);
        subfilterSpinnerTrigger = (ImageView) view.findViewById(R.id.filter_sub_filter_button);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A swipe calls onRefresh, which forces a full refresh that ignores the cache.
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(R.color.selected_green);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The rethrown exception names the host activity. Its TopicInterface methods changeFilter,
        // changeList, setTopics and scoreboardFilterAtTop are called later without further checks.
        try {
            topicActivity = (TopicInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TopicInterface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up here rather than in onViewCreated, but getView() is already non-null because
        // onActivityCreated runs after the view is created.
        dateFilterScrollView = (HorizontalScrollView) getView().findViewById(R.id.datefilter_scrollview);

        dateFilterLayout = (LinearLayout) getView().findViewById(R.id.event_date_picker_layout);

        eventsFilter = new ScoreboardFilter();

        breadcrumb.setVisibility(View.GONE);

        // The adapter must exist before initialFetchEventsData, which clears it and turns its
        // loader on.
        mAdapter = new EventArrayAdapter(getActivity(), new ArrayList<Event>());
        setListAdapter(mAdapter);

        //Grab events
        initialFetchEventsData();

        //Grab filters
        performScoreboardFilterRequest();

        // Runs after both requests have only been started. On the first call currentDay is null,
        // so it selects Today and sets eventsFilter's date before either response can be filtered.
        setupDateFilterTabs();
    }

    /**
     * The flag is set only around this call, so setupDateFilterTabs treats the call as a forced
     * rebuild that restores dateSelectedIdx.
     */
    public void activate() {
        isActivating = true;
        setupDateFilterTabs();
        isActivating = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending runnable in handler, which stops periodic refreshes and filter
        // retries. A response that arrives later can still schedule a new one.
        handler.removeCallbacksAndMessages(null);
    }

    public void setupDateFilterTabs() {

        // Rebuilds the tabs only when forced by activate() or when the stored day is not today.
        // That covers the first call and a midnight rollover noticed by any later call.
        if (isActivating || !SYUtils.isSameDay(currentDay, new Date())) {
            for (int i = 0; i < DAYS_TO_DISPLAY; i++) {
                String tabTitle = null;
                Date tabDate = null;

                if (i == TODAY_INDEX) {
                    tabTitle = "Today";
                    tabDate = new Date();
                } else {
                    try {
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        // floor(1.5) is 1, so tab i is offset by i - 1 days: tab 0 is yesterday
                        // and tab 2 is tomorrow, while tab 1 is set to today separately above.
                        c.add(Calendar.DATE, i - (int) Math.floor(1.5));
                        tabDate = c.getTime();
                        tabTitle = SYUtils.localeFormatMonthDayForDisplay(getActivity(), tabDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The button is found by resource name. If the view, the activity or the button is
                // missing, the NullPointerException is swallowed and that tab is left as it was.
                try {
                    final Button dateSelectButton = ((Button) getView().findViewById(getActivity().getResources()
                            .getIdentifier("date_" + i + "_btn", "id", getActivity().getPackageName())));
                    dateSelectButton.setText(tabTitle);
                    // This Date tag is what doDateFilter, dateState and setSelectedDateFilter read
                    // as the tab's filter date.
                    dateSelectButton.setTag(tabDate);
                    dateSelectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doDateFilter(v);
                            SYState.trackEvent(getActivity(), "Scoreboard", "DateChanged", dateState(v));
                        }
                    });
                } catch (NullPointerException e) {
                }
            }

            // Posted to the current thread's queue so the scroll runs after the tab updates above.
            // It scrolls horizontally to x = 300 and passes the view's bottom as y.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (dateFilterScrollView != null) {
                        dateFilterScrollView.scrollTo(300, dateFilterScrollView.getBottom());
                    }
                }
            });

            // For example, at 00:05 on a new day the tabs are rebuilt and tab 0, which is now the
            // day that just ended, stays selected so late games remain visible. The first
            // setupDateFilterTabs call at or after 10am then switches to Today through
            // setSelectedFilterIndex.
            if (!SYUtils.isSameDay(currentDay, new Date())) {
                currentDay = new Date();
                if (!dateFiltersInitialized) {
                    setSelectedDateFilter(TODAY_INDEX);
                } else {
                    setSelectedDateFilter(YESTERDAY_TAB_INDEX);
                    filtersReinited = true;
                }
                dateFiltersInitialized = true;
            } else if (isActivating) {
                if (dateSelectedIdx > -1) {
                    setSelectedDateFilter(dateSelectedIdx);
                }
            }
        }

        // Runs on every call, even when the tab block was skipped. Because doUpdate ends with
        // setupDateFilterTabs, the periodic 30-second refreshes are what eventually apply the 10am
        // switch.
        if (filtersReinited) {
            setSelectedFilterIndex();
        }
    }

    /**
     * Analytics label for the tapped tab. A tag on today gives "Present", since that check comes
     * first, an earlier day gives "Past", a later one gives "Future", and a missing tag gives
     * null.
     */
    private String dateState(View v) {
        String s = null;
        try {
            Date filterDate = (Date) v.getTag();
            if (filterDate != null) {
                s = SYUtils.isSameDay(new Date(), filterDate) ? "Present" :
                        filterDate.before(new Date()) ? "Past" : "Future";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    private void setSelectedFilterIndex() {
        // Leaves filtersReinited set before 10am, so later calls keep trying.
        if (!SYUtils.isBefore10am(new Date())) {
            setSelectedDateFilter(TODAY_INDEX);
            filtersReinited = false;
        }
    }

    /**
     * Records the index first, clears every tab's selection, then marks the chosen button and
     * copies its date into eventsFilter. It does not refilter the list. If the button is missing,
     * getTag throws, the exception is swallowed, and the date stays unchanged while
     * dateSelectedIdx still moves.
     */
    private void setSelectedDateFilter(int index) {
        dateSelectedIdx = index;

        resetSelectedDateFilter();

        try {
            Button dateSelectButton = ((Button) getView().findViewById(getActivity().getResources()
                    .getIdentifier("date_" + index + "_btn", "id", getActivity().getPackageName())));
            if (dateSelectButton != null) {
                dateSelectButton.setSelected(true);
            }

            Date filterDate = (Date) dateSelectButton.getTag();
            eventsFilter.setDate(filterDate);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Finds the tab by its "Today" label rather than by index, selects it and filters through
     * doDateFilter, which deselects every tab first.
     */
    private void switchDayTabFilter() {
        if (shouldChangeTabs(currentDay)) {

            for (int i = 0; i < DAYS_TO_DISPLAY; i++) {
                Button dateSelectButton = ((Button) getView().findViewById(getActivity().getResources()
                        .getIdentifier("date_" + i + "_btn", "id", getActivity().getPackageName())));

                if (dateSelectButton != null) {
                    if (dateSelectButton.getText().toString().equals("Today")) {
                        dateSelectButton.setSelected(true);
                        doDateFilter(dateSelectButton);
                    } else {
                        dateSelectButton.setSelected(false);
                    }
                }
            }
        }
    }



    /**
     * Returns null when no organized list exists yet or the activity is gone; otherwise it returns
     * a new ArrayList. It is called on AsyncTask workers from doDateFilter and handleEventsResults
     * and on the main thread from setFilterAndFilterData, so spinner visibility changes are posted
     * with runOnUiThread. The friends filter builds a my-games and friends view, NCAA or soccer
     * filters show the sub-filter spinner, and every other filter hides it.
     */
    public List<Event> filterData(Date filterDate, Topic filterCategory) {
        List<Event> filteredEvents = null;

        List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();

        if (organizedEventsList != null) {

            filteredEvents = new ArrayList<Event>();

            // With neither a date nor a category, the whole organized list is used, and it is
            // copied at the end.
            if (filterDate == null && filterCategory == null) {
                //Guess nothing got passed in somewhere, so just use all of the events..
                filteredEvents = organizedEventsList;
            } else if (filterCategory.equals(ScoreboardFilter.FRIENDS_FILTER)) {
                if (getActivity() == null) {
                    return null;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideFilterActions();
                    }
                });

                 addMyGamesAndFriendsGames(filterDate, filteredEvents);

            } else if (SYTopicHelpers.isNCAA(filterCategory) || SYTopicHelpers.isSoccer(filterCategory)) {

                if (getActivity() == null) {
                    return null;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initFilterActions();
                    }
                });

                addGamesByDateAndParent(filterDate, filterCategory, filteredEvents);
                // organizeEvents is applied to the date-matched subset. The false argument differs
                // from the true that handleEventsResults uses for the full list.
                filteredEvents = eventsFilter.organizeEvents(filteredEvents, false);

            } else {

                if (getActivity() == null) {
                    return null;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideFilterActions();
                    }
                });

                addGamesByDateAndParent(filterDate, filterCategory, filteredEvents);
                filteredEvents = eventsFilter.organizeEvents(filteredEvents, false);
            }

            // Copies the result so the adapter never holds the ScoreboardFilter's own list, which
            // matters in the branch above that returns the organized list unchanged.
            filteredEvents = new ArrayList<Event>(filteredEvents);
        }

        return filteredEvents;
    }

    /**
     * Appends to filteredEvents every event with a start date whose year and day of year, in the
     * default time zone, match filterDate. An event also matches when its topic equals the
     * category, or through its parents: team parents for soccer, recursive parents for rugby, or
     * team parents of either of the first two resources for NCAA. filterDate must be non-null
     * because Calendar.setTime dereferences it.
     */
    private void addGamesByDateAndParent(Date filterDate, Topic filterCategory, List<Event> filteredEvents) {
        if (isAdded()) {
            List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();
            LogUtils.i(TAG, "YO DAWG FILTER: " + filterCategory);

            Calendar startDateCal = Calendar.getInstance();
            Calendar filterDateCal = Calendar.getInstance();

            Topic eventTopic;

            for (Event event : organizedEventsList) {
                if (event.getStart_date() != null) {
                    startDateCal.setTime(event.getStart_date());
                    filterDateCal.setTime(filterDate);

                    boolean sameDay = (startDateCal.get(Calendar.YEAR) == filterDateCal.get(Calendar.YEAR) &&
                            startDateCal.get(Calendar.DAY_OF_YEAR) == filterDateCal.get(Calendar.DAY_OF_YEAR));

                    if (sameDay) {

                        eventTopic = new Topic(event.getTopic());

                        if (filterCategory == null || filterCategory.equals(eventTopic)) {
                            filteredEvents.add(event);
                        } else {

                            if (SYTopicHelpers.isSoccer(eventTopic)
                                    && ScoreboardFilter.getAllTeamParents(baseTopicFilters, eventTopic).contains(filterCategory)) {
                                filteredEvents.add(event);
                            } else if (SYTopicHelpers.isRugby(eventTopic) && ScoreboardFilter.getParentsRecursive(eventTopic).contains(filterCategory)) {
                                filteredEvents.add(event);
                            } else if (SYTopicHelpers.isNCAA(eventTopic)) {
                                // An NCAA event matches when either of its first two resources,
                                // which are both teams, falls under the category. The event
                                // therefore needs at least two resources.
                                if (ScoreboardFilter.getAllTeamParents(baseTopicFilters, new Topic(event.getResources().get(0))).contains(filterCategory)
                                        || ScoreboardFilter.getAllTeamParents(baseTopicFilters, new Topic(event.getResources().get(1))).contains(filterCategory)) {
                                    filteredEvents.add(event);
                                }
                            }
                        }
                    }
                }
            }

            // If nothing matched, or only one header row, a no-games placeholder row is appended.
            // For example, an empty day yields a list holding just that placeholder.
            if (filteredEvents.size() == 0 || (filteredEvents.size() == 1 && filteredEvents.get(0).isHeader()) ) {
                filteredEvents.add(new Event(true, getString(R.string.scoreboard_no_games_title), getString(R.string.scoreboard_no_games_description)));
            }
        }
    }

    /**
     * Groups the selected day's events into four buckets: favorite and checked in, favorite only,
     * checked in but not a favorite, and friend check-ins. The user counts as checked in when the
     * event flag is set or their id is among the event's check-ins, which needs a logged-in user.
     * The result is a "my games" header followed by the organized favorites and check-ins, then a
     * friends header followed by the organized friend games, or a no-games placeholder when both
     * groups are empty.
     */
    private void addMyGamesAndFriendsGames(Date filterDate, List<Event> filteredEvents) {
        if (isAdded()) {
            List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();
            List<Event> checkedInFavoritesList = new ArrayList<Event>();
            List<Event> checkedInList = new ArrayList<Event>();
            List<Event> favoritesList = new ArrayList<Event>();
            List<Event> checkedInFriendsList = new ArrayList<Event>();


            Calendar startDateCal = Calendar.getInstance();
            Calendar filterDateCal = Calendar.getInstance();

            for (Event event : organizedEventsList) {
                if (event.getStart_date() != null) {
                    startDateCal.setTime(event.getStart_date());
                    filterDateCal.setTime(filterDate);

                    boolean sameDay = (startDateCal.get(Calendar.YEAR) == filterDateCal.get(Calendar.YEAR) &&
                            startDateCal.get(Calendar.DAY_OF_YEAR) == filterDateCal.get(Calendar.DAY_OF_YEAR));

                    if (sameDay) {
                        // Favorites are tested first, so an event that is both a favorite and
                        // friend-attended lands only in a favorites bucket, never in the friends
                        // list.
                        if (SYState.eventContainsFavorite(event, getActivity())) {
                            //game is in favorites
                            if (UserState.getUser(getActivity()) != null
                                    && (event.isChecked_in() || event.isInCheckins(UserState.getUser(getActivity()).getId()))) {
                                checkedInFavoritesList.add(event);
                            } else {
                                //not yet checked in to game
                                favoritesList.add(event);
                            }
                        } else {
                            //not in favorites
                            if (UserState.getUser(getActivity()) != null && (event.isChecked_in() || event.isInCheckins(UserState.getUser(getActivity()).getId()))) {
                                //game has been checked in to
                                checkedInList.add(event);
                            } else if (event.getFriend_checkins() != null && event.getFriend_checkins().size() > 0) {
                                //a friend has checked in to this game
                                checkedInFriendsList.add(event);
                            }
                        }
                    }
                }
            }

            List<Event> myEventsList = new ArrayList<Event>();
            //combine favorite/checked in games
            if (checkedInFavoritesList.size() != 0 || checkedInList.size() != 0 || favoritesList.size() != 0) {
                // Concatenation order is favorites, check-ins, then checked-in favorites, but
                // organizeEvents reorders them just after.
                myEventsList.addAll(favoritesList);
                myEventsList.addAll(checkedInList);
                myEventsList.addAll(checkedInFavoritesList);

                myEventsList = eventsFilter.organizeEvents(myEventsList, false);
            }

            // This touches a view and may be called from filterData on a worker thread, so it is
            // posted to the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    breadcrumb.setVisibility(View.GONE);
                }
            });

            if (myEventsList.size() > 0) {
                // The header is inserted at index 0 after organizing, so it always comes first in
                // the my-games block.
                myEventsList.add(0, new Event(true, getString(R.string.my_games)));
                filteredEvents.addAll(myEventsList);
            }

            if (checkedInFriendsList.size() > 0) {
                filteredEvents.add(new Event(true, getString(R.string.favorite_yappers_new_caps)));

                checkedInFriendsList = eventsFilter.organizeEvents(checkedInFriendsList, false);
                filteredEvents.addAll(checkedInFriendsList);
            }

            if (myEventsList.size() == 0 && checkedInFriendsList.size() == 0) {
                filteredEvents.add(new Event(true, getString(R.string.scoreboard_no_games_title), getString(R.string.scoreboard_no_games_description)));
            }
        }
    }

    //updates the currently active events OR does a full refresh.
    private void doUpdate(boolean forceStateRefresh) {
        // Delegates with pullToRefresh false, so the 30-second cache applies.
        doUpdate(forceStateRefresh, false);
    }

    //updates the currently active events OR does a full refresh.
    private void doUpdate(boolean forceStateRefresh, boolean pullToRefresh) {
        // A pull-to-refresh uses -1, which RoboSpice treats as always expired, so the request goes
        // to the network.
        long cacheDuration = EVENT_CACHE_DURATION;

        try {

            if (pullToRefresh) {
                cacheDuration = -1L;
            }

            // A full request runs when nothing is organized yet, when the caller forces it, or
            // when SYState reports that the three-hour interval has passed. Otherwise only active
            // events are requested and merged into the existing list. For example, the periodic
            // doUpdate(false) with data less than three hours old takes the active path.
            if (eventsFilter.getOrganizedEventsList() == null || (forceStateRefresh == true || SYState.shouldDoFullEventRefresh(getActivity(), FULL_REFRESH_INTERVAL) == true)) {
                performEventRequest(false, null, cacheDuration);
                LogUtils.i(TAG, "-EVENTS- Performing full refresh");
                mAdapter.showLoaderProgress(true);

                if (getActivity() instanceof ISYEventReceiver) {
                    ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                    eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_EVENTS_REFRESHING));
                }
            } else {
                performEventRequest(true, null, cacheDuration);

                LogUtils.i(TAG, "-EVENTS- Updating active events");

                if (getActivity() instanceof ISYEventReceiver) {
                    ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                    eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_EVENTS_REFRESHING));
                }
            }

        } catch (Exception e) {
            handler.removeCallbacks(r);

            r = new Runnable() {
                @Override
                public void run() {
                    if (!isDetached()) {
                        doUpdate(true, true);
                    }
                }
            };

            handler.postDelayed(r, 2000L);
        }

        // Every update re-checks the tabs, which is how a day rollover or the 10am switch is
        // applied while the fragment stays open.
        setupDateFilterTabs();
    }

    /**
     * Clears the list and shows the loader before a full request. The two-argument
     * performEventRequest gives a 30-second cache.
     */
    public void initialFetchEventsData() {
        //clear out any existing data...
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        if (getActivity() instanceof ISYEventReceiver) {
            ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
            eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_EVENTS_REFRESHING));
        }

        performEventRequest(false, null);

        mAdapter.showLoaderProgress(true);
    }

    /**
     * Does nothing for a null filter. The breadcrumb is hidden for the friends filter, and an NCAA
     * filter with a parent shows "parent - name"; for example, parent A and filter B gives "A -
     * B".
     */
    public void updateBreadcrumb(Topic filter) {
        if (filter != null) {
            breadcrumb.setVisibility(filter.equals(ScoreboardFilter.FRIENDS_FILTER) ? View.GONE : View.VISIBLE);
            breadcrumbTxt.setText((SYTopicHelpers.isNCAA(filter) && filter.getParent() != null) ?
                    filter.getParent().getName() + " - " + filter.getName() : filter.getName());
        }
    }

    public void setSubFilters(List<Topic> subFilters) {
        this.subFilters = subFilters;
    }

    /**
     * Unlike doDateFilter, this filters synchronously on the calling thread. With no organized
     * list yet it forces a refresh instead, and an empty or null result leaves the current rows in
     * place.
     */
    public void setFilterAndFilterData(Topic parentFilter) {

        if (eventsFilter == null) {
            LogUtils.e(TAG, "Didn't setFilterAndFilterData; null eventsFilter");
            return;
        }

        eventsFilter.setFilter(parentFilter);

        // The tip timestamp is updated before showFilterTip, so SYState.shouldShowScoreFilterTip
        // sees the new value.
        SYState.updateLastScoreFilterTipShown(getActivity());

        List<Event> resultEvents = filterData(eventsFilter.getDate(), parentFilter);

        showFilterTip();

        if (eventsFilter.getOrganizedEventsList() == null) {
            //no data yet, refresh to get it
            refreshData();
        } else {

            if (resultEvents == null || resultEvents.size() <= 0) {
                //didnt get any data
                return;
            }

            mAdapter.clear();
            mAdapter.addAll(resultEvents);
            mAdapter.notifyDataSetChanged();

        }

    }


    /**
     * Only a call with true does anything. Exceptions are swallowed because getView() may be null
     * when the host calls this.
     */
    public void isShowing(boolean currentlyShowing) {
        if (currentlyShowing) {
            try {
                showFilterTip();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fades the tip in over one second when SYState says to show it and it is not visible yet, or
     * fades it out when it is visible and should not be. The view becomes visible when the fade-in
     * starts and GONE only when the fade-out ends. getView() must be non-null.
     */
    private void showFilterTip() {

        final TextView filterTipTxt = (TextView) getView().findViewById(R.id.filter_tip);

        if (SYState.shouldShowScoreFilterTip(getActivity())) {
            if (filterTipTxt != null && filterTipTxt.getVisibility() != View.VISIBLE) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setDuration(1000);

                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeIn);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        filterTipTxt.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                filterTipTxt.setAnimation(animation);
            }
        } else {
            if (filterTipTxt != null && filterTipTxt.getVisibility() == View.VISIBLE) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setStartOffset(0);
                fadeOut.setDuration(1000);

                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeOut);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterTipTxt.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                filterTipTxt.setAnimation(animation);
            }
        }

    }


    public void refreshData() {
        doUpdate(true);
    }

    /**
     * The argument goes to doUpdate as forceStateRefresh: true forces a full request and false
     * lets doUpdate choose. It does not control the progress indicator.
     */
    public void refreshData(boolean showProgress) {
        showFilterTip();

        doUpdate(showProgress);
    }

    /**
     * Selects the tapped tab and stores its date on the main thread, snapshots the organized list,
     * then filters on a worker. Afterwards, a missing list or date rebuilds the tabs and forces a
     * full refresh. Otherwise a non-empty result replaces the rows, and the host is told the
     * events are loaded.
     */
    public void doDateFilter(final View v) {
        resetSelectedDateFilter();
        v.setSelected(true);

        final Date filterDate = (Date) v.getTag();

        eventsFilter.setDate(filterDate);

        final List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();

        new AsyncTask<List, List, List>() {
            @Override
            protected List doInBackground(List... voids) {
                List<Event> resultEvents = filterData(filterDate, eventsFilter.getFilter());

                if (baseTopicFilters == null || baseTopicFilters.length == 0) {
                    performScoreboardFilterRequest();
                }

                // Counts are recomputed from the snapshot taken on the main thread, with whatever
                // baseTopicFilters holds at this moment, which may still be null.
                eventsFilter.calcCountsForFilterCategories(getActivity(), organizedEventsList, baseTopicFilters);

                return resultEvents;
            }

            @Override
            protected void onPostExecute(List resultEvents) {
                super.onPostExecute(resultEvents);

                if (organizedEventsList == null || filterDate == null) {
                    setupDateFilterTabs();
                    doUpdate(true);
                } else {
                    if (resultEvents != null && resultEvents.size() > 0) {
                        mAdapter.clear();
                        mAdapter.addAll(resultEvents);
                        mAdapter.notifyDataSetChanged();
                    }

                    if (getActivity() instanceof ISYEventReceiver) {
                        ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                        eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_EVENTS_LOADED));
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the selection on every child of the tab layout. A NullPointerException, thrown when
     * the layout has not been found yet, is swallowed.
     */
    private void resetSelectedDateFilter() {
        try {
            int childcount = dateFilterLayout.getChildCount();

            for (int i = 0; i < childcount; i++) {
                View v = dateFilterLayout.getChildAt(i);
                if (v != null) {
                    v.setSelected(false);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    public List<Event> getChronologicalEvents() {
        return eventsFilter == null ? null : eventsFilter.getChronologicalEvents();
    }

    @Nullable
    public Event getGameAtIndex(int position) {

        // Returns the adapter row as stored, which can be a header or placeholder Event built in
        // filterData.
        Event r = (Event) mAdapter.getItem(position);
        return r;
    }

    /**
     * Linear search of the organized list by id. It returns null when there is no list or no
     * match, and it assumes eventsFilter already exists.
     */
    public Event getEventById(String id) {
        List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();
        if (organizedEventsList != null) {
            for (Event e : organizedEventsList) {
                if (e != null && e.getId() != null && e.getId().equals(id)) {
                    return e;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Walks events in chronological order and returns the first one involving the topic that also
     * passes meetsCurrentCriteria. Events with two or more resources match on either of the first
     * two resource ids, and events with one resource match on the event's own topic id. No match,
     * missing data or any exception gives null.
     */
    @Nullable
    public Event getCurrentGameForTopic(@Nullable String topicId) {

        if (eventsFilter == null) {
            return null;
        }

        Event r;

        try {
            List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();
            List<Event> chronologicalEvents = eventsFilter.getChronologicalEvents();

            if (topicId == null || chronologicalEvents == null || organizedEventsList == null || organizedEventsList.size() == 0) {
                return null;
            }

            for (Event event : chronologicalEvents) {
                if (event != null && event.getResources() != null && event.getResources().size() > 1) {
                    if (topicId.equals(event.getResources().get(0).getId()) || topicId.equals(event.getResources().get(1).getId())) {
                        //event found
                        if (meetsCurrentCriteria(event)) {
                            return event;
                        }
                    }
                } else if (event != null && event.getResources() != null && event.getResources().size() == 1) {
                    if (topicId.equals(event.getTopic().getId())) {
                        //event found
                        if (meetsCurrentCriteria(event)) {
                            return event;
                        }
                    }
                }
            }

        } catch (Exception e) {
            r = null;
            LogUtils.e(TAG, "Failed to get game from eventsListFragment EXCEPTION:" + e.getMessage());
        }

        r = null;
        return r;
    }

    /**
     * Returns the first event with that id: its topic wrapped in a new list when it has one
     * resource, or the event's own resource list otherwise. Events with null resources are
     * skipped. The result is an empty list when nothing matches and null only when eventsFilter is
     * absent.
     */
    public List<Team> getTopicForEventId(String eventId) {

        if (eventsFilter == null) {
            return null;
        }

        List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();

        List<Team> topicList = new ArrayList<Team>();
        if (organizedEventsList != null) {
            for (Event event : organizedEventsList) {
                if (event != null && event.getId() != null && event.getId().equals(eventId)) {
                    if (event.getResources() != null) {
                        if (event.getResources().size() == 1) {
                            topicList.add(event.getTopic());
                            return topicList;
                        } else {
                            return event.getResources();
                        }
                    }
                }

            }
        }

        return topicList;
    }

    /**
     * True when no day is recorded, or when the stored day is neither today nor
     * yesterday-before-10am as decided by SYUtils.
     */
    private boolean shouldChangeTabs(Date currentDay) {
        return currentDay == null ||
                (!SYUtils.isYesterdayAndBefore10am(currentDay)
                        && !SYUtils.isSameDay(new Date(), currentDay));
    }

    /**
     * An event counts as current when SYUtils puts its start today, or yesterday and before 10am.
     */
    public boolean meetsCurrentCriteria(Event event) {
        return event != null && (SYUtils.isYesterdayAndBefore10am(event.getStart_date()) || SYUtils.isSameDay(new Date(), event.getStart_date()));
    }

    /**
     * Records the check-in through CheckIns before marking the adapter row, then redraws.
     */
    public void doCheckinForEvent(String eventId) {

        if (eventId == null || mAdapter == null) {
            return;
        }
        //add it to the check ins just in case
        CheckIns.addCheckIn(getActivity(), eventId);
        mAdapter.doCheckinForEvent(eventId);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * True only when the last event response held at least one event. The filter listener uses
     * this to decide whether to reprocess events with the new filters.
     */
    public boolean areEventsLoaded() {
        if (loadedEvents != null && loadedEvents.length > 0) {
            return true;
        }
        return false;
    }

    public void finishedRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the main thread, posted from filterData. It shows the sub-filter spinner and fills
     * it from a copy of subFilters, with a blank Topic placed first when the first entry has a
     * name. A null or empty subFilters throws inside the try, which prints the error and leaves
     * the spinner visible without a new adapter.
     */
    private void initFilterActions() {

        try {

            LogUtils.i("EventsListFragment", "initing filter actions...");

            ncaaFilterSpinner.setVisibility(View.VISIBLE);
            subfilterSpinnerTrigger.setVisibility(View.VISIBLE);

            List<Topic> filters = new ArrayList<Topic>(subFilters);

            if (filters.get(0).getName() != null) {
                filters.add(0, new Topic());
            }

            FilterMenuAdapter menuAdapter = new FilterMenuAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, filters);

            ncaaFilterSpinner.setAdapter(menuAdapter);
            ncaaFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex, long id) {
                    Topic selectedTopic = ((Topic) adapterView.getAdapter().getItem(selectedIndex));

                    if (selectedTopic != null) {
                        // A topic marked as a filter is handed to the host. A non-filter topic
                        // with children is replaced in the menu by those children, and the spinner
                        // reopens so they can be picked.
                        if (selectedTopic.isFilter()) {
                            topicActivity.changeFilter(selectedTopic, false);
                        } else {
                            if (selectedTopic.getChildren() != null && selectedTopic.getChildren().size() > 0) {
                                ((FilterMenuAdapter) adapterView.getAdapter()).remove(selectedTopic);
                                // Appends to the shown adapter and also to subFilters, so the new
                                // items are kept for the next initFilterActions.
                                ((FilterMenuAdapter) adapterView.getAdapter()).addAll(selectedTopic.getChildren());
                                subFilters.addAll(selectedTopic.getChildren());
                                ((FilterMenuAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                                // Posted so the dropdown reopens after the adapter change has been
                                // processed.
                                ncaaFilterSpinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ncaaFilterSpinner.performClick();
                                    }
                                });

                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideFilterActions() {
        ncaaFilterSpinner.setVisibility(View.GONE);
        subfilterSpinnerTrigger.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Forced and cache-bypassing, so a pull always fetches the full event list from the
        // network.
        doUpdate(true, true);
    }

    private void performEventRequest(boolean active, String topicId) {
        // Defaults the cache age to EVENTS_REFRESH_INTERVAL, 30 seconds, the same value as
        // EVENT_CACHE_DURATION.
        performEventRequest(active, topicId, EVENTS_REFRESH_INTERVAL);
    }

    /**
     * Turns the refresh spinner on before sending. The listener keeps the active flag so the
     * response is later merged or replaced as requested, and the cache key comes from the request
     * itself.
     */
    private void performEventRequest(boolean active, String topicId, long cacheDuration) {
        swipeRefreshLayout.setRefreshing(true);

        EventsRequest request = new EventsRequest(active, topicId);

        spiceManager.execute(request, request.createCacheKey(), cacheDuration, new EventRequestListener(active));
    }

    public void performScoreboardFilterRequest() {
        // Chooses between getFilters and getFiltersEU by the result of SYState.speaksMurican. Both
        // deliver to a new ScoreboardFilterRequestListener.
        if (SYState.speaksMurican(getContext())) {
            RestClient.getS3Service().getFilters(new ScoreboardFilterRequestListener());
        } else {
            RestClient.getS3Service().getFiltersEU(new ScoreboardFilterRequestListener());
        }
    }

    /**
     * Processes loadedEvents on a worker and then, on the main thread, replaces the rows when the
     * result is non-empty. The result size, with null counted as 0, then decides between
     * scheduling the next refresh and forcing a full one.
     */
    public void processEventsWithLoadedFilters() {
        new AsyncTask<List, List, List>() {
            @Override
            protected List doInBackground(List... resultInt) {
                return handleEventsResults(eventsActive, loadedEvents);
            }

            @Override
            protected void onPostExecute(List resultList) {
                super.onPostExecute(resultList);

                if (resultList != null && resultList.size() > 0) {
                    mAdapter.clear();
                    mAdapter.addAll(resultList);
                    mAdapter.notifyDataSetChanged();
                }
                handleEventsRequestUIUpdate(resultList == null ? 0 : resultList.size());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on an AsyncTask worker. For an active response it applies each update to the existing
     * event with the same id, then organizes the full list, filters it by streamType, stores it in
     * eventsFilter, recomputes counts and returns filterData for the current date and filter. Any
     * exception is logged, and the list built so far is returned, which is empty unless filterData
     * already ran.
     */
    private List<Event> handleEventsResults(boolean active, Event[] events) {
        List<Event> returnList = new ArrayList<Event>();
        List<Event> organizedEventsList = eventsFilter.getOrganizedEventsList();
        List<Event> chronologicalEvents = eventsFilter.getChronologicalEvents();

        try {
            LogUtils.i(TAG, "-EVENTS- EventsRequest request successful, count: " + events.length);

            failCounter = 0;

            //combine state updates w/ existing events
            List<Event> eventsList = Arrays.asList(events);

            if (active) {
                LogUtils.i(TAG, "-EVENTS- Updating existing events with Active events");

                // With nothing to merge into, the empty result makes handleEventsRequestUIUpdate
                // force a full refresh.
                if (organizedEventsList == null || organizedEventsList.size() == 0) {
                    //don't waste cycles looking for nothing..
                    return returnList;
                }

                //zipper merge of mutex sets
                List<Event> workingEventsList = new ArrayList<>();
                workingEventsList.addAll(chronologicalEvents);

                LogUtils.i(TAG, "-EVENTS- Zippering active and existing events");

                // Nested scan over existing events and updates. For example, existing [A, B, C]
                // with update [B'] calls B.updateEventState(B') and keeps [A, B, C] for
                // reorganizing.
                for (Event e : workingEventsList) {
                    if (e != null && e.getId() != null) {
                        for (Event eventUpdate : eventsList) {
                            if (eventUpdate != null) {
                                //check for matches
                                if (eventUpdate.getId().equals(e.getId())) {
                                    e.updateEventState(eventUpdate);
                                }
                            }
                        }
                    }
                }

                //swap out the original list for the updated one
                eventsList = workingEventsList;
            }

            LogUtils.i(TAG, "-EVENTS- Organizing events");
            //finally.. organize the sucker
            organizedEventsList = eventsFilter.organizeEvents(eventsList, true);

            //filter stream by id if we're looking at a particular stream
            organizedEventsList = eventsFilter.filterAndOrganizeEventsByCategory(getActivity(), organizedEventsList, baseTopicFilters, streamType);

            eventsFilter.setOrganizedEventsList(organizedEventsList);

            if (organizedEventsList != null && organizedEventsList.size() > 0) {
                LogUtils.i(TAG, "-EVENTS- Updating filters/counts and filtering data");

                if (baseTopicFilters == null || baseTopicFilters.length == 0) {
                    performScoreboardFilterRequest();
                }

                // Counts use the new organized list and the current baseTopicFilters, even while a
                // filter request is still pending.
                eventsFilter.calcCountsForFilterCategories(getActivity(), organizedEventsList, baseTopicFilters);

                //update today's tab data
                returnList = filterData(eventsFilter.getDate(), eventsFilter.getFilter());

            } else {
                LogUtils.i(TAG, "-EVENTS- Empty events stream, clearing data");
                // This is called from doInBackground, so the adapter is cleared on the main
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.clear();
                    }
                });
            }

        } catch (Exception e) {
            LogUtils.i(TAG, "-EVENTS- EventsRequest request successful, but results are empty:" + e.getMessage());
        }

        return returnList;
    }

    /**
     * With results, it reports loaded, stops both progress indicators and schedules
     * doUpdate(false) in 30 seconds if still added. With zero results it immediately runs a forced
     * full update that accepts the 30-second cache.
     */
    private void handleEventsRequestUIUpdate(int resultCount) {
        if (resultCount > 0) {
            if (getActivity() instanceof ISYEventReceiver) {
                ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_EVENTS_LOADED));
            }

            swipeRefreshLayout.setRefreshing(false);
            mAdapter.showLoaderProgress(false);

            //schedule next update...
            handler.removeCallbacks(r);

            if (isAdded()) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached()) {
                            doUpdate(false);
                        }
                    }
                };

                handler.postDelayed(r, EVENTS_REFRESH_INTERVAL);
            }
        } else {
            // Called with no results from either a failed merge or an empty filter. A full request
            // can follow at once, with no delay.
            doUpdate(true, false);
        }
    }

    public void setupEventFilterAdapter() {
        // Rebuilds the filter list from the stored topics; it does nothing until a filter response
        // has arrived.
        if (baseTopicFilters != null) {
            setupEventFilterAdapter(baseTopicFilters);
        }
    }

    /**
     * Builds on a worker a filter list of a FAVORITES entry, counted from FRIENDS_FILTER, followed
     * by every given topic with its game counts added. For example, topics [X, Y] give [FAVORITES,
     * X, Y]. The first build goes to the host through changeList on the worker thread, and each
     * build goes to setTopics on the main thread when the host keeps the filter at the top.
     */
    public void setupEventFilterAdapter(final Topic[] topics) {

        new AsyncTask<Void, Void, List<Topic>>() {
            @Override
            protected List<Topic> doInBackground(Void... voids) {
                ArrayList<Topic> filterResultList = new ArrayList<Topic>();

                // Stored before the detached check, so even a detached fragment keeps the new
                // filters. A detached fragment returns an empty list, which setTopics may still
                // receive.
                baseTopicFilters = topics;

                if (!isDetached()) {

                    Topic favoritesFilterItem = new Topic();
                    favoritesFilterItem.setId("1");
                    favoritesFilterItem.setName("FAVORITES");
                    favoritesFilterItem.setGames(eventsFilter.getCountFromMap(ScoreboardFilter.FRIENDS_FILTER));
                    filterResultList.add(favoritesFilterItem);

                    int c = 1;
                    //add all other filters

                    for (Topic topic : topics) {
                        filterResultList.add(topic);

                        // c tracks the index of the topic just appended: FAVORITES is at 0, so the
                        // first topic is at 1, and newTopic is the same object as topic.
                        Topic newTopic = filterResultList.get(c);
                        eventsFilter.addGameCountsToFilters(newTopic);
                        c++;
                    }

                    if (eventFiltersInitiallyPopulated == false) {
                        topicActivity.changeList(filterResultList);
                        eventFiltersInitiallyPopulated = true;
                    }
                }

                return filterResultList;
            }

            @Override
            protected void onPostExecute(List<Topic> topics) {
                super.onPostExecute(topics);

                //populate new list
                if (topicActivity.scoreboardFilterAtTop()) {
                    topicActivity.setTopics(topics);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Retrofit callback for the filter topics. An empty response, any response before events are
     * loaded, and any failure each schedule another request one second later, so requests repeat
     * until filters arrive after events have loaded.
     */
    private class ScoreboardFilterRequestListener implements Callback<List<Topic>> {

        private String REQUEST_TAG = ScoreboardFilterRequestListener.class.getSimpleName();

        @Override
        public void success(List<Topic> topicFilters, Response response) {

            try {
                if (topicFilters == null || topicFilters.size() <= 0) {
                    LogUtils.i(TAG, REQUEST_TAG + " request successful, but result is empty. Retrying in 1 sec... ");

                    // This retry is scheduled again by the eventFiltersLoaded check below, which
                    // removes it first, so only one retry stays pending.
                    handler.removeCallbacks(eventFilterR);

                    eventFilterR = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                performScoreboardFilterRequest();
                            } catch (Exception e) {

                            }
                        }
                    };

                    handler.postDelayed(eventFilterR, 1000);

                } else {
                    LogUtils.i(TAG, REQUEST_TAG + " request successful, count: " + topicFilters.size());

                    setupEventFilterAdapter(topicFilters.toArray(new Topic[topicFilters.size()]));


                    // Events that arrived before the filters are processed again so that stream
                    // filtering and counts use the new baseTopicFilters.
                    if (areEventsLoaded()) {
                        LogUtils.i(TAG, REQUEST_TAG + " Processing Events Filters " + topicFilters.size());
                        processEventsWithLoadedFilters();
                        try {
                            finishedRefreshing();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        eventFiltersLoaded = true;
                        LogUtils.i(TAG, REQUEST_TAG + "Finished Processing Events Filters " + topicFilters.size());
                    }
                }
            } catch (Exception e) {
                LogUtils.i(TAG, REQUEST_TAG + " request successful, but and Error occurred:" + e.getMessage());
            }

            // Runs after every success. Once eventFiltersLoaded is true, later filter responses no
            // longer schedule retries.
            if (eventFiltersLoaded == false) {
                LogUtils.i(TAG, REQUEST_TAG + " Event filters not loaded Retrying in 1 sec... ");
                handler.removeCallbacks(eventFilterR);

                eventFilterR = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            performScoreboardFilterRequest();
                        } catch (Exception e) {

                        }
                    }
                };

                handler.postDelayed(eventFilterR, 1000);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            LogUtils.e(TAG, REQUEST_TAG + "Event filters failed not loaded Retrying in 1 sec... ");
            handler.removeCallbacks(eventFilterR);

            eventFilterR = new Runnable() {
                @Override
                public void run() {
                    try {
                        performScoreboardFilterRequest();
                    } catch (Exception e) {

                    }
                }
            };

            handler.postDelayed(eventFilterR, 1000);

        }
    }

    /**
     * RoboSpice listener for one event request. It remembers whether that request was active-only,
     * so the shared eventsActive field can be set to match the response.
     */
    private class EventRequestListener implements RequestListener<Event[]> {

        private String REQUEST_TAG = "EventsRequest";

        private boolean active;

        private EventRequestListener(boolean active) {
            this.active = active;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            swipeRefreshLayout.setRefreshing(false);

            LogUtils.e(TAG, REQUEST_TAG + " request failed (-EVENTS-), exception: " + e.getMessage());
            long requestInterval = EVENTS_FAILED_REFRESH_INTERVAL;

            // The post-increment compares the old value: failures one to three see 0, 1 and 2 and
            // retry after three seconds, while the fourth sees 3, shows the toast, resets the
            // counter and waits 30 seconds.
            if (failCounter++ > 2) {
                Toast.makeText(getActivity(), "Failed to load data. Check your internet settings.", Toast.LENGTH_SHORT).show();
                failCounter = 0;
                requestInterval = EVENTS_REFRESH_INTERVAL;
            }

            handler.removeCallbacks(r);
            if (isAdded()) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached()) {
                            // The retry skips the cache but is not forced, so doUpdate can still
                            // choose an active-only request when data exists.
                            doUpdate(false, true);
                        }
                    }
                };
                handler.postDelayed(r, requestInterval);
            }
        }

        @Override
        public void onRequestSuccess(Event[] events) {
            swipeRefreshLayout.setRefreshing(false);

            // Stored before the empty check, so an empty response still replaces loadedEvents and
            // makes areEventsLoaded return false.
            loadedEvents = events;
            eventsActive = active;

            // An empty or null response retries in one second without the cache, rather than
            // clearing the list.
            if (events == null || events.length == 0) {
                //empty results returned.. retry shortly
                LogUtils.e(TAG, REQUEST_TAG + " -EVENTS- No results returned, scheduling retry.");

                handler.removeCallbacks(r);
                if (isAdded()) {
                    r = new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                doUpdate(false, true);
                            }
                        }
                    };
                    handler.postDelayed(r, 1000);
                }

            } else {
                // Hands the stored events to the worker. If filters have not arrived yet, the
                // filter listener reprocesses them once they do.
                processEventsWithLoadedFilters();
            }
        }
    }
}
