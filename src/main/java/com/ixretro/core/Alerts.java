/*
 * Keeps the signed-in user's latest alerts in a static cache and pushes copies to registered
 * listeners. refresh fetches them over the network: success replaces the cache and notifies
 * listeners, and failure only calls onRefreshFailure. A listener added after data exists gets the
 * cached list at once.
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

public class Alerts {
	private Alerts() {}

	@Nullable private static List<Yapp> sAlerts;
	@NonNull private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

	@Nullable
	public static List<Yapp> get() {
		// A copy keeps callers from changing the cache; null means nothing has been fetched since
		// start or since the last clear.
		return sAlerts == null ? null : new ArrayList<>(sAlerts);
	}

	public static void clear() {
		sAlerts = null;
		// Listeners are dropped too, so they must register again after a clear.
		sOnChangeListeners.clear();
	}

	// Fetch new alerts from the network
	public static void refresh(final Context ctx) {
		RestClient.getApiService().getNotifications(
				UserState.getAccessToken(ctx),
				UserState.getUserId(ctx),
				new Callback<List<Yapp>>() {
					@Override
					public void success(List<Yapp> alerts, Response response) {
						sAlerts = alerts;
						if (sAlerts != null) {
							// Walking backwards by index lets a listener remove itself inside
							// onChange without skipping the ones not yet called.
							for (int i = sOnChangeListeners.size() - 1; i >= 0; i--) {
								sOnChangeListeners.get(i).onChange(new ArrayList<>(sAlerts));
							}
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
		if (sAlerts != null) {
			listener.onChange(new ArrayList<>(sAlerts));
		}
	}

	public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.remove(listener);
	}

	public interface OnChangeListener {
		void onChange(@NonNull List<Yapp> alerts);
		void onRefreshFailure();
	}
}
