/*
 * Uploads a profile image file as JPEG, with the user's access token, through the image service,
 * and reports either the new image URL or the error status and body to a RequestNotifyCallback.
 * upload only passes the outcome to its optional callback. uploadWithNotification also acts on
 * success: it clears Picasso's cache through PicassoTools, updates the avatar locally through
 * SYState and posts a notification. On failure it posts an error notification. Both notifications
 * use the id SUBMITTING_AVATAR_NOTIFICATION, so a later one replaces an earlier one.
 */
package com.ixretro.components.user;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.interfaces.RequestNotifyCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class Avatar {

   //region Constants

   /**
    * Unique notification ID for the Avatar submission notification
    */
   public static final int SUBMITTING_AVATAR_NOTIFICATION = 100;

   //endregion

   //region Helpers


   /**
    * Upload an avatar without showing a notification
    *
    * @param avatar: a File suitable for use as a profile image
    * @param callback: an optional callback to notify when complete
    */
   public static void upload(
      File avatar,
      @Nullable final RequestNotifyCallback<String> callback
   ) {

      // A null file fails at once with status 0 and sends no request; with a null callback the
      // method just returns.
      if (avatar == null) {
         //
         // Sanity check: null input parameter
            if (callback != null) {
               callback.failure(0, "null avatar");
            }
         return;
      }

      // The file is always labeled image/jpeg whatever its real format, and the server's URL
      // string is handed to the callback as received.
      RestClient.getImageService().uploadAvatar(
         new TypedString(UserState.getAccessToken()),
         new TypedFile("image/jpeg", avatar),
         new Callback<String>() {
            @Override
            public void success(String newUrl, Response response) {
               if (callback != null) {
                  callback.success(newUrl);
               }
            }

            @Override
            public void failure(RetrofitError error) {
               if (callback != null) {
                  callback.failure(RestResponseUtils.getStatusCode(error), RestResponseUtils.getBody(error));
               }
            }
         }
      );
   }

   /**
    * uploads the user's avatar with feedback
    *
    * TODO decouple notification display
    *
    * @param context android.context.Context to operate against
    * @param avatar a File representing the contents to upload
    *
    * @param callback RequestNotifyCallback: a callback to notify when complete
    */

   public static void uploadWithNotification(Context context, File avatar, final RequestNotifyCallback<String> callback) {
      // Unlike upload, the file goes into the request as given; callback is null-checked only
      // inside each handler.
      final Context finalContext = context;

      // Using RestApi to upload the image from the created Temp File
      RestClient.getImageService().uploadAvatar(
         new TypedString(UserState.getAccessToken()),
         new TypedFile("image/jpeg", avatar),
         new Callback<String>() {
            @Override
            public void success(String url, Response response) {
               // One try covers all the success work, so an exception from the cache clear, the
               // local update or callback.success skips the notification and is only logged to
               // Crashlytics.
               try {
                  NotificationManagerCompat nm = NotificationManagerCompat.from(finalContext);
                  NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(finalContext);

                  LogUtils.i("Avatar", "setting image url: " + url);

                  notificationBuilder
                     .setSmallIcon(R.drawable.checkmark)
                     .setLargeIcon(BitmapFactory.decodeResource(finalContext.getResources(), R.drawable.checkmark))
                     .setContentTitle("Avatar Upload")
                     .setContentText("Upload successful")
                     .setTicker("Avatar successfully uploaded")
                     .setAutoCancel(true);

                  // Cleared before SYState.superficialAvatarUpdate and the callback run, so the
                  // cache is already empty when they act on the new URL.
                  PicassoTools.clearCache(Picasso.with(finalContext));

                  // Update user's avatar locally
                  SYState.superficialAvatarUpdate(finalContext, url);

                  if (callback != null) {
                     callback.success(url);
                  }

                  nm.notify(SUBMITTING_AVATAR_NOTIFICATION, notificationBuilder.build());
               } catch (Exception e){
                  Crashlytics.getInstance().core.logException(e);
               }
            }

            @Override
            public void failure(RetrofitError error) {
               NotificationManagerCompat nm = NotificationManagerCompat.from(finalContext);
               NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(finalContext);
               String errorMsg;

               int statusCode = RestResponseUtils.getStatusCode(error);
               // Status 0 gets the connection message and any other code gets the generic retry
               // message; both paths fill the same builder with the upload icon and differ only in
               // text.
               if (statusCode == 0) {
                  // BigTextStyle needs API 16 (Jelly Bean); below it a shorter message is used,
                  // since only the collapsed line is shown.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                     errorMsg = "Upload unsuccessful. Please check your internet connection and try again.";
                     // Show the full message in an expanded notification
                     notificationBuilder
                        .setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                                     .bigText(errorMsg));
                  }else{
                     errorMsg = "Please check your internet connection.";
                  }

                  notificationBuilder
                     .setSmallIcon(R.drawable.upload_icon)
                     .setLargeIcon(BitmapFactory.decodeResource(finalContext.getResources(), R.drawable.upload_icon))
                     .setContentTitle("Avatar Upload")
                     .setContentText(errorMsg)
                     .setTicker("Check your internet connection and try uploading again.")
                     .setAutoCancel(true);
               } else {// There was an error in the server response. Display the failure message to the user.
                  LogUtils.e("Avatar", "Error uploading: " + statusCode);
                  errorMsg = "Upload unsuccessful, please try again.";

                  // This message is short either way, so older versions only skip the expanded
                  // style.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                     notificationBuilder
                        .setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                                     .bigText(errorMsg));
                  }

                  notificationBuilder
                     .setSmallIcon(R.drawable.upload_icon)
                     .setLargeIcon(BitmapFactory.decodeResource(finalContext.getResources(), R.drawable.upload_icon))
                     .setContentTitle("Avatar Upload")
                     .setContentText(errorMsg)
                     .setTicker("Your avatar wasn't successfully uploaded. Please try again.")
                     .setAutoCancel(true);
               }
               // Posted before the callback runs and outside any try, so an exception while
               // building the notification means the callback is never called.
               nm.notify(SUBMITTING_AVATAR_NOTIFICATION, notificationBuilder.build());

               // The status passed on is the same one used to choose the message, so callers see 0
               // in the connection case.
               if (callback != null) {
                  callback.failure(statusCode, RestResponseUtils.getBody(error));
               }
            }
         }
      );
   }

   //endregion
}
