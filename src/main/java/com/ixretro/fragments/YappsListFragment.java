/*
 * Shows a scrolling list of posts ("yapps") for one kind of stream and keeps it up to date. The
 * kinds are topic, friend, user, search and others. activate() builds a fresh YappQueue and
 * YappArrayAdapter and calls resetData(), which goes through refreshData() to
 * performStreamRequest(). That method records the request in lastLongPollRequest and sends it
 * through realRequest() with a StreamListener, whose success path merges results into the adapter,
 * swaps local "Optimistic" placeholders for their server copies, and then schedules a timed poll
 * or hands a long-poll URL to the host. Pushed posts reach the list through
 * queueActivityForStream(), the YappQueue and acceptYappFromQueue(), which feed addActivity(). The
 * scroll listener loads older pages, tracks whether the top row is showing and hides the new-posts
 * banner.
 */
package com.ixretro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYTopicHistory;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.social.AddFriendsActivity;
import com.ixretro.components.user.Preferences;
import com.ixretro.controls.YappActionBar;
import com.ixretro.core.EricConfig;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.ConnectionBackoff;
import com.ixretro.helpers.IYappQueueListener;
import com.ixretro.helpers.YappQueue;
import com.ixretro.interfaces.ProfileInterface;
import com.ixretro.interfaces.TopicInterface;
import com.ixretro.requests.StreamRequestObject;
import com.ixretro.requests.UrlBuilder;
import com.ixretro.service.LongPollService;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.VisualLogUtils;
import com.ixretro.v2.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as both the pull-to-refresh listener (onRefresh) and the queue listener
 * (acceptYappFromQueue, setManuallyDumpingQueue), so user pulls and queued deliveries both come
 * back into this fragment.
 */
public class YappsListFragment extends SYBaseListFragment implements SwipeRefreshLayout.OnRefreshListener, IYappQueueListener {
    /**
     * addActivity trims rows from the end with removeLast until the count is at most this. For
     * example, 503 rows leads to three removals. Pages merged in StreamListener are not trimmed
     * there; older-page loading stops instead once the count reaches MAX_YAPPS_TO_DISPLAY.
     */
    public static final int MAX_YAPPS_IN_LIST = 500;
    public static final int MAX_YAPPS_TO_DISPLAY = 1000;
    /**
     * reload() fully rebuilds the list only when the fragment was last active more than this many
     * milliseconds ago (three minutes). Shorter absences only fetch what is new.
     */
    public static final long RELOAD_WAIT_PERIOD = 180000L;
    /**
     * Starting value of requestInterval, the delay in milliseconds before the next timed poll
     * after a successful response. FAILED_REFRESH_INTERVAL is the shorter retry delay used after a
     * failed response.
     */
    public static final int DEFAULT_REFRESH_INTERVAL = 10000;
    public static final int FAILED_REFRESH_INTERVAL = 5000;
    public static final String TAG = YappsListFragment.class.getSimpleName();
    /**
     * Keys for the saved-instance bundle. BUNDLE_STREAM_TYPE is used both there and in the
     * arguments bundle built by the newInstance factories.
     */
    private static final String IS_ACTIVE = "isActive";
    private static final String USER_ID = "userId";
    protected static final String BUNDLE_STREAM_TYPE = "stream_type";
    protected static final String BUNDLE_SEARCH_QUERY = "search_query";
    protected static final String BUNDLE_STREAM_ID = "stream_id";
    protected static final String BUNDLE_STREAM = "stream";
    protected static final String BUNDLE_USER_ID = "user_id";
    protected static final String BUNDLE_CUSTOM_EMPTY_MESSAGE = "custom_empty_message";
    public static final int YAPP_SCROLL_JUMP_THRESHOLD = 1;
    public static final boolean BYPASS_YAPP_QUEUE = false;
    /**
     * Text shown when a stream comes back empty and its stream type matches none of the built-in
     * empty-state cases in StreamListener.
     */
    private String customEmptyMessage;
    /**
     * Id of the first row in the adapter that is not an "Optimistic" placeholder. It is sent as
     * startId so the server returns only items after it. When it is null the fetch is full, and
     * StreamListener then counts it as a first request.
     */
    private String firstYappId;
    /**
     * Milliseconds since the epoch, set in onCreate and in pagePause. reload() measures the time
     * away from this value.
     */
    private long lastActive;
    /**
     * True from scrollToTop until onScroll sees row 0 as the first visible item. While it is true,
     * popNewYappsMsg keeps the banner hidden.
     */
    private boolean isScrollingToTop;
    /**
     * True while addActivity handles a locally inserted post. popNewYappsMsg reads it to keep the
     * banner hidden and then resets it, so it affects a single call.
     */
    private boolean justInsertedYapp;

    /**
     * Counts failed responses in a row. It is reset to zero by a successful response and by
     * resetData.
     */
    private int failCounter;
    /**
     * The first visible row at which the banner was last hidden by scrolling. onScroll hides the
     * banner again when the user moves more than two rows above it.
     */
    private int scrollCounter;

    private YappArrayAdapter mAdapter;
    /**
     * The request most recently sent. StreamListener drops any success or failure whose request is
     * not this object, so replies to superseded requests change nothing.
     */
    private StreamRequestObject lastLongPollRequest;

    /**
     * Runs the delayed poll runnable r. It is bound to the looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * True while an older page is requested or being merged, which blocks further bottom loads.
     * StreamListener also overwrites it from the data it receives.
     */
    private boolean isLoadingBottomData = false;
    /**
     * Once true, the scroll listener stops asking for older pages. No code in this class sets it
     * back to false.
     */
    private boolean bottomedOut = false;
    /**
     * Stays true until the first successful response has been handled. Until then, the banner and
     * the list-position lock are skipped during the first fill.
     */
    private boolean isDoingInitialListPopulation = true;

    /**
     * Set for a configured delay after the banner is tapped, so popNewYappsMsg keeps counting but
     * does not redisplay the banner.
     */
    private boolean holdTheYappsMsg = false;
    /**
     * One-shot flag: the next reload() that passes its 200 ms guard refreshes instead of
     * rebuilding, then clears it.
     */
    private boolean shouldAvoidFullReload = false;
    /**
     * Locally shown placeholder posts (id "Optimistic") waiting for their server copies. Each one
     * is matched with isDoppelganger and replaced in the adapter, then removed from this list.
     */
    private List<Yapp> insertedYapps = new ArrayList<Yapp>();
    private boolean active = false;
    private boolean isProfile = false;
    private boolean isGlobal = false;
    private String streamType;
    private String streamId;
    private String userId;
    private String searchQuery;
    /**
     * These views are looked up in onActivityCreated and are null before it runs. deactivate,
     * startLoadingAnimation and StreamListener use them without null checks.
     */
    private RelativeLayout backgroundLayout;
    private RelativeLayout loadingScreen;
    private ProgressBar bottomProgressBar;
    protected Button inviteButton;
    private TextView welcomeMessage;
    private TextView emptyMessage;
    private RelativeLayout inviteBgLayout;
    private RelativeLayout newYappsLayout;
    private TextView newYappsMessage;
    private TextView newYappsCountView;
    /**
     * Number shown on the banner. It grows through popNewYappsMsg and is zeroed whenever row 0 is
     * the first visible item.
     */
    private int newYappsCount = 0;
    /**
     * Kept so that adapters created later by activate() get the same avatar override as the
     * current one.
     */
    private String avatarUrlOverride = null;
    /**
     * Adapter row opened in the detail screen. highFiveFromDetail uses it once and resets it to
     * -1, which means none.
     */
    private int yappDetailIdx = -1;
    /**
     * Set by the queue through setManuallyDumpingQueue. While it is true, addActivity keeps
     * atTopOfList true and so skips the position lock and the banner.
     */
    private boolean isManuallyDumpingQueue = false;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setIsProfile(boolean isProfile) {
        this.isProfile = isProfile;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public void setIsGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
    }

