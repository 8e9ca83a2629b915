/*
 * Holds the app's process-wide static state. initState sets up the shared Jackson mapper, the REST
 * client and the analytics tracker, and it must run before anything that parses or writes JSON or
 * calls trackEvent. The following and pending user-id sets, the topic history and the sync flags
 * are kept in memory and mirrored to SharedPreferences. A null field means "not loaded yet", so
 * getters read storage on first use. resetState nulls those fields and removes their keys, so the
 * next access starts empty. The lookup helpers search the Team tree returned by Hierarchy
 * depth-first and follow parent links upward.
 */
package com.ixretro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.ixretro.api.ClientAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.PendingFollower;
import com.ixretro.api.models.SYTopicHistory;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.utils.FireAndForgetCallback;
import com.ixretro.components.teams.Hierarchy;
import com.ixretro.components.teams.Recents;
import com.ixretro.components.user.Preferences;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.rest.JacksonConverter;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.BuildConfig;
import com.ixretro.v2.R;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SYState {
	
	public static boolean SHOULD_POLL = false;
    public static final String TAG = SYState.class.getSimpleName();
	
	//auth strings
	public static String auth_token, auth_secret;
	public static boolean initial_signin;

    //Preferences Strings
    public static final String TOPIC_HISTORY_KEY = "recentHistoryKey";
    /**
     * resetState's own remove calls do not name LAST_YAPP_CONTENT, LAST_YAPP_TIMESTAMP,
     * PROFANITY_FILTER_KEY, the yapp crosspost keys, ONLY_ALERT_ONCE_KEY or the event and
     * score-tip timestamps, so this class does not clear those on logout.
     */
    public static final String LAST_YAPP_CONTENT = "lastYappContent";
    public static final String LAST_YAPP_TIMESTAMP = "lastYappTimestamp";
    public static final String PROFANITY_FILTER_KEY = "profanityFilterKey";
    public static final String CURRENT_USER_FOLLOWING_KEY = "currentUserFollowing";
    public static final String CURRENT_USER_PENDING_KEY = "currentUserPending";
    public static final String CURRENT_USER_FOLLOWING_CACHE_KEY = "currentUserFollowingCache";
    public static final String LAST_TOPIC_KEY = "lastTopic";
    public static final String IS_TWITTER_SYNCED_KEY = "isTwitterSyncedKey";
    public static final String IS_FACEBOOK_SYNCED_KEY = "isFacebookSyncedKey";
    public static final String YAPP_FACEBOOK_CROSSPOST_ON_KEY = "yappFacebookCrosspostOnKey";
    public static final String CHECKIN_FACEBOOK_CROSSPOST_ON_KEY = "checkinFacebookCrosspostOnKey";
    public static final String YAPP_TWITTER_CROSSPOST_ON_KEY = "yappTwitterCrosspostOnKey";
    public static final String CHECKIN_TWITTER_CROSSPOST_ON_KEY = "checkinTwitterCrosspostOnKey";
    public static final String FIRST_LOAD_STATE_KEY = "firstLoadKey";
    public static final String IS_FIRST_RUN = "isFirstRun";
    public static final String IS_TOPIC_ACTIVITY_LOADED = "isTopicActivityLoaded";
    public static final String ONLY_ALERT_ONCE_KEY = "onlyAlertOnce";
    public static final String SHOW_FAVORITES_TIP_KEY = "showFavoritesTipKey";
    public static final String LAST_VIEWED_NOTIFICATION_ID = "lastViewedNotification";
    public static final String LAST_VIEWED_CHECKIN_ID = "lastViewedCheckin";
    public static final String LAST_FRIEND_YAPP_VIEWED_ID = "lastFriendYappViewedID";
    public static final String STREAM_VIRGIN_KEY = "streamVirginKey";
    public static final String LAST_DISPLAY_TYPE = "lastDisplayType";
    public static final String LAST_EVENT_UPDATE_TIMESTAMP = "lastEventUpdateTimestamp";
    public static final String LAST_SHOWN_SCORE_FILTER_TIP_TIMESTAMP = "lastShownScoreFilterTipTimestamp";
    public static final String SAW_FOLLOW_DIALOG_KEY = "sawDialogKey";

    /**
     * Each flag is filled from storage by its getter on first use and set by its setter together
     * with storage. resetState nulls both so they are read again.
     */
    private static Boolean twitterSynced, facebookSynced; //nullable bool for lazy loading
    /**
     * Built by initJackson and also handed to the REST converter. Network JSON and the JSON stored
     * here therefore share the same date format and unknown-field handling.
     */
    public static ObjectMapper mapper;
    /**
     * Nulled by resetState only. Favorite checks below read the current user's own list instead.
     */
    public static ArrayList<Team> favorites;
    public static List<SYTopicHistory> topicHistory;
    /**
     * Filled lazily by getFollowing and replaced by setFollowing. getFollowing wraps the set in
     * Collections.synchronizedSet, while setFollowing stores a plain HashSet copy, so which kind
     * it is depends on which method assigned it last.
     */
    public static Set<String> usersFollowing;
    public static Set<String> usersPending;
    public static List<String> usersBlocked;
    public static int loggedInAs;
    /**
     * Created once by initGoogleAnalytics. trackEvent sends every hit through it.
     */
    private static Tracker sTracker;
    public static final int FACEBOOK_LOGIN = 1, TWITTER_LOGIN = 2;

    /**
     * Millisecond values: ONE_MINUTE is 60,000, ONE_HOUR 3,600,000 and TEN_MINUTES 600,000.
     * TEN_MINUTES is the age limit of the following cache.
     */
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long TEN_MINUTES = (ONE_MINUTE * 10);

    /**
     * initJackson has to run first, because the JacksonConverter takes the mapper at construction.
     * The anonymous adapter keeps this context and calls back into getUserAgent whenever the
     * client asks for a user agent.
     */
    public static void initState(final Context context) {
        initJackson();
        RestClient.init(new ClientAdapter() {
            @Override
            public RestAdapter.LogLevel getLogLevel() {
                return RestAdapter.LogLevel.BASIC;
            }

            @Override
            public String getUserAgent() {
                return SYState.getUserAgent(context);
            }
        }, new JacksonConverter(mapper));

        initGoogleAnalytics(context);
    }

    private static void initJackson() {
        //Jackson Config
        mapper = new ObjectMapper();
        // Unknown fields in server or stored JSON are skipped instead of failing the whole parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Month abbreviation, day, year and 12-hour time with an AM/PM marker. Locale.US keeps the
        // month names and markers in English whatever the device locale is, and UTC fixes the
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The same format is set for writing and reading, so dates written by obj2JSON parse back
        // unchanged.
        mapper.setSerializationConfig(mapper.getSerializationConfig().withDateFormat(df));
        mapper.setDeserializationConfig(mapper.getDeserializationConfig().withDateFormat(df));
    }

    private static void initGoogleAnalytics(Context context) {
        // The null check means repeated initState calls reuse one tracker rather than making a new
        // one each time.
        if(sTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            // In DEV_ENV builds, dry run makes Google Analytics build hits without sending them.
            ga.setDryRun(BuildConfig.DEV_ENV);
            sTracker = ga.newTracker(R.xml.global_tracker);
            sTracker.enableAutoActivityTracking(true);
            sTracker.enableExceptionReporting(true);
        }
    }
	
	/**
	 * The stored value (default false) is read only on the first call. Later calls return the
	 * cached flag until setTwitterSynced or resetState changes it.
	 */
	public static boolean isTwitterSynced(Context context) {

        if(twitterSynced == null) {
            twitterSynced = com.ixretro.components.user.Preferences.getPref(context, IS_TWITTER_SYNCED_KEY, false);
        }
		return twitterSynced;
	}
	
	public static void setTwitterSynced(final Context context, boolean isTwitterSynced) {
        SYState.twitterSynced = isTwitterSynced;
		com.ixretro.components.user.Preferences.putPref(context, IS_TWITTER_SYNCED_KEY, isTwitterSynced);
	}
    
    public static boolean isFacebookSynced(Context context) {
        if(facebookSynced == null) {
            facebookSynced = com.ixretro.components.user.Preferences.getPref(context, IS_FACEBOOK_SYNCED_KEY, false);
        }
        return facebookSynced;
    }
    
    public static void setFacebookSynced(final Context context, boolean isFacebookSynced) {
        SYState.facebookSynced = isFacebookSynced;
        com.ixretro.components.user.Preferences.putPref(context, IS_FACEBOOK_SYNCED_KEY, isFacebookSynced);
    }

    /**
     * Writes straight to "PrefFile" in private mode (0). Preferences.putPref is not used here.
     */
    public static void saveFirstRun(Context context, boolean isFirstRun) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_FIRST_RUN, isFirstRun);
        editor.apply();
    }

    /**
     * Returns true when the key was never written. resetState removes the key, so after a logout
     * this reports a first run again.
     */
    public static Boolean isFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        return settings.getBoolean(IS_FIRST_RUN, true);
    }

    public static void setTopicActivityLoaded(final Context context, boolean isTopicActivityLoaded) {
        com.ixretro.components.user.Preferences.putPref(context, IS_TOPIC_ACTIVITY_LOADED, isTopicActivityLoaded);
    }

    public static boolean isTopicActivityLoaded(Context context) {
        return com.ixretro.components.user.Preferences.getPref(context, IS_TOPIC_ACTIVITY_LOADED, false);
    }
    
    /**
     * Defaults to filtering. Any exception thrown while reading the preference is printed, and the
     * method still returns true.
     */
    public static boolean profanityFiltered(Context context) {

        boolean ret = true;
        
        try {
        	ret = com.ixretro.components.user.Preferences.getPref(context, PROFANITY_FILTER_KEY, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Serialized with Gson rather than the Jackson mapper, so Team is written under Gson's field
     * rules. getLastTopic must read it back with Gson as well.
     */
    public static void setLastTopic(Context context, Team recentTeam) {
        Gson gson = new Gson();
        String json = gson.toJson(recentTeam);
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastTopicJSON", json);
        editor.apply();
    }

    /**
     * Gson returns null for a null string, so this is null when no topic was ever saved.
     */
    @Nullable
    public static Team getLastTopic(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        Gson gson = new Gson();
        String json = settings.getString("lastTopicJSON", null);
        Team newTeam = gson.fromJson(json, Team.class);

        return newTeam;
    }

    public static void setLastMetaStream(Context context, int streamDisplayType) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile",0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_DISPLAY_TYPE, streamDisplayType);
        editor.apply();
    }

    /**
     * Returns -1 when no display type was saved.
     */
    public static int getLastMetaStream(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile",0);

        return settings.getInt(LAST_DISPLAY_TYPE, -1);
    }

    /**
     * Moves the given topic to the end of the stored history. Example: stored ids [A, B, C] and B
     * added gives index 1, then removal gives [A, C], then appending gives [A, C, B]. Each add
     * therefore keeps one entry per topic id, ordered by last use. The result is written both to
     * the field and to storage.
     */
    public static void addTopicHistory(Context currentContext, SYTopicHistory topicHistory) {
        if(currentContext == null) {
            LogUtils.e(TAG, "addTopicHistory: context was null! quietly failing...");
            return;
        }

        // This runs after the null-context check, so initTopicHistory always gets a context.
        if(SYState.topicHistory == null) {
            initTopicHistory(currentContext);
        }

        SharedPreferences settings = currentContext.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();

        // The base list is read from storage, not from the in-memory field, so storage is the
        // source used for the merge.
        List<SYTopicHistory> list = getTopicHistory(currentContext);
        ArrayList<SYTopicHistory> list2 = new ArrayList<>();

        if(list != null && list.size() > 0) {
            list2.addAll(list);
        }

        // With ids [x, y, z] and y being added, this returns 1. When nothing matches it returns -1
        // and nothing is removed.
        int index = getTopicHistoryIndex(topicHistory, list2);

        if(index != -1) list2.remove(index);

        list2.add(topicHistory);

        SYState.topicHistory = list2;
        editor.putString(TOPIC_HISTORY_KEY, obj2JSON(list2));
        editor.apply();
    }

    /**
     * Returns the first position whose topic id equals that of topicHistory. It returns -1 when
     * either argument is null or no entry matches.
     */
    public static int getTopicHistoryIndex(SYTopicHistory topicHistory, List<SYTopicHistory> list) {
        if(topicHistory != null && list != null) {
            int i = 0;
            for (SYTopicHistory currentItem : list) {
                if(currentItem != null && currentItem.getTopicId().equals(topicHistory.getTopicId())) {
                    return i;
                }
                i++;
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Returns a new list on each call. It returns null, not an empty list, when the key is missing
     * or parsing throws, because any exception is caught and logged.
     */
    public static List<SYTopicHistory> getTopicHistory(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        String json = settings.getString(TOPIC_HISTORY_KEY, null);

        SYTopicHistory[] users = null;

        try {
            users = (SYTopicHistory[])mapper.readValue(json, SYTopicHistory[].class);
        } catch (Exception ex) {
            LogUtils.e(TAG, "failed to parse json. Exception: " + ex.getMessage());
        }

        List<SYTopicHistory> returnList = null;

        if(users != null) {
            returnList = new ArrayList<>();
            returnList.addAll(Arrays.asList(users));
        }

        return returnList;
    }

    /**
     * initTopicHistory always leaves topicHistory non-null, so the size check below cannot hit
     * null. The first entry with a matching topic id wins. When there is none, the result is null.
     */
    public static String getLastReadFriendActivityId(Context context, String topicId) {
        if(topicHistory == null) {
            initTopicHistory(context);
        }

        if(topicHistory.size() > 0) {
            for (SYTopicHistory current : topicHistory) {
                if(current != null && current.getTopicId() != null && current.getTopicId().equals(topicId)) {
                    return current.getLastReadFriendActivityId();
                }
            }
        }

        return null;
    }

    /**
     * Swaps a null result for an empty list, so callers can iterate without a null check.
     */
    public static void initTopicHistory(Context context) {
        topicHistory = getTopicHistory(context);

        if(topicHistory == null) {
            topicHistory = new ArrayList<>();
        }
    }

    /**
     * A null id returns false without loading anything. Otherwise getFollowing(context) loads the
     * cache, which it never leaves null.
     */
    public static boolean isFollowing(Context context, String userId) {
        boolean followStatus = false;

        if(userId != null) {
            getFollowing(context);
            if(usersFollowing != null && usersFollowing.contains(userId)) {
                followStatus = true;
            }
        }

        return followStatus;
    }

    public static boolean isPending(Context context, String id) {
        boolean pendingStatus = false;

        if(id != null) {
            getPending(context);

            if(usersPending != null && usersPending.contains(id)) {
                pendingStatus = true;
            }
        }

        return pendingStatus;
    }

    /**
     * Adds the id to the loaded set and saves the whole set, but does not touch the cache
     * timestamp. The current user's following count is set to the new size. Example: 3 ids plus a
     * new one gives 4. Adding an id that is already present leaves the count at 3.
     */
    public static void addUserToFollowing(Context context, User user) {
        if(user == null || user.getId() == null) return;
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();

        //load the list of users followed into memory
        getFollowing(context);

        usersFollowing.add(user.getId());
        editor.putString(CURRENT_USER_FOLLOWING_KEY, obj2JSON(usersFollowing));
        editor.apply();

        if((UserState.getUser(context)) != null) {
            UserState.getUser(context).setFollowing_count(usersFollowing.size());
        }
    }
	
	/**
	 * The mirror of addUserToFollowing. user must be non-null, because its id is read without a
	 * check.
	 */
	public static void removeUserFromFollowing(Context context, User user) {
		SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();	
		getFollowing(context);
        usersFollowing.remove(user.getId());
        editor.putString(CURRENT_USER_FOLLOWING_KEY, obj2JSON(usersFollowing));
        editor.apply();
		
		if((UserState.getUser(context)) != null) {
			UserState.getUser(context).setFollowing_count(usersFollowing.size());
		}
	}

    public static void setFollowing(Context context, Set<String> followingSet) {
        // A null set does not replace the in-memory set, but updateFollowingCacheTime
        // still writes it to disk. After this, memory and storage can disagree until the next
        // process start.
        if(followingSet != null) {
            // Copies into a new HashSet, so later changes to the caller's set do not reach the
            // cache.
            usersFollowing = new HashSet<>(Collections.synchronizedSet(followingSet));
        }

        updateFollowingCacheTime(context, followingSet);
    }

    public static void setPending(Context context, Set<String> pendingSet) {
        // A null set is never saved. An empty set is saved, so removing the last pending user
        // clears the stored pending list.
        if (pendingSet == null) return;

        usersPending = new HashSet<>(Collections.synchronizedSet(pendingSet));

        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CURRENT_USER_PENDING_KEY, obj2JSON(usersPending));
        editor.apply();
    }

    /**
     * Stores the set and stamps the current time. That stamp is what getFollowing(context,
     * spiceManager) compares against. obj2JSON(null) writes the JSON text null, which getFollowing
     * later parses to no ids and so to an empty set.
     */
    public static void updateFollowingCacheTime(Context context, Set<String> set) {
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(CURRENT_USER_FOLLOWING_KEY, obj2JSON(set));
        editor.putLong(CURRENT_USER_FOLLOWING_CACHE_KEY, (new Date()).getTime());
        editor.apply();
    }

    /**
     * Starts a refresh only when the stored cache time is more than ten minutes old. Example: last
     * update at t and now t+660,000 ms gives 660,000 > 600,000, so it refreshes. At exactly
     * t+600,000 it does not. The refresh is asynchronous, so nothing here waits for it.
     */
    public static void getFollowing(final Context context, SpiceManager mSpiceManager) {

        long lastUpdateMilli = Preferences.getPrefLong(context, CURRENT_USER_FOLLOWING_CACHE_KEY);
        Date currentDate = new Date();

        long currentTimeMilli = currentDate.getTime();
        long tenMinutes = TEN_MINUTES;

        if(SYState.needsRefresh(context, lastUpdateMilli, currentTimeMilli, tenMinutes)) {
            LogUtils.i(TAG, "getFollowing: needs refresh");
            refreshUserFollowing(context);
        }

    }

    /**
     * Returns the live shared set. Changing it changes the cache for every caller, but storage is
     * not updated until something saves the set. A missing key or a parse failure gives an empty
     * synchronized set.
     */
    public static Set<String> getFollowing(Context context) {
        if(usersFollowing == null) {
            SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
            String json = settings.getString(CURRENT_USER_FOLLOWING_KEY, null);
            String[] users = null;

            try {
                users = mapper.readValue(json, String[].class);
            } catch (Exception ex) {
                LogUtils.e(TAG, "failed to parse json. Exception: " + ex.getMessage());
            }

            if(users != null) usersFollowing = Collections.synchronizedSet(new HashSet<>(Arrays.asList(users)));

            if(usersFollowing == null) {
                usersFollowing = Collections.synchronizedSet(new HashSet<String>());
            }
        }

        return usersFollowing;
    }

    /**
     * The same lazy load as getFollowing. resetState removes the stored key and nulls
     * usersPending.
     */
    public static Set<String> getPending(Context context) {
        if(usersPending == null) {
            SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
            String json = settings.getString(CURRENT_USER_PENDING_KEY, null);
            String[] users = null;

            try {
                users = mapper.readValue(json, String[].class);
            } catch (Exception ex) {
                LogUtils.e(TAG, "failed to parse pending json. Exception: " + ex.getMessage());
            }

            if(users != null) {
                usersPending = Collections.synchronizedSet(new HashSet<>(Arrays.asList(users)));
            }

            if(usersPending == null) {
                usersPending = Collections.synchronizedSet(new HashSet<String>());
            }
        }

        return usersPending;
    }

    public static void refreshUserFollowing(final Context context) {
        final User user = UserState.getUser(context);
        if(user != null) {
            // The current following set and a fresh cache time are written before the request goes
            // out. This stops getFollowing(context, spiceManager) from sending another request
            // within ten minutes. If the request fails, the cache time is cleared so the next
            // call refreshes again.
            updateFollowingCacheTime(context, getFollowing(context));
            RestClient.getApiService().getUserFollowingIds(UserState.getAccessToken(), user.getId(), new Callback<List<String>>() {
                @Override
                public void success(List<String> s, Response response) {
                    // A null body leaves the cache and the timestamp written before the request
                    // unchanged, so no new request is made until ten minutes have passed.
                    if(s != null) {
                        try {
                            // The application context is used because the callback can arrive
                            // after the calling component has gone.
                            setFollowing(context.getApplicationContext(), new HashSet<>(s));
                        } catch (Exception ex) {
                            Crashlytics.getInstance().core.logException(ex);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    context.getApplicationContext().getSharedPreferences("PrefFile", 0).edit().remove(CURRENT_USER_FOLLOWING_CACHE_KEY).apply();
                }
            });
        }
    }

    /**
     * Maps each pending follower to its user id and saves the ids through setPending. An empty
     * server list therefore clears the stored pending ids. Failures are ignored and the current
     * pending set is kept. No cache time is involved, so every call sends a request.
     */
    public static void refreshUserPending(final Context context) {
        final User user = UserState.getUser(context);
        if(user != null) {
            RestClient.getApiService().getPendingFollowing(UserState.getAccessToken(), new Callback<List<PendingFollower>>() {
                @Override
                public void success(List<PendingFollower> pendingList, Response response) {
                    if(pendingList != null) {
                        try {
                            HashSet<String> followersIds = new HashSet<>();
                            for (PendingFollower followUser : pendingList) {
                                followersIds.add(followUser.getUserId());
                            }

                            setPending(context.getApplicationContext(), followersIds);
                        } catch (Exception ex) {
                            Crashlytics.getInstance().core.logException(ex);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }
	
	/**
	 * True only when the hierarchy exists and has at least one item.
	 */
	public static boolean hierarchyIsLoaded() {
		LogUtils.i(TAG, "yo hierarchy loaded? " + (Hierarchy.getHierarchy() != null && Hierarchy.getHierarchy().size() > 0));
		return !(Hierarchy.getHierarchy() == null || Hierarchy.getHierarchy().size() <= 0);
	}

    /**
     * Walks up parent links to the first team flagged as a stream. Example: C (not a stream) has
     * parent B (a stream), so the result is B. A stream topic returns itself. It returns null for
     * a null topic or when no ancestor is a stream.
     */
    public static Team getStreamByTopic(Team topic) {
        if(topic != null) {
            if(topic.isIs_stream()) {
                return topic;
            } else{
                Team parent = getStreamByTopic(topic.getParent());
                if(parent != null) {
                    return parent;
                }
            }
        }

        return null;
    }
	
	/**
	 * Searches depth-first, checking each root before its subtree, and returns the first match. It
	 * returns null when the hierarchy is not loaded. An exception while checking one root, for
	 * example a root with a null id, is printed, and the search moves on to the next root,
	 * skipping that subtree.
	 */
	public static Team getSYItemByTopicId(String topicId) {
		if(!SYState.hierarchyIsLoaded()) return null;
		
		for (Team item : Hierarchy.getHierarchy()) {
			if(item != null) {
				try {
					if(item.getId().equals(topicId)) {
						return item;
					} else {
                        if(item.getChildren() != null) {
                            Team newItem = getSYItemByTopicId(topicId, item.getChildren());
                            if(newItem != null) {
                                return newItem;
                            }
                        }
					}
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
			}
		}
		
		return null;
	}
	
	/**
	 * Recursive part of the same search. topicId is the receiver of equals here, so items with a
	 * null id simply fail to match.
	 */
	public static Team getSYItemByTopicId(String topicId, List<Team> list) {
		for (Team item : list) {
			if(item != null) {
				if(topicId.equals(item.getId())) {
					return item;
				} else {
					if(item.getChildren() != null) {
						Team newItem = getSYItemByTopicId(topicId, item.getChildren());
						if(newItem != null) {
							return newItem;
						}
					}
				}
			}
		}
		
		return null;
	}

    /**
     * The same depth-first search keyed on friendly id. Items with a null friendly id are skipped
     * but their children are still searched, and there is no exception handling here.
     */
    public static Team getSYItemByFriendlyId(String friendlyId) {
        if(!SYState.hierarchyIsLoaded()) return null;

        for (Team item : Hierarchy.getHierarchy()) {
            if(item != null) {
                if(item.getFriendly_id() != null && item.getFriendly_id().equals(friendlyId)) {
                    return item;
                } else {
                    if(item.getChildren() != null) {
                        Team newItem = getSYItemByFriendlyId(friendlyId, item.getChildren());
                        if(newItem != null) {
                            return newItem;
                        }
                    }
                }
            }
        }

        return null;
    }

    public static Team getSYItemByFriendlyId(String friendlyId, List<Team> list) {
        for (Team item : list) {
            if(item != null) {
                if(item.getFriendly_id() != null && item.getFriendly_id().equals(friendlyId)) {
                    return item;
                } else {
                    if(item.getChildren() != null) {
                        Team newItem = getSYItemByFriendlyId(friendlyId, item.getChildren());
                        if(newItem != null) {
                            return newItem;
                        }
                    }
                }
            }
        }

        return null;
    }
	
	/**
	 * Needs at least two resources and only checks the first two. Examples: [A, B] with B a
	 * favorite gives true. [A, B, C] with only C a favorite gives false. A single favorite
	 * resource gives false. event must be non-null.
	 */
	public static boolean eventContainsFavorite(Event event, Context context) {
		if((event.getResources() == null)) return false;
		if(event.getResources().size() <= 1) return false;
		//ok this list has more than one, see if it contains a favorite
		if((event.getResources().size() > 0 && isFavorite(event.getResources().get(0).getId(), context))) {
			return true;
		}
		if((event.getResources().size() > 1 && isFavorite(event.getResources().get(1).getId(), context))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Scans the current user's favorites while holding that list's monitor, so code that
	 * synchronizes on the same list cannot change it mid-scan. It returns false when there is no
	 * user, no list or a null id.
	 */
	public static boolean isFavorite(String id, Context context) {
		User user = UserState.getUser(context);
		List<Team> favorites = null;
		if(user != null) {
			favorites = user.getFavorites();
		}
		if(favorites != null) {
			synchronized(favorites) {
				for (Team team : favorites) {
					if(id != null && team != null && id.equals(team.getId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * getPending never returns null, so the id is always added. setPending then copies the set and
     * saves it. user must be non-null.
     */
    public static void addUserToPending(Context context, User user) {
        Set<String> pending = getPending(context);
        if(pending != null) {
            pending.add(user.getId());
        }

        setPending(context, pending);
    }

    /**
     * Removes the id and saves the set. An emptied set is still written, which clears the stored
     * pending list.
     */
    public static void removeUserFromPending(Context context, User user) {
        getPending(context);
        usersPending.remove(user.getId());
        setPending(context, usersPending);
    }

    /**
     * Changes only the current user object in memory, with nothing saved here. A current user must
     * exist. There is no duplicate check, so adding the same team twice gives two entries.
     */
    public static void addLocalFavorite(Context context, Team favorite) {
        User user = UserState.getUser(context);
        List<Team> userFavorites = user.getFavorites();
        if(userFavorites != null) {
            userFavorites.add(favorite);
        }
    }

    /**
     * Removes every entry whose id matches, not just the first. A current user must exist.
     */
    public static void removeLocalFavorite(Context context, Team favorite) {
        User user = UserState.getUser(context);
        List<Team> userFavorites = user.getFavorites();
        if(userFavorites == null || userFavorites.size() == 0) return;

        if(favorite == null) return;

        ArrayList<Team> iterationFavorites = new ArrayList<>();
        iterationFavorites.addAll(userFavorites);
        int i = 0;
        // iterationFavorites is a copy, so userFavorites can shrink during the loop without
        // breaking the iteration. Each removal steps i back by one, so i keeps matching the
        // index in the live list.
        for(Team current: iterationFavorites) {
            // Trace with the list [A, B, A] and A removed: i=0 matches, so remove(0) and i becomes
            // 0 again with the list [B, A]. B at i=0 does not match, so i becomes 1. A at i=1
            // matches and is removed, leaving [B].
            if(current != null && current.getId() != null && current.getId().equals(favorite.getId())) {
                // The bounds check keeps the index from going past the end of the live list.
                if(i < userFavorites.size()) userFavorites.remove(i--);
            }
            i++;
        }
    }
	
	/**
	 * Clears the stored user data first, then closes the Facebook session, then wipes cookies. It
	 * does not reset the caches in this class; resetState does that.
	 */
	public static void clearUser(Context context) {
		UserState.clearPersistentData(context);
		SYState.logoutFacebook();
		SYState.logoutTwitter(context);
	}

    /**
     * An open session has its token cleared. The active session is set to null whatever state it
     * was in.
     */
    public static void logoutFacebook() {
		Session session = Session.getActiveSession();

    	if (session == null || session.isClosed()) {

    	} else {
    		session.closeAndClearTokenInformation();
    	}
        Session.setActiveSession(null);
    	
	}
	
	/**
	 * Removes every WebView cookie for the app, not only those of one site.
	 */
	public static void logoutTwitter(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

    /**
     * Stores the text and the time of this call in milliseconds.
     */
    public static void setLastYappContent(Context context, String yappContent) {
        com.ixretro.components.user.Preferences.putPref(context, LAST_YAPP_CONTENT, yappContent);

        Date newDate = new Date();
        long currentTimeMillis = newDate.getTime();
        com.ixretro.components.user.Preferences.putPref(context, LAST_YAPP_TIMESTAMP, currentTimeMillis);
    }

    /**
     * executeOnExecutor with the thread pool runs this in parallel with other AsyncTasks instead
     * of in the default serial queue. The context is held until the task finishes.
     */
    public static void forceLogoutAsync(final Context context) {
        LogUtils.i(TAG, "Forcing Logout from :" + context.getClass().getSimpleName());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                forceLogoutSync(context);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The server signout and resetState run only if UserState still reports an access token after
     * clearUser. The signout uses a fire-and-forget callback, so its result is not awaited or
     * checked.
     */
    public static void forceLogoutSync(final Context context) {

        SYState.clearUser(context); //this remove those cookies and facebook states

        if(UserState.getAccessToken() != null) {
            RestClient.getUnauthApiService().signout(UserState.getAccessToken(), new FireAndForgetCallback<>());
            SYState.resetState(context);
        }

    }


    //serialize an object to JSON for persistence
    public static String obj2JSON(Object obj) {
        StringBuilder json = new StringBuilder();

        Writer strWriter = new StringWriter();
        try {
            mapper.writeValue(strWriter, obj);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            LogUtils.e(TAG, "nullpointer in obj2JSON");
        }

        json.append(strWriter.toString());

        return json.toString();
    }

    /**
     * Nulls every in-memory cache, removes the stored keys and clears the other components'
     * stores, then applies all removals in one apply at the end. Each lazy getter then starts from
     * empty storage.
     */
    public static void resetState(Context context) {
        UserState.clearLocalData();
        auth_token = null;
        auth_secret = null;
        favorites = null;
        usersFollowing = null;
        usersPending = null;
        twitterSynced = null;
        facebookSynced = null;
        topicHistory = null;
        usersBlocked = null;
        SharedPreferences settings = context.getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        // The stored keys and the fields nulled above are reset here.
        editor.remove(CURRENT_USER_FOLLOWING_KEY);
        editor.remove(TOPIC_HISTORY_KEY);
        editor.remove(CURRENT_USER_FOLLOWING_CACHE_KEY);
        editor.remove(CURRENT_USER_PENDING_KEY);
        editor.remove(UserBlocking.CURRENT_USER_BLOCKING_KEY);
        editor.remove(UserBlocking.CURRENT_USER_BLOCKING_CACHE_KEY);
        UserState.clearData(editor);
        editor.remove(IS_FIRST_RUN);
        editor.remove(IS_TOPIC_ACTIVITY_LOADED);
        Recents.clearData(editor);
        editor.remove(LAST_DISPLAY_TYPE);
        editor.remove("lastTopicJSON");
        // The separate last-topic field keys are removed along with lastTopicJSON.
        editor.remove("lastTopicid");
        editor.remove("lastTopicname");
        editor.remove("lastTopicshort_name");
        editor.remove("lastTopicrgb_value");
        editor.remove("lastTopicimage_url");
        editor.remove(IS_FACEBOOK_SYNCED_KEY);
        editor.remove(IS_TWITTER_SYNCED_KEY);
        editor.remove(CHECKIN_TWITTER_CROSSPOST_ON_KEY);
        editor.remove(CHECKIN_FACEBOOK_CROSSPOST_ON_KEY);
        editor.remove(FIRST_LOAD_STATE_KEY);
        editor.remove(SHOW_FAVORITES_TIP_KEY);
        editor.remove(LAST_VIEWED_NOTIFICATION_ID);
        editor.remove(LAST_VIEWED_CHECKIN_ID);
        editor.remove(SAW_FOLLOW_DIALOG_KEY);
        editor.remove("device_registered_for_push");
        CheckIns.clearData(editor);
        Alerts.clear();
        CheckInNotifications.clear();
        EventListens.clear();
        HighFives.clear(context);
        PendingFollowers.clear();
        editor.apply();
    }

    /**
     * The comparison is strictly greater. Example: last 1,000,000, now 1,600,000 and threshold
     * 600,000 gives a difference equal to the threshold, so false. One millisecond later it is
     * true. A negative difference, with now earlier than the last update, gives false.
     */
    public static boolean needsRefresh(Context context, long lastUpdateMilli, long currentUpdateMilli, long threshold) {
        long difference = currentUpdateMilli - lastUpdateMilli;
        if(difference > threshold) {
            return true;
        }

        return false;
    }

    public static void setLastEventRefresh(Context context) {
        Date newDate = new Date();
        long currentTimeMillis = newDate.getTime();
        com.ixretro.components.user.Preferences.putPref(context, LAST_EVENT_UPDATE_TIMESTAMP, currentTimeMillis);
    }

    /**
     * Checks and stamps in one call: when it returns true it stores the current time, so later
     * calls in the same window get false. Example with ONE_HOUR: a stamp two hours old gives true
     * and restamps, and an immediate second call gives false.
     */
    public static boolean shouldDoFullEventRefresh(Context context, long cacheLength) {
        long lastRefreshTimestamp = com.ixretro.components.user.Preferences.getPrefLong(context, LAST_EVENT_UPDATE_TIMESTAMP);
        Date newDate = new Date();
        long currentTimestamp = newDate.getTime();
        if((currentTimestamp - lastRefreshTimestamp) > cacheLength) {
            setLastEventRefresh(context);
            return true;
        }
        return false;
    }

    /**
     * synchronized on the class, so sends are serialized. sTracker exists only after initState.
     */
    public static synchronized void trackEvent(Context context, String category, String action, String label) {
        // Build and send an Event.
        sTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * True while the stored value is zero or less. Once updateLastScoreFilterTipShown has stored a
     * time, this stays false, because the time is never compared with now.
     */
    public static boolean shouldShowScoreFilterTip(Context context) {
        long lastShown = com.ixretro.components.user.Preferences.getPrefLong(context, LAST_SHOWN_SCORE_FILTER_TIP_TIMESTAMP);
        return (lastShown <= 0);
    }

    public static void updateLastScoreFilterTipShown(Context context) {
        long currentTimeMillis = new Date().getTime();
        com.ixretro.components.user.Preferences.putPref(context, LAST_SHOWN_SCORE_FILTER_TIP_TIMESTAMP, currentTimeMillis);
    }

    /**
     * Built once and cached. The current user id is part of the string, so updateUserAgent must be
     * called again when the user changes for requests to carry the new id.
     */
    private static String userAgent;
    public static String getUserAgent(Context context) {
        if(userAgent == null) {
            updateUserAgent(context);
        }

        return userAgent;
    }

    /**
     * Built from device manufacturer, model, Android release and the current user id, where a null
     * id appears as the text null. The result is cached and pushed to RestClient.
     */
    public static void updateUserAgent(Context context) {
        final String userId = UserState.getUserId(context);
        userAgent = "SY Android v5.2.6 (590) (" + Build.MANUFACTURER  + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ") (U:" + userId + ")";

        RestClient.updateUserAgent(userAgent);
    }

    /**
     * Shared counter starting at 1 and never reset, so every call in the process gets a new
     * suffix.
     */
    private static int avatarRevision = 1;
    /**
     * Changes only the current user's avatar URL in memory, with nothing saved or sent. Given u,
     * the first call sets u&1 and the next u&2, so each call yields a different URL. A current
     * user must exist.
     */
    public static void superficialAvatarUpdate(Context context, final String avatar_url) {
        final User currentUser = UserState.getUser(context);
        currentUser.setAvatar_url(avatar_url + "&" + String.valueOf(avatarRevision));
        avatarRevision++;
    }

    /**
     * Uses the default locale only, with context not read. Locale.equals compares language,
     * country and variant, so only exact en_US or en_CA return true. fr_CA or en_US with a variant
     * return false.
     */
    public static boolean speaksMurican(@Nullable Context context) {
        Locale current = Locale.getDefault();
        if(current.equals(Locale.US)) {
            return true;
        } else if (current.equals(Locale.CANADA)) {
            return true;
        } else {
            return false;
        }
    }
}
