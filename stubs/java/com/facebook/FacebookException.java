// Stand-in for the Facebook SDK 3.x (sign-in and sharing service): its error type.
package com.facebook;

public class FacebookException extends RuntimeException {
}
