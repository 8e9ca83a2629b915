package com.ixretro.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toasts {

    /**
     * A toast centred on the screen; the caller shows it.
     */
    public static Toast makeCenter(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
