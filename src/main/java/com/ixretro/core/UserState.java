package com.ixretro.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.User;
import com.ixretro.interfaces.OnLoadedCallback;

import java.io.IOException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Maintains the current user {@link User} and access token.
 * This class contains a static reference to the current {@link User}
 * and access token to avoid deserializing from String to JSON
 * every time the values is needed.
 */
public class UserState {
    /**
     * Preference keys in the "PrefFile" file; renaming one orphans values already stored under the
     * old key.
     */
    private static final String USER_JSON_KEY = "userJSON";
    private static final String USER_ACCESS_TOKEN = "userAccessToken";
    private static final String USER_SETTINGS_KEY = "userSettingsKey";
    private static final String LAST_USER_UPDATE_KEY = "lastUserUpdateKey";

    /**
     * These in-memory copies are filled lazily from preferences and are shared across the whole
     * process.
     */
    private static User user;
    private static String access_token;
    private static SYSettings settings;
    private static long lastUserUpdate;

    /**
     * Get the current {@link User}.
     *
     * @param context current context
     * @return the current {@link User}
     */
    @Nullable
    public static User getUser(Context context) {
        // The user is parsed from JSON only on first access or after it was cleared. A parse
        // failure leaves it null, so the next call tries again.
        if (user == null) {
            try {
                String json = getUserJSON(context);
                if (json != null) {
                    // Stored JSON that reads as the literal null sets user to null, and the method
                    // returns null.
                    user = SYState.mapper.readValue(json, User.class);
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Get the id of current user.
     *
     * @param context current context
     * @return the id of current user
     */
    @Nullable
    public static String getUserId(Context context) {
        User user = UserState.getUser(context);
        return user != null ? user.getId() : null;
    }

    /**
     * Set the current {@link User}.
     *
     * @param context current context
     * @param user    the user to set
     */
    public static void setUser(Context context, User user) {
        UserState.user = user;
        // The memory copy is set first, so getUser sees the new value even before apply() finishes
        // writing to disk.
        setUserJSON(context, SYState.obj2JSON(user));
    }

    /**
     * Set the user json to Shared Preferences.
     *
     * @param context  current context
     * @param userJSON the JSON to save
     */
    public static void setUserJSON(Context context, String userJSON) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_JSON_KEY, userJSON);
        // The time of every write is stored, including writes that clear the JSON with null.
        editor.putLong(LAST_USER_UPDATE_KEY, (new Date()).getTime());
        // apply() writes in the background, so a process killed right after may lose the change.
        editor.apply();
    }

    /**
     * Get the user json from Shared Preferences.
     *
     * @param context current context
     * @return the user json
     */
    public static String getUserJSON(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
        return settings.getString(USER_JSON_KEY, null);
    }

    /**
     * Set the user access token in Shared Preferences.
     *
     * @param context      current context
     * @param access_token the access token to save
     */
    public static void saveAccessToken(Context context, String access_token) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_ACCESS_TOKEN, access_token);
        editor.apply();
    }

    /**
     * Write the settings string to shared preferences.
     *
     * @param context  current context
     * @param settings the settings string to write
     */
    private static void writeSettings(Context context, String settings) {
        SharedPreferences prefSettings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefSettings.edit();
        editor.putString(USER_SETTINGS_KEY, settings);
        editor.apply();
    }

    /**
     * Read the settings string from shared preferences.
     *
     * @param context current context
     */
    private static String readSettings(Context context) {
        SharedPreferences prefSettings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
        return prefSettings.getString(USER_SETTINGS_KEY, null);
    }

