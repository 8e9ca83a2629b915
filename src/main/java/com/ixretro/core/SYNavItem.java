/*
 * Navigation entry built as a named Team, with the other constructor arguments null, plus a
 * drawable resource id for its logo.
 */
package com.ixretro.core;

import android.support.annotation.DrawableRes;

import com.ixretro.api.models.Team;

public class SYNavItem extends Team {

    @DrawableRes
    private int navLogo;

    public SYNavItem(String name) {
        super(null, name, null, null);
    }

    public SYNavItem(String name, @DrawableRes int drawable) {
        super(null, name, null, null);
        navLogo = drawable;
    }

    public void setNavLogo(@DrawableRes int drawable) {
        navLogo = drawable;
    }

    @DrawableRes
    public int getNavLogo() {
        return navLogo;
    }
}
