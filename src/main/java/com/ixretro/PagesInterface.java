package com.ixretro;

/**
 * Implemented by screens that need to know when the pager is ready.
 */
public interface PagesInterface {
    // methods to be called the moment the pager is ready...
    void viewReady();
}
