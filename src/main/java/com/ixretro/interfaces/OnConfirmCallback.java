/*
 * Callback with no arguments, run once the user confirms an action.
 */
package com.ixretro.interfaces;

public interface OnConfirmCallback {
    void onConfirm();
}
