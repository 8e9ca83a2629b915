// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): the logging switches the app
// turns on.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
