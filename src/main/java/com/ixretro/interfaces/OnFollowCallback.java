package com.ixretro.interfaces;

/**
 * Reports which of the three follow outcomes occurred.
 */
public interface OnFollowCallback {

    void followed();

    void requestPending();

    void requestSent();

}
