/*
 * Records which yapps the user has high-fived as a set of ids, saved as JSON under
 * "high_fived_yapp_ids" in preferences. contains and add first make sure loadList has filled the
 * static set, and add writes the whole set back after each change.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.user.Preferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.type.CollectionType;

public final class HighFives {
	private static Set<Object> sHighFivedYappIds;

	public static boolean contains(@NonNull Context context, @Nullable Yapp yapp) {
		loadList(context);
		// A null yapp returns false, and loadList ensures the set is non-null here.
		return yapp != null && sHighFivedYappIds.contains(yapp.getId());
	}

	public static void add(@NonNull Context context, @Nullable Yapp yapp) {
		if (yapp != null) {
			loadList(context);
			sHighFivedYappIds.add(yapp.getId());
			// The whole set is serialized again on every add; an id that is already present leaves
			// the set unchanged but is still saved.
			saveList(context);
		}
	}

	public static void clear(@NonNull Context context) {
		sHighFivedYappIds = null;
		// apply writes asynchronously, and the nulled cache reloads as an empty set on its next
		// use.
		Preferences.getEditor(context)
				.remove("high_fived_yapp_ids").apply();
	}

	private static void loadList(@NonNull Context context) {
		if (sHighFivedYappIds == null) {

			// Grab saved yapp ids (json list)
			String json = Preferences.getSharedPreferences(context)
					.getString("high_fived_yapp_ids", null);

			// Deserialize them into a list
			if (!TextUtils.isEmpty(json)) {
				try {
					CollectionType type = SYState.mapper.getTypeFactory()
							.constructCollectionType(Set.class, String.class);
					sHighFivedYappIds = SYState.mapper.readValue(json, type);
				} catch (IOException e) {
					Crashlytics.getInstance().core.logException(e);
				}
			}

			// Fallback: populate empty list
			if (sHighFivedYappIds == null) {
				sHighFivedYappIds = new HashSet<>();
			}
		}
	}

	private static void saveList(@NonNull Context context) {
		if (sHighFivedYappIds != null) {
			try {
				String json = SYState.mapper.writeValueAsString(sHighFivedYappIds);
				Preferences.getEditor(context)
						.putString("high_fived_yapp_ids", json)
						.apply();
			} catch (IOException e) {
				Crashlytics.getInstance().core.logException(e);
			}
		}
	}
}
