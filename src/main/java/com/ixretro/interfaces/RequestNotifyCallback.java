/*
 * Generic request callback: either the result, or an error code and message.
 */
package com.ixretro.interfaces;

public interface RequestNotifyCallback<T> {

    void success(T object);

    void failure(int errorCode, String errorMessage);

}
