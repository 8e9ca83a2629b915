/*
 * Declares the authenticated calls that RestClient serves from the V3 base endpoint. Each method
 * is asynchronous: Retrofit runs the request and reports the converted body, or the error, to the
 * trailing Callback. Most methods send the access token as a query parameter for GET and DELETE
 * and as a form field for POST, and the interceptor adds lang and loc to every URL. Null query and
 * field values are left out of the request, which is how optional paging and reference arguments
 * are skipped.
 */
package com.ixretro.api;

import com.ixretro.api.models.Count;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.MatchContactsRequest;
import com.ixretro.api.models.MatchedContactUser;
import com.ixretro.api.models.PendingFollower;
import com.ixretro.api.models.SYModeration;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.TopicListenerCount;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SYApi {
    @GET("/user/settings")
    void getUserSettings(@Query("access_token") String accessToken, Callback<SYSettings> callback);

    /**
     * This form-encoded update sends the current password alongside the new email. The overload
     * below sends only the email to the same path.
     */
    @FormUrlEncoded
    @POST("/user/settings")
    void updateUserSettings(@Field("access_token") String accessToken, @Field("email_address") String emailAddress, @Field("password") String currentPassword, Callback<Void> callback);

    @FormUrlEncoded
    @POST("/user/settings")
    void updateUserSettings(@Field("access_token") String accessToken, @Field("email_address") String email, Callback<Void> callback);

    /**
     * Sends the current and new passwords in separate form fields, to the password path rather
     * than the settings path.
     */
    @FormUrlEncoded
    @POST("/user/password")
    void updatePassword(@Field("access_token") String accessToken, @Field("current_password") String currentPassword, @Field("password") String newPassword, Callback<Void> callback);

    /**
     * Each map entry becomes its own form field. The key is the field name, and the Boolean is
     * sent as true or false. The request goes to the same settings path as the email updates.
     */
    @FormUrlEncoded
    @POST("/user/settings")
    void setUserPref(@Field("access_token") String accessToken, @FieldMap Map<String, Boolean> prefs, Callback<Void> callback);

    @FormUrlEncoded
    @POST("/user/report")
    void reportYapp(@Field("access_token") String accessToken, @Field("reported_user_id") String reportedUserId, @Field("activity_id") String activityId, Callback<Void> callback);

    @FormUrlEncoded
    @POST("/user/block")
    void blockUser(@Field("access_token") String accessToken, @Field("block_user_id") String blockUserId, @Field("activity_id") String activityId, Callback<Void> callback);

    /**
     * Reverses blockUser with the same block_user_id and activity_id, which are sent here as query
     * parameters.
     */
    @DELETE("/user/block")
    void unblockUser(@Query("access_token") String accessToken, @Query("block_user_id") String unblockUserId, @Query("activity_id") String activityId, Callback<Void> callback);

    /**
     * Parsed into an SYModeration array for the given user_id.
     */
    @GET("/user/moderations")
    void getUserModerations(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<SYModeration[]> callback);

    /**
     * start_id=all is fixed in the path, so the whole ID list is requested in one call, and
     * Retrofit appends the token after it.
     */
    @GET("/user/blocking/ids?start_id=all")
    void getBlockingIds(@Query("access_token") String accessToken, Callback<String[]> callback);

    @GET("/user/blocking")
    void getBlocking(@Query("access_token") String accessToken, Callback<List<User>> callback);

    @FormUrlEncoded
    @POST("/user")
    void updateProfile(@Field("access_token") String accessToken, @Field("name") String name, @Field("user_name") String userName, @Field("bio") String bio, Callback<Void> callback);

    /**
     * activity_type=STANDARD is fixed in the path, and Retrofit appends user_id and the token
     * after it.
     */
    @GET("/stream/user/recent?activity_type=STANDARD")
    void getUserRecentStream(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<List<Yapp>> callback);

    /**
     * Returns topic IDs as plain strings, while getEventListens returns EventListen models.
     */
    @GET("/listen/topics")
    void getTopicListens(@Query("access_token") String accessToken, Callback<List<String>> callback);

    @GET("/listen/events")
    void getEventListens(@Query("access_token") String accessToken, Callback<List<EventListen>> callback);

    @FormUrlEncoded
    @POST("/listen/topic")
    void listenToTopic(@Field("access_token") String accessToken, @Field("topic_id") String topicId, Callback<Void> callback);

    @DELETE("/listen/topic")
    void unlistenToTopic(@Query("access_token") String accessToken, @Query("topic_id") String topicId, Callback<Void> callback);

    /**
     * optIn is always sent, as true or false in the opt_in field.
     */
    @FormUrlEncoded
    @POST("/listen/event")
    void listenToEvent(@Field("access_token") String accessToken, @Field("event_id") String eventId, @Field("opt_in") boolean optIn, Callback<Void> callback);

    @GET("/user/reciprocal")
    void getReciprocalFollowers(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<List<User>> callback);

    /**
     * Uses the same path as getPendingFollowing, with type fixed to to; getPendingFollowing uses
     * from.
     */
    @GET("/user/follow-requests?type=to")
    void getPendingFollowers(@Query("access_token") String accessToken, Callback<List<PendingFollower>> callback);

    @GET("/user/follow-requests?type=from")
    void getPendingFollowing(@Query("access_token") String accessToken, Callback<List<PendingFollower>> callback);

    /**
     * Mixes a query-parameter token with form fields. The Status enum is converted with
     * String.valueOf, so the server receives its toString text.
     */
    @FormUrlEncoded
    @POST("/user/follow-request/update")
    void updateFollowRequest(@Query("access_token") String accessToken, @Field("follow_request_id") String followRequestId, @Field("source_user_id") String sourceUserId, @Field("request_status") PendingFollower.Status status, Callback<Void> callback);

    /**
     * start is an int, so unlike the string cursors elsewhere it is always sent and cannot be
     * omitted; zero goes out as 0.
     */
    @GET("/search/user")
    void getSearchUsers(@Query("access_token") String accessToken, @Query("q") String query, @Query("start") int startId, Callback<List<User>> callback);

    /**
     * visible is a primitive and is always sent, while a null startId is left out.
     */
    @GET("/search/yapp")
    void getSearchStream(@Query("access_token") String accessToken, @Query("q") String query, @Query("start") String startId, @Query("visible") boolean visible, Callback<List<Yapp>> callback);

    /**
     * A null startId sends only the token and user_id.
     */
    @GET("/user/following")
    void getUserFollowing(@Query("access_token") String accessToken, @Query("user_id") String userId, @Query("start_id") String startId, Callback<List<User>> callback);

    @GET("/user/followers")
    void getUserFollowers(@Query("access_token") String accessToken, @Query("user_id") String userId, @Query("start_id") String startId, Callback<List<User>> callback);

    @GET("/user/following/ids?start_id=all")
    void getUserFollowingIds(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<List<String>> callback);

    @GET("/user/twitter/friends?start_id=all")
    void getUserTwitterFriends(@Query("access_token") String accessToken, Callback<List<User>> callback);

    /**
     * All four values are form fields, and any null one is omitted.
     */
    @FormUrlEncoded
    @POST("/device")
    void registerDevice(@Field("access_token") String accessToken, @Field("channel_id") String channelId, @Field("device_type") String deviceType, @Field("version") String version, Callback<Void> callback);

    /**
     * activity_id and topic_id may be null, which omits them. facebook_friend is always sent as
     * true or false.
     */
    @FormUrlEncoded
    @POST("/user/follow")
    void followUser(@Field("access_token") String accessToken, @Field("follow_user_id") String followUserId, @Field("activity_id") String activityId, @Field("topic_id") String topicId, @Field("facebook_friend") boolean isFacebookFriend, Callback<Void> callback);

    @DELETE("/user/follow")
    void unfollowUser(@Query("access_token") String accessToken, @Query("unfollow_user_id") String followUserId, @Query("activity_id") String activityId, Callback<Void> callback);

    /**
     * Deletes the account behind the token, which is sent as a query parameter.
     */
    @DELETE("/user")
    void deleteUser(@Query("access_token") String accessToken, Callback<Void> callback);

    /**
     * visible is bound from nonTeam. start_id and before_id page the stream, and either may be
     * null to leave it out. The next three stream calls follow the same scheme.
     */
    @GET("/stream/topic/fans?activity_type=STANDARD")
    void getTopicHangoutStream(@Query("access_token") String accessToken, @Query("stream_id") String streamId, @Query("visible") boolean nonTeam, @Query("start_id") String startId, @Query("before_id") String beforeId, Callback<List<Yapp>> callback);

    @GET("/stream/topic/friends?activity_type=STANDARD")
    void getTopicFriendsStream(@Query("access_token") String accessToken, @Query("stream_id") String streamId, @Query("visible") boolean nonTeam, @Query("start_id") String startId, @Query("before_id") String beforeId, Callback<List<Yapp>> callback);

    @GET("/stream/friends?activity_type=STANDARD")
    void getFriendsStream(@Query("access_token") String accessToken, @Query("start_id") String start, @Query("before_id") String beforeId, Callback<List<Yapp>> callback);

    @GET("/stream/user?activity_type=STANDARD")
    void getUserStream(@Query("access_token") String accessToken, @Query("user_id") String userId, @Query("visible") boolean nonTeam, @Query("start_id") String startId, @Query("before_id") String beforeId, Callback<List<Yapp>> callback);

    @GET("/user/listeners/topic/count")
    void getTopicListenerCounts(@Query("access_token") String accessToken, Callback<List<TopicListenerCount>> callback);

    /**
     * Returns a single Count for one topic, unlike getTopicListenerCounts above, which returns a
     * list of TopicListenerCount.
     */
    @GET("/user/topic/listeners/count")
    void getTopicListenerCount(@Query("access_token") String accessToken, @Query("topic_id") String topicId, Callback<Count> callback);

    @GET("/user/topic/listeners")
    void getTopicListeners(@Query("access_token") String accessToken, @Query("topic_id") String topicId, Callback<List<User>> callback);

    /**
     * The count is delivered as a String, not a number, through the service's converter. stream_id
     * is bound from topicId.
     */
    @GET("/stream/friends/count")
    void getFriendsStreamCount(@Query("access_token") String accessToken, @Query("stream_id") String topicId, Callback<String> callback);

    @GET("/stream/topic/friends/count")
    void getTopicFriendsStreamCount(@Query("access_token") String accessToken, @Query("stream_id") String topicId, Callback<String> callback);

    /**
     * The only call in this interface without an access token. Only topic_id and the interceptor's
     * lang and loc are sent.
     */
    @GET("/topic")
    void getTopic(@Query("topic_id") String topicId, Callback<Team> callback);

    /**
     * Shares GET /user with getUserByUsername and differs only in sending user_id instead of
     * user_name.
     */
    @GET("/user")
    void getUserById(@Query("access_token") String accessToken, @Query("user_id") String id, Callback<User> callback);

    @GET("/user/checkins")
    void getUserCheckIns(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<List<Event>> callback);

    @GET("/event/checkins/friends")
    void getEventFriendCheckIns(@Query("access_token") String accessToken, @Query("event_id") String eventId, Callback<List<User>> callback);

    @GET("/event/checkins/fans")
    void getEventFanCheckIns(@Query("access_token") String accessToken, @Query("event_id") String eventId, Callback<List<User>> callback);

    @GET("/event")
    void getEvent(@Query("access_token") String accessToken, @Query("event_id") String eventId, Callback<Event> callback);

    @GET("/user")
    void getUserByUsername(@Query("access_token") String accessToken, @Query("user_name") String userName, Callback<User> callback);

    /**
     * Both include flags are fixed to true in the path.
     */
    @GET("/user/notifications/interactions?include_follow_requests=true&include_share_and_tag=true")
    void getNotifications(@Query("access_token") String accessToken, @Query("user_id") String userId, Callback<List<Yapp>> callback);

    /**
     * isFan is sent as include_nonteam and is always present, as true or false.
     */
    @GET("/user/notifications/checkins")
    void getCheckInNotifications(@Query("access_token") String accessToken, @Query("user_id") String userId, @Query("include_nonteam") boolean isFan, Callback<List<Yapp>> callback);

    @GET("/yapp/conversation?activity_type=STANDARD")
    void getYappConversation(@Query("access_token") String accessToken, @Query("activity_id") String activityId, Callback<List<Yapp>> callback);

    /**
     * Every argument is a form field. Null strings are omitted, the two cc booleans are always
     * sent, and the attachment type enum is sent as its String.valueOf text. share_to_users and
     * tagged_users take one string each.
     */
    @FormUrlEncoded
    @POST("/yapp")
    void postYapp(@Field("access_token") String accessToken,
                  @Field("topic_id") String topicId,
                  @Field("user_id") String userId,
                  @Field("recipient_type") String recipientType,
                  @Field("cc_facebook") boolean ccFacebook,
                  @Field("cc_twitter") boolean ccTwitter,
                  @Field("body") String body,
                  @Field("in_reply_to_id") String inReplyToId,
                  @Field("in_ref_to_id") String inRefToId,
                  @Field("share_to_users") String shareUsers,
                  @Field("tagged_users") String taggedUsers,
                  @Field("attachment_url") String attachmentUrl,
                  @Field("attachment_type") YappAttachment.Type attachmentType,
                  Callback<Yapp> callback);

    /**
     * Parsed into an array of Team rather than a List.
     */
    @GET("/team/recommendations")
    void getTeamRecommendations(@Query("access_token") String accessToken, Callback<Team[]> callback);

    @GET("/yapp?activity_type=STANDARD")
    void getYapp(@Query("access_token") String access_token, @Query("activity_id") String activityId, Callback<Yapp> callback);

    @GET("/yapp/replies?activity_type=STANDARD")
    void getYappReplies(@Query("access_token") String access_token, @Query("activity_id") String activityId, Callback<List<Yapp>> callback);

    @FormUrlEncoded
    @POST("/yapp/highfive")
    void highfiveYapp(@Field("access_token") String access_token, @Field("activity_id") String activityId, Callback<Void> callback);

    /**
     * Removes a yapp by activity_id, with the token and the ID sent as query parameters.
     */
    @DELETE("/yapp")
    void deleteYapp(@Query("access_token") String access_token, @Query("activity_id") String activityId, Callback<Void> callback);

    /**
     * This call is not form-encoded: the service's converter serializes the MatchContactsRequest
     * body, while the token stays a query parameter.
     */
    @POST("/user/match-contacts")
    void getContactsOnSY(@Query("access_token") String accessToken, @Body MatchContactsRequest contacts, Callback<List<MatchedContactUser>> callback);

    /**
     * The three invite calls share this shape and differ only in path and target field. Each
     * response body is delivered as a String.
     */
    @FormUrlEncoded
    @POST("/user/text/invite")
    void inviteTextContacts(@Field("access_token") String access_token, @Field("target_numbers") String target_numbers, @Field("body") String body, Callback<String> callback);

    @FormUrlEncoded
    @POST("/user/email/invite")
    void inviteEmailContacts(@Field("access_token") String access_token, @Field("target_emails") String target_emails, @Field("body") String body, Callback<String> callback);

    @FormUrlEncoded
    @POST("/user/twitter/invite")
    void inviteTwitterContacts(@Field("access_token") String access_token, @Field("target_twitter_ids") String target_twitter_ids, @Field("body") String body, Callback<String> callback);

    @FormUrlEncoded
    @POST("/user/favorite")
    void addUserFavorite(@Field("access_token") String access_token, @Field("topic_id") String topicId, Callback<Void> callback);

    /**
     * Counterpart of addUserFavorite, with the token and topic_id sent as query parameters instead
     * of form fields.
     */
    @DELETE("/user/favorite")
    void removeUserFavorite(@Query("access_token") String access_token, @Query("topic_id") String topicId, Callback<Void> callback);

    /**
     * ccTwitter is always sent, while a null ccBody or topicId is left out.
     */
    @FormUrlEncoded
    @POST("/event/checkin")
    void checkIn(@Field("access_token") String access_token, @Field("event_id") String eventId, @Field("user_id") String userId, @Field("topic_id") String topicId, @Field("cc_twitter") boolean ccTwitter, @Field("cc_body") String ccBody, Callback<Void> callback);

    @FormUrlEncoded
    @POST("/send/verify-email")
    void resendVerifyEmail(@Field("access_token") String accessToken, @Field("user_id") String userId, Callback<Void> success);

    @FormUrlEncoded
    @POST("/user/phone")
    void setUserPhoneNumber(@Field("access_token") String accessToken, @Field("phone_number") String phoneNumber, @Field("country_code") String countryCode, Callback<Void> success);

    @FormUrlEncoded
    @POST("/user/phone/verify")
    void verifyPhoneNumber(@Field("access_token") String accessToken, @Field("sms_token") String smsToken, Callback<Void> success);

    /**
     * start_id=all is fixed in the path, and the results use MatchedContactUser, the same model
     * that getContactsOnSY returns.
     */
    @GET("/user/facebook/friends?start_id=all")
    void getUserFacebookFriends(@Query("access_token") String accessToken, Callback<List<MatchedContactUser>> success);
}
