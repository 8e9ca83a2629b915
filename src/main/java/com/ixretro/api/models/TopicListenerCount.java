package com.ixretro.api.models;

/**
 * Model to represent a topic id and a count of listeners.
 * Note: the equals method only cares about the topic id.
 */
public class TopicListenerCount {

	private String topicId;
	private int listenerCount;

    public String getTopicId() {
        return topicId;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public TopicListenerCount setTopicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

	public int getListenerCount() {
		return listenerCount;
	}

    public TopicListenerCount setListenerCount(int listenerCount) {
        this.listenerCount = listenerCount;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TopicListenerCount that = (TopicListenerCount) o;
		// Only care about the topic id.

        if (!topicId.equals(that.topicId)) return false;

        return true;
    }

	@Override
	public int hashCode() {
		// Throws when topicId is null, and so does equals; set the id before putting the object in
		// a hash based collection.
		return topicId.hashCode();
	}
}
