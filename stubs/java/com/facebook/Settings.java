// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): keeps the logging switches.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

    private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<>();

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
    }

    static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            return sLoggingBehaviors.contains(behavior);
        }
    }
}
