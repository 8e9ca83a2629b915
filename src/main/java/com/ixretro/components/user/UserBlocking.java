/*
 * Keeps the ids of users the current user blocks in three places: the SYState.usersBlocked field
 * in memory, a JSON string with a save time in the shared preferences file, and the server, read
 * through getBlockingIds. getBlocking serves the in-memory list if present, else the stored JSON,
 * and starts a server refresh along the way. A successful refresh overwrites both local copies,
 * while add and remove change only the local ones and send nothing to the server.
 */
package com.ixretro.components.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserBlocking {
   public static final String CURRENT_USER_BLOCKING_KEY = "currentUserBlocking";
   /**
    * Holds epoch milliseconds of the last setBlocking call; only setBlocking writes it, so local
    * adds and removes leave it unchanged.
    */
   public static final String CURRENT_USER_BLOCKING_CACHE_KEY = "currentUserBlockingCache";

   public static boolean isBlocking(Context context, String userId) {
      boolean returnValue = false;
      // A null id is never blocked; any other id is matched with equals against getBlocking, which
      // may start a server refresh as a side effect.
      if (userId != null) {
         List<String> listUsersBlocked = UserBlocking.getBlocking(context);
         if (listUsersBlocked != null) {
            for (String user_id : listUsersBlocked) {
               if (userId.equals(user_id)) {
                  returnValue = true;
                  break;
               }
            }
         }
      }
      return returnValue;
   }

   public static void addUserToBlocking(Context context, User blockingUser) {
      SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      List<String> currentUserBlocking = UserBlocking.getBlocking(context);
      List<String> newUserBlockingList = new ArrayList<>();
      if (currentUserBlocking != null && currentUserBlocking.size() > 0) {
         newUserBlockingList.addAll(currentUserBlocking);
      }
      // The new id goes first in the saved JSON but last in the in-memory list built below, so the
      // two orders differ; an id already present is stored a second time.
      newUserBlockingList.add(0, blockingUser.getId());
      editor.putString(CURRENT_USER_BLOCKING_KEY, SYState.obj2JSON(newUserBlockingList));
      editor.apply();
      // The list is rebuilt from the same snapshot, and the new list replaces SYState.usersBlocked
      // whole instead of changing it in place.
      List<String> newUsersBlocked = new ArrayList<>();
      if(currentUserBlocking != null && currentUserBlocking.size()>0) {newUsersBlocked.addAll(currentUserBlocking);}
      newUsersBlocked.add(blockingUser.getId());
      SYState.usersBlocked = newUsersBlocked;
   }
   public static void removeUserFromBlocking(Context context, User blockingUser) {
      SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      List<String> currentUserBlocking = UserBlocking.getBlocking(context);
      List<String> newUserBlockingList = new ArrayList<>();
      if (currentUserBlocking != null && currentUserBlocking.size() > 0) {
         newUserBlockingList.addAll(currentUserBlocking);
      }

      // List.remove(Object) drops only the first equal id, so one copy stays after a double add; a
      // missing id leaves the list unchanged, but it is still rewritten.
      newUserBlockingList.remove(blockingUser.getId());

      editor.putString(CURRENT_USER_BLOCKING_KEY, SYState.obj2JSON(newUserBlockingList));
      editor.apply();
      List<String> newUsersBlocked = new ArrayList<>();
      if(currentUserBlocking!=null && currentUserBlocking.size()>0) {newUsersBlocked.addAll(currentUserBlocking);}
      newUsersBlocked.remove(blockingUser.getId());
      SYState.usersBlocked = newUsersBlocked;
   }


   public static void setBlocking(Context context, List<String> newUserBlockingList) {
      SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(CURRENT_USER_BLOCKING_KEY, SYState.obj2JSON(newUserBlockingList));
      // Stamping the time here makes the ten-minute check in getBlocking count from the last full
      // save.
      editor.putLong(CURRENT_USER_BLOCKING_CACHE_KEY, new Date().getTime());
      editor.apply();
   }
   public static List<String> getBlocking(Context context) {
      List<String> syUsersBlocking = null;
      // tracks when the cache updated, in milliseconds
      long lastUpdateMilli = Preferences.getPrefLong(context, CURRENT_USER_BLOCKING_CACHE_KEY);

      // The in-memory list wins whenever it is non-null, even if empty; the stored JSON is read
      // only while SYState.usersBlocked is null.
      if (SYState.usersBlocked != null) {
         // the usersBlocked cache exists
         if (SYState.needsRefresh(context, lastUpdateMilli, new Date().getTime(), 10 * 60 * 1000)) {
            // 10 minutes have elapsed; re-fetch the users in the background
            refreshUserBlocking(context);
         }

         // use the current cache
         syUsersBlocking = SYState.usersBlocked;
      } else {
         //cache does not exist, get it from local
         SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);

         String localUserBlockingJson = settings.getString(CURRENT_USER_BLOCKING_KEY, null);
         String[] localUsersBlocking = null;
         // A missing key leaves null, and a parse error is logged and also leaves null, so the
         // method returns null in both cases, which isBlocking treats as blocking nobody.
         if (localUserBlockingJson != null) {
            try {
               localUsersBlocking = SYState.mapper.readValue(localUserBlockingJson, String[].class);
            } catch (IOException e) {
               Crashlytics.getInstance().core.logException(e);
            }
         }
         //After getting from local, get it from Backend and update the cache
         refreshUserBlocking(context);
         // The refresh is asynchronous, so this call returns the stored list; the parsed list is
         // not put into SYState.usersBlocked here.
         if (localUsersBlocking != null) {
            syUsersBlocking = Arrays.asList(localUsersBlocking);
         }
      }
      return syUsersBlocking;
   }


   public static void refreshUserBlocking(Context context) {
      final Context finalContext = context;
      RestClient.getApiService().getBlockingIds(UserState.getAccessToken(),
         new Callback<String[]>() {
            @Override
            public void success(String[] usersMuted, Response response) {
               try {
                  // An empty server response clears the in-memory list; the list is then saved and
                  // the timestamp reset.
                  if (usersMuted != null) {
                     // A null body keeps the current in-memory list, which setBlocking then saves
                     // again with a new timestamp.
                     SYState.usersBlocked = Arrays.asList(usersMuted);
                  }
                  setBlocking(finalContext, SYState.usersBlocked);
               } catch (Exception e) {
                  Crashlytics.getInstance().core.logException(e);
               }
            }
            // Failures are ignored, so both caches keep their old contents and timestamp, and
            // later getBlocking calls may try again.
            @Override public void failure(RetrofitError error) { }
         }
      );
   }
}
