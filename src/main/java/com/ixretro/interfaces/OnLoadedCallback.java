/*
 * Generic result callback: either the loaded object or a bare failure.
 */
package com.ixretro.interfaces;

public interface OnLoadedCallback<T> {

    void onSuccess(T object);

    void onFailure();

}
