/*
 * Keeps a static list of the topic ids the user listens to, treated as a set, and notifies
 * listeners with copies whenever it changes. refresh replaces the list from the REST API using the
 * stored access token, while add and remove edit it locally. The list is null until it is loaded
 * or first added to. clear resets it and removes every listener.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.RestClient;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class TopicListens {

    public interface OnChangeListener {
        void onChange(@NonNull List<String> topicIds);
        void onRefreshFailure();
    }

    @Nullable
    private static List<String> sTopicIds;

    @NonNull
    private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

    private TopicListens() {
    }

    /**
     * Returns false while nothing is loaded, as well as when the id is absent.
     */
    public static boolean contains(@Nullable String topicId) {
        return sTopicIds != null && sTopicIds.contains(topicId);
    }

    @Nullable
    public static List<String> getAllIds() {
        return sTopicIds == null ? null : new ArrayList<>(sTopicIds);
    }

    public static void add(@NonNull String topicId) {
        if (sTopicIds == null) {
            sTopicIds = new ArrayList<>();
        }
        // Duplicates are ignored and produce no callback: with [a], add(a) leaves [a] and notifies
        // no one.
        if (!sTopicIds.contains(topicId)) {
            sTopicIds.add(topicId);
            for (OnChangeListener listener : sOnChangeListeners) {
                listener.onChange(new ArrayList<>(sTopicIds));
            }
        }
    }

    public static void remove(@NonNull String topicId) {
        if (sTopicIds != null) {
            sTopicIds.remove(topicId);
            // Notifies even when the id was not in the list, so with [a], remove(b) still sends
            // [a]; nothing happens while the list is null.
            for (OnChangeListener listener : sOnChangeListeners) {
                listener.onChange(new ArrayList<>(sTopicIds));
            }
        }
    }

    public static void clear() {
        sTopicIds = null;
        sOnChangeListeners.clear();
    }

    public static void refresh(@NonNull Context context) {
        RestClient.getApiService().getTopicListens(UserState.getAccessToken(context), new Callback<List<String>>() {
            @Override
            public void success(List<String> topicIds, Response response) {
                // Replaces any ids added locally with the server's list.
                sTopicIds = topicIds;
                for (OnChangeListener listener : sOnChangeListeners) {
                    listener.onChange(new ArrayList<>(sTopicIds));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the list stays as it was.
                for (OnChangeListener listener : sOnChangeListeners) {
                    listener.onRefreshFailure();
                }
            }
        });
    }

    public static void addOnChangeListener(@NonNull OnChangeListener listener) {
        sOnChangeListeners.add(listener);
        if (sTopicIds != null) {
            listener.onChange(new ArrayList<>(sTopicIds));
        }
    }

    public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
        sOnChangeListeners.remove(listener);
    }
}
