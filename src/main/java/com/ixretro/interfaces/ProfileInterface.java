/*
 * Lets a profile screen receive an updated count of yapps.
 */
package com.ixretro.interfaces;

public interface ProfileInterface {

    void updateYappsCount(int yappsCount);

}
