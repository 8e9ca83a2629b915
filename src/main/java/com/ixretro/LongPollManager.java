/*
 * Controls LongPollService from an activity by sending it intents. The paused flag and the last
 * URL sent decide whether a start request goes out. The isGoingYapping flag, set through
 * goYapping, keeps pause from stopping the service and makes resume send a status request instead.
 */
package com.ixretro;

import android.app.Activity;
import android.content.Intent;

import com.ixretro.service.LongPollService;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.VisualLogUtils;

/**
 * Ties the longpoll service lifecycle to the hosting activity.
 */
public class LongPollManager {
    private static final String TAG = LongPollManager.class.getSimpleName();

    /**
     * Starts true, so startLongPoll sends nothing until resume or resumeEnable has run.
     */
    private boolean isPaused = true;
    private String currentLongPollUrl;
    private Activity activity;
    private boolean isGoingYapping = false;

    public LongPollManager(Activity activity) {
        this.activity = activity;
    }

    public void resumeEnable() {
        isPaused = false;
    }

    public void resume(Activity activity) {
        this.activity = activity;
        resumeEnable();
        if(isGoingYapping) {
            startLongPollServiceIfNotRunning();
        }
    }

    public void pause() {
        isPaused = true;
        stopLongPoll();
    }

    public void stop() {
        activity.stopService(new Intent(activity, LongPollService.class));
        // After this, every method that touches activity fails until resume supplies a new one.
        activity = null;
    }

    private void startLongPollServiceIfNotRunning() {
        LogUtils.i(TAG, "Requesting longpoll status!");
        Intent lpService = new Intent(activity, LongPollService.class);
        lpService.putExtra("longPollGetRunningStatus", true);
        activity.startService(lpService);
    }

    public void startLongPoll(String longPollUrl, boolean force) {
        LogUtils.i(TAG, "Wanna start the longpoll!");
        VisualLogUtils.i(activity, "Really start? " + (!isPaused && (force || !longPollUrl.equals(currentLongPollUrl))));
        // Example: after a start with URL A, a second call with A and force false is skipped,
        // while force true or URL B sends the intent again.
        if(!isPaused && (force || !longPollUrl.equals(currentLongPollUrl))) {
            currentLongPollUrl = longPollUrl;
            LogUtils.i(TAG, "STARTING THE LONGPOLL!");
            Intent lpService = new Intent(activity, LongPollService.class);
            lpService.putExtra("longPollUrl", longPollUrl);
            activity.startService(lpService);
        } else {
            LogUtils.i(TAG, "But we didn't start the longpoll! isPaused? " + isPaused + " force || url.equals? " + (force || !longPollUrl.equals(currentLongPollUrl)));
        }
    }

    private void stopLongPoll() {
        // With isGoingYapping set, the service keeps running past pause, but the URL is still
        // cleared so the next start is not skipped as a repeat.
        if(!isGoingYapping) {
            LogUtils.i(TAG, "Killing longpollservice!");
            activity.stopService(new Intent(activity, LongPollService.class));
        }
        currentLongPollUrl = null;
    }

    public boolean isGoingYapping() {
        return isGoingYapping;
    }

    public void goYapping() {
        goYapping(true);
    }

    public void goYapping(boolean isGoingYapping) {
        this.isGoingYapping = isGoingYapping;
    }
}
