package com.ixretro.utils;

/*
 * Tiny little interface that is used with the task completed notifications
 */
public interface OnTaskCompleted {
    /**
     * Response type is left to each caller to cast.
     */
    public void onTaskCompleted(Object response);
}
