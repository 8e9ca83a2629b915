/*
 * Fetches the user's settings with the current access token and stores whether Facebook and
 * Twitter are linked, counting an id as linked only when it is non-null and non-empty. Any
 * exception while storing the flags is sent to Crashlytics, and a failed request leaves the stored
 * flags as they were.
 */
package com.ixretro.components.login;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYSettings;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SocialSettings {
	
	/** Hit the settings endpoint and update the facebook/twitter sync settings. */
	public static void update(final Context context) {		
		RestClient.getApiService().getUserSettings(UserState.getAccessToken(), new Callback<SYSettings>() {
			@Override
			public void success(SYSettings settings, Response response) {
				try {
					SYState.setFacebookSynced(context, settings.getFacebook_id() != null && !settings.getFacebook_id().isEmpty());
					SYState.setTwitterSynced(context, settings.getTwitter_id() != null && !settings.getTwitter_id().isEmpty());
				} catch (Exception e) {
					Crashlytics.getInstance().core.logException(e);
				}			
			}
			@Override
			public void failure(RetrofitError error) {	}
		});
	}
}
