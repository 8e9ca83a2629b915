/*
 * Holds the team hierarchy in one static field and fills it from the S3 service, picking
 * getHierarchy or getHierarchyEU by SYState.speaksMurican(null). The shared listener stores a
 * result and reports to an optional OnLoadedCallback; getHierarchy returns null until a fetch
 * succeeds or setHierarchy is called.
 */
package com.ixretro.components.teams;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Team;
import com.ixretro.core.SYState;
import com.ixretro.interfaces.OnLoadedCallback;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Hierarchy {
   private static List<Team> sportsHierarchy;
   public static List<Team> getHierarchy() {
      return sportsHierarchy;
   }
   public static void setHierarchy(List<Team> newHierarchy) {
      sportsHierarchy = newHierarchy;
   }

   public static void fetchHierarchy() {
      fetchHierarchy(null);
   }
   public static void fetchHierarchy(@Nullable OnLoadedCallback<List<Team>> callback) {
      if (SYState.speaksMurican(null)) {
         RestClient.getS3Service().getHierarchy(new HierarchyRequestListener(callback));
      }else{
         RestClient.getS3Service().getHierarchyEU(new HierarchyRequestListener(callback));
      }
   }

   private static class HierarchyRequestListener implements Callback<List<Team>> {
      private OnLoadedCallback<List<Team>> callback;
      public HierarchyRequestListener(@Nullable OnLoadedCallback<List<Team>> callback) {
         this.callback = callback;
      }
      @Override public void success(List<Team> hierarchy, Response response) {
         try {
            // A null or empty list counts as failure and leaves the earlier hierarchy in place, so
            // a fetch never replaces the cache with an empty list.
            if(hierarchy !=null && hierarchy.size()>0) {
               setHierarchy(hierarchy);
               if (callback != null) {
                  callback.onSuccess(hierarchy);
               }
            } else {
               if (callback != null) {
                  callback.onFailure();
               }
            }
         } catch (Exception e){
            Crashlytics.getInstance().core.logException(e);
         }
      }
      @Override public void failure(RetrofitError error) {
         if (callback != null) {
            callback.onFailure();
         }
      }
   }
}
