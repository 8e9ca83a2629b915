/*
 * Callback with no arguments, run once some piece of work completes.
 */
package com.ixretro.interfaces;

public interface OnFinishedCallback {
    void onFinished();
}
