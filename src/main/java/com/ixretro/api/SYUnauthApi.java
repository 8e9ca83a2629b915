/*
 * Declares the account-level calls that RestClient serves from the URI_BASE endpoint: email
 * sign-in and sign-up, Facebook sign-in and linking, unlinking of Facebook and Twitter, and
 * sign-out. Sign-in and sign-up carry credentials in form fields and return a LoginResponse. The
 * other calls pass their tokens as query parameters.
 */
package com.ixretro.api;

import com.ixretro.api.models.LoginResponse;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SYUnauthApi {
    @GET("/connect/facebook")
    void getFacebookUser(@Query("facebook_access_token") String fbToken, @Query("signin") boolean insertAccessToken, Callback<LoginResponse> callback);

    /**
     * Shares GET /connect/facebook with getFacebookUser and differs only in its parameters.
     */
    @GET("/connect/facebook")
    void linkFacebookUser(@Query("access_token") String accessToken, @Query("facebook_access_token") String facebookAccessToken, Callback<Void> callback);

    @DELETE("/connect/facebook")
    void unlinkFacebook(@Query("access_token") String accessToken, Callback<Void> callback);

    @DELETE("/connect/twitter")
    void unlinkTwitter(@Query("access_token") String accessToken, Callback<Void> callback);

    @FormUrlEncoded
    @POST("/signin")
    void signin(@Field("email_address") String emailAddress, @Field("password") String password, Callback<LoginResponse> callback);

    @FormUrlEncoded
    @POST("/signup")
    void signup(@Field("email_address") String emailAddress, @Field("password") String password, @Field("name") String name, @Field("user_name") String userName, Callback<LoginResponse> callback);

    @DELETE("/signout")
    void signout(@Query("access_token") String accessToken, Callback<Void> callback);
}
