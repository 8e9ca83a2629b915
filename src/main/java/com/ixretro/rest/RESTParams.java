/*
 * Query parameter names used by UrlBuilder. Each is written as "key=value", so changing a value
 * here changes the parameter name that every request sends.
 */
package com.ixretro.rest;

public class RESTParams {

	public static final String ACCESS_TOKEN = "access_token";
	public static final String LANGUAGE = "lang";
	public static final String LOCATION = "loc";
	
	public static final String TOPIC_ID = "topic_id";

	public static final String INCLUDE_NONTEAM = "include_nonteam";

	//long poll
	public static final String EVENT_ID = "event_id";
	public static final String USER_ID = "user_id";
	public static final String STREAM_ID = "stream_id";
	public static final String TYPE = "stream_type";
	public static final String VISIBLE = "visible";



	
}
