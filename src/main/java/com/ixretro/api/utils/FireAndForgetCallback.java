package com.ixretro.api.utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Utility class for services where you don't care about the results. */
public class FireAndForgetCallback<T> implements Callback<T> {
    @Override
    public void success(final T value, final Response response) {

    }

    @Override
    public void failure(final RetrofitError error) {

    }
}
