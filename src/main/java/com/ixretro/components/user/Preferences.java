/*
 * Wraps one private SharedPreferences file, PREF_FILE_NAME, with typed put and get overloads for
 * boolean, String and long, plus a nested holder of key names. Each setter opens an editor and
 * commits with apply, which updates memory at once and writes to disk in the background. Each
 * getter returns the given default when the key is absent.
 */
package com.ixretro.components.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Preferences {
   public static class Keys {
      //region Tooltips
      public static final String CAMERA_TOOLTIP_COUNT = "camera_tooltip_count";
      public static final String TEAM_NOTIFICATIONS_TIP_SHOWN = "team_notifications_tip_shown";
      public static final String EVENT_NOTIFICATIONS_TIP_SHOWN = "event_notifications_tip_shown";
      //endregion

      //region Pushes
      public static final String DEVICE_REGISTERED_FOR_PUSH = "device_registered_for_push";
      //endregion

      //region Curated Topics
      public static final String CURATED_TOPICS = "curatedTopicsKey";
      public static final String CURATED_TOPICS_UPDATE_TIMESTAMP = "curatedTopicsTimestamp";
      //endregion

      //region Persisted Yapps
      public static final String HIGH_FIVED_YAPP_IDS = "high_fived_yapp_ids";
      //endregion

      public static final String YAPP_WRITER_FOLLOWERS_ONLY = "yapp_writer_followers_only";
   }

   /**
    * The file to use for reading/writing preferences
    */
   public static final String PREF_FILE_NAME = "PrefFile";

   //region Setters
   public static void putPref(Context context, String preferenceKey, boolean theBoolean) {
      SharedPreferences.Editor editor = Preferences.getEditor(context);
      // Each setter takes its own editor and applies it alone, so several puts in a row are
      // several separate apply calls; to write them together, batch them through getEditor.
      if( editor != null) {
         editor.putBoolean(preferenceKey, theBoolean);
         editor.apply();
      }
   }

   public static void putPref(Context context, String preferenceKey, String theString) {
      SharedPreferences.Editor editor = Preferences.getEditor(context);
      if( editor != null) {
         editor.putString(preferenceKey, theString);
         editor.apply();
      }
   }

   public static void putPref(Context context, String preferenceKey, long theLong) {
      SharedPreferences.Editor editor = Preferences.getEditor(context);
      if( editor != null) {
         editor.putLong(preferenceKey, theLong);
         editor.apply();
      }
   }
   //endregion

   //region Getters
   public static boolean getPref(Context context, String preferenceKey, boolean defaultBool) {
      SharedPreferences prefs = Preferences.getSharedPreferences(context);
      // SharedPreferences getters throw ClassCastException if the key was stored with another
      // type, for example a long read through this boolean overload.
      return (prefs != null) ? prefs.getBoolean(preferenceKey, defaultBool) : defaultBool;
   }

   public static String getPref(Context context, String preferenceKey, String defaultString) {
      SharedPreferences settings = Preferences.getSharedPreferences(context);
      return (settings != null) ? settings.getString( preferenceKey, defaultString) : defaultString;
   }

   public static long getPref(Context context, String preferenceKey, long defaultLong) {
      SharedPreferences settings = Preferences.getSharedPreferences(context);
      return (settings != null) ? settings.getLong(preferenceKey, defaultLong ) : defaultLong;
   }

   @Nullable
   public static String getPrefString(Context context, String preferenceKey) {
      // Only the String overload accepts an untyped null default, because the boolean and long
      // ones take primitives, so this resolves to getPref(context, key, String) and returns null
      // for a missing key.
      return Preferences.getPref(context, preferenceKey, null);
   }

   public static long getPrefLong(Context context, String preferenceKey) {
      // The 0l literal selects the long overload, so a missing timestamp key reads as 0, the epoch
      // itself.
      return Preferences.getPref(context, preferenceKey, 0l);
   }



   //endregion

   //region Utils
   public static SharedPreferences getSharedPreferences(@NonNull Context context) {
      return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
   }
   public static SharedPreferences.Editor getEditor(@NonNull Context context) {
      return Preferences.getSharedPreferences(context).edit();
   }

   //endregion
}
