/*
 * Records, per topic, the ids of the last activity and last friend activity the user read, plus a
 * flag for showing badge tips. It is serialized by Jackson and Java serialization. Equality and
 * hashing use topicId when present and fall back to object identity otherwise.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SYTopicHistory implements Serializable {
	/**
	 * Keep this fixed so that stored serialized histories still load after the class changes.
	 */
	private static final long serialVersionUID = -909743033345979003L;

	private String topicId;
	private String lastReadActivityId;
	private String lastReadFriendActivityId;
	private boolean shouldDisplayHangoutBadgeTips;

	public SYTopicHistory() {
		super();
	}

	/**
	 * Only topicId and the friend-activity id are set here. lastReadActivityId stays null and the
	 * badge-tips flag stays false.
	 */
	public SYTopicHistory(String inTopicId, String favoriteFriendActivitiesLastReadId) {
		super();
		this.topicId = inTopicId;
		this.lastReadFriendActivityId = favoriteFriendActivitiesLastReadId;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getLastReadActivityId() {
		return lastReadActivityId;
	}

	public void setLastReadActivityId(String lastReadActivityId) {
		this.lastReadActivityId = lastReadActivityId;
	}

	public String getLastReadFriendActivityId() {
		return lastReadFriendActivityId;
	}

	public void setLastReadFriendActivityId(String lastReadFriendActivityId) {
		this.lastReadFriendActivityId = lastReadFriendActivityId;
	}

	public boolean isShouldDisplayHangoutBadgeTips() {
		return shouldDisplayHangoutBadgeTips;
	}

	public void setShouldDisplayHangoutBadgeTips(boolean shouldDisplayHangoutBadgeTips) {
		this.shouldDisplayHangoutBadgeTips = shouldDisplayHangoutBadgeTips;
	}

	@Override
	public boolean equals(Object o) {
		// A non SYTopicHistory argument is never equal; a null topicId on the argument falls
		// back to identity.
		if (!(o instanceof SYTopicHistory)) {
			return false;
		}
		SYTopicHistory topicHistory = (SYTopicHistory) o;
		// hashCode follows the same rule, so equal histories hash alike in hash based
		// collections.
		return topicHistory.getTopicId() != null && topicHistory.getTopicId().equals(topicId) ? true : super.equals(o);
	}

	@Override
	public int hashCode() {
		// When topicId is null, the identity hash is used. Two histories with null ids hash
		// differently and so fall to identity equality.
		return topicId != null ? topicId.hashCode() : super.hashCode();
	}

}