    /**
     * Created anew by each activate() and null before the first one. resetData dereferences it, so
     * it must only be called after activate has run with an activity.
     */
    private YappQueue yappQueue;
    /**
     * True when row 0 is the first visible item, and set by activate. While it is true, new rows
     * from a poll do not count as new top posts for the banner.
     */
    private boolean atTopOfList;

    /**
     * Creates a fragment with only a stream type: there is no stream, id, user or empty message in
     * its arguments.
     */
    public static YappsListFragment newInstance(String streamType) {
        return newInstance(streamType, null, null);
    }

    public static YappsListFragment newInstance(String streamType, Team stream) {
        return newInstance(streamType, stream, null);
    }

    /**
     * The Team is stored as Serializable. onCreate takes streamId and topicName from it when it
     * has an id.
     */
    public static YappsListFragment newInstance(String streamType, Team stream, String customEmptyMessage) {
        YappsListFragment fragment = new YappsListFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_STREAM_TYPE, streamType);
        args.putSerializable(BUNDLE_STREAM, stream);
        args.putString(BUNDLE_CUSTOM_EMPTY_MESSAGE, customEmptyMessage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a fragment for a stream known only by id, optionally tied to a user id (used for
     * user streams and profiles).
     */
    public static YappsListFragment newInstance(String streamType, String streamId, String userId, String customEmptyMessage) {
        YappsListFragment fragment = new YappsListFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_STREAM_TYPE, streamType);
        args.putString(BUNDLE_STREAM_ID, streamId);
        args.putString(BUNDLE_USER_ID, userId);
        args.putString(BUNDLE_CUSTOM_EMPTY_MESSAGE, customEmptyMessage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a fragment for search streams. If the query is empty, onActivityCreated hides the
     * loading screen.
     */
    public static YappsListFragment newInstance(String streamType, String searchQuery) {
        YappsListFragment fragment = new YappsListFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_STREAM_TYPE, streamType);
        args.putString(BUNDLE_SEARCH_QUERY, searchQuery);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the factory arguments. A stream object with an id wins over a plain
        // BUNDLE_STREAM_ID. lastActive starts at creation time, so a reload() within 200 ms of
        // creation is skipped.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            streamType = args.getString(BUNDLE_STREAM_TYPE);
            stream = (Team) args.getSerializable(BUNDLE_STREAM);
            if (stream != null && stream.getId() != null) {
                streamId = stream.getId();
                topicName = stream.getShort_name();
            } else {
                streamId = args.getString(BUNDLE_STREAM_ID);
            }
            customEmptyMessage = args.getString(BUNDLE_CUSTOM_EMPTY_MESSAGE);
            userId = args.getString(BUNDLE_USER_ID);
            searchQuery = args.getString(BUNDLE_SEARCH_QUERY);

        }
        lastActive = new Date().getTime();
    }

