/*
 * Loads the event list over REST, building the URL with UrlBuilder.getEventsUrl and decoding the
 * response straight into Event[]. RoboSpice caches the result under the key from createCacheKey.
 */
package com.ixretro.requests;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;
import com.ixretro.api.models.Event;
import com.ixretro.utils.LogUtils;

public class EventsRequest extends SpringAndroidSpiceRequest<Event[]> {

	private String topicId;
	private boolean active;
	
	public EventsRequest(boolean active, String topicId) {
		super(Event[].class);
		// A retry count of zero with zero delay means a failed load goes to the caller at once and
		// is not repeated.
		setRetryPolicy(new RetryPolicy()
		{

			@Override
			public int getRetryCount()
			{
				return 0;
			}

			@Override
			public void retry( SpiceException e )
			{

			}

			@Override
			public long getDelayBeforeRetry()
			{
				return 0;
			}
		});
		this.active = active;
		this.topicId = topicId;
	}

	@Override
	public Event[] loadDataFromNetwork() throws Exception {
		String url = UrlBuilder.getEventsUrl(active, topicId);
		// The access token value is replaced with *** so the token is not written to the log.
		LogUtils.i("StreamRequest", "Stream URL:" + url.replaceAll("access_token=[^&]*", "access_token=***"));
		return getRestTemplate().getForObject(url, Event[].class);
	}

	/**
	 * Topic and flag are both in the key, so topic "7" gives "Events(7)true" and "Events(7)false"
	 * as separate entries. A null topic prints as "null".
	 */
	public String createCacheKey() {
		return "Events(" + this.topicId + ")" + active;
	}
}
