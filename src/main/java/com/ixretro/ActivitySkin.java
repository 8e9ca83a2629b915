package com.ixretro;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ixretro.v2.R;

public class ActivitySkin {

    public static void defaultSystemBarTint(Activity activity) {
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // disable navigation bar tint
        tintManager.setNavigationBarTintEnabled(false);

        // Unlike fullBleedSystemBar, this keeps the default tint alpha and colours the status bar
        // with colorSecondary.
        tintManager.setTintResource(R.color.colorSecondary);
    }

    public static void fullBleedSystemBar(Activity activity) {
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // disable navigation bar tint
        tintManager.setNavigationBarTintEnabled(false);

        // Alpha 0 makes the status bar tint fully transparent, so content draws behind it; the
        // tint is still enabled.
        tintManager.setTintAlpha(0);
    }
}
