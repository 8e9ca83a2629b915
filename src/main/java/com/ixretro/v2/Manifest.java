/*
 * Declares the app's custom permission names as string constants in a nested class.
 */
package com.ixretro.v2;

public final class Manifest {
  /**
   * Each name is the application id followed by ".permission." and a suffix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ixretro.v2.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.ixretro.v2.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA = "com.ixretro.v2.permission.UA_DATA";
  }
}
