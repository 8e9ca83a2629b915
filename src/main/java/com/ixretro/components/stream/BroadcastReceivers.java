/*
 * Connects the stream screen to in-app local broadcasts. register builds seven receivers, one for
 * each of seven action constants, and registers them with the activity's LocalBroadcastManager;
 * unregister removes them again. Each receiver passes its broadcast on to the supplied callbacks,
 * to the Pages object or to a static helper. The receivers are kept in static fields shared by
 * both methods, so register must run before unregister can remove anything, and unregister removes
 * the references stored by the most recent register.
 */
package com.ixretro.components.stream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixretro.Pages;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.PendingFollowers;
import com.ixretro.utils.AppRater;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.VisualLogUtils;

public class BroadcastReceivers {
    /**
     * Set by register, then read and cleared by unregister.
     */
    private static BroadcastReceiver checkInReceiver, deleteYappReceiver, appRaterReceiver,
            pollingFallbackReceiver, longPollRefresherFromStatusReceiver, newYappReceiver,
            followRequestReceiver;

	/**
	 * Action names that the intent filters match; a broadcast reaches a receiver only when its
	 * action equals one of these strings exactly.
	 */
	public static final String
            CHECKIN_INTENT = "com.ixretro.v2.CheckinIntent",
            DELETE_YAPP_INTENT = "com.ixretro.v2.DeleteYappIntent",
            APP_RATER_INTENT = "com.ixretro.v2.AppRaterIntent",
            NEW_YAPP_INTENT = "com.ixretro.v2.NewYappIntent",
            POLLING_FALLBACK_INTENT = "com.ixretro.v2.PollingFallbackIntent",
            LONG_POLL_STATUS_INTENT = "com.ixretro.v2.LongPollStatusIntent",
            NEW_PLAY_INTENT = "com.ixretro.v2.NewPlayIntent",
            FOLLOW_REQUEST_INTENT = "com.ixretro.v2.FollowRequestIntent";

	private static final String TAG = BroadcastReceivers.class.getSimpleName();
	
	/**
	 * Implemented by the host so that the check-in and delete receivers can hand their payloads
	 * back to it.
	 */
	public interface ReceiverCallbacks {
		void executeBasicCheckInLogic(final String eventId);
		void deleteYapp(final Yapp yapp);
	}



    /**
     * The activity, callbacks and pages are captured by the anonymous receivers, so they stay
     * referenced for as long as the receivers are registered.
     */
    public static void register(final Activity activity, final ReceiverCallbacks callbacks, final Pages pages) {
        checkInReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                LogUtils.i(TAG,
                        "CheckInReceiver Received Intent");
                // Broadcasts with no extras are ignored. When extras are present, the event id is
                // passed on even if the sy_eventId key is missing, in which case it is null.
                if (intent != null && intent.getExtras() != null) {
					/* Received check in... Repull activities! */
                    String eventId = intent.getStringExtra("sy_eventId");
                    callbacks.executeBasicCheckInLogic(eventId);
                }
            }
        };

        deleteYappReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                LogUtils.i(TAG,
                        "Delete Yapp Received Intent");
                // Expects a serialized Yapp under sy_activity; any other type stored there fails
                // the cast.
                if (intent != null && intent.getExtras() != null) {
                    callbacks.deleteYapp(
                            (Yapp) intent
                                    .getSerializableExtra("sy_activity"));
                }
            }
        };

        appRaterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                LogUtils.i(TAG,
                        "AppRater Received Intent");
                // Uses the activity captured at registration, not the receiver's own context.
                AppRater.app_launched(activity);
            }
        };

        pollingFallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                LogUtils.i(TAG,
                        "Fallback received, beginning polling... longpoll");
                VisualLogUtils.i(activity, "Falling back to polling...");
                // Switches the stream to polling through pages when the fallback broadcast
                // arrives.
                pages.pollYapps();
            }
        };

        longPollRefresherFromStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {

                // A missing extra reads as false, so a status broadcast without it also triggers a
                // refresh; a value of true leaves the list as it is.
                boolean longPollStatus = intent.getBooleanExtra("longPollStatus",
                        false);
                LogUtils.i(TAG,
                        "Received longpoll running status: "
                                + longPollStatus);

                // if the longpoll just stopped, refresh the list
                if (!longPollStatus) {
                    pages.refreshYapps();
                }
            }
        };

        newYappReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                Yapp yapp = (Yapp) intent.getSerializableExtra("sy_activity");
                LogUtils.i(TAG, "Want to receive longpoll.");

				/* Add the activity! */
                pages.addActivity(yapp, false);
            }
        };

        followRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Uses the receiving context, not the activity, to update pending followers.
                PendingFollowers.update(context);
            }
        };

        // Each receiver gets a filter for exactly one action, so a broadcast reaches only its own
        // handler.
        LocalBroadcastManager.getInstance(activity).registerReceiver(checkInReceiver, new IntentFilter(CHECKIN_INTENT));
		LocalBroadcastManager.getInstance(activity).registerReceiver(deleteYappReceiver, new IntentFilter(DELETE_YAPP_INTENT));
		LocalBroadcastManager.getInstance(activity).registerReceiver(appRaterReceiver, new IntentFilter(APP_RATER_INTENT));
        LocalBroadcastManager.getInstance(activity).registerReceiver(newYappReceiver, new IntentFilter(NEW_YAPP_INTENT));
		LocalBroadcastManager.getInstance(activity).registerReceiver(pollingFallbackReceiver, new IntentFilter(POLLING_FALLBACK_INTENT));
		LocalBroadcastManager.getInstance(activity).registerReceiver(longPollRefresherFromStatusReceiver,	new IntentFilter(LONG_POLL_STATUS_INTENT));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(followRequestReceiver, new IntentFilter(FOLLOW_REQUEST_INTENT));
    }

    /**
     * Each removal is in its own try block so that an IllegalArgumentException from one does not
     * stop the others, and a field is cleared only when its removal returns normally.
     */
    public static void unregister(final Activity activity) {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(checkInReceiver);
            checkInReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(deleteYappReceiver);
            deleteYappReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(appRaterReceiver);
            appRaterReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(newYappReceiver);
            newYappReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(pollingFallbackReceiver);
            pollingFallbackReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(longPollRefresherFromStatusReceiver);
            longPollRefresherFromStatusReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(followRequestReceiver);
            followRequestReceiver = null;
        } catch (IllegalArgumentException e) {
            // Already removed.
        }
    }
}
