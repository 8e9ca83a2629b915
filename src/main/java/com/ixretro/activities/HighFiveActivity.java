package com.ixretro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;

import com.ixretro.api.models.Yapp;
import com.ixretro.helpers.SYNotificationFactory;
import com.ixretro.helpers.UserActions;
import com.ixretro.utils.LogUtils;

/**
 * Hidden activity used as the entry point for high-fiving a Yapp from a notification.
 *
 * It clears the related notification and high-fives the Yapp without showing any UI
 * or forwarding the user to other activities.
 *
 */
public class HighFiveActivity extends SYBaseActivity{

	private static final String TAG = HighFiveActivity.class.getSimpleName();

	private boolean highFiveSent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View emptyView = new View(this);
		setContentView(emptyView);
		Intent intent = getIntent();
		
		// The cleanup runs only when a SY_ACTIVITY_ID is present; the notification type it uses
		// comes from the REPLY_TYPE extra.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(ExtraConstants.SY_ACTIVITY_ID)) {
			/** 
			 * Even with Bundle.getExtra, sometimes we get NPEs, so prepare to handle that
			 */
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... notificationId) {
					try {
						// A missing REPLY_TYPE arrives as a null element; the lookup's NPE is
						// caught and logged, and the notification is left in place.
						int notifId = SYNotificationFactory.getIdByType(notificationId[0]);
						SYNotificationFactory.resetList(notifId);
						//Remove Push Notification here... this isn't on the UI thread
						NotificationManagerCompat nm = NotificationManagerCompat.from(HighFiveActivity.this);
						nm.cancel(notifId);
				
					} catch (NullPointerException npe) {
						LogUtils.e(TAG, "NullPointer trying to get notification type!");
					} catch (IndexOutOfBoundsException ioobe) {
						LogUtils.e(TAG, "IndexOutOfBounds trying to get notification ID from params passed to AsyncTask!");
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra(ExtraConstants.REPLY_TYPE));
		}
		
	}
	
	
    @Override
    public void onStart() {
        super.onStart();
        // Only the first start sends the high-five, and only with a yapp id; a return to this
        // activity, or a start without an id, just closes it.
        String yappId = getIntent().getStringExtra(ExtraConstants.SY_ACTIVITY_ID);
        if (highFiveSent || yappId == null) {
            finish();
            return;
        }
        highFiveSent = true;
        Yapp yapp = new Yapp();
        yapp.setId(yappId);
        new UserActions(HighFiveActivity.this).highFiveYapp(yapp, true);
    }
}
