/*
 * An interface listing the calls a stream module must answer, from reload and polling to adding,
 * deleting and high-fiving Yapp entries, and holding or releasing a queue. It has no code of its
 * own.
 */
package com.ixretro.fragments;

import com.ixretro.api.models.Yapp;

public interface StreamModule {
    boolean isAdded();

    boolean reshrinkImage();

    void reconnectLongPollWithEvent();

    void pollYapps();

    void reload();

    void addNewYapp(Yapp yapp);

    void addNewYapp(Yapp yapp, boolean clear);

    void optimisticYapp(Yapp yapp);

    void doDeleteYapp(Yapp y);

    void doDeleteYappsByUserId(String userId);

    void highFiveFromDetail();

    void highFiveActivityAtIndex(int activityIndex);

    void avoidFullReload();

    void pagePause();

    void holdQueue();

    void releaseQueueHold();

    void refreshYapps();

    boolean imageEnlarged();
}
