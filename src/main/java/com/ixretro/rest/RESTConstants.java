/*
 * Holds the strings that request building and the long-poll service share: caller-side stream type
 * names, the stream_type values sent to the server, and endpoint paths built on the
 * ServiceEndpoints base URIs.
 */
package com.ixretro.rest;

import com.ixretro.api.constants.ServiceEndpoints;

public class RESTConstants {

	public static final String YAPP_ACTIVITY_TYPE = "yapp";

	// stream types
	public static final String TOPIC_FRIEND_STREAM_TYPE = "topic_friend_stream";
	/**
	 * Types with no branch in UrlBuilder.getStreamUrl, such as this one, are sent as hangout.
	 */
	public static final String TOPIC_FAN_STREAM_TYPE = "topic_fan_stream";
	public static final String TOPIC_PHOTO_STREAM_TYPE = "topic_photo_stream";
	public static final String FRIEND_STREAM_TYPE = "friend_stream";
	public static final String REPLY_STREAM_TYPE = "reply_stream";
	public static final String USER_STREAM_TYPE = "user_yapp_stream";
	public static final String FAVORITE_STREAM_TYPE = "favorite_stream";
	public static final String FAVORITE_FRIEND_STREAM_TYPE = "favorite_friend_stream";
	public static final String SEARCH_STREAM_TYPE = "search_yapp_stream";
	public static final String GLOBAL_STREAM_ID = "global";

	//long poll types
	public static final String HANGOUT_LONG_POLL_TYPE = "hangout";
	/**
	 * These match the literals getStreamUrl writes; both friend streams, for example, send
	 * "friends".
	 */
	public static final String PHOTOS_LONG_POLL_TYPE = "photos";
	public static final String FOLLOWING_LONG_POLL_TYPE = "friends";
	public static final String REPLIES_LONG_POLL_TYPE = "replies";

	//urls
	public static final String URI_TOPIC_STREAM_LP = ServiceEndpoints.URI_STREAM_BASE_V3 + "/listen";
	public static final String URI_AVATAR_ORIGINAL = ServiceEndpoints.URI_BASE_V3 + "/user/avatar/original";
	/**
	 * getEventsUrl picks the active, topic-filtered upcoming, or this unfiltered path.
	 */
	public static final String URI_EVENTS = ServiceEndpoints.URI_BASE_V3 + "/events";
	public static final String URI_EVENTS_UPDATE = ServiceEndpoints.URI_BASE_V3 + "/events/active";
	public static final String URI_EVENTS_UPCOMING = ServiceEndpoints.URI_BASE_V3 + "/events/upcoming";

}
