/*
 * Shows the user's alerts and pending follow requests, and tracks how many alerts arrived since
 * the one last viewed. onActivityCreated builds the views, an initially empty adapter and two
 * listeners. onResume and onPause register those listeners with Alerts and PendingFollowers. The
 * alerts listener filters each update to supported types and counts entries up to the last viewed
 * id. It adds unseen entries to the top of the adapter and raises a badge event on the host
 * activity when there are new ones. The last viewed id is kept in a field and in preferences, so
 * it persists across sessions. Tapping an item records an analytics event and opens the screen for
 * that type.
 */
package com.ixretro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixretro.activities.PendingFollowersActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.adapters.NotificationArrayAdapter;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.PendingFollower;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.Alerts;
import com.ixretro.core.ISYEventReceiver;
import com.ixretro.core.PendingFollowers;
import com.ixretro.core.SYAppEvent;
import com.ixretro.core.SYState;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsFragment extends SYBaseListFragment {
    public static final String TAG = NotificationsFragment.class.getSimpleName();

    private View mEmptyView;
    /**
     * Recomputed on each alerts update. showBadge caps it at 20 before it reaches the adapter or
     * the activity.
     */
    private int mNewNotificationsCount;
    /**
     * Loaded from the "lastViewedNotification" preference and replaced through setLastViewedId.
     */
    private String mLastViewedNotificationId;
    private NotificationArrayAdapter mNotificationArrayAdapter;

    private Alerts.OnChangeListener mAlertsListener;
    private PendingFollowers.OnChangeListener mPendingFollowersListener;

    private ProgressBar mProgressBar;

    private View mFollowRequestsContainer;
    private TextView mFollowRequestsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is discarded. The returned layout must contain every id looked up
        // in onActivityCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLastViewedNotificationId = Preferences.getPrefString(getActivity(), "lastViewedNotification");

        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        mEmptyView = getView().findViewById(R.id.empty_view);
        final ImageView emptyImage = (ImageView) mEmptyView.findViewById(R.id.empty_icon);
        emptyImage.setImageResource(R.drawable.ic_notifications_huge);
        final TextView emptyText = (TextView) mEmptyView.findViewById(R.id.empty_message);
        emptyText.setText("There are no recent alerts.");

        // follow requests
        mFollowRequestsContainer = getView().findViewById(R.id.follow_requests_container);
        mFollowRequestsText = (TextView) getView().findViewById(R.id.follow_requests_text);
        mFollowRequestsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open follow requests
                Intent i = new Intent(getActivity(), PendingFollowersActivity.class);
                startActivity(i);
            }
        });

        // Starts empty and is filled only by the alerts listener, so the list stays blank until
        // the first update arrives.
        mNotificationArrayAdapter = new NotificationArrayAdapter(getActivity(), new ArrayList<Yapp>());
        setListAdapter(mNotificationArrayAdapter);

        // Both listeners read views built in this method, so they must not be registered before it
        // runs. onResume, which comes later, is the only place that registers them.
        mAlertsListener = new Alerts.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<Yapp> alerts) {
                // When items are already showing, the top one counts as seen before the new list
                // is merged. It becomes the last viewed id and the count resets, so only alerts
                // newer than it count as new.
                if (mNotificationArrayAdapter != null && mNotificationArrayAdapter.getCount() > 0) {
                    displayBackgroundMessage(false);

                    // Get the most recent notification, make it the last viewed.
                    setLastViewedId(mNotificationArrayAdapter.getItem(0).getId());
                    mNewNotificationsCount = 0;
                    // With false, showBadge sends no event.
                    showBadge(false);
                } else {
                    // Display our "no alerts" message.
                    displayBackgroundMessage(true);
                }

                // Keep only the supported notification types.
                for(int i = alerts.size() - 1 ; i >= 0 ; i--) {
                    Yapp notification = alerts.get(i);
                    // Walking from the end lets remove(i) delete an entry without shifting the
                    // indices still to be visited. For example, in [share, unknown, reply],
                    // removing index 1 leaves index 0 next.
                    if(!"checkin".equals(notification.getType()) && !"checkin_nonteam".equals(notification.getType()) &&
                            !"highfive".equals(notification.getType()) &&
                            !"follow".equals(notification.getType()) &&
                            !"follow_request_approved".equals(notification.getType()) &&
                            !"reply".equals(notification.getType()) &&
                            !"mention".equals(notification.getType()) &&
                            !"tag".equals(notification.getType()) &&
                            !"share".equals(notification.getType())) {
                        alerts.remove(i);
                    }
                }

                // getView() is null once the view is gone, and a late update then only refreshes
                // the adapter and hides the progress bar.
                if (alerts.size() > 0 && getView() != null) {
                    mEmptyView.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                    mNewNotificationsCount = 0;
                    // Counts from index 0 until the last viewed id. For alerts [C, B, A] with last
                    // viewed B, the count is 1. If the id is null or absent, every alert counts.
                    for (Yapp n : alerts) {
                        if (mLastViewedNotificationId != null && mLastViewedNotificationId.equals(n.getId())) {
                            // Reached the last viewed notification.
                            break;
                        } else {
                            mNewNotificationsCount++;
                        }
                    }

                    // Add our notifications, in reverse order.
                    Collections.reverse(alerts);
                    // After reversing, [C, B, A] becomes [A, B, C]. Inserting each at position 0
                    // leaves C on top, so the update keeps its own order above older items.
                    // Entries the adapter already holds are not inserted again.
                    for(Yapp n : alerts) {
                        // Follow requests are skipped.
                        if (!"follow_request".equals(n.getType())) {
                            if (mNotificationArrayAdapter.getPosition(n) == -1) {
                                mNotificationArrayAdapter.insert(n, 0);
                            }
                        }
                    }
                    // showBadge runs first, so the adapter receives the capped count. For example,
                    // 35 new alerts becomes 20.
                    if (mNewNotificationsCount > 0) {
                        showBadge(true);
                        mNotificationArrayAdapter.setNewNotificationCount(mNewNotificationsCount);
                    }
                }
                mNotificationArrayAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRefreshFailure() {
                mProgressBar.setVisibility(View.GONE);
            }
        };

        mPendingFollowersListener = new PendingFollowers.OnChangeListener() {
            @Override
            public void onChange(@NonNull List<PendingFollower> pendingFollowers) {
                // One or two names fill fixed strings. From three requesters on, the first two are
                // named and the rest are counted. For example, five pending gives others = 3,
                // which picks the plural form and fills the number.
                if(pendingFollowers.size() > 0) {
                    mFollowRequestsContainer.setVisibility(View.VISIBLE);
                    if(pendingFollowers.size() == 1) {
                        mFollowRequestsText.setText(Html.fromHtml(getString(R.string.notification_follow_requested_one, pendingFollowers.get(0).getUserName())));
                    }
                    else if(pendingFollowers.size() == 2) {
                        mFollowRequestsText.setText(Html.fromHtml(getString(R.string.notification_follow_requested_two, pendingFollowers.get(0).getUserName(), pendingFollowers.get(1).getUserName())));
                    }
                    else {
                        int others = pendingFollowers.size() - 2;
                        mFollowRequestsText.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.notification_follow_requested_three_or_more, others, pendingFollowers.get(0).getUserName(), pendingFollowers.get(1).getUserName(), others)));
                    }
                }
                else {
                    mFollowRequestsContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRefreshFailure() {

            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are attached only while the fragment is resumed. Updates that arrive while
        // it is paused are not seen until the next change after resuming.
        Alerts.addOnChangeListener(mAlertsListener);
        PendingFollowers.addOnChangeListener(mPendingFollowersListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Alerts.removeOnChangeListener(mAlertsListener);
        PendingFollowers.removeOnChangeListener(mPendingFollowersListener);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Every tapped item is flagged as a notification and no longer new. Types with no branch
        // below, such as checkin, get only these flag changes.
        Yapp n = mNotificationArrayAdapter.getItem(position);
        n.setNotification(true);
        n.setNewFlag(false);

        // Display the activity.
        if ("highfive".equals(n.getType())) {
            SYState.trackEvent(getActivity(), "Notifications", "HighFiveTapped", "List");
            Intent a = new Intent(getActivity(), YappDetailActivity.class);
            a.putExtra("sy_activity", n.getObject().getActivity());
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(a);
        } else if("reply".equals(n.getType()) || "mention".equals(n.getType()) || "tag".equals(n.getType()) || "share".equals(n.getType())) {
            // The enclosing condition guarantees one of the four branches sets the action, so it
            // is never sent empty.
            String action="";
            if("reply".equals(n.getType())) {
                action = "ReplyTapped";
            } else if("mention".equals(n.getType())) {
                action = "MentionTapped";
            } else if("tag".equals(n.getType())) {
                action = "TagTapped";
            } else if("share".equals(n.getType())) {
                action = "SharedYappTapped";
            }
            SYState.trackEvent(getActivity(), "Notifications", action, "List");
            Intent a = new Intent(getActivity(), YappDetailActivity.class);
            a.putExtra("sy_activity", n.getObject().getActivity());
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(a);
        } else if ("eventstart".equals(n.getType())) {
            Event e = n.getObject().getEvent();
            // An eventstart notification without an event object is ignored and not tracked.
            if (e != null) {
                SYState.trackEvent(getActivity(), "Notifications", "EventStartTapped", "List");
                CheckInsFragment.handleEventNavigation(getActivity(), e);
            }
        } else if ("follow".equals(n.getType())) {
            User u = n.getObject().getUser();
            SYState.trackEvent(getActivity(), "Notifications", "FavoritedTapped", "List");
            Intent a = new Intent(getActivity(), ProfileActivity.class);
            a.putExtra("user", u);
            getActivity().startActivity(a);
        } else if ("follow_request".equals((n.getType()))) {
            SYState.trackEvent(getActivity(), "Notifications", "FollowRequestTapped", "List");
            Intent a = new Intent(getActivity(), PendingFollowersActivity.class);
            getActivity().startActivity(a);
        } else if ("follow_request_approved".equals((n.getType()))) {
            SYState.trackEvent(getActivity(), "Notifications", "FollowRequestTapped", "List");
            User u = n.getObject().getUser();
            Intent a = new Intent(getActivity(), ProfileActivity.class);
            a.putExtra("user", u);
            getActivity().startActivity(a);
        }
    }

    /**
     * Toggles between the list and the "no alerts" view. Calls made before the content view exists
     * are swallowed rather than thrown.
     */
    public void displayBackgroundMessage(boolean display) {
        try {
            if (display) {
                getListView().setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                getListView().setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        } catch(IllegalStateException ise) {
            // Content view not yet created.
        }
    }

    /**
     * The field is updated even if saving the preference fails. Only Error, not Exception, is
     * caught and logged.
     */
    public void setLastViewedId(String id) {
        mLastViewedNotificationId = id;
        try {
            Preferences.putPref(getActivity(), "lastViewedNotification", mLastViewedNotificationId);
        } catch (Error ex) {
            Crashlytics.getInstance().core.logException(ex);
        }
    }

    /**
     * Sends SYAPPEVENT_NOTIFICATIONS_UPDATED only when asked to show and the count is positive,
     * and only if the host activity implements ISYEventReceiver.
     */
    public void showBadge(boolean bShow) {
        if((bShow) && (mNewNotificationsCount > 0)) {
            if(mNewNotificationsCount > 20) {
                mNewNotificationsCount = 20;
            }
            // Notify the activity.
            if (getActivity() instanceof ISYEventReceiver) {
                ISYEventReceiver eventReceiver = (ISYEventReceiver) getActivity();
                eventReceiver.onEventReceived(new SYAppEvent(SYAppEvent.SYAPPEVENT_NOTIFICATIONS_UPDATED));
            }
        }
    }

    /**
     * Holds the value from the most recent alerts update, capped at 20 only when showBadge(true)
     * ran for it.
     */
    public int getNewNotificationsCount() {
        return mNewNotificationsCount;
    }
}
