/*
 * Holds the user's event listens in a static list and notifies listeners with a copy whenever it
 * changes. refresh replaces the whole list from the network, while add inserts or replaces a
 * single entry locally and keeps at most one entry per event id. get looks up an entry by event
 * id.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.EventListen;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class EventListens {
	private EventListens() {}

	@Nullable private static List<EventListen> sEventListens;
	@NonNull private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

	@Nullable
	public static EventListen get(@Nullable String eventId) {
		// A linear scan returns the first match; a null eventId never matches, since equals(null)
		// is false.
		if (sEventListens != null) {
			for (EventListen listen : sEventListens) {
				if (listen.getEvent_id().equals(eventId)) {
					return listen;
				}
			}
		}
		return null;
	}

	@Nullable
	public static List<EventListen> getAll() {
		return sEventListens != null ? new ArrayList<>(sEventListens) : null;
	}

	public static void add(@NonNull EventListen eventListen) {
		if (sEventListens == null) {
			sEventListens = new ArrayList<>();
		}

		// remove the old duplicate in favor of the new one
		EventListen maybeDuplicateEventListen = get(eventListen.getEvent_id());
		// Example: listens for A and B plus a new B leave A and the new B, so the replaced entry
		// moves to the end.
		if (maybeDuplicateEventListen != null) {
			sEventListens.remove(maybeDuplicateEventListen);
		}
		sEventListens.add(eventListen);

		for (OnChangeListener listener : sOnChangeListeners) {
			listener.onChange(new ArrayList<>(sEventListens));
		}
	}

	public static void clear() {
		sEventListens = null;
		// Also drops listeners, so they must register again after clear.
		sOnChangeListeners.clear();
	}

	// Fetch new listens from the network
	public static void refresh(@NonNull Context context) {
		RestClient.getApiService().getEventListens(UserState.getAccessToken(context),
				new Callback<List<EventListen>>() {
					@Override
					public void success(List<EventListen> eventListens, Response response) {

						// store for later
						sEventListens = eventListens;

						for (OnChangeListener listener : sOnChangeListeners) {
							listener.onChange(new ArrayList<>(sEventListens));
						}
					}

					@Override
					public void failure(RetrofitError error) {
						for (OnChangeListener listener : sOnChangeListeners) {
							listener.onRefreshFailure();
						}
					}
				});
	}

	public static void addOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.add(listener);
		// A new listener gets the current list at once when one exists; registering the same
		// listener twice notifies it twice.
		if (sEventListens != null) {
			listener.onChange(new ArrayList<>(sEventListens));
		}
	}

	public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.remove(listener);
	}

	public interface OnChangeListener {
		void onChange(@NonNull List<EventListen> eventListens);
		void onRefreshFailure();
	}
}
