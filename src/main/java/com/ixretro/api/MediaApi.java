/*
 * Declares an asynchronous multipart video upload whose response is parsed into
 * UploadMediaResponse. RestClient serves it from the media endpoint through a client whose read
 * timeout is fifteen minutes.
 */
package com.ixretro.api;

import com.ixretro.api.models.UploadMediaResponse;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface MediaApi {
    @Multipart
    @POST("/video/async")
    public void uploadVideo(@Part("access_token") final TypedString accessToken, @Part("sy_video") final TypedFile userfile, Callback<UploadMediaResponse> callback);
}