    /**
     * Get the user's access token.
     *
     * @param context current context
     * @return the user's access token
     */
    @Nullable
    public static String getAccessToken(Context context) {
        // A token cached in memory wins over the stored one. The stored value is read only while
        // the cached one is null.
        if (access_token == null) {
            try {
                SharedPreferences settings = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
                access_token = settings.getString(USER_ACCESS_TOKEN, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return access_token;
    }

    /**
     * This returns only the cached token and never reads preferences, so it can be null even when
     * a token is saved on disk.
     */
    public static String getAccessToken() {
        return access_token;
    }

    public static void setAccessToken(Context context, String access_token) {
        // Save access token to local storage
        UserState.saveAccessToken(context, access_token);
        // Save access token locally
        UserState.access_token = access_token;
    }

    /**
     * Clear persistent data from {@link android.content.SharedPreferences.Editor}
     */
    public static void clearData(SharedPreferences.Editor editor) {
        // This only stages removals; the caller must commit or apply the editor.
        // LAST_USER_UPDATE_KEY is left in place.
        editor.remove(USER_ACCESS_TOKEN);
        editor.remove(USER_JSON_KEY);
        editor.remove(USER_SETTINGS_KEY);
    }


    /**
     * Clear local variables for log out.
     */
    public static void clearLocalData() {
        // Clear cached user
        user = null;
        // Clear stored access token
        access_token = null;

        settings = null;

    }

    /**
     * The access token is kept here; only the user JSON and settings are written as null.
     */
    public static void clearPersistentData(Context context) {
        // Clear cached user and its JSON representation
        user = null;
        UserState.setUserJSON(context, null);

        UserState.writeSettings(context, null);
    }


 /* SETTINGS:
 * Method to fetch user settings from the API and set local variable in UserState saving the data.
 */

    /**
     * Update the user settings.
     *
     * @param context current context
     */
    public static void fetchSettings(Context context) {
        fetchSettings(context, null);
    }

    public static void fetchSettings(@Nullable Context context, @Nullable final OnLoadedCallback<SYSettings> callback) {
        // Use only application context to avoid memory leaks
        final @Nullable Context appContext = context == null ? null : context.getApplicationContext();

        // This uses the cached token as is, which may still be null if getAccessToken(Context) was
        // never called.
        RestClient.getApiService().getUserSettings(access_token, new Callback<SYSettings>() {
            @Override
            public void success(SYSettings respSettings, Response response) {
                // The cache is replaced even with a null response. That null is then serialized
                // and written to preferences.
                settings = respSettings;
                if (appContext != null) {
                    UserState.writeSettings(appContext, SYState.obj2JSON(settings));
                }

                if (callback != null) {
                    // A successful response with no body counts as a failure for the callback.
                    if (respSettings != null) {
                        callback.onSuccess(respSettings);
                    } else {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network error the existing cached settings are left untouched.
                if (callback != null) {
                    callback.onFailure();
                }

            }
        });
    }

    public static void getSettingsOrFetch(@NonNull Context context, @NonNull final OnLoadedCallback<SYSettings> callback) {
        // Only a null result triggers a fetch. Settings that are cached or saved on disk return at
        // once, on the caller's thread.
        SYSettings settings = getSettings(context);
        if (settings != null) {
            callback.onSuccess(settings);
        } else {
            fetchSettings(context, callback);
        }
    }
    /*
    * Returns the current user's settings object
    */

    @Nullable
    public static SYSettings getSettings(@Nullable Context context) {
        if (settings == null) {
            try {
                // A null context makes readSettings throw NullPointerException, which is caught,
                // so this simply returns null.
                String sett = UserState.readSettings(context);
                if (sett != null) {
                    settings = SYState.mapper.readValue(sett, SYSettings.class);
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return settings;
    }

    /**
     * Sets the user settings and saves the object to shared preferences.
     *
     * @param context  current context
     * @param settings the settings to save
     */
    public static void setSettings(@NonNull Context context, @NonNull SYSettings settings) {
        UserState.settings = settings;
        UserState.writeSettings(context, SYState.obj2JSON(settings));
    }

    public static void fetch(final Context context, String userId) {
        RestClient.getApiService().getUserById(UserState.getAccessToken(), userId, new Callback<User>() {

            @Override
            public void success(User user, Response response) {
                // An empty response is ignored, and the stored user is left as it was.
                if (user == null) {
                    return;
                }

                try {
                    // Keep the current avatar URL if it carries a query string
                    User currentUser = getUser(context);
                    // An avatar URL with a query string takes priority over the server's URL for
                    // the same user.
                    if (currentUser != null && currentUser.getAvatar_url() != null
                            && currentUser.getAvatar_url().contains("?")) {
                        user.setAvatar_url(currentUser.getAvatar_url());
                    }

                    // Update in shared preferences
                    UserState.setUser(context, user);
                    SYState.updateUserAgent(context);

                    // Log crashes for given user
                    Crashlytics.getInstance().core.setUserIdentifier(user.getId());
                    Crashlytics.getInstance().core.setUserName(user.getName());
                } catch (Exception e) {
                    // Any error while saving or reporting is logged and not thrown. The stored
                    // user may already be updated when a later step fails.
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    /**
     * Fetch and Verify the current {@link User}
     *
     * @param activity current activity
     */
    public static void verifyUser(Activity activity) {
        User currentUser = UserState.getUser(activity);
        if (currentUser != null) {
            // Refetch at most once per hour
            if (lastUserUpdate == 0 || ((new Date()).getTime() - lastUserUpdate) >= (60 * 60 * 1000)) {
                lastUserUpdate = new Date().getTime();
                fetch(activity, currentUser.getId());
            }
        } else {
            // With no stored user the session is treated as invalid: logout is forced and this
            // activity is closed.
            SYState.forceLogoutAsync(activity);
            activity.finish();
        }
    }

    public static void resetLastUserUpdate() {
        // Zero makes the next verifyUser fetch right away, whatever time has passed.
        lastUserUpdate = 0;
    }
}
