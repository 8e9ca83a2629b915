package com.ixretro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.requestmanager.BaseSpringAndroidRequestService;
import com.ixretro.utils.LogUtils;

/**
 * Base class for all IxreTro activities.
 * Will force a full logout if the user isn't
 * properly authed.
 */
public class SYBaseActivity extends AppCompatActivity {

    private static final String TAG = SYBaseActivity.class.getSimpleName();
    /**
     * Subclasses can set requiresAuth to false before super.onCreate to skip the login check and
     * the resume-time refresh.
     */
    protected SpiceManager spiceManager = new SpiceManager(BaseSpringAndroidRequestService.class);
    protected boolean requiresAuth=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored user, the activity closes and the welcome screen is opened, and
        // authorizedUser also starts a full logout.
        if (requiresAuth){
            if (!authorizedUser()){
                //Yikes.. This is not an authorized user. Force them to re-authenticate.
                startActivity(new Intent(this, IxreTroActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // An IllegalStateException from starting an already started manager is ignored.
            spiceManager.start(this);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            spiceManager.shouldStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requiresAuth) {
            // The return value is unused; only the call's side effect is needed.
            UserState.getAccessToken(this);
            SYState.getFollowing(this,spiceManager);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With no declared parent, Up acts like Back.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null) {
                    onBackPressed();
                } else {
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(upIntent)
                                .startActivities();
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    protected boolean authorizedUser() {
        boolean unlocked = (UserState.getUser(this) != null);

        if (!unlocked) {
            LogUtils.i(TAG, "User is unauthorized, Forcing log out.");
            // doLogout also opens IxreTroActivity after clearing state, so the welcome screen
            // can be started twice on this path.
            doLogout(null);
        }

        return unlocked;
    }

    public void doLogout(View v) {
        // Clear local settings and user data off the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SYState.forceLogoutSync(SYBaseActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent(SYBaseActivity.this, IxreTroActivity.class);
                startActivity(intent);
            }
        };
        // Runs on the thread pool so the logout does not wait behind other serial AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
