/*
 * Keeps curated topics in memory and in preferences, and refreshes them from S3 only when the
 * server copy is newer. refresh first requests the regional file's headers and compares
 * Last-Modified with the saved download time. It then either downloads the full list or falls back
 * to getAll, which lazily parses the saved JSON. Both places that set new topics notify listeners
 * with a copy, and failed requests call onRefreshFailure.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.components.user.Preferences;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.codehaus.jackson.map.type.CollectionType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public final class CuratedTopics {
	private static final String TAG = CuratedTopics.class.getSimpleName();

	@Nullable private static Date sLastModified;
	@Nullable private static List<CuratedTopic> sCuratedTopics;
	@NonNull private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

	@Nullable
	public static List<CuratedTopic> getAll(@NonNull Context context) {
		// Only the first call after startup, or after a failed parse, reads preferences; later
		// calls return the in-memory list and notify no one.
		if (sCuratedTopics == null) {
			// Get saved json from preferences
			String json = Preferences.getPrefString(context, "curatedTopicsKey");

			// Transform json into list of CurateTopic objects
			if (json != null) {
				try {
					CollectionType type = SYState.mapper.getTypeFactory()
							.constructCollectionType(List.class, CuratedTopic.class);
					sCuratedTopics = SYState.mapper.readValue(json, type);
				} catch (IOException ioe) {
					// A bad saved string leaves the cache null, so the next call parses it again.
					Crashlytics.getInstance().core.logException(ioe);
				}
			}

			// If we've got valid data, give it to our subscribers
			if (sCuratedTopics != null) {
				// This is a for-each over an ArrayList, so a listener must not add or remove
				// listeners inside onChange, or the iterator throws
				// ConcurrentModificationException.
				for (OnChangeListener listener : sOnChangeListeners) {
					listener.onChange(new ArrayList<>(sCuratedTopics));
				}
			}
		}

		// Defensively copy out list
		return sCuratedTopics != null ? new ArrayList<>(sCuratedTopics) : null;
	}

	@Nullable
	private static Date getLastModified(@NonNull Context context) {
		if (sLastModified == null) {
			// Cached after the first read; the result is always a Date, built from the stored
			// download time.
			sLastModified = new Date(Preferences.getPrefLong(context, "curatedTopicsTimestamp"));
		}
		return sLastModified;
	}

	public static void refresh(@NonNull final Context context) {
		// Set up callback for objects downloaded from s3
		final Callback<List<CuratedTopic>> s3TopicsCallback = new Callback<List<CuratedTopic>>() {
			@Override
			public void success(List<CuratedTopic> curatedTopics, Response response) {
				// Store new topics
				sCuratedTopics = curatedTopics;
				// This is the device clock at download time, not the server header, and later
				// checks compare it with the server's Last-Modified.
				sLastModified = new Date();
				// commit writes synchronously, so the topics and the timestamp are saved together
				// before listeners run.
				Preferences.getEditor(context)
						.putString("curatedTopicsKey", SYState.obj2JSON(curatedTopics))
						.putLong("curatedTopicsTimestamp", sLastModified.getTime())
						.commit();

				// Report topics
				for (OnChangeListener listener : sOnChangeListeners) {
					listener.onChange(new ArrayList<>(sCuratedTopics));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				for (OnChangeListener listener : sOnChangeListeners) {
					listener.onRefreshFailure();
				}
			}
		};

		// Set up callback for headers requests
		final Callback<Void> headersCallback = new Callback<Void>() {
			@Override
			public void success(Void aVoid, Response response) {
				// Stays true, so the list is downloaded, when the response has no Last-Modified
				// header.
				boolean shouldRefreshTopics = true;

				// Get last modified header
				for (Header header : response.getHeaders()) {
					if ("Last-Modified".equals(header.getName())) {
						// Epoch fallback: if the header doesn't parse, the list is downloaded only
						// when the local timestamp is earlier than epoch.
						Date serverLastModified = new Date(0);
						try {
							serverLastModified = DateUtils.parseDate(header.getValue(),
									"EEE, dd MMM yyyy HH:mm:ss zzz");
						} catch (ParseException pe) {
							CrashlyticsCore.getInstance().logException(pe);
						}

						// Do we have new topics?
						Date localLastModified = getLastModified(context);
						// Example: a local time of 1,000 ms against a server time of 2,000 ms
						// gives compareTo < 0, so the full list is fetched; equal times skip it.
						shouldRefreshTopics = localLastModified == null || localLastModified.compareTo(
								serverLastModified) < 0;

						break;
					}
				}

				if (shouldRefreshTopics) {
					if (SYState.speaksMurican(context)) {
						RestClient.getS3Service().getCuratedTopicsUS(s3TopicsCallback);
					} else {
						RestClient.getS3Service().getCuratedTopicsEU(s3TopicsCallback);
					}
				} else {
					// If the topics are already in memory this does nothing, and listeners get no
					// update.
					CuratedTopics.getAll(context); // just refresh from local instead
				}
			}

			@Override
			public void failure(RetrofitError error) {
				for (OnChangeListener listener : sOnChangeListeners) {
					listener.onRefreshFailure();
				}
			}
		};

		// speaksMurican picks the US endpoints, otherwise the EU ones, and the download callback
		// follows the same choice.
		if (SYState.speaksMurican(context)) {
			RestClient.getS3Service().getCuratedTopicsHeadersUS(headersCallback);
		} else {
			RestClient.getS3Service().getCuratedTopicsHeadersEU(headersCallback);
		}
	}

	public static void addOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.add(listener);
		if (sCuratedTopics != null) {
			listener.onChange(new ArrayList<>(sCuratedTopics));
		}
	}

	public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
		sOnChangeListeners.remove(listener);
	}

	public interface OnChangeListener {
		void onChange(@NonNull List<CuratedTopic> curatedTopics);
		void onRefreshFailure();
	}
}
