package com.ixretro.components.teams;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ixretro.api.models.Team;
import com.ixretro.components.stream.StreamConstants;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.SYState;
import com.ixretro.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Two recents lists, general and yapped, share one preferences file under separate keys, each with
 * its own timestamp and lifetime.
 */
public class Recents {
   //region Fields

      private static final int MAX_RECENT_TEAMS = 6;
      private static final String RECENT_GENERAL_TYPE = "recentGeneral";
      private static final String RECENT_TOPICS_KEY = "recentTopics";
      private static final String RECENT_TOPICS_UPDATE_KEY = "lastRecentTopicsUpdate";
      /**
       * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
       */
      private static final long RECENT_TOPICS_LIFETIME = 1000 * 60 * 60 * 24; // 24 hours

      private static final String RECENT_YAPPED_TYPE = "recentYapped";
      private static final String RECENT_YAPPED_TOPICS_KEY = "recentYappedTopics";
      private static final String RECENT_YAPPED_TOPICS_UPDATE_KEY = "lastRecentYappedTopicsUpdate";
      /**
       * 1000 * 60 * 30 = 1,800,000 ms.
       */
      private static final long RECENT_YAPPED_TOPICS_LIFETIME = 1000 * 60 * 30; // 30 minutes

   //endregion

   //region Interface

      /**
       * Add a Team team to the recently-visited Streams lineup
       * @param context Context: the android context for this operation
       * @param team Team: the team to add to the persistent recent list
       */
      public static void addRecent(Context context, Team team) {
         addRecent(context, team, RECENT_GENERAL_TYPE);
      }

      /**
       * Add a Team sy to the recently Yapped lineup
       * @param context Context: the android context for this operation
       * @param team Team: the Team to add to the persistent recentYapped list
       */
      public static void addRecentYapped(Context context, Team team) {
         addRecent(context, team, RECENT_YAPPED_TYPE);
      }

      /**
       * Any type other than the yapped one uses the general keys.
       */
      public static void addRecent(Context context, Team team, String recentType) {
         //region Declarations, Initializations and Early Exits
         String recentKey = RECENT_TOPICS_KEY;
         String recentUpdateKey = RECENT_TOPICS_UPDATE_KEY;

         if (RECENT_YAPPED_TYPE.equals(recentType)) {
            recentKey = RECENT_YAPPED_TOPICS_KEY;
            recentUpdateKey = RECENT_YAPPED_TOPICS_UPDATE_KEY;
         }else{
            // Only the general list skips favorites and the no-topic placeholder; the yapped list
            // accepts both.
            if( StreamConstants.NO_TOPIC_ID.equals(team.getId()) ||
               SYState.isFavorite(team.getId(), context) ) {
               // Don't add to Recents, if they're a favorite or if the add request was the
               // no-team placeholder Team
               return;
            }
         }

         SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         //endregion

         //region Logic
            //
            // Get a reference to the existing list of recents
         List<Team> recentTeams = getAll(context, recentType);
         List<Team> recentTeamList = new ArrayList<>();
            if (recentTeams != null && recentTeams.size() > 0) {
               recentTeamList.addAll(recentTeams);
            }

            // Check to see if the sy is already in the list
            if (recentTeamList.contains(team)) {
               // If it is, remove it; we'll re-add it to the top
               recentTeamList.remove(team);
            }

            // Add the sy to the top of the list
            recentTeamList.add(0, team);

            // Truncate recentTeamList to MAX_RECENT_TEAMS
            if (recentTeamList.size() > MAX_RECENT_TEAMS) {
               // More teams than we can display; purge those beyond the maximum
               editor.putString(recentKey, SYState.obj2JSON(recentTeamList.subList(0, MAX_RECENT_TEAMS)));
            }else{
               editor.putString(recentKey, SYState.obj2JSON(recentTeamList));
            }

            // Update the timestamp on the recents cache
            editor.putLong(recentUpdateKey, new Date().getTime());
            editor.apply();
         //endregion
      }

      @Nullable
      public static List<Team> getAll(Context context) {
         return getAll(context, RECENT_GENERAL_TYPE);
      }

      @Nullable
      public static List<Team> getAllYapped(Context context) {
         return getAll(context, RECENT_YAPPED_TYPE);
      }

