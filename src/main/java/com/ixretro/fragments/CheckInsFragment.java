/*
 * Shows a list of friends' check-ins under a header, with featured games and curated topics placed
 * above it. A search mode swaps in a second adapter of events open for check-in, filtered by team
 * as the user types. The fragment listens to three data sources (check-in notifications, event
 * listens and curated topics) only between onResume and onPause. Each change rebuilds part of the
 * main adapter. New check-ins are counted against a last-viewed id kept in preferences and
 * reported to the host activity. A failed fetch of the user's own check-ins is retried through a
 * Handler until onStop.
 */
package com.ixretro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixretro.MainActivity;
import com.ixretro.adapters.CheckInArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.CheckInNotifications;
import com.ixretro.core.CheckIns;
import com.ixretro.core.CuratedTopics;
import com.ixretro.core.EventListens;
import com.ixretro.core.ISYEventReceiver;
import com.ixretro.core.SYAppEvent;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.ui.Dialogs;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main adapter holds mixed items in this order: featured header, curated topics, featured
 * events, friends header, then Yapp check-ins. Header strings are found by getPosition, so that
 * lookup relies on their equality.
 */
public class CheckInsFragment extends SYBaseListFragment {


    private static final String TAG = CheckInsFragment.class.getSimpleName();

    /**
     * Retry delay in milliseconds for postDelayed, so 10 seconds.
     */
    private static final int FAILURE_RETRY_INTERVAL = 10000;
    /**
     * showBadge clamps mNewCheckInsCount to this value, so 35 new check-ins report as 20.
     */
    private static final int MAX_CHECK_INS_BADGE_COUNT = 20;

    /**
     * Id of the topmost check-in last shown, persisted under "lastViewedCheckin"; counting of new
     * check-ins stops when it is reached.
     */
    private String mLastViewedCheckinId;
    private int mNewCheckInsCount;
    private String mFriendCheckinsHeader;
    private String mFeaturedGamesHeader;

    /**
     * False until the first notification batch has been handled, so the count from that batch is
     * kept; every later batch computes a count, may show the badge, then zeroes it.
     */
    private boolean mResetNewNotificationsOnNextDisplay;
    /**
     * True while the search action view is expanded; the list then shows mSearchAdapter and the
     * empty-state footer is never re-added.
     */
    private boolean mSearchMode;

    private ProgressBar mProgressBar;

    private View mFooterView;
    private SearchView mSearchView;
    private Handler mHandler = new Handler();
    /**
     * The single pending retry; it is removed before each fetch, so at most one is queued.
     */
    private Runnable mUserCheckinsRunnable;

    private CheckInArrayAdapter mCheckInAdapter;
    private CheckInArrayAdapter mSearchAdapter;

