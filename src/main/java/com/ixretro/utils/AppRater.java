/*
 * Decides on each app launch whether to show a rate-this-app prompt and records the user's answer,
 * keeping every counter and timestamp in the "apprater" preferences. app_launched reads those
 * values and bumps the launch count. Once enough time and launches have passed, it hands its open
 * editor to showRateDialog. It applies that editor after the dialog is shown, and the button
 * handlers apply the same editor again later. The static showing flag, shared by both methods,
 * stops a second dialog from opening over one still on screen.
 */
package com.ixretro.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixretro.v2.R;

public class AppRater {
    private final static String APP_PNAME = "com.ixretro.v2";
    //Launch Thresholds
    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int LAUNCHES_UNTIL_PROMPT = 2; //Min number of launches
    private final static int HOURS_UNTIL_PROMPT = 1;//Min number of hours

    /**
     * Extra launches added to LAUNCHES_UNTIL_PROMPT; reloaded from prefs on every app_launched
     * call and 0 when the key is absent.
     */
    private static int launchesUntilPromptAdj;
    /**
     * Process-wide flag set when a dialog opens and cleared by every button and by dismissal;
     * app_launched skips showRateDialog while it is true.
     */
    private static boolean showing = false;
    /**
     * Extra milliseconds added to the one-hour wait; the remind-later button stores three days
     * under this key, and app_launched reads it back on later launches.
     */
    private static long delayUntilPromptAdj;

    //Converters
    private final static long HOUR_IN_MILLIS = 60*60*1000;
    private final static long DAY_IN_MILLIS = 24*HOUR_IN_MILLIS;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once rate or no-thanks has stored dontshowagain, every later launch returns here without
        // touching any counter.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        //Get adjustments from prefs:
        launchesUntilPromptAdj = prefs.getInt("launchesuntilpromptadj", 0);
        delayUntilPromptAdj = prefs.getLong("delayuntilpromptadj",0);
        LogUtils.i("AppRater","launchesUntilPromptAdj" + ":" + launchesUntilPromptAdj);
        LogUtils.i("AppRater", "delayUntilPromptAdj" + ":" + delayUntilPromptAdj);

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The count is stored even when no prompt follows, so it keeps growing across launches
        // until remind-later sets it back to 0.
        editor.putLong("launch_count", launch_count);
        LogUtils.i("AppRater", "launch_count:" + launch_count);

        //Get yap_count
        long yapp_count = prefs.getLong("yapp_count",0);
        LogUtils.i("AppRater", "YappCount:" + yapp_count);
        // Get datelastlaunch
        Long date_lastLaunch = null;
        try {
            date_lastLaunch = prefs.getLong("date_lastlaunch", 0);
            // A 0 means no timestamp yet, so the first launch stores the current time, and the
            // one-hour wait below then blocks a prompt on that same launch.
            if (date_lastLaunch == 0)
            {
                date_lastLaunch = System.currentTimeMillis();
                editor.putLong("date_lastlaunch", date_lastLaunch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wait at least the prompt delay since the last launch
        if (System.currentTimeMillis() >= date_lastLaunch + (HOURS_UNTIL_PROMPT * HOUR_IN_MILLIS) + delayUntilPromptAdj) {
            //We meet minimum threshold before asking
            if ((launch_count >= LAUNCHES_UNTIL_PROMPT + launchesUntilPromptAdj) && yapp_count < 3) {
                // Worked case with no adjustments: the first launch stores the time, and a second
                // launch an hour or more later has launch_count 2 >= 2 and, with yapp_count below
                // 3, opens the dialog.
                if (!showing)
                    showRateDialog(mContext, editor);
            } else if (yapp_count > 2) {
                // With yapp_count of 3 or more the launch-count threshold is skipped and only the
                // time wait applies.
                LogUtils.i("AppRater", "YappCount:" + yapp_count + " Showing Dialog.");
                if (!showing)
                    showRateDialog(mContext, editor);
            }
        }
        // Commits the launch count, the first-launch timestamp and, when a dialog was opened, the
        // prompt time written by showRateDialog; dialog.show() does not block, so this runs while
        // the dialog is still visible.
        editor.apply();

    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        showing = true;//So it doesn't reshow over itself
        // Resets the wait clock to the prompt time, so date_lastlaunch tracks the last prompt
        // rather than the last launch; the caller's apply() saves it.
        editor.putLong("date_lastlaunch", System.currentTimeMillis());

        LayoutInflater inflater = LayoutInflater.from(context);

        final View layout = inflater.inflate(R.layout.dialog_app_rating_prompt, null);
        final Button rateBtn = (Button) layout.findViewById(R.id.rate_btn);
        final Button remindMeBtn = (Button) layout.findViewById(R.id.remind_later_btn);
        final Button noThanksBtn = (Button) layout.findViewById(R.id.no_thanks_btn);
        // Wraps the context in the AppCompat dialog theme so the custom layout is styled as a
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
        builder.setView(layout).setTitle(R.string.rate_title);
        final Dialog dialog = builder.create();

        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the app's store page through the market: scheme; when no activity
                    // handles that intent, the catch opens the web store URL instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    //If the Google Play store is not available for some reason, fall back to a Url
                    SYUtils.startBrowser(context, context.getString(R.string.url_google_play));
                }
                showing = false;
                // Rating counts as final: dontshowagain makes app_launched return early from now
                // on.
                editor.putBoolean("dontshowagain", true);
                editor.apply();
                dialog.dismiss();
            }
        });

        remindMeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Delay the next prompt by three days and restart the launch count
                LogUtils.i("AppRater", "Remind me later logic firing....");
                // 3 * DAY_IN_MILLIS is 259,200,000 ms, so the next prompt needs 73 hours after
                // this one (1 hour base plus 3 days) and, because the count restarts at 0,
                // LAUNCHES_UNTIL_PROMPT plus the adjustment fresh launches.
                editor.putLong("delayuntilpromptadj", (3 * DAY_IN_MILLIS));
                editor.putLong("launch_count", 0);
                editor.apply();
                showing = false;

                dialog.dismiss();
            }
        });

        noThanksBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                showing = false;
                dialog.dismiss();
            }
        });

        // Clears showing also when the dialog closes by back press or an outside tap, which no
        // button handler sees.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                showing = false;
            }
        });
        dialog.show();
    }

}