      /**
       * @param context Context: required context for the storage access
       *
       * @return List<Team>: The persistently stored List of recently visited Teams
       */
      @Nullable
      private static List<Team> getAll(Context context, String recentType) {
         //region Declarations and Initializations
         String localKey = RECENT_TOPICS_KEY;
         String localCacheKey = RECENT_TOPICS_UPDATE_KEY;
         long localLifetime = RECENT_TOPICS_LIFETIME;

         if (RECENT_YAPPED_TYPE.equals(recentType)) {
            localKey = RECENT_YAPPED_TOPICS_KEY;
            localCacheKey = RECENT_YAPPED_TOPICS_UPDATE_KEY;
            localLifetime = RECENT_YAPPED_TOPICS_LIFETIME;
         }

         SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
         String syItemsJson = settings.getString(localKey, null);
         long lastUpdate = settings.getLong(localCacheKey, 0);
         //endregion

         //region Logic
            //
            // Check if the recents list has expired
            if (new Date().getTime() - lastUpdate < localLifetime) {
               //
               // ... it hasn't expired; get the recents list and update with the current
               // information for each topic (if present)
               Team[] teams = null;
               try {
                  // A null or malformed JSON string lands in the catch and leaves teams null, so
                  // the method returns null.
                  teams = SYState.mapper.readValue(syItemsJson, Team[].class);
               } catch (Exception e) {
                  LogUtils.e(SYState.TAG, "failed to parse json. Exception: " + e.getMessage());
               }
               if (teams != null) {
                  List<Team> returnList = new ArrayList<>();
                  returnList.addAll(Arrays.asList(teams));

                  List<Team> list = new ArrayList<>();
                  for (Team item : returnList) {
                     // Null entries and the named stream placeholders are filtered out of the
                     // result.
                     if (item!=null && !"FriendsStream".equals(item.getName()) && !"GlobalStream".equals(item.getName())) {
                        item.setIs_stream(true);
                        item.setCan_favorite(true);

                        // The fresher in-memory copy of a team replaces the stored snapshot when
                        // one is found.
                        Team updatedItem = SYState.getSYItemByTopicId(item.getId());
                        if(updatedItem!=null){
                           list.add(updatedItem);
                        }
                        else{
                           list.add(item);
                        }
                     }
                  }

                  return list;
               }
            }
            // Null means expired or unreadable, not empty; callers must check for it.
            return null;
         //endregion
      }

      /**
       * Remove all information in this object from the calling context. For use at logout. You
       * should commit your changes to the shared prefs afterwards.
       * @param editor android.content.SharedPreferences.Editor to remove the cache from
       */
      public static void clearData(SharedPreferences.Editor editor) {
         //
         // Remove stored recents info; most other stuff will follow with time.
            editor.remove(RECENT_TOPICS_KEY);
            editor.remove(RECENT_TOPICS_UPDATE_KEY);
         // Remove the recent yapped topics cache
            editor.remove(RECENT_YAPPED_TOPICS_KEY);
            editor.remove(RECENT_YAPPED_TOPICS_UPDATE_KEY);
      }

      /**
       * Get the most recent Team from the persistent store of recent Teams
       * @param context Context: Context for the preferences read
       * @return Team: most recent Team instance or null
       */
      public static Team getMostRecentTopic(Context context) {
         // Null when the general recents have expired or are unreadable.
         List<Team> recentTeams = getAll(context);
         Team topic = null;
         if (recentTeams != null && recentTeams.size() > 0) {
            topic = recentTeams.get(0);
         }
         return topic;
      }

      /**
       * Get the most recent Topic Yapped to for the current User
       *
       * @param context Context: Context for the preferences read
       * @return Team: most recent Yapped Team instance or null
       */
      public static Team getMostRecentYappedTopic(Context context) {
         List<Team> recentTeams = getAllYapped(context);
         Team topic = null;
         if (recentTeams != null && recentTeams.size() > 0) {
            topic = recentTeams.get(0);
            // The yapped list can hold the no-topic placeholder, so it is mapped to null here.
            if (StreamConstants.NO_TOPIC_ID.equals(topic.getId())) {
               topic = null;
            }
         }
         return topic;
      }
   //endregion
}