    /**
     * Makes the next reload() refresh rather than rebuild, even after more than three minutes
     * away.
     */
    public void avoidFullReload() {
        this.shouldAvoidFullReload = true;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    /**
     * Matches only the two friend stream types. The adapter is told the result so it can render
     * friend streams differently.
     */
    public boolean isFriendsStream() {
        if ("topic_friend_stream".equals(streamType) || "friend_stream".equals(streamType)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses how much to reload based on the time since lastActive. For example: 150 ms does
     * nothing; an inactive fragment calls activate; an active fragment after 200000 ms (over
     * 180000) calls deactivate and then activate; an active fragment after 60000 ms only calls
     * refreshYapps. Any call that passes the guard clears shouldAvoidFullReload.
     */
    public void reload() {
        long timeDiff = new Date().getTime() - lastActive;
        if (timeDiff < 200) {
            LogUtils.e(TAG, "Not reloading: " + timeDiff + ". longpoll");
        } else {
            if (!isActive()) {
                activate();
            } else if (!shouldAvoidFullReload && timeDiff > RELOAD_WAIT_PERIOD) {
                LogUtils.i(TAG, "Reloading!!! longpoll " + timeDiff);
                deactivate();
                activate();
            } else {
                LogUtils.i(TAG, "NO reloading!!! refreshingYapps instead!!! longpoll " + timeDiff + " - " + RELOAD_WAIT_PERIOD);
                refreshYapps();
            }
            if (shouldAvoidFullReload) shouldAvoidFullReload = false;
        }
    }

    /**
     * Sets active first, so that if the activity is not attached yet, onActivityCreated activates
     * later from that flag. With an activity, it rebuilds the queue and adapter from scratch,
     * resets the list to the top and fetches through resetData.
     */
    public void activate() {
        LogUtils.i(TAG, "activating! longpoll");
        active = true;
        if (null != getActivity()) {
            boolean streamVirgin = false;
            // On the very first activation on the device, the stored flag (default true) is
            // flipped to false and the queue gets a 5000 ms initial sleep modifier. If reading the
            // preference throws an Error, it is reported to Crashlytics and streamVirgin stays
            // false, so there is no delay.
            try {
                streamVirgin = Preferences.getPref(getActivity(), "streamVirginKey", true);
            } catch (Error err) {
                Crashlytics.getInstance().core.logException(err);
            }
            long initialSleepModifier = 0;
            if(streamVirgin){
                try {
                    Preferences.putPref(getActivity(), "streamVirginKey", false);
                } catch (Error err) {
                    Crashlytics.getInstance().core.logException(err);
                }
                initialSleepModifier = 5000;
            }
            // Any earlier queue is stopped before a new one bound to this fragment replaces the
            // reference.
            if (yappQueue != null) {
                yappQueue.stop();
            }
            yappQueue = new YappQueue(YappsListFragment.this, initialSleepModifier);
            mAdapter = new YappArrayAdapter(getActivity(), new ArrayList<Yapp>());
            mAdapter.setFriendsStream(isFriendsStream());
            mAdapter.setIsProfile(isProfile);
            mAdapter.setIsGlobal(isGlobal);
            if (avatarUrlOverride != null) {
                mAdapter.overrideYappsAvatar(avatarUrlOverride);
            }
            setListAdapter(mAdapter);
            // The adapter also acts as the recycler listener, so it is told when row views move to
            // the scrap heap.
            getListView().setRecyclerListener(mAdapter);
            atTopOfList = true;
            resetData();
        }
    }

    /**
     * Clears the adapter and firstYappId so that the next activation starts from a full fetch. It
     * shows the loading screen and restarts the bubble animation, which needs the views found in
     * onActivityCreated.
     */
    public void deactivate() {
        active = false;
        if (null != getActivity()) {
            firstYappId = null;
            setListAdapter(null);
            mAdapter = null;
            loadingScreen.setVisibility(View.VISIBLE);
            inviteBgLayout.setVisibility(View.GONE);
            try {
                startLoadingAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the avatar override to the current adapter now, and remembers it for adapters
     * created by later activations.
     */
    public void overrideYappsAvatar(String avatarUrl) {
        avatarUrlOverride = avatarUrl;
        if (mAdapter != null) {
            mAdapter.overrideYappsAvatar(avatarUrl);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(USER_ID, userId);
        savedInstanceState.putBoolean(IS_ACTIVE, active);
        savedInstanceState.putString(BUNDLE_STREAM_TYPE, streamType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Always clears firstYappId, so a restored fragment fetches the full list. A null bundle
     * leaves the other fields as set by onCreate.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        try {
            firstYappId = null;
            if (savedInstanceState != null) {
                userId = savedInstanceState.getString(USER_ID);
                active = savedInstanceState.getBoolean(IS_ACTIVE);
                streamType = savedInstanceState.getString(BUNDLE_STREAM_TYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a queue, the placeholder joins it and the queue is delivered at once with a null
     * argument. Without one, it goes straight into the adapter as a local insertion.
     */
    public void optimisticYapp(Yapp newActivity) {
        LogUtils.i(TAG, "yappa optimistic posting after we deliver queue!");
        if (null != yappQueue) {
            yappQueue.addYapp(newActivity);
            yappQueue.deliverQueue(null);
        } else {
            addActivity(newActivity);
        }
    }

    public void addActivity(Yapp newActivity) {
        addActivity(newActivity, true);
    }

    /**
     * Puts one post into the adapter. A placeholder is remembered in insertedYapps and added. A
     * server post that matches a pending placeholder replaces it in place instead of adding a row.
     * The list is then trimmed, firstYappId is recomputed, and the view either scrolls, stays at
     * top, or holds the user's rows still while the banner count grows.
     */
    public void addActivity(final Yapp newYapp, boolean didWeJustInsert) {
        LogUtils.i(TAG, "yappa newYapp be null? " + (newYapp == null));
        LogUtils.i(TAG, "yappa adap be null? " + (mAdapter == null));

        // With no post or no adapter (before activation or after deactivate) nothing is added.
        if (null == newYapp || null == mAdapter) {
            LogUtils.e(TAG, "mAdapter was null when trying to add yapp!");
            return;
        }
        justInsertedYapp = didWeJustInsert;
        // The count before this change is kept so lockListPosition can shift the view by the
        // number of rows added above.
        int startCount = mAdapter.getCount();

        // Remembers the latest seen friend post id under a key per stream. Placeholders are
        // skipped because their id is not a server id.
        if ("topic_friend_stream".equals(streamType) && !"Optimistic".equals(newYapp.getId())) {
            try {
                Preferences.putPref(getActivity(), "lastFriendYappViewedID_" + streamId, newYapp.getId());
            } catch (Error err) {
                Crashlytics.getInstance().core.logException(err);
            }
        }
        int newYappsInc = 0;
        boolean addedYapp = false;
        LogUtils.i(TAG, "yappa id: " + newYapp.getId());

        if ("Optimistic".equals(newYapp.getId())) {
            insertedYapps.add(newYapp);
        } else {
            LogUtils.i(TAG, "yappa in the big IF");

            //replacing the optimistic yapp immediately, if it is already in the list
            if (insertedYapps.size() > 0 && null != mAdapter) {
                LogUtils.i(TAG, "yappa got %d insertedYapps", insertedYapps.size());
                if (newYapp.getObject() != null && newYapp.getObject().getBody_raw() != null) {
                    List<Yapp> removedInsertedYapps = new ArrayList<Yapp>();
                    for (Yapp insertedYapp : insertedYapps) {
                        try {
                            LogUtils.i(TAG, "---");
                            LogUtils.i(TAG, "insertedYapp? "
                                    + (insertedYapp != null));

                            LogUtils.i(TAG, "insertedYapp.getObject()? "
                                    + (insertedYapp.getObject() != null));
                            LogUtils.i(TAG, "body_raw: "
                                    + (insertedYapp.getObject().getBody_raw()));

                            LogUtils.i(TAG, "insertedYapp.getObject().getUser()? "
                                    + (insertedYapp.getObject().getUser() != null));
                            LogUtils.i(TAG, "insertedYapp.getObject().getUser()"
                                    + ".getId()"
                                    + "? "
                                    + (insertedYapp.getObject().getUser().getId()));
                            LogUtils.i(TAG, "---END---");

                        } catch (NullPointerException npe) {
                            LogUtils.i(TAG, "---EX END---");

                        }
                        // Matches are collected and removed after the loop, since removing from
                        // insertedYapps while iterating over it would throw
                        // ConcurrentModificationException.
                        if (insertedYapp != null && insertedYapp.isDoppelganger(newYapp)) {
                            LogUtils.i(TAG, "yappa Removing Yapp ID:" + insertedYapp.getId() + " USER:" + insertedYapp.getObject().getUser().getUsername() + " BODY:" + insertedYapp.getObject().getBody_raw());
                            LogUtils.i(TAG, "yappa Matching Incoming Yapp ID:" + newYapp.getId() + " USER:" + newYapp.getObject().getUser().getUsername() + " BODY:" + newYapp.getObject().getBody_raw());
                            mAdapter.replaceActivity(insertedYapp, newYapp);
                            removedInsertedYapps.add(insertedYapp);
                            addedYapp = true;
                        }
                    }
                    insertedYapps.removeAll(removedInsertedYapps);
                }
            }
        }
        // newYappsInc is 1 only when a row was really added. A replacement does not count toward
        // the banner.
        if (!addedYapp) {
            newYappsInc++;
            mAdapter.add(newYapp);
        }
        int removeCount = 0;
        // removeCount records how many rows were trimmed from the end so the position lock can
        // subtract them.
        while (mAdapter.getCount() > MAX_YAPPS_IN_LIST) {
            LogUtils.i(TAG, "yappa removing last");
            mAdapter.removeLast();
            removeCount++;
        }


        //get the first non-optimistic yapp
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String yappId = ((Yapp) mAdapter.getItem(i)).getId();
            if (!"Optimistic".equals(yappId)) {
                firstYappId = yappId;
                break;
            }
        }

        mAdapter.notifyDataSetChanged();

        // A placeholder that is a top-level post scrolls the list to the top so the user sees it.
        // A placeholder reply keeps the current position.
        boolean isOptimisticYapp = "Optimistic".equals(newYapp.getId());
        boolean isOptimisticReply = false;
        if (isOptimisticYapp) {
            if (newYapp.getObject().getIn_reply_to_id() == null) {
                scrollToTop(getListView());
            } else {
                isOptimisticReply = true;
            }
        }

        if (atTopOfList) {
        }

        // Hides the empty-state background once there is something in the list.
        if (backgroundLayout != null && backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        }
        // the list is only kept at the top while the queue is being dumped manually
        atTopOfList = isManuallyDumpingQueue;
        // Keeps the rows the user is reading still. Example: startCount 500, one row added (501),
        // one trimmed (500), removeCount 1; lockListPosition(499) gives delta 1, so the first
        // visible index moves down one and the same row stays on screen.
        if (!atTopOfList) {
            if (isOptimisticReply) {
                // Posted so it runs after the list has laid out the new data. Locking at count
                // minus one gives a delta of one row.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        lockListPosition(mAdapter.getCount() - 1);
                    }
                });
            } else {
                lockListPosition(startCount - removeCount);
            }
            LogUtils.i(TAG, "NEWYAPPADDED Activity ID:" + newYapp.getId());
            popNewYappsMsg(newYappsInc);

        }
    }

    @Override
    public void setManuallyDumpingQueue(boolean isDumping) {
        isManuallyDumpingQueue = isDumping;
    }

    @Override
    public void acceptYappFromQueue(Yapp yapp) {
        LogUtils.i(TAG, "yappa Adding yapp from queue...");
        addActivity(yapp, false);
    }

    /**
     * Placeholders skip the queue and go straight into the adapter. Server posts wait in the queue
     * and come back through acceptYappFromQueue. With no queue yet, the post is only logged and
     * dropped.
     */
    public void queueActivityForStream(Yapp yapp) {
        if ("Optimistic".equals(yapp.getId())) {
            LogUtils.i(TAG, "longpoll Bypassing queue...");
            addActivity(yapp, false);
        } else if (null != yappQueue) {
            LogUtils.i(TAG, "longpoll Adding to queue...");
            yappQueue.addYapp(yapp);
        } else {
            LogUtils.e(TAG, "longpoll Queue was null! Not Adding...");
        }
    }

    /**
     * holdQueue and releaseQueueHold switch the queue's manual-delivery hold on and off. Both do
     * nothing before the first activation.
     */
    public void holdQueue() {
        if (yappQueue != null)
            yappQueue.setHoldQueueForManualDelivery(true);
    }

    public void releaseQueueHold() {
        if (yappQueue != null)
            yappQueue.setHoldQueueForManualDelivery(false);
    }

    /**
     * Applies a high five to the row last opened in the detail screen, only once per opening.
     */
    public void highFiveFromDetail() {
        if (yappDetailIdx >= 0) {
            highFiveActivityAtIndex(yappDetailIdx);
            yappDetailIdx = -1;
        }
    }

    /**
     * Needs both an adapter and a logged-in user. When the adapter's call returns false, the child
     * view at that index is passed back through getView to rebind it before the list is notified.
     */
    public void highFiveActivityAtIndex(int activityIndex) {
        if (null != mAdapter) {
            User currentUser = UserState.getUser(getActivity());
            if (null != currentUser) {
                if (!mAdapter.highFiveActivityAtIndex(activityIndex, currentUser)) {
                    ListView list = getListView();
                    View view = list.getChildAt(activityIndex);
                    mAdapter.getView(activityIndex, view, list);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                LogUtils.e(TAG, "mAdapter was null when trying to highfive yapp!");
            }
        }
    }

    /**
     * After a delete, firstYappId is recomputed only if it was already set. Exceptions are printed
     * and ignored, so a failed delete leaves the list as it was.
     */
    public void doDeleteYapp(Yapp yappForDeletion) {
        try {
            if (mAdapter != null && yappForDeletion != null) {
                mAdapter.deleteActivity(yappForDeletion);
                if (null != firstYappId) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {//track the first non-optimistic yapp
                        String yappId = ((Yapp) mAdapter.getItem(i)).getId();
                        if (!"Optimistic".equals(yappId)) {
                            firstYappId = yappId;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the adapter. Does nothing before activation.
     */
    public void doDeleteYappsByUserId(String userId) {
        if (mAdapter != null) {
            mAdapter.deleteActivitiesByUserId(userId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_yapps_list, container, false);
        restoreInstanceState(savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        int color = getResources().getColor(R.color.game_on_green);
        if (stream != null && (!"FriendsStream".equals(stream.getName()) && ! "GlobalStream".equals(stream.getName()))) {
            color = SYDataUtils.colorFromRgb(stream.getRgb_value());

        }
        swipeRefreshLayout.setColorSchemeColors(color);

    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private TopicInterface topicActivity;
    /**
     * Delay for the next timed poll after a success. It starts at DEFAULT_REFRESH_INTERVAL.
     */
    long requestInterval = DEFAULT_REFRESH_INTERVAL;
    /**
     * The pending poll runnable. It is removed before being replaced and in onPause, so at most
     * one poll from this reference is pending.
     */
    private Runnable r;
    private Team stream;
    private String topicName;
    /**
     * When set, it is given the size of each non-empty response.
     */
    protected ProfileInterface profileCallback;
    /**
     * True when the last long-poll URL included an event id. reconnectLongPollWithEvent re-issues
     * the long poll only when this is false.
     */
    private boolean didLongPollRequestWithEvent = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            topicActivity = (TopicInterface) activity;
        } catch (ClassCastException e) {
            topicActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        final ListView listView = getListView();
        listView.setOnScrollListener(mOnScrollListener);
        loadingScreen = (RelativeLayout) getView().findViewById(R.id.loading_screen);
        bottomProgressBar = (ProgressBar) getView().findViewById(R.id.bottom_progress_bar);
        backgroundLayout = (RelativeLayout) getView().findViewById(R.id.background_layout);
        inviteBgLayout = (RelativeLayout) getView().findViewById(R.id.invite_bg);
        welcomeMessage = (TextView) getView().findViewById(R.id.welcome_message);
        emptyMessage = (TextView) getView().findViewById(R.id.empty_message);
        inviteButton = (Button) getView().findViewById(R.id.invite_button);
        startLoadingAnimation();

        newYappsLayout = (RelativeLayout) getView().findViewById(R.id.new_yapps_msg_layout);
        newYappsMessage = (TextView) getView().findViewById(R.id.new_yapps_msg);
        newYappsCountView = (TextView) getView().findViewById(R.id.new_yapps_count);
        // Alpha 200 out of 255 makes the banner background about 78% opaque.
        newYappsLayout.getBackground().setAlpha(200);
        // A tap hides the banner, holds it back for the configured delay, then calls
        // popNewYappsMsg(0). That redisplays it only if posts were counted during the hold,
        // because the count is zeroed once row 0 is on top. Meanwhile the list scrolls to the top.
        newYappsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newYappsLayout.setVisibility(View.GONE);
                holdTheYappsMsg = true;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holdTheYappsMsg = false;
                        popNewYappsMsg(0);
                    }
                }, EricConfig.NEW_YAPPS_TAP_HOLD_DELAY);
                scrollToTop(listView);
                SYState.trackEvent(getActivity(), "TopicStreams", "NewYapps", null);

            }
        });

        if (active) {
            LogUtils.i(TAG, "onActivityCreate activating! longpoll");
            activate();
        }

        // A placeholder cannot be opened because it has no server id yet, so a toast is shown.
        // Other rows open the detail screen for a result, and the row index is remembered for
        // highFiveFromDetail.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int rowIndex, long arg3) {
                Yapp clickedYapp = (Yapp) (listView.getAdapter().getItem(rowIndex));
                if (clickedYapp.getId().equals("Optimistic")) {
                    Toast.makeText(getActivity(), getString(R.string.yapp_processing_toast), Toast.LENGTH_SHORT).show();
                } else {
                    Intent detailIntent = new Intent(getActivity(), YappDetailActivity.class);
                    yappDetailIdx = rowIndex;
                    detailIntent.putExtra("sy_activity", clickedYapp);
                    startActivityForResult(detailIntent, YappActionBar.YAPP_DETAIL_REQUEST);
                }
            }
        });

        // A transparent cache colour hint, so the list does not paint a solid colour behind rows
        // while scrolling.
        listView.setCacheColorHint(0);

        // Default invite action for empty streams. StreamListener may replace this listener with a
        // follow action on profiles.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYState.trackEvent(getActivity(), "InviteInApp", "EmptyStreamInviteTapped", streamType);
                Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
                getActivity().startActivity(intent);
            }

        });
        // A search stream with no query hides the loading screen here.
        if ("search_yapp_stream".equals(streamType) && TextUtils.isEmpty(searchQuery)) {
            loadingScreen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == YappActionBar.YAPP_DETAIL_REQUEST) {
            if (resultCode == YappActionBar.YAPP_DELETED_RESULT && data != null) {
                Yapp yapp = (Yapp) data.getSerializableExtra("sy_activity");
                if (yapp != null && getAdapter() != null) {
                    getAdapter().removeActivity(yapp);
                }
            }
        }
    }

    /**
     * Scales from 0 to 1 over 350 ms. The pivot is 90% down the view and 90% or 10% across it,
     * depending on the flag.
     */
    private Animation getZoomAnimation(boolean openingTopLeft) {
        Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, (openingTopLeft) ? 0.9f : 0.1f, Animation.RELATIVE_TO_SELF, 0.9f);
        anim.setDuration(350);
        return anim;
    }

    /**
     * Runs an endless loading loop over three bubbles. as1 ends, then bubble 2 runs as2, then
     * bubble 3 runs as3. All three then fade out, hide, and as1 starts again. Bubbles are tinted
     * green for the two aggregate streams or no stream, and in the stream's colour otherwise.
     */
    private void startLoadingAnimation() {
        final Animation mediumFadeIn1 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);

        final Animation mediumFadeIn2 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);

        final Animation mediumFadeIn3 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);

        final AnimationSet as1 = new AnimationSet(false);
        as1.setFillEnabled(true);
        as1.addAnimation(mediumFadeIn1);
        as1.addAnimation(getZoomAnimation(true));

        final ImageView bubble1 = (ImageView) loadingScreen.findViewById(R.id.bubble_1);
        final ImageView bubble2 = (ImageView) loadingScreen.findViewById(R.id.bubble_2);
        final ImageView bubble3 = (ImageView) loadingScreen.findViewById(R.id.bubble_3);

        // All bubbles start hidden. Each one is made visible when its own zoom ends, so the
        // bubbles appear one after another.
        bubble2.setVisibility(View.INVISIBLE);
        bubble3.setVisibility(View.INVISIBLE);
        bubble1.setVisibility(View.INVISIBLE);

        if (stream != null) {
            if ("FriendsStream".equals(stream.getName()) || "GlobalStream".equals(stream.getName())) {
                bubble1.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
                bubble2.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
                bubble3.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
            } else {
                bubble1.setColorFilter(SYDataUtils.colorFromRgb(stream.getRgb_value()), PorterDuff.Mode.MULTIPLY);
                bubble2.setColorFilter(SYDataUtils.colorFromRgb(stream.getRgb_value()), PorterDuff.Mode.MULTIPLY);
                bubble3.setColorFilter(SYDataUtils.colorFromRgb(stream.getRgb_value()), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            bubble1.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
            bubble2.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
            bubble3.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
        }

        final AnimationSet as3 = new AnimationSet(true);
        as3.setFillEnabled(true);
        as3.addAnimation(mediumFadeIn3);
        as3.addAnimation(getZoomAnimation(false));
        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Only fadeOut1 has a listener. Since all three fades start together, that one
                // listener restarts the cycle.
                bubble3.setVisibility(View.VISIBLE);
                try {
                    Animation fadeOut1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                    Animation fadeOut2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                    Animation fadeOut3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);

                    fadeOut1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            bubble1.setVisibility(View.INVISIBLE);
                            bubble2.setVisibility(View.INVISIBLE);
                            bubble3.setVisibility(View.INVISIBLE);
                            // Starting as1 again closes the loop, which then runs until the views
                            // or their animations are replaced.
                            bubble1.startAnimation(as1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bubble1.startAnimation(fadeOut1);
                    bubble2.startAnimation(fadeOut2);
                    bubble3.startAnimation(fadeOut3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        final AnimationSet as2 = new AnimationSet(true);
        as2.setFillEnabled(true);
        as2.addAnimation(mediumFadeIn2);
        as2.addAnimation(getZoomAnimation(false));
        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                bubble2.setVisibility(View.VISIBLE);
                bubble3.startAnimation(as3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bubble1.setVisibility(View.VISIBLE);
                bubble2.startAnimation(as2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // setAnimation attaches as1 without starting it at once. It begins when bubble 1 is next
        // drawn.
        bubble1.setAnimation(as1);
    }

    /**
     * Needs yappQueue, so it must run after activate has created one. It clears the queue, pending
     * placeholders and all rows, then fetches from scratch, because firstYappId is null.
     */
    public void resetData() {
        yappQueue.resetQueue();
        failCounter = 0;
        insertedYapps.clear();
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            LogUtils.i(TAG, "refreshingYapps!!! in resetData. longpoll");
            firstYappId = null;
            refreshData(false);
        }
    }

    /**
     * Fetches only what comes after firstYappId, without forcing polling.
     */
    public void refreshYapps() {
        LogUtils.i(TAG, "refreshing yappsssss!!! longpoll");
        refreshData(false);
    }

    /**
     * Clearing firstYappId makes this a full fetch. forcePolling true makes StreamListener
     * schedule another poll after it.
     */
    public void pollYapps() {
        firstYappId = null;
        LogUtils.i(TAG, "polling yappps!!!! longpoll");
        refreshData(true);
    }

    /**
     * Requires the fragment to be added and an adapter to exist. userId falls back to the
     * signed-in user, and with no user id nothing is sent. The request starts at firstYappId with
     * no before id.
     */
    private void refreshData(boolean forcePolling) {
        if (isAdded() && null != mAdapter) {
            if (userId == null) {
                userId = UserState.getUserId(getActivity());
            }
            if (userId != null) {
                LogUtils.i(TAG, "here refresh, now perform. longpoll");
                performStreamRequest(userId, streamType, streamId, null, firstYappId, true, searchQuery, forcePolling);
            }
        }
    }

    /**
     * Adds the increment to the banner count and updates its text. Example: count 0 plus 2 gives
     * "2" with the plural string; 0 plus 0 does nothing. The banner is only made visible when it
     * is gone and the list is not scrolling to top, not in its first fill, and not handling a
     * local insertion.
     */
    private void popNewYappsMsg(int yappIncrement) {
        if (yappIncrement > 0 || newYappsCount > 0) {
            newYappsCount += yappIncrement;
            if (!holdTheYappsMsg) {
                try {
                    newYappsCountView.setText("" + newYappsCount);
                    if (newYappsCount == 1) {
                        newYappsMessage.setText(getString(R.string.new_yapp_cap));
                    } else {
                        newYappsMessage.setText(getString(R.string.new_yapps_cap));
                    }
                    if (newYappsLayout.getVisibility() == View.GONE && !isScrollingToTop && !isDoingInitialListPopulation && !justInsertedYapp) {
                        try {
                            newYappsLayout.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (IllegalStateException e) {
                }
            }
        }

        // Cleared on every call, so a local insertion only suppresses the banner for the call that
        // follows it.
        if (justInsertedYapp) {
            justInsertedYapp = false;
        }
    }

    private void hideNewYappsMsg() {
        if (newYappsLayout != null) {
            if (newYappsLayout.getVisibility() == View.VISIBLE) {
                newYappsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells an older page from a newer one. It compares the first non-placeholder post in the
     * response with the first non-placeholder row in the adapter, and returns true when the
     * response's post is before it. It returns false for an empty adapter, a null response, or one
     * holding only placeholders.
     */
    private boolean dataIsBottom(List<Yapp> yapps) {
        if (yapps != null && mAdapter != null) {
            Yapp firstNonOptimisticYapp = null;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Yapp yapp = (Yapp) mAdapter.getItem(i);
                if (!"Optimistic".equals(yapp.getId())) {
                    firstNonOptimisticYapp = yapp;
                    break;
                }
            }
            if (null != firstNonOptimisticYapp) {
                for (Yapp yapp : yapps) {
                    if (!"Optimistic".equals(yapp.getId())) {
                        return yapp.isBefore(firstNonOptimisticYapp);
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(r);
        pagePause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (yappQueue != null) {
            yappQueue.stop();
        }
        super.onDestroy();
    }

    public void pagePause() {
        lastActive = new Date().getTime();
    }

    /**
     * Asks the list to bring the view fully on screen, with its top pushed down by 6 dp. A null
     * view, such as a list with no children, throws NullPointerException, which is ignored.
     */
    private void ensureVisible(ListView parent, View view) {
        try {
            Rect rect = new Rect(view.getLeft(), view.getTop() + SYUIUtils.dipToPx(getActivity(), 6), view.getRight(), view.getBottom());
            parent.requestChildRectangleOnScreen(view, rect, false);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * imageEnlarged and reshrinkImage delegate to the adapter, and return false when there is
     * none.
     */
    public boolean imageEnlarged() {
        return mAdapter != null && mAdapter.imageEnlarged();
    }

    public boolean reshrinkImage() {
        return mAdapter != null && mAdapter.reshrinkImage();
    }

    /**
     * One instance per request. It holds that request's identity for the staleness check, whether
     * it was a first request (no start id), and whether polling is forced.
     */
    private class StreamListener implements Callback<List<Yapp>> {
        private String REQUEST_TAG = "StreamRequestObject";
        private final StreamRequestObject mStreamRequest;
        private final boolean isFirstRequest;
        /**
         * Not final: it is cleared after a back-off retry, and the scheduled poll runnable reads
         * its current value.
         */
        private boolean forcePolling;

        public StreamListener(final StreamRequestObject streamRequest, final boolean isFirstRequest, boolean forcePolling) {
            mStreamRequest = streamRequest;
            this.isFirstRequest = isFirstRequest;
            this.forcePolling = forcePolling;
        }

        @Override
        public void success(final List<Yapp> yapps, Response response) {
            // Only the reply to the latest request is handled. Any other reply is dropped without
            // changing anything.
            if (mStreamRequest == lastLongPollRequest) {

                LogUtils.i(TAG, "request successful! not longpoll, i.e. poll? " + forcePolling);
                VisualLogUtils.i(getActivity(), "Poll successful");
                // Read before the spinner is stopped. It later decides whether an older page may
                // still start a long poll, and whether that long poll is forced.
                boolean wasRefreshing = swipeRefreshLayout.isRefreshing();
                swipeRefreshLayout.setRefreshing(false);
                // A null body or a missing adapter ends handling here, and no further poll is
                // scheduled.
                if (null == yapps ||
                        null == mAdapter) {
                } else {
                    try {
                        if (!isAdded()) {
                            LogUtils.i(TAG, REQUEST_TAG + " request successful. but Fragment is not added.");
                        } else {
                            LogUtils.i(TAG, REQUEST_TAG + " request successful. Count:" + yapps.size());
                            failCounter = 0;
                            bottomProgressBar.setVisibility(View.GONE);
                            loadingScreen.setVisibility(View.GONE);
                            LogUtils.i(TAG, "longpoll dawg we refreshing? " + wasRefreshing);

                            boolean newTopYapps = false;
                            boolean poppedNewYapps = false;
                            int startCount = mAdapter.getCount();

                            // Shadows the field with the type of the request this reply belongs
                            // to, which equals mStreamRequest after the check above.
                            String streamType = lastLongPollRequest.getStreamType();
                            if (yapps != null && yapps.size() > 0) {
                                if (profileCallback != null) {
                                    profileCallback.updateYappsCount(yapps.size());
                                }
                                // Decides whether this reply is an older page. That choice affects
                                // how rows are added, whether placeholders are matched, and
                                // whether paging ends.
                                isLoadingBottomData = dataIsBottom(yapps);

                                if (!isLoadingBottomData) {
                                    if (yapps != null && yapps.size() > 0 && yapps.get(0) != null) {
                                        if ("friend_stream".equals(streamType) || "topic_friend_stream".equals(streamType)) {
                                            if ("friend_stream".equals(streamType)) {
                                                // The id at index 0 is recorded, as topic history
                                                // for the friend stream or as a per-stream
                                                // preference, before the list is reversed below.
                                                SYState.addTopicHistory(getActivity(), new SYTopicHistory("friend_stream", yapps.get(0).getId()));
                                            }
                                            if ("topic_friend_stream".equals(streamType)) {
                                                Preferences.putPref(getActivity(), "lastFriendYappViewedID_" + streamId, yapps.get(0).getId());
                                            }
                                        }
                                    }

                                    // Reverses the list in place, so the loop below adds the posts
                                    // in the opposite order from the one received.
                                    Collections.reverse(yapps);
                                    LogUtils.i(TAG, "longpoll optimistic yapps pending: " + insertedYapps.size());

                                    // Pending placeholders that match a post in this reply are
                                    // replaced in the adapter, and each match is then dropped from
                                    // insertedYapps.
                                    if (insertedYapps.size() > 0 && null != mAdapter) {
                                        List<Yapp> removedInsertedYapps = new ArrayList<Yapp>();
                                        for (Yapp newYapp : yapps) {

                                            if (newYapp != null && newYapp.getObject() != null && newYapp.getObject().getBody_raw() != null) {
                                                for (Yapp insertedYapp : insertedYapps) {
                                                    if (insertedYapp != null && insertedYapp.isDoppelganger(newYapp)) {
                                                        LogUtils.i(TAG, "Removing Yapp ID:" + insertedYapp.getId() + " USER:" + insertedYapp.getObject().getUser().getUsername() + " BODY:" + insertedYapp.getObject().getBody_raw());
                                                        LogUtils.i(TAG, "Matching Incoming Yapp ID:" + newYapp.getId() + " USER:" + newYapp.getObject().getUser().getUsername() + " BODY:" + newYapp.getObject().getBody_raw());
                                                        mAdapter.replaceActivity(insertedYapp, newYapp);
                                                        removedInsertedYapps.add(insertedYapp);
                                                    }
                                                }
                                            }
                                        }
                                        insertedYapps.removeAll(removedInsertedYapps);
                                    }
                                }

                                // Only items with an id and type "yapp" are added. Older pages use
                                // add(yapp, true). For newer ones, newTopYapps ends up holding the
                                // result of the last add call.
                                for (Yapp yapp : yapps) {
                                    if (yapp != null && yapp.getId() != null && "yapp".equals(yapp.getType())) {
                                        if (isLoadingBottomData) {
                                            mAdapter.add(yapp, true);
                                        } else {
                                            newTopYapps = mAdapter.add(yapp);
                                        }
                                    }
                                }
                                // At the top the user already sees new rows, so no banner is
                                // raised for them.
                                if (atTopOfList) {
                                    newTopYapps = false;
                                }
                                final boolean finalTopYapps = newTopYapps;
                                final boolean initialListPopNow = isDoingInitialListPopulation;
                                if (!isDetached() && getActivity() != null) {
                                    // In polling mode (SHOULD_POLL or forcePolling), after the
                                    // first fill, new top posts raise the banner by the reply's
                                    // size.
                                    if ((SYState.SHOULD_POLL || forcePolling) && !initialListPopNow && finalTopYapps) {
                                        popNewYappsMsg(yapps.size());
                                        poppedNewYapps = true;
                                    }
                                    backgroundLayout.setVisibility(View.GONE);
                                }

                                if (((SYState.SHOULD_POLL || forcePolling) && isFirstRequest) && (yapps.size() == 0)) {
                                    requestInterval = 3000L;
                                }
                            } else if (!isDetached() && getActivity() != null) {
                                LogUtils.i(TAG, "STREAMTYPE:" + streamType);
                                if (streamType != null && streamType.equals("friend_stream")) {
                                    emptyMessage.setText(getText(R.string.friend_default_empty_stream_message));

                                    inviteBgLayout.setVisibility(View.VISIBLE);
                                    welcomeMessage.setVisibility(View.VISIBLE);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                    inviteButton.setVisibility(View.GONE);
                                } else if (streamType != null && streamType.equals("reply_stream")) {
                                    emptyMessage.setText(R.string.replies_default_empty_stream_message);
                                    inviteBgLayout.setVisibility(View.VISIBLE);
                                    welcomeMessage.setVisibility(View.GONE);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                    inviteButton.setVisibility(View.GONE);
                                } else if ("topic_friend_stream".equals(streamType)) {
                                    emptyMessage.setText(Html.fromHtml(getString(R.string.topic_friend_default_empty_stream_message, topicName)));

                                    inviteBgLayout.setVisibility(View.VISIBLE);
                                    welcomeMessage.setVisibility(View.GONE);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                    inviteButton.setVisibility(View.VISIBLE);
                                } else {
                                    welcomeMessage.setVisibility(View.GONE);
                                    if (customEmptyMessage != null) {

                                        // A message different from the own-profile text means
                                        // another user's profile. If the viewer does not follow
                                        // that user, the invite button becomes a follow button
                                        // that hides itself once tapped.
                                        boolean notMyProfile = !(customEmptyMessage.equals(getString(R.string.profile_no_yapps_me)));
                                        if (getActivity() instanceof ProfileActivity) {
                                            emptyMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.profile_empty_text));
                                            emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                    getResources().getDimension(R.dimen.text_medium));
                                        }

                                        emptyMessage.setText(customEmptyMessage);
                                        emptyMessage.setVisibility(View.VISIBLE);
                                        inviteBgLayout.setVisibility(View.VISIBLE);

                                        if (notMyProfile
                                                && getActivity() instanceof ProfileActivity) {
                                            if (!SYState.isFollowing(getActivity(), userId)) {
                                                inviteButton.setVisibility(View.VISIBLE);
                                                inviteButton.setText(R.string.friend_user);
                                                inviteButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        ((ProfileActivity) getActivity()).doFirstFriendFollow();
                                                        inviteButton.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        inviteBgLayout.setVisibility(View.VISIBLE);
                                        emptyMessage.setVisibility(View.VISIBLE);
                                        // A topic name gives a named default message with the
                                        // invite button. A search stream shows the no-results text
                                        // without it.
                                        if (topicName != null) {
                                            inviteButton.setVisibility(View.VISIBLE);
                                            emptyMessage.setText(getString(R.string.default_stream_empty_custom_message, topicName));
                                        } else if ("search_yapp_stream".equals(streamType)){
                                            inviteButton.setVisibility(View.GONE);
                                            emptyMessage.setText(R.string.no_results);
                                        }
                                    }
                                }
                                // The background layout appears only when the adapter has no rows
                                // at all.
                                if (mAdapter.getCount() == 0) {
                                    backgroundLayout.setVisibility(View.VISIBLE);
                                }

                            }

                            // Picks the next step. An older page loaded without a pull stops here
                            // with no long poll. Normal mode (neither poll flag) starts a long
                            // poll unless the stream type is blacklisted. Polling mode asks
                            // ConnectionBackoff; if a retry is allowed it clears forcePolling and
                            // long-polls only when SHOULD_POLL is off.
                            if ((isLoadingBottomData && !wasRefreshing)
                                    || ((yapps == null || yapps.size() <= 0) && (isDetached() || getActivity() == null))) {
                                if ((yapps != null && yapps.size() > 0) ||
                                        (!isDetached() && getActivity() != null)) {
                                    LogUtils.e(TAG, "hey, we're not gonna longpoll now: syActivities.length > 0? " + (yapps != null && yapps.size() > 0) + " !isDetached()? " + (!isDetached()) + " getActivity() != null? " + (getActivity() != null));
                                }
                            } else if (!SYState.SHOULD_POLL && !forcePolling) {
                                if (!LongPollService.LONG_POLL_BLACKLIST.contains(streamType)) {
                                    LogUtils.i(TAG, "stream not blacklisted, want to longpoll now");
                                    VisualLogUtils.i(getActivity(), "Want to start long poll");
                                    performLongPollStreamRequest(lastLongPollRequest, wasRefreshing);
                                } else {
                                    LogUtils.i(TAG, "do dat longpoll? nah, " + streamType + " blacklisted");
                                }
                            } else {
                                LogUtils.i(TAG, "is forcing longpoll. checking back-off for permission to retry.");
                                if (ConnectionBackoff.shouldRetry()) {
                                    LogUtils.i(TAG, "can retry longpoll!");
                                    VisualLogUtils.i(getActivity(), "Retrying long poll");
                                    forcePolling = false;
                                    if (!SYState.SHOULD_POLL) {
                                        LogUtils.i(TAG, "Not should poll before perform longpoll");
                                        performLongPollStreamRequest(lastLongPollRequest, true);
                                    }
                                } else {
                                    LogUtils.i(TAG, "NOT ready to retry longpoll");
                                }
                            }
                            // Paging ends when an older page brings at most one item, or when the
                            // list has reached 1000 rows. It also ends when the list holds exactly
                            // this reply and it had fewer than 30 items. Example: a fresh list
                            // receiving 12 posts has 12 rows, so it is bottomed out.
                            if (isLoadingBottomData && (yapps == null || yapps.size() <= 1 || (mAdapter != null && mAdapter.getCount() >= MAX_YAPPS_TO_DISPLAY))) {
                                if (isLoadingBottomData) {
                                    bottomedOut = true;
                                }
                            } else if (mAdapter != null && (yapps == null || mAdapter.getCount() == yapps.size()) && (yapps == null || yapps.size() < 30)) {
                                bottomedOut = true;
                            }


                            // firstYappId moves to the first non-placeholder row, so the next
                            // refresh starts after everything now shown.
                            if (null != mAdapter) { //get the first non-optimistic yapp
                                for (int i = 0; i < mAdapter.getCount(); i++) {
                                    String yappId = ((Yapp) mAdapter.getItem(i)).getId();
                                    if (!"Optimistic".equals(yappId)) {
                                        firstYappId = yappId;
                                        break;
                                    }
                                }
                            }
                            if (!isDetached() && getActivity() != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            // After the first fill, new top rows keep the user's view still. The
                            // banner count grows by the size of the reply in polling mode, by the
                            // number of rows added otherwise, or by zero if it was already raised
                            // above.
                            if (newTopYapps && !isDoingInitialListPopulation) {
                                lockListPosition(startCount);
                                if (poppedNewYapps) {
                                    popNewYappsMsg(0);
                                } else if (SYState.SHOULD_POLL || forcePolling) {
                                    popNewYappsMsg(yapps.size());
                                } else {
                                    popNewYappsMsg(mAdapter.getCount() - startCount);
                                }
                            }
                            if (isDoingInitialListPopulation)
                                isDoingInitialListPopulation = !isDoingInitialListPopulation;
                            // Only an active fragment in polling mode schedules the next refresh,
                            // after requestInterval (10000 ms by default). Any earlier pending
                            // runnable is removed first, and the runnable checks isAdded before
                            // fetching.
                            if (active) {
                                if (SYState.SHOULD_POLL || forcePolling) {
                                    handler.removeCallbacks(r);
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded()) {
                                                try {
                                                    LogUtils.i(TAG, "fragment is active and should poll. longpoll");
                                                    refreshData(forcePolling);
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    };
                                    handler.postDelayed(r, requestInterval);
                                }
                                isLoadingBottomData = false;
                                if (!isDetached() && getActivity() != null) {
                                    loadingScreen.setVisibility(View.GONE);
                                }
                            }

                        }
                    } catch (Exception e) {
                        // Any exception during merging is reported to Crashlytics and swallowed,
                        // so the list keeps what it had.
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Handles only the latest request's failure. It stops the spinner, counts the failure,
            // and unless the status was HTTP 400, schedules a retry after 5000 ms while the
            // fragment is active.
            boolean skipRetry = false;

            if (mStreamRequest == lastLongPollRequest) {
                swipeRefreshLayout.setRefreshing(false);
                VisualLogUtils.i(getActivity(), "Poll FAILED");
                failCounter++;
                if (failCounter > 2) {
                }

                if (RestResponseUtils.getStatusCode(error) == HttpURLConnection.HTTP_BAD_REQUEST) {
                    skipRetry = true;
                }

                // Queue up another delayed refresh
                if (active && !skipRetry) {
                    handler.removeCallbacks(r);
                    r = new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                refreshData(forcePolling);
                            }
                        }
                    };

                    handler.postDelayed(r, FAILED_REFRESH_INTERVAL);
                }
            }
        }
    }

    /**
     * Tracks flings, completes scroll-to-top, keeps atTopOfList and the banner count current, and
     * loads older pages at the bottom.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        private int mScrollState = SCROLL_STATE_IDLE;
        private int mFirstVisiblePosition = -1;
        private int mLastVisiblePosition = Integer.MAX_VALUE;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // During a fling, once the visible rows have moved fully past those visible when the
            // fling began, the adapter is marked as flinging. onScrollStateChanged clears the mark
            // and rebinds when scrolling settles.
            if (null != mAdapter && !mAdapter.isFlinging()) {
                if (mScrollState == SCROLL_STATE_FLING
                        && (view.getLastVisiblePosition() < mFirstVisiblePosition ||
                        view.getFirstVisiblePosition() > mLastVisiblePosition)) {
                    mAdapter.setFlinging(true);
                }
            }
            // Finishes a scrollToTop: from row 1 it smooth-scrolls to 0, and from further down it
            // jumps to row 1 so the next callback can finish smoothly. Once row 0 is first, the
            // top row is brought fully into view and the flag clears.
            if (isScrollingToTop) {
                if (firstVisibleItem != 0) {
                    if (firstVisibleItem <= 1) {
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                getListView().smoothScrollToPosition(0);
                            }
                        });
                    } else {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                getListView().setSelection(1);
                            }
                        });
                    }
                } else {
                    ensureVisible(getListView(), getListView().getChildAt(0));
                    isScrollingToTop = false;
                }
            }

            if (firstVisibleItem == 0) {
                atTopOfList = true;
                newYappsCount = 0;
            } else {
                atTopOfList = false;
            }

            // Hides the banner at the top, or when the user has scrolled back more than two rows.
            // Example: scrollCounter 10 and first visible 7 gives 7 < 8, so the banner hides and
            // scrollCounter becomes 7.
            if (firstVisibleItem == 0 || firstVisibleItem < scrollCounter - 2) {
                scrollCounter = firstVisibleItem;
                hideNewYappsMsg();
            }

            // Only the list with android.R.id.list triggers bottom loading.
            switch (view.getId()) {
                case android.R.id.list:

                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // The last row is visible. Example: first 0, visible 8, total 8 gives lastItem
                    // 8, which equals the total, so a page loads. Search sends the current row
                    // count as its before value, while other streams send the last row's id.
                    if (!bottomedOut && !isLoadingBottomData && lastItem == totalItemCount && totalItemCount > 0) {
                        if (!TextUtils.isEmpty(searchQuery)) {
                            LogUtils.i(TAG, "Loading from Bottom Count:" + totalItemCount);
                            isLoadingBottomData = true;
                            bottomProgressBar.setVisibility(View.VISIBLE);
                            performStreamRequest(userId, streamType, streamId, totalItemCount + "", null, true, searchQuery);
                        } else {
                            final Yapp lastYapp = (Yapp) mAdapter.getItem(totalItemCount - 1);
                            if (lastYapp != null) {
                                LogUtils.i(TAG, "Loading from Bottom BeforeID:" + lastYapp.getId());
                                isLoadingBottomData = true;
                                bottomProgressBar.setVisibility(View.VISIBLE);
                                performStreamRequest(userId, streamType, streamId, lastYapp.getId(), null, true, null);
                            }

                        }
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Remembers the visible range when a fling starts. When scrolling settles, it clears
            // the adapter's flinging mark and redraws the rows.
            mScrollState = scrollState;
            if (mScrollState == SCROLL_STATE_FLING) {
                mFirstVisiblePosition = view.getFirstVisiblePosition();
                mLastVisiblePosition = view.getLastVisiblePosition();
            } else {
                if (null != mAdapter && mAdapter.isFlinging()) {
                    mAdapter.setFlinging(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public YappArrayAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Re-issues a forced long poll for the last request only if the previous long poll went out
     * without an event id.
     */
    public void reconnectLongPollWithEvent() {
        if (!didLongPollRequestWithEvent && lastLongPollRequest != null) {
            performLongPollStreamRequest(lastLongPollRequest, true);
        }
    }

    @Override
    public void onRefresh() {
        LogUtils.i(TAG, "refresh starting!!! longpoll");
        refreshData(false);
    }

    /**
     * Builds the stream URL from the request, adding the host's current event id when it has one,
     * and records whether it did. The URL is handed to the host only when it contains
     * "stream-api"; force is passed through to the host.
     */
    private void performLongPollStreamRequest(StreamRequestObject request, boolean force) {
        String eventId = null;
        if (topicActivity.getEvent() != null) {
            eventId = topicActivity.getEvent().getId();
            didLongPollRequestWithEvent = true;
        } else {
            didLongPollRequestWithEvent = false;
        }
        String url = UrlBuilder.getStreamUrl(request.getUserId(), request.getStreamType(), request.getStreamId(), eventId);

        if (url.contains("stream-api")) {
            LogUtils.i(TAG, "GO with the longpoll!");
            topicActivity.startLongPoll(url, force);
        }
    }

    /**
     * Same request with forcePolling off. It is used for older-page loads.
     */
    private void performStreamRequest(String userId, final String streamType, String streamId, String beforeId, String startId, boolean visible, String searchQuery) {
        LogUtils.i(TAG, "here here longpoll");
        performStreamRequest(userId, streamType, streamId, beforeId, startId, visible, searchQuery, false);
    }

    /**
     * The request object is stored before sending, so StreamListener's identity check accepts only
     * this reply. A null startId makes the listener treat the reply as a first request.
     */
    private void performStreamRequest(String userId, final String streamType, String streamId, String beforeId, String startId, boolean visible, String searchQuery, boolean forcePolling) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        lastLongPollRequest = new StreamRequestObject(userId, streamType, streamId, beforeId, startId, visible, searchQuery);
        VisualLogUtils.i(getActivity(), "Starting poll.");
        LogUtils.i(TAG, "about to request like normal! longpoll");
        realRequest(streamType, streamId, userId, beforeId, startId, visible, searchQuery, new StreamListener(lastLongPollRequest, startId == null, forcePolling));
    }

    private void realRequest(String streamType, String streamId, String userId, String beforeId, String startId, boolean visibleToUser, String searchQuery, StreamListener callback) {
        // Chooses the API call by stream type, and any type not listed falls to the topic hangout
        // stream. Search strips one leading '#', so "#goal" is sent as "goal", and it passes a
        // before value but no start id.
        if ("topic_friend_stream".equals(streamType)) {
            RestClient.getApiService().getTopicFriendsStream(UserState.getAccessToken(), streamId, visibleToUser, startId, beforeId, callback);
        } else if ("user_yapp_stream".equals(streamType)) {
            RestClient.getApiService().getUserStream(UserState.getAccessToken(), userId, visibleToUser, startId, beforeId, callback);
        } else if ("friend_stream".equals(streamType)) {
            RestClient.getApiService().getFriendsStream(UserState.getAccessToken(), startId, beforeId, callback);
        } else if ("search_yapp_stream".equals(streamType)) {
            String s = searchQuery;
            if (searchQuery != null && !searchQuery.isEmpty() && searchQuery.charAt(0) == '#') {
                s = searchQuery.substring(1);
            }
            RestClient.getApiService().getSearchStream(UserState.getAccessToken(), s, beforeId, visibleToUser, callback);
        }else{
            RestClient.getApiService().getTopicHangoutStream(UserState.getAccessToken(), streamId, visibleToUser, startId, beforeId, callback);
        }
    }

    /**
     * Keeps the same rows on screen after rows are added above. Example: 40 rows before, 43 now,
     * first visible 5 and top offset -12 gives selectFromTop(8, -12). It does nothing while
     * detached.
     */
    private void lockListPosition(int startCount) {
        if (!isDetached() && getActivity() != null) {
            int delta = mAdapter.getCount() - startCount;
            int index = getListView().getFirstVisiblePosition() + delta;
            View firstChild = getListView().getChildAt(0);
            int top = (firstChild == null) ? 0 : firstChild.getTop();

            getListView().setSelectionFromTop(index, top);
        }
    }

    /**
     * With more than one new post it jumps to row 1 first, and onScroll finishes the smooth scroll
     * to row 0. Otherwise it scrolls smoothly to 0 at once. Both are posted to run after pending
     * layout.
     */
    private void scrollToTop(final ListView listView) {
        isScrollingToTop = true;


        if (newYappsCount > 1) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(1);
                }
            });
        } else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(0);
                }
            });
        }
    }
}