    private CheckInNotifications.OnChangeListener mCheckInNotificationsOnChangeListener;
    private EventListens.OnChangeListener mEventListensOnChangeListener;
    private CuratedTopics.OnChangeListener mCuratedTopicsOnChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_check_ins, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded before the check-in listener can run, so the first count uses the stored id.
        mLastViewedCheckinId = Preferences.getPrefString(getActivity(), "lastViewedCheckin");

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        ListView listView = getListView();
        listView.setCacheColorHint(0);
        listView.setFooterDividersEnabled(false);
        listView.setSelector(android.R.color.transparent);
        // Empty-state footer, shown only when no check-in follows the friends header and search is
        // off.
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.include_sad_empty_view, listView, false);
        ((ImageView) mFooterView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.ic_check_in_circle);

        LinearLayout.LayoutParams mrgn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mrgn.setMargins(SYUIUtils.dipToPx(view.getContext(), 30), 0, SYUIUtils.dipToPx(view.getContext(), 30), 0);
        TextView EM = (TextView) mFooterView.findViewById(R.id.empty_message);
        EM.setLayoutParams(mrgn);

        LinearLayout.LayoutParams mrgn2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mrgn2.setMargins(SYUIUtils.dipToPx(view.getContext(), 40), SYUIUtils.dipToPx(view.getContext(), 10), SYUIUtils.dipToPx(view.getContext(), 40), 0);

        EM.setText("There are no recent Check Ins by your friends.");
        TextView ESM = (TextView) mFooterView.findViewById(R.id.empty_submessage);
        ESM.setLayoutParams(mrgn2);
        ESM.setText("Check in to let friends know you're watching!");

        // The footer is added before setListAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        listView.addFooterView(mFooterView);

        mCheckInAdapter = new CheckInArrayAdapter(getActivity());
        mSearchAdapter = new CheckInArrayAdapter(getActivity());

        mFeaturedGamesHeader = getString(R.string.featured_games);
        mFriendCheckinsHeader = getString(R.string.friends_checked_in);
        // Friends header is the anchor: check-ins are always inserted directly after it, and
        // featured items before it.
        mCheckInAdapter.add(mFriendCheckinsHeader);

        setListAdapter(mCheckInAdapter);

        // The spinner stays until the check-in listener reports a change or a failure.
        showLoading(true);
        fetchUserCheckIns();

        mCheckInNotificationsOnChangeListener = new CheckInNotifications.OnChangeListener() {
            @Override
            public void onChange(@NonNull final List<Yapp> checkInNotifications) {

                showLoading(false);

                // Read before inserting; every insertion goes after the header, so this index
                // stays valid.
                int headerIndex = mCheckInAdapter.getPosition(mFriendCheckinsHeader);
                if (checkInNotifications.size() > 0) {

                    // Counts items before the last-viewed id, e.g. incoming [c, b, a] with last
                    // viewed b and c from another user gives 1.
                    mNewCheckInsCount = 0;
                    for (Yapp checkIn : checkInNotifications) {
                        if (mLastViewedCheckinId != null && mLastViewedCheckinId.equals(checkIn.getId())) {
                            LogUtils.i(TAG, "Found last checkin id " + mLastViewedCheckinId + " with count " + mNewCheckInsCount);
                            break;
                        }

                        // The current user's own check-ins are skipped, so they never raise the
                        // badge.
                        if (!checkIn.getObject().getUser().getId().equals(UserState.getUserId(getContext())))
                            ++mNewCheckInsCount;
                    }

                    // Reversing the list and then inserting each item at headerIndex + 1 keeps the
                    // incoming order. Items already in the adapter are skipped. This reverses the
                    // caller's list in place.
                    Collections.reverse(checkInNotifications);
                    for (Yapp yapp : checkInNotifications) {
                        if (mCheckInAdapter.getPosition(yapp) == -1)
                            mCheckInAdapter.insert(yapp, headerIndex + 1);
                    }

                    if (mNewCheckInsCount > 0)
                        showBadge();
                }

                // Removed first so it is never added twice; re-added below only if nothing follows
                // the header.
                getListView().removeFooterView(mFooterView);
                // True when at least one check-in follows the header; the topmost one becomes the
                // persisted last-viewed id.
                if (headerIndex < mCheckInAdapter.getCount() - 1) {
                    setLastViewedId(((Yapp) mCheckInAdapter.getItem(headerIndex + 1)).getId());
                } else if (!mSearchMode) {
                    getListView().addFooterView(mFooterView);
                }

                if (mResetNewNotificationsOnNextDisplay)
                    mNewCheckInsCount = 0;
                else
                    mResetNewNotificationsOnNextDisplay = true;

            }

            @Override
            public void onRefreshFailure() {
                // On failure, only the spinner is hidden and the list is left as it was.
                showLoading(false);
            }
        };

        mEventListensOnChangeListener = new EventListens.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<EventListen> eventListens) {
                // Only redraws the rows; the adapter's items are unchanged.
                mCheckInAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRefreshFailure() {

            }
        };
        // Starts a refresh; results come through the listener once it is registered in onResume.
        EventListens.refresh(getActivity());

        mCuratedTopicsOnChangeListener = new CuratedTopics.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<CuratedTopic> eventListens) {
                // Each curated-topic change rebuilds both the search list and the featured
                // section.
                updateEvents();
            }

            @Override
            public void onRefreshFailure() {
            }
        };
        CuratedTopics.refresh(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.check_ins_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_search_inline);
        // The SearchView is fetched and wired again each time the menu is prepared.
        mSearchView = (SearchView) menuItem.getActionView();
        mSearchView.setQueryHint("Find Games by Team");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed without further action, since filtering already runs on each
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchAdapter.getFilter().filter(newText);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getListView().removeFooterView(mFooterView);
                setListAdapter(mSearchAdapter);
                mSearchMode = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getListView().removeFooterView(mFooterView);
                // On collapse, the empty footer returns only when the friends header is the last
                // item, meaning there are no check-ins.
                if (mCheckInAdapter.getPosition(mFriendCheckinsHeader) == mCheckInAdapter.getCount() - 1)
                    getListView().addFooterView(mFooterView);
                setListAdapter(mCheckInAdapter);
                mSearchMode = false;
                return true;
            }
        });

        // Restores the expanded state after the menu is rebuilt; expanding fires the listener
        // above, which sets search mode again.
        if (mSearchMode)
            MenuItemCompat.expandActionView(menuItem);
        else
            MenuItemCompat.collapseActionView(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are active only while the fragment is resumed, so changes made while paused
        // are not delivered here.
        CheckInNotifications.addOnChangeListener(mCheckInNotificationsOnChangeListener);
        EventListens.addOnChangeListener(mEventListensOnChangeListener);
        CuratedTopics.addOnChangeListener(mCuratedTopicsOnChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        CheckInNotifications.removeOnChangeListener(mCheckInNotificationsOnChangeListener);
        EventListens.removeOnChangeListener(mEventListensOnChangeListener);
        CuratedTopics.removeOnChangeListener(mCuratedTopicsOnChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A null token removes every callback and message, which cancels any queued retry.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, so callers can open an event without a fragment instance.
     */
    public static void handleEventNavigation(Context context, Event event) {
        List<Team> eventTeams = event.getResources();
        if (eventTeams != null) {
            // An event with exactly one team opens MainActivity directly. Otherwise a picker is
            // shown for the first two teams when at least two are present. Nothing happens when
            // the team list is null or empty.
            if (eventTeams.size() == 1) {
                Intent goTo = new Intent(context, MainActivity.class);
                // Streams pass the whole topic as "sy_item"; other events pass only their id as
                // "sy_eventId".
                if (event.getTopic().isIs_stream()) { // stream
                    LogUtils.i(TAG, "passing syitem, is a stream");
                    goTo.putExtra("sy_item", event.getTopic());
                } else {
                    LogUtils.i(TAG, "passing eventid, is NOT a stream");
                    goTo.putExtra("sy_eventId", event.getId());
                }
                // NEW_TASK is needed because the context may not be an Activity.
                goTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goTo);
            } else if (eventTeams.size() >= 2) {
                // With more than two teams, only the first two are offered.
                Dialogs.createTeamPicker(context, eventTeams.get(0), eventTeams.get(1)).show();
            }
        }
    }

    /**
     * This is called from asynchronous listeners after the view may be gone. Those two exceptions
     * are swallowed, and visibility then stays unchanged.
     */
    private void showLoading(boolean isLoading) {

        try {
            mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            getListView().setVisibility(isLoading ? View.GONE : View.VISIBLE);
        } catch (IllegalStateException | NullPointerException e) {

        }

    }


    private void fetchUserCheckIns() {
        // Cancels any queued retry so a direct call and a scheduled one do not both run.
        mHandler.removeCallbacks(mUserCheckinsRunnable);

        User currentUser = UserState.getUser(getActivity());
        // With no signed-in user, no request is made and no retry is scheduled.
        if (currentUser != null) {
            RestClient.getApiService().getUserCheckIns(UserState.getAccessToken(), currentUser.getId(), new Callback<List<Event>>() {
                @Override
                public void success(List<Event> events, Response response) {
                    try {
                        // Stores the events and redraws; any exception, for example after the
                        // fragment has detached, is logged to Crashlytics instead of crashing.
                        CheckIns.addCheckIns(getActivity(), events);
                        mCheckInAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    LogUtils.e(TAG, "Didn't get user check ins: " + RestResponseUtils.getStatusCode(error));

                    mHandler.removeCallbacks(mUserCheckinsRunnable);
                    mUserCheckinsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The retry runs only if a user is still signed in and the fragment is
                            // still attached; otherwise the chain of retries stops.
                            if (UserState.getUser(getActivity()) != null && isAdded())
                                fetchUserCheckIns();
                        }
                    };
                    mHandler.postDelayed(mUserCheckinsRunnable, FAILURE_RETRY_INTERVAL);
                }
            });
        }
    }

    /**
     * Updates the in-memory id and the persisted copy; only Error is caught and logged here, not
     * Exception.
     */
    public void setLastViewedId(String lastViewedId) {
        mLastViewedCheckinId = lastViewedId;
        try {
            Preferences.putPref(getActivity(), "lastViewedCheckin", lastViewedId);
        } catch (Error err) {
            Crashlytics.getInstance().core.logException(err);
        }
    }


    /**
     * Clamps the count before notifying the activity. The event carries only its type, so a
     * receiver must read getNewCheckInsCount for the number.
     */
    public void showBadge() {
        if (mNewCheckInsCount > 0) {
            if (mNewCheckInsCount > MAX_CHECK_INS_BADGE_COUNT)
                mNewCheckInsCount = MAX_CHECK_INS_BADGE_COUNT;

            if (getActivity() instanceof ISYEventReceiver) {
                ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_CHECK_INS_UPDATED));
            }
        }
    }

    public int getNewCheckInsCount() {
        return mNewCheckInsCount;
    }

    /**
     * Rebuilds the search list from the host's chronological events, then replaces the featured
     * section of the main adapter. The host must be MainActivity, because it is cast directly.
     */
    public void updateEvents() {
        mSearchAdapter.clear();
        List<Event> events = ((MainActivity) getActivity()).getChronologicalEvents();
        if (events != null) {

            List<Event> checkInAbleEvents = new ArrayList<>();
            List<Event> featuredEvents = new ArrayList<>();

            for (Event event : events) {

                // Final and postgame states count as over; this flag is passed to isGameActive
                // with the event id.
                boolean notOver = !Event.GAMESTATE_FINAL.equals(event.getState()) && !Event.GAMESTATE_POSTGAME.equals(event.getState());
                if (event.isCan_checkin() && ((MainActivity) getActivity()).isGameActive(event.getId(), notOver)) {

                    checkInAbleEvents.add(event);

                    // An event is featured only when it involves a favorite and the user has not
                    // already checked in to it.
                    if (SYState.eventContainsFavorite(event, getActivity()) && !CheckIns.contains(getActivity(), event.getId()))
                        featuredEvents.add(event);
                }
            }

            mSearchAdapter.addAll(checkInAbleEvents);
            // Reapplies the current query so the visible results match it with the new data.
            if (mSearchMode && mSearchView != null)
                mSearchAdapter.getFilter().filter(mSearchView.getQuery());

            // Drops the old featured header and every Event and CuratedTopic, iterating from the
            // end so removals do not shift unvisited indices. Yapps and the friends header stay.
            mCheckInAdapter.remove(mFeaturedGamesHeader);

            for (int i = mCheckInAdapter.getCount(); --i >= 0; ) {
                Object item = mCheckInAdapter.getItem(i);
                if (item instanceof Event || item instanceof CuratedTopic)
                    mCheckInAdapter.remove(item);
            }

            List<CuratedTopic> curatedTopics = CuratedTopics.getAll(getActivity());
            if (featuredEvents.size() > 0 || (curatedTopics != null && curatedTopics.size() > 0)) {

                // Reversing and then inserting each at 0 keeps the original order: [e1, e2]
                // becomes [e2, e1], and inserting e2 then e1 at 0 gives [e1, e2].
                Collections.reverse(featuredEvents);
                for (Event event : featuredEvents)
                    mCheckInAdapter.insert(event, 0);

                if (curatedTopics != null) {

                    Date now = new Date();
                    for (CuratedTopic curatedTopic : curatedTopics) {
                        // A topic shows only strictly between its start and end dates, with an
                        // event the user has not checked in to. Inserting at 0 places topics above
                        // featured events in reverse list order.
                        if (curatedTopic.getEvent() != null && now.after(curatedTopic.getStart_date()) && now.before(curatedTopic.getEnd_date())
                                && !CheckIns.contains(getActivity(), curatedTopic.getEvent().getId()))
                            mCheckInAdapter.insert(curatedTopic, 0);
                    }
                }

                // The featured header is added only if something was actually inserted above the
                // friends header; topics filtered out by date can leave the section empty.
                if (mCheckInAdapter.getPosition(mFriendCheckinsHeader) > 0)
                    mCheckInAdapter.insert(mFeaturedGamesHeader, 0);
            }
        }
    }
}
