/*
 * Holds stream ids: NO_TOPIC_ID picks one of two fixed values depending on the build's DEV_ENV
 * flag, and the ints are fixed meta stream codes.
 */
package com.ixretro.components.stream;

import com.ixretro.v2.BuildConfig;

public class StreamConstants {
    public static final String NO_TOPIC_ID = BuildConfig.DEV_ENV ? "2d5ba408-9e35-44e4-9116-bb6f3263d06e" : "eaf42559-2332-4f31-b1d6-c4db104f2aed";

    public static final int TOPIC_META_STREAM = 0;
    public static final int NO_META_STREAM = -1;
    public static final int ALL_FANS_META_STREAM = 5;
}
