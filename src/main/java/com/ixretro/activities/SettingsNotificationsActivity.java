/*
 * Lets the user turn push notification categories on and off on the server, and turn sound and
 * vibration on and off on the device. The server values are fetched through
 * UserState.fetchSettings into the settings field, and updateView copies them onto the toggles,
 * showing a spinner until they arrive. Each category tap first updates and saves the local
 * settings, then posts that one preference to the API. If the post fails, SetNotificationListener
 * reverts the local value and redraws. Sound and vibrate never reach the server; they go straight
 * to the push manager and are read back from it.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixretro.ActivitySkin;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.SYSettings;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.v2.R;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsNotificationsActivity extends SYBaseActivity
{
	public static final String TAG = SettingsNotificationsActivity.class.getSimpleName();
	/**
	 * Null until fetchSettings succeeds; updateView treats null as still loading.
	 */
	private SYSettings settings;
	private ToggleButton checkin_btn;
	private ToggleButton highfive_btn;
	private ToggleButton follower_btn;
	private ToggleButton reply_btn;
	private ToggleButton yapperUpdatesBtn;

	private ToggleButton sound_btn;
	private ToggleButton vibrate_btn;
	private ProgressBar loading;
	private TextView loadingErrorMsg;
	private LinearLayout settings_notifications_layout;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_notifications);
		ActivitySkin.defaultSystemBarTint(this);

		try
		{
			// A missing action bar throws here and is swallowed, so the screen keeps its default
			// title.
			getSupportActionBar().setTitle("Push Notifications");
		}
		catch (NullPointerException e)
		{

		}

		checkin_btn = (ToggleButton) findViewById(R.id.checkin_notify_switch);
		highfive_btn = (ToggleButton) findViewById(R.id.highfive_notify_switch);
		follower_btn = (ToggleButton) findViewById(R.id.new_follower_notify_switch);
		reply_btn = (ToggleButton) findViewById(R.id.reply_notify_switch);
		yapperUpdatesBtn = (ToggleButton) findViewById(R.id.yapper_updates_notify_switch);
		loadingErrorMsg = (TextView) findViewById(R.id.load_error_text);

		// The error text starts hidden; only updateViewWithError(true) shows it.
		loadingErrorMsg.setVisibility(View.GONE);

		sound_btn = (ToggleButton) findViewById(R.id.notif_sound_switch);
		vibrate_btn = (ToggleButton) findViewById(R.id.notif_vibrate_switch);

		// Sound and vibrate come from local push manager state, so they can be set before the
		// server fetch finishes.
		setNotificationSettingsState();

		settings_notifications_layout = (LinearLayout) findViewById(R.id.settings_notifications_layout);
		loading = (ProgressBar) findViewById(R.id.settings_progress);

		// The fetch reports back asynchronously: success stores the result and redraws, and
		// failure swaps the spinner for the error text.
		UserState.fetchSettings(this, new OnLoadedCallback<SYSettings>()
		{
			public void onSuccess(SYSettings respSettings)
			{
				settings = respSettings;
				updateView();
			}

			public void onFailure()
			{
				updateViewWithError(true);
			}
		});

		// If settings is still null here, this shows the spinner and hides the toggles until a
		// callback redraws.
		updateView();
	}

	/**
	 * Syncs the sound and vibrate toggles with the push manager's current settings
	 */
	private void setNotificationSettingsState()
	{
		// The toggles are set from the push manager's stored values, not from their own state, so
		// they always show what the manager actually holds.
		sound_btn.setChecked(UAirship.shared().getPushManager().isSoundEnabled());
		vibrate_btn.setChecked(UAirship.shared().getPushManager().isVibrateEnabled());
	}

	/**
	 * Reads the tapped toggle's current checked state, logs an analytics event, copies the state
	 * into settings and sends a one-entry map keyed by the server field name. For example,
	 * switching reply off sends {notify_push_reply=false}.
	 */
	public void onSwitched(View v)
	{
		if (v != null)
		{
			// One listener per request holds the tapped toggle, so a failure knows which setting
			// to revert.
			SetNotificationListener listener = new SetNotificationListener((ToggleButton) v);
			Map<String, Boolean> params = new HashMap<>();
			switch (v.getId())
			{
				case R.id.checkin_notify_switch:
					SYState.trackEvent(this, "Settings", "PushCheckIn", checkin_btn.isChecked() ? "Enabled" : "Disabled");
					settings.setNotify_push_checkin(checkin_btn.isChecked());
					params.put("notify_push_checkin", checkin_btn.isChecked());
					RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, listener);
					break;
				case R.id.highfive_notify_switch:
					SYState.trackEvent(this, "Settings", "PushHighFive", highfive_btn.isChecked() ? "Enabled" : "Disabled");
					settings.setNotify_push_highfive(highfive_btn.isChecked());
					params.put("notify_push_highfive", highfive_btn.isChecked());
					RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, listener);
					break;
				case R.id.new_follower_notify_switch:
					SYState.trackEvent(this, "Settings", "PushFavorited", follower_btn.isChecked() ? "Enabled" : "Disabled");
					settings.setNotify_push_new_follower(follower_btn.isChecked());
					params.put("notify_push_new_follower", follower_btn.isChecked());
					RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, listener);
					break;
				case R.id.reply_notify_switch:
					SYState.trackEvent(this, "Settings", "PushReply", reply_btn.isChecked() ? "Enabled" : "Disabled");
					settings.setNotify_push_reply(reply_btn.isChecked());
					params.put("notify_push_reply", reply_btn.isChecked());
					RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, listener);
					break;
				case R.id.yapper_updates_notify_switch:
					SYState.trackEvent(this, "Settings", "PushYapperUpdates", yapperUpdatesBtn.isChecked() ? "Enabled" : "Disabled");
					settings.setNotify_push_yapper_updates(yapperUpdatesBtn.isChecked());
					params.put("notify_push_yapper_updates", yapperUpdatesBtn.isChecked());
					RestClient.getApiService().setUserPref(UserState.getAccessToken(), params, listener);
					break;
				default:
					break;
			}
			// The local save happens as soon as the request is sent, before the server answers. An
			// unknown view id saves the settings unchanged.
			UserState.setSettings(this, settings);
		}
	}

	/**
	 * Callback for a single preference post. It holds the toggle that triggered the post.
	 */
	private class SetNotificationListener implements Callback<Void>
	{
		private ToggleButton toggleButton;

		public SetNotificationListener(ToggleButton tb)
		{
			toggleButton = tb;
		}

		/**
		 * Nothing to do on success, because settings and the toggle already hold the new value.
		 */
		@Override
		public void success(Void aVoid, Response response)
		{

		}

		@Override
		public void failure(RetrofitError error)
		{
			// A failure that still reports status 200 is treated as success and keeps the change.
			if (RestResponseUtils.getStatusCode(error) != 200)
			{
		    	  /* There was an internet problem or some kind of error */
				switch (toggleButton.getId())
				{
					// Each revert stores the opposite of the toggle's current state. For example,
					// if the reply toggle is on, notify_push_reply becomes false.
					case R.id.checkin_notify_switch:
						settings.setNotify_push_checkin(!checkin_btn.isChecked());
						break;
					case R.id.highfive_notify_switch:
						settings.setNotify_push_highfive(!highfive_btn.isChecked());
						break;
					case R.id.new_follower_notify_switch:
						settings.setNotify_push_new_follower(!follower_btn.isChecked());
						break;
					case R.id.reply_notify_switch:
						settings.setNotify_push_reply(!reply_btn.isChecked());
						break;
					case R.id.yapper_updates_notify_switch:
						settings.setNotify_push_yapper_updates(!yapperUpdatesBtn.isChecked());
						break;
				}
				UserState.setSettings(SettingsNotificationsActivity.this, settings);
				Toast.makeText(SettingsNotificationsActivity.this, "Please check your internet connection and try changing this again.", Toast.LENGTH_LONG).show();
				// Copies the reverted settings back onto the toggles, which flips the tapped
				// toggle to its old state.
				updateView();
			}
		}
	}

	/**
	 * Device-only settings: the tapped toggle's checked state goes to the push manager, then both
	 * toggles are re-read from it.
	 */
	public void onSettingsToggle(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.notif_sound_switch:
					UAirship.shared().getPushManager().setSoundEnabled(((ToggleButton) v).isChecked());
					break;
				case R.id.notif_vibrate_switch:
					UAirship.shared().getPushManager().setVibrateEnabled(((ToggleButton) v).isChecked());
					break;
			}
			setNotificationSettingsState();
		}
	}

	/**
	 * Shows either the toggles or the spinner, depending on whether settings has loaded. It never
	 * changes the error text's visibility.
	 */
	private void updateView()
	{
		if (settings != null)
		{
			checkin_btn.setChecked(settings.isNotify_push_checkin());
			highfive_btn.setChecked(settings.isNotify_push_highfive());
			follower_btn.setChecked(settings.isNotify_push_new_follower());
			reply_btn.setChecked(settings.isNotify_push_reply());
			yapperUpdatesBtn.setChecked(settings.isNotify_push_yapper_updates());

			loading.setVisibility(View.GONE);
			settings_notifications_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			loading.setVisibility(View.VISIBLE);
			settings_notifications_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * On error the spinner is hidden and the error text is shown, while the toggles stay hidden.
	 */
	private void updateViewWithError(boolean wasAnError)
	{
		if (wasAnError)
		{
			loading.setVisibility(View.GONE);
			settings_notifications_layout.setVisibility(View.GONE);
			loadingErrorMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			updateView();
			loadingErrorMsg.setVisibility(View.GONE);
		}
	}
}
