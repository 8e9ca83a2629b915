/*
 * Shows toasts with a fixed prefix whenever the constant flag below is true.
 */
package com.ixretro;

import android.content.Context;
import android.widget.Toast;

// Shows debug messages as long toasts.
public class Baer {
    private static final boolean IS_BAERABLE = true;

    public static void d(Context context, String msg) {
        if(IS_BAERABLE) {
            Toast.makeText(context, "Baer'd: " + msg, Toast.LENGTH_LONG).show();
        }
    }
}
