/*
 * Caches the check-in notifications from the past day and shares copies with registered listeners.
 * refresh downloads the list, keeps only entries newer than a 24-hour cutoff, replaces the cache
 * and notifies listeners, or calls onRefreshFailure on error. get and addOnChangeListener read the
 * same static cache, and clear empties it along with the listener list.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.Yapp;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckInNotifications {
	private CheckInNotifications() {}

	/**
	 * 86,400,000 ms, which fits in int arithmetic before it is widened to long.
	 */
	private static final long MAX_CHECK_IN_NOTIFICATION_AGE = 1000 * 60 * 60 * 24; // 1 day in ms

	@Nullable private static List<Yapp> sCheckInNotifications;
	@NonNull private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

	@Nullable
	public static List<Yapp> get() {
		return sCheckInNotifications == null ? null : new ArrayList<>(sCheckInNotifications);
	}

	public static void clear() {
		sCheckInNotifications = null;
		sOnChangeListeners.clear();
	}

	// Fetch new check-in notifications from the network
	public static void refresh(final Context ctx) {
		RestClient.getApiService().getCheckInNotifications(
				UserState.getAccessToken(), UserState.getUserId(ctx), true,
				new Callback<List<Yapp>>() {
					@Override
					public void success(List<Yapp> checkInNotifications, Response response) {
						List<Yapp> notificationsToday = new ArrayList<>();
						// Example: with the clock at 100,000,000 ms the cutoff is 13,600,000, and
						// an entry stamped exactly 13,600,000 is dropped because the test below is
						// strict.
						long twentyFourHoursAgo = System.currentTimeMillis() - MAX_CHECK_IN_NOTIFICATION_AGE;
						for (Yapp yapp : checkInNotifications) {
							if (yapp.getTimeSinceLong() > twentyFourHoursAgo) {
								notificationsToday.add(yapp);
							}
						}

						// The filtered list is never null, so listeners are notified even when
						// nothing from the last day remains.
						sCheckInNotifications = notificationsToday;
						// The backward index loop keeps notification intact if a listener
						// unregisters during its callback.
						for (int i = sOnChangeListeners.size() - 1; i >= 0; i--) {
							sOnChangeListeners.get(i).onChange(new ArrayList<>(sCheckInNotifications));
						}
					}

					@Override
					public void failure(RetrofitError error) {
						for (int i = sOnChangeListeners.size() - 1; i >= 0; i--) {
							sOnChangeListeners.get(i).onRefreshFailure();
						}
					}
				});
	}

	public static void addOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.add(listener);
		if (sCheckInNotifications != null) {
			listener.onChange(new ArrayList<>(sCheckInNotifications));
		}
	}

	public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.remove(listener);
	}

	public interface OnChangeListener {
		void onChange(@NonNull List<Yapp> checkInNotifications);
		void onRefreshFailure();
	}
}
