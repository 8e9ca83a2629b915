/*
 * Registers the device with the backend for push notifications until one registration succeeds. It
 * returns early when the saved flag is set, when there is no access token, or when the Urban
 * Airship channel id is empty. With a signed-in user it sets the push alias to the user's id
 * before calling the REST registerDevice endpoint. Only the success callback stores the flag, so a
 * failed request leaves it unset and the next call tries again.
 */
package com.ixretro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.core.UserState;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushUtils {

    public static void registerDevice(Context context){

        final SharedPreferences prefs = context.getSharedPreferences("PrefFile", 0);
        if(prefs.getBoolean("device_registered_for_push", false))
            return;

        final PushManager pushManager = UAirship.shared().getPushManager();

        //Do we have all the things we need?
        String auth = UserState.getAccessToken(context);
        String channelId = pushManager.getChannelId();

        // Without a channel id the backend could not be told where to push, so registration waits
        // for a later call.
        if(auth == null || TextUtils.isEmpty(channelId))
            return;
        User user = UserState.getUser(context);
        if(user != null)
            pushManager.setAlias(user.getId());

        // The channel id is read again from the shared push manager rather than reusing the
        // checked local, and the platform string and "31" are passed as fixed arguments.
        RestClient.getApiService().registerDevice(auth, UAirship.shared().getPushManager().getChannelId(), "android", "31", new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                prefs.edit().putBoolean("device_registered_for_push", true).apply();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }
}
