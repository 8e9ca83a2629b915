// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): the error of a cancelled login
// or dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
