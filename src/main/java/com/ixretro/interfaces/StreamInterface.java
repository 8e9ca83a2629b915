/*
 * Stream screen operations: header transition, switching stream, and its Android Context.
 */
package com.ixretro.interfaces;

import android.content.Context;

public interface StreamInterface {
    void transitionHeader(int streamStatus, String streamHeaderTitle, int amountToShow);

    void commonSwitchStream(boolean updateScorePaneIfNeeded);

    Context getContext();
}
