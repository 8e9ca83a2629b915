/*
 * Handles the steps after a social sign-in and reads conflict fields from a server response.
 * postSocialLogin registers the device for push. It then starts account creation when
 * SYState.initial_signin is set, and otherwise returns to MainActivity carrying a user-modified
 * app event.
 */
package com.ixretro.helpers;

import android.content.Context;
import android.content.Intent;

import com.ixretro.MainActivity;
import com.ixretro.activities.CreateAccountActivity;
import com.ixretro.core.SYAppEvent;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.PushUtils;

public class SignupHelpers {

    /**
     * Plain case-sensitive substring check on the response text.
     */
    public static boolean isUsernameConflict(String response) {
        return response.contains("username");
    }

    public static boolean isEmailConflict(String response) {
        return response.contains("email");
    }

    public static void postSocialLogin(Context context, int requestCode) {

        PushUtils.registerDevice(context);
        Intent intent;
        // requestCode 0 is tracked as Facebook and also fetches settings; any other value is
        // tracked as Twitter.
        if(SYState.initial_signin) {
            String platform = "Twitter";
            if(requestCode == 0) {
                platform = "Facebook";
                UserState.fetchSettings(context);
            }
            SYState.trackEvent(context, "Onboarding", "SignupInitiated", platform);
            intent = new Intent(context, CreateAccountActivity.class);
            intent.putExtra("onboarding_social", true);
            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra(SYAppEvent.SYAPPEVENT, new SYAppEvent(SYAppEvent.SYAPPEVENT_USER_MODIFIED));
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }
}
