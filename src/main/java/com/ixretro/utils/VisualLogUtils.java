/*
 * Debug toasts, shown only when the build flag VISUAL_LOG is set. The Handler overloads post the
 * call to the handler's thread and then delegate, so a caller on another thread can reach that
 * looper. i and e share one static toast, so each new message cancels the one still showing; d
 * replaces the shared reference without cancelling.
 */
package com.ixretro.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.ixretro.v2.BuildConfig;

public class VisualLogUtils {

    private static Toast toast;

    public static void i(final Context context, Handler handler, final String msg) {
        if (BuildConfig.VISUAL_LOG) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VisualLogUtils.i(context, msg);
                }
            });
        }
    }

    public static void i(Context context, String msg) {
        if (BuildConfig.VISUAL_LOG) {
            showToast(context, msg, Toast.LENGTH_SHORT);
        }
    }

    public static void d(final Context context, Handler handler, final String msg) {
        if (BuildConfig.VISUAL_LOG) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VisualLogUtils.d(context, msg);
                }
            });
        }
    }

    public static void d(Context context, String msg) {
        if (BuildConfig.VISUAL_LOG && context != null && msg != null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void e(Context context, String msg) {
        if (BuildConfig.VISUAL_LOG) {
            showToast(context, "Error: " + msg, Toast.LENGTH_LONG);
        }
    }

    private static void showToast(Context context, String msg, int length) {
        // Cancelling first stops messages from queueing behind each other; a null context or
        // message shows nothing.
        if (toast != null) {
            toast.cancel();
        }
        if (context != null && msg != null) {
            toast = Toast.makeText(context, msg, length);
            toast.show();
        }
    }
}
