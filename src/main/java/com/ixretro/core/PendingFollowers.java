/*
 * Caches the signed-in user's pending followers in static state and sends copies of the list to
 * registered listeners. update fetches the list over REST with the stored access token. On success
 * it replaces the cache and notifies listeners; on failure it only calls onRefreshFailure. The
 * cache stays null until the first successful fetch. clear resets it and drops every listener, so
 * screens must register again afterwards.
 */
package com.ixretro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.PendingFollower;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PendingFollowers {

    public interface OnChangeListener {
        void onChange(@NonNull List<PendingFollower> pendingFollowers);
        void onRefreshFailure();
    }

    /**
     * Null means not yet loaded or cleared, which callers must tell apart from an empty list.
     */
    @Nullable
    private static List<PendingFollower> sPendingFollowers;

    @NonNull
    private static List<OnChangeListener> sOnChangeListeners = new ArrayList<>();

    private PendingFollowers() {
    }

    @Nullable
    public static List<PendingFollower> get() {
        // Returns a copy so callers cannot change the cache.
        return sPendingFollowers == null ? null : new ArrayList<>(sPendingFollowers);
    }

    public static void remove(@NonNull PendingFollower pendingFollower) {
        // Matching uses PendingFollower.equals; when nothing is loaded the call does nothing and
        // no listener is called.
        if (sPendingFollowers != null) {
            sPendingFollowers.remove(pendingFollower);
            // Walks the listeners by index from the end, so a listener may remove itself inside
            // onChange without skipping the others or breaking the loop.
            for (int i = sOnChangeListeners.size() - 1; i >= 0; i--) {
                sOnChangeListeners.get(i).onChange(new ArrayList<PendingFollower>(sPendingFollowers));
            }
        }
    }

    public static void clear() {
        sPendingFollowers = null;
        sOnChangeListeners.clear();
    }

    public static void update(Context context) {
        RestClient.getApiService().getPendingFollowers(UserState.getAccessToken(context), new Callback<List<PendingFollower>>() {
            @Override
            public void success(List<PendingFollower> pendingFollowers, Response response) {
                // A null body leaves the cache unloaded, and no listener is called.
                sPendingFollowers = pendingFollowers;
                if (sPendingFollowers != null) {
                    for (int i = sOnChangeListeners.size() - 1; i >= 0; i--) {
                        sOnChangeListeners.get(i).onChange(new ArrayList<>(sPendingFollowers));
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
        if (sPendingFollowers != null) {
            // A listener added after a load gets the current list at once instead of waiting for
            // the next update.
            listener.onChange(new ArrayList<>(sPendingFollowers));
        }
    }

    public static void removeOnChangeListener(@NonNull OnChangeListener listener) {
        sOnChangeListeners.remove(listener);
    }
}
