/*
 * Declares multipart uploads of a file plus an access token. RestClient binds this interface to
 * the media endpoint with StringConverter, so each callback receives the raw response body as a
 * String.
 */
package com.ixretro.api;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface ImageApi {
    @Multipart
    @POST("/image")
    public void uploadPicture(@Part("access_token") final TypedString accessTokenRequest, @Part("photo") final TypedFile imageBitmap, final Callback<String> callback);

    @Multipart
    @POST("/user/avatar")
    void uploadAvatar(@Part("access_token") final TypedString accessTokenRequest, @Part("avatar") final TypedFile imageBitmap, final Callback<String> callback);
}
