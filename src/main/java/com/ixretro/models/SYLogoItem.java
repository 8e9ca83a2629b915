/*
 * Logo navigation item: a Team whose name is taken from its short name, marked as a stream.
 */
package com.ixretro.models;

import android.support.annotation.DrawableRes;

import com.ixretro.api.models.Team;

public class SYLogoItem extends Team {

    @DrawableRes
    protected int navLogo;

    public void init() {
        // Call init after the short name is filled in, or the name is set to null.
        setName(short_name);
        setIs_stream(true);
    }

    @DrawableRes
    public int getNavLogo() {
        return navLogo;
    }
}
