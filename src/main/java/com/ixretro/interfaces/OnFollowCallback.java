package com.ixretro.interfaces;

/**
 * Reports which of the follow outcomes occurred: the three answers the server gives, or a failed
 * request.
 */
public interface OnFollowCallback {

    void followed();

    void requestPending();

    void requestSent();

    void failed();

}
