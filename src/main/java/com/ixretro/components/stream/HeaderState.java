/*
 * Holds the stream screen's current title and its header color and logo. It applies header changes
 * to both the hosting activity (through StreamInterface) and the status bar tint, and skips a
 * change when the color and logo match the last values applied.
 */
package com.ixretro.components.stream;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ixretro.interfaces.StreamInterface;
import com.ixretro.v2.R;

/** Helper class used to transition the header when tabs change. */
public class HeaderState {
    private StreamInterface streamUI;
    private String currentTitle = "";
    private Resources res;
    private SystemBarTintManager tintManager;

    private int headerColor = Color.WHITE;
    private String headerLogoUrl = "";

    public HeaderState(Context context) {
        this.res = context.getResources();
        // The context must be an activity that implements StreamInterface. Otherwise construction
        // fails here with IllegalArgumentException, or with a ClassCastException at the Activity
        // cast.
        if (!(context instanceof StreamInterface))
            throw new IllegalArgumentException("Activity must implement StreamInterface.");

        this.streamUI = (StreamInterface) context;
        this.tintManager = new SystemBarTintManager((Activity) context);
        this.tintManager.setStatusBarTintEnabled(true);
        this.tintManager.setNavigationBarTintEnabled(false);
    }

    public String getTitle() {
        return currentTitle;
    }

    public void setTitle(int stringResourceId) {
        setTitle(res.getString(stringResourceId));
    }

    public void setTitle(String title) {
        currentTitle = title;
    }

    public void transitionDefaultHeader() {
        transitionHeader(res.getColor(R.color.colorPrimary), null, 500);
    }

    public void transitionHeader(int color, String logoUrl, int transitionDuration) {
        // A null logo never counts as a match, so a call with a null logo always reruns the
        // transition; transitionDefaultHeader passes null, so each repeated call re-applies the
        // primary color.
        if (color != headerColor || logoUrl == null || !logoUrl.equals(headerLogoUrl)) {
            headerColor = color;
            headerLogoUrl = logoUrl;

            this.streamUI.transitionHeader(color, logoUrl, transitionDuration);
            this.tintManager.setTintDrawable(new ColorDrawable(color));
        }
    }
}
