// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): the states a Session goes
// through on this machine.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
