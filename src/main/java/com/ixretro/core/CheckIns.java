/*
 * Remembers which event ids the user has checked into, as an ordered set saved as a JSON array in
 * the "PrefFile" shared preferences. getCheckIns lazily loads that set into a static cache. The
 * add methods copy the current set, append the new ids, swap in the copy as the cache and write
 * the whole set back. clearData removes both the stored key and the cache.
 */
package com.ixretro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ixretro.api.models.Event;
import com.ixretro.utils.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CheckIns {
	private CheckIns() {}

	private static final String RECENT_CHECKINS_KEY = "recentCheckins";

	// In-memory cache. Set will be null when not in use.
	@Nullable private static Set<String> sCheckIns;

	public static void addCheckIn(Context context, String event_id) {
		try {
			SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();

			Set<String> checkIns = getCheckIns(context);

			// LinkedHashSet keeps first-insertion order and ignores a repeated id, so adding an
			// existing check-in leaves the order unchanged.
			Set<String> checkInList = new LinkedHashSet<String>();
			// add the old ones
			if (checkIns != null && checkIns.size() > 0) {
				checkInList.addAll(checkIns);
			}

			// add the new one
			checkInList.add(event_id);

			// Cache
			sCheckIns = checkInList;

			// Store
			editor.putString(RECENT_CHECKINS_KEY, SYState.obj2JSON(sCheckIns));

			// apply writes to disk asynchronously, but the cache already holds the new set, so
			// reads see it at once; an exception before the cache line leaves the old set in
			// place, and any exception is only printed.
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addCheckIns(Context context, Collection<Event> events) {
		try {
			SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();

			Set<String> checkIns = getCheckIns(context);

			Set<String> checkInList = new LinkedHashSet<String>();
			// add the old ones
			if (checkIns != null && checkIns.size() > 0) {
				checkInList.addAll(checkIns);
			}

			// add the new ones
			for (Event event : events) {
				String id = event.getId();
				if (!checkInList.contains(id)) {
					checkInList.add(id);
				}
			}

			// Cache
			sCheckIns = checkInList;

			// Store
			editor.putString(RECENT_CHECKINS_KEY, SYState.obj2JSON(sCheckIns));

			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Set<String> getCheckIns(Context context) {
		if (sCheckIns != null) {
			// Returns the cached set itself, not a copy, so a caller that modifies it changes the
			// cache without saving it.
			return sCheckIns;
		} else {
			Set<String> returnList = new LinkedHashSet<String>();
			SharedPreferences prefs = context.getSharedPreferences("PrefFile", 0);

			String eventIdsJson = prefs.getString(RECENT_CHECKINS_KEY, null);
			String[] eventIds = null;

			if (eventIdsJson != null) {
				try {
					eventIds = SYState.mapper.readValue(eventIdsJson, String[].class);
				} catch (Exception ex) {
					// After a parse failure an empty set is still cached, so later calls don't
					// retry the stored string.
					LogUtils.e(SYState.TAG, "GET_CHECKINS failed to parse json. Exception: " + ex.getMessage());
				}
			}

			if (eventIds != null) returnList.addAll(Arrays.asList(eventIds));
			sCheckIns = returnList;

			return sCheckIns;
		}
	}

	public static boolean contains(Context ctx, String eventId) {
		Set<String> checkIns = getCheckIns(ctx);
		return eventId != null && checkIns != null && checkIns.contains(eventId);
	}

	/**
	 * Only stages the removal, so the caller must commit or apply the editor; nulling the cache
	 * forces the next read to reload.
	 */
	public static void clearData(SharedPreferences.Editor editor) {
		editor.remove(RECENT_CHECKINS_KEY);
		sCheckIns = null;
	}
}
