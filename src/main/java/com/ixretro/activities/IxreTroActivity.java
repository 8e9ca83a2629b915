/*
 * On creation, a copy of this screen that the launcher starts while the app's task already exists
 * closes itself at once. Otherwise it shows the splash layout and checks the first-run flag on a
 * background thread, clearing it. It then waits 400 ms on a first run and no time on later runs,
 * back on the main thread. After that it opens the landing screen or main depending on whether a
 * cached user exists, then finishes with a fade.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.ixretro.ActivitySkin;
import com.ixretro.MainActivity;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

/**
 * Splash screen: sends a logged-in user to main, otherwise to the landing screen.
 */
public class IxreTroActivity extends SYBaseActivity {

    public static final String TAG = IxreTroActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // creation runs.
        requiresAuth = false;
        super.onCreate(savedInstanceState);
        // A launcher intent (ACTION_MAIN with CATEGORY_LAUNCHER) reaching an activity that is not
        // the task root means the app is already running. Finishing here lets the icon tap resume
        // the existing task instead of replaying the splash flow.
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        ActivitySkin.fullBleedSystemBar(this);

        final IxreTroActivity activity = this;
        new AsyncTask<Void, Void, Long>(){

            @Override
            protected Long doInBackground(Void... params) {
                // Runs off the main thread because it reads and writes saved state. The delay
                // stays 0 except on the first run, and clearing the flag here means only that one
                // launch waits 400 ms.
                long delayTime = 0;
                if (SYState.isFirstRun(IxreTroActivity.this)) {
                    delayTime = 400;
                    //Mark first run as done

                    SYState.saveFirstRun(IxreTroActivity.this, false);
                }

                return delayTime;
            }

            @Override
            protected void onPostExecute(Long delayTime) {
                super.onPostExecute(delayTime);
                // onPostExecute runs on the main thread, so this Handler binds to the main looper
                // and the runnable starts activities from the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Check for cached user
                        if (UserState.getUser(activity) == null) {
                            //User not logged in so gate to landing where the user will sign up
                            //or sign in
                            Intent signInIntent = new Intent(activity, LandingActivity.class);
                            startActivity(signInIntent);
                        } else {
                            //User is logged in so send user to main
                            Intent mainActivity = new Intent(activity, MainActivity.class);
                            startActivity(mainActivity);
                        }

                        // Finishing after starting the next screen keeps the splash out of the
                        // back stack; the transition override must follow finish to replace the
                        // close animation with a fade.
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                }, delayTime);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
