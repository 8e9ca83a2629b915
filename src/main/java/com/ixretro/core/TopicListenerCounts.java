/*
 * Keeps a static, process-wide cache of listener counts per topic and notifies registered
 * listeners with copies of it. refresh loads the whole list over REST with the stored access token
 * and replaces the cache. add inserts or replaces a single entry locally. The cache is null until
 * refresh succeeds or add is called. clear resets it and removes every listener.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.TopicListenerCount;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class TopicListenerCounts {

    public interface OnChangeListener {
        void onChange(@NonNull List<TopicListenerCount> topicListenerCounts);
        void onRefreshFailure();
    }

    /**
     * Null means nothing is loaded; getAll then returns null, and get returns null for every
     * topic.
     */
    @Nullable
    private static List<TopicListenerCount> sTopicListenerCounts;

    @NonNull
    private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

    private TopicListenerCounts() {
    }

    @Nullable
    public static TopicListenerCount get(@Nullable String topicId) {
        if (sTopicListenerCounts != null) {
            for (TopicListenerCount topicListenerCount : sTopicListenerCounts) {
                // Linear scan that returns the first entry whose topic id equals topicId, so a
                // null topicId matches nothing.
                if (topicListenerCount.getTopicId().equals(topicId)) {
                    return topicListenerCount;
                }
            }
        }
        return null;
    }

    @Nullable
    public static List<TopicListenerCount> getAll() {
        return sTopicListenerCounts == null ? null : new ArrayList<>(sTopicListenerCounts);
    }

    public static void add(@NonNull TopicListenerCount topicListenerCount) {
        if (sTopicListenerCounts == null) {
            sTopicListenerCounts = new ArrayList<>();
        }
        // Removes an equal entry first, so the new one replaces it and moves to the end: [A, B]
        // plus A' equal to A gives [B, A'].
        if (sTopicListenerCounts.contains(topicListenerCount)) {
            sTopicListenerCounts.remove(topicListenerCount);
        }
        sTopicListenerCounts.add(topicListenerCount);
        // Uses the list's iterator, so a listener must not add or remove listeners inside
        // onChange, or the loop throws ConcurrentModificationException.
        for (OnChangeListener listener : sOnChangeListeners) {
            listener.onChange(new ArrayList<>(sTopicListenerCounts));
        }
    }

    public static void clear() {
        sTopicListenerCounts = null;
        sOnChangeListeners.clear();
    }

    public static void refresh(@NonNull Context context) {
        RestClient.getApiService().getTopicListenerCounts(UserState.getAccessToken(context), new Callback<List<TopicListenerCount>>() {
            @Override
            public void success(List<TopicListenerCount> topicListenerCounts, Response response) {
                // Stores the response list itself, replacing any entries added locally.
                sTopicListenerCounts = topicListenerCounts;
                for (OnChangeListener listener : sOnChangeListeners) {
                    listener.onChange(new ArrayList<>(sTopicListenerCounts));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the cache is left as it was.
                for (OnChangeListener listener : sOnChangeListeners) {
                    listener.onRefreshFailure();
                }
            }
        });
    }

    public static void addOnChangeListener(@NonNull OnChangeListener listener) {
        sOnChangeListeners.add(listener);
        if (sTopicListenerCounts != null) {
            // A late listener gets the current snapshot right away.
            listener.onChange(new ArrayList<>(sTopicListenerCounts));
        }
    }

    public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
        sOnChangeListeners.remove(listener);
    }
}
