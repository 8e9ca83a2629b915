package com.ixretro.components.teams;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Team;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Favorite changes are optimistic: local state and the toast update at once, and a server failure
 * rolls the local change back.
 */
public class Favorites {
   public static void addFavorite(Context context, Team team, String trackingLabel) {
      addFavorite(context, team, trackingLabel, null, null);
   }
   public static void addFavorite(final Context context, @NonNull final Team sy, String trackingLabel, @Nullable String trackingCategory, @Nullable String trackingAction) {
      // Notify the user; synchronously
      Toast.makeText(context, String.format(context.getString(R.string.favorite_team_added), sy.getShort_name()), Toast.LENGTH_SHORT).show();

      // Add to local favorites
      SYState.addLocalFavorite(context, sy);

      // Null tracking category or action falls back to "Users" and "FavoriteAdded", so the short
      // overload always logs under those.
      SYState.trackEvent(context, (trackingCategory == null) ? "Users" : trackingCategory, (trackingAction == null) ? "FavoriteAdded" : trackingAction, trackingLabel);
      // Send favorite add call to the server
      RestClient.getApiService().addUserFavorite(UserState.getAccessToken(), sy.getId(), new Callback<Void>() {
         @Override public void success(Void aVoid, Response response) {
            // TODO: accept empty server response and be happy
         }

         // A failure with status 200 is treated as success and returns before the rollback, so
         // local state is kept.
         @Override public void failure(RetrofitError error) {
            int statusCode = RestResponseUtils.getStatusCode(error);
            // Parse the error response and let 'em know how things went off the rails.
            // See if it was a 200, then get out of the way
            if (statusCode == 200) {
               return;
            }
            // Only status 500 gets the server-error suffix; every other code, including 0, shows
            // the plain message.
            String exclamation = (statusCode == 500) ? " (server error)" : "";
            Toast.makeText(context, "Didn't successfully add favorite. Please try again later" + exclamation + ".", Toast.LENGTH_LONG).show();

            // Log the fact that we couldn't add the Favorite to the server.
            Crashlytics.getInstance().core.log(Log.ERROR, "Favorites", "Couldn't add favorite (" + statusCode + "): " + RestResponseUtils.getBody(error));

            // Remove the favorite to synchronize the client with the server
            SYState.removeLocalFavorite(context, sy);
         }
      });
   }

   /**
    * Same as the five-argument form with default tracking category and action.
    */
   public static void removeFavorite(Context context, Team team, String trackingLabel) {
      removeFavorite(context, team, trackingLabel, null, null);
   }
   public static void removeFavorite(final Context context, @NonNull final Team sy, String trackingLabel, @Nullable String trackingCategory, @Nullable String trackingAction) {
      // Notify the user; synchronously
      Toast.makeText(context, String.format(context.getString(R.string.favorite_team_removed), sy.getShort_name()), Toast.LENGTH_SHORT).show();

      // Remove from local favorites
      SYState.removeLocalFavorite(context, sy);

      // Null tracking values default to "Users" and "FavoriteDeleted".
      SYState.trackEvent(context, (trackingCategory == null) ? "Users" : trackingCategory, (trackingAction == null) ? "FavoriteDeleted" : trackingAction, trackingLabel);
      // Send favorite remove call to the server
      RestClient.getApiService().removeUserFavorite(UserState.getAccessToken(), sy.getId(), new Callback<Void>() {
         @Override public void success(Void aVoid, Response response) {
            // TODO: accept empty server response, be happy
         }
         // Mirror of the add failure path: a 200 leaves the removal in place, anything else
         // restores the local favorite.
         @Override public void failure(RetrofitError error) {
            int statusCode = RestResponseUtils.getStatusCode(error);

            // Parse the error response and let 'em know how things went off the rails.
            // See if it was a 200, then get out of the way
            if (statusCode == 200) {
               return;
            }
            String exclamation = (statusCode == 500) ? " (server error)" : "";
            Toast.makeText(context, "Didn't successfully remove favorite. Please try again later" + exclamation + ".", Toast.LENGTH_LONG).show();

            // The log line's NullPointerException is swallowed so the restore below still runs.
            try {
               LogUtils.e("Favorites", "Couldn't remove favorite (" + statusCode + "): " + error.getCause());
            } catch (NullPointerException ignored){}

            // Restore the favorite to synchronize the client with the server
            SYState.addLocalFavorite(context, sy);
         }
      });
   }
}
