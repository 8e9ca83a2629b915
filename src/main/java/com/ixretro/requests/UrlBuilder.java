/*
 * Builds REST query URLs as plain strings for the long-poll stream and the event lists. Every URL
 * starts from getBaseUrlWithAccessToken, which writes the access token and locale first and picks
 * '?' for whichever parameter opens the query. Later parameters are joined with '&' and skipped
 * when their value is null. Values are appended as given, without encoding.
 */
package com.ixretro.requests;

import android.support.annotation.Nullable;

import com.ixretro.core.UserState;
import com.ixretro.rest.RESTConstants;
import com.ixretro.rest.RESTParams;

import java.util.Locale;

public class UrlBuilder {

	private static void appendIfValid(StringBuilder url, String mappingKey, String mappingValue) {
		appendIfValid(url, mappingKey, mappingValue, '&');
	}

	/**
	 * If the builder, key or value is null, nothing is appended. An empty string still yields
	 * "key=".
	 */
	private static void appendIfValid(StringBuilder url, String mappingKey, String mappingValue, char joinVal) {
		if (url == null || mappingKey == null || mappingValue == null) return;

		url.append(String.format("%s%s=%s", joinVal, mappingKey, mappingValue));
	}


	public static void appendLocaleParams(StringBuilder stringBuilder) { appendLocaleParams(stringBuilder, '&'); }

	/**
	 * Only the language uses joinVal; the country always follows with '&'. The query must
	 * therefore already be opened, or be opened by this language parameter.
	 */
	public static void appendLocaleParams(StringBuilder stringBuilder, char joinVal) {
		Locale defaultLocale = Locale.getDefault();
		appendIfValid(stringBuilder, RESTParams.LANGUAGE, defaultLocale.getLanguage(), joinVal);
		appendIfValid(stringBuilder, RESTParams.LOCATION, defaultLocale.getCountry());
	}

	/**
	 * Token "abc" and locale en_US give base?access_token=abc&lang=en&loc=US. With no token, the
	 * language opens the query: base?lang=en&loc=US.
	 */
	public static StringBuilder getBaseUrlWithAccessToken(String baseUrl) {
		StringBuilder stringBuilder = new StringBuilder(baseUrl);

		String accessToken = UserState.getAccessToken();
		if (accessToken != null) {
			appendIfValid(stringBuilder, RESTParams.ACCESS_TOKEN, accessToken, '?');
		}

		//append locale; it starts the query string when there is no access token
		UrlBuilder.appendLocaleParams(stringBuilder, accessToken != null ? '&' : '?');

		return stringBuilder;
	}



	/**
	 * Unknown and null stream types fall through to "hangout". The user stream maps to "", which
	 * is not null, so stream_type is still sent with an empty value. After the base, parameters
	 * come in this order: event, stream id, type, user.
	 */
	public static String getStreamUrl(String userId, String streamType, String streamId, @Nullable String eventId) {
		StringBuilder stringBuilder = UrlBuilder.getBaseUrlWithAccessToken(RESTConstants.URI_TOPIC_STREAM_LP);

		String type;
		
		if (RESTConstants.TOPIC_FRIEND_STREAM_TYPE.equals(streamType)) {
			type = "friends";
		} else if (RESTConstants.FRIEND_STREAM_TYPE.equals(streamType)) {
			type = "friends";
		} else if (RESTConstants.REPLY_STREAM_TYPE.equals(streamType)) {
			type = "replies";
		} else if (RESTConstants.FAVORITE_STREAM_TYPE.equals(streamType)) {
			type = "hangout";
		} else if (RESTConstants.FAVORITE_FRIEND_STREAM_TYPE.equals(streamType)) {
			type = "hangout";
		} else if (RESTConstants.USER_STREAM_TYPE.equals(streamType)) {
			type = "";
		} else if (RESTConstants.TOPIC_PHOTO_STREAM_TYPE.equals(streamType)) {
			type = "photos";
		} else {
			type = "hangout";
		}

		appendIfValid(stringBuilder, RESTParams.EVENT_ID, eventId);

		appendIfValid(stringBuilder, RESTParams.STREAM_ID, streamId);
		appendIfValid(stringBuilder, RESTParams.TYPE, type);

		appendIfValid(stringBuilder, RESTParams.USER_ID, userId);

		return stringBuilder.toString();
	}

	/** gets URL to events
	 *
	 * @param active : if true, will show active events, else gets upcoming events
	 * @param topicId: topic id to filter events by
	 */
	public static String getEventsUrl(boolean active, String topicId){

		// The active list ignores topicId when choosing the path, but still gets topic_id when it
		// is non-null. The upcoming path is used only when a topic is given. For example,
		// active=false with topicId=null gives the plain events path plus include_nonteam=true.
		StringBuilder stringBuilder;
		if (active) {
			stringBuilder = UrlBuilder.getBaseUrlWithAccessToken(RESTConstants.URI_EVENTS_UPDATE);
		} else {
			if (topicId != null) {
				// filtered list of upcoming events
				stringBuilder = UrlBuilder.getBaseUrlWithAccessToken(RESTConstants.URI_EVENTS_UPCOMING);
			} else {
				stringBuilder = UrlBuilder.getBaseUrlWithAccessToken(RESTConstants.URI_EVENTS);
			}
		}
		appendIfValid(stringBuilder, RESTParams.TOPIC_ID, topicId);
		appendIfValid(stringBuilder, RESTParams.INCLUDE_NONTEAM, "true");
		return stringBuilder.toString();
	}
}
