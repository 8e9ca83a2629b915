/*
 * Holds the parameters of one stream request: user, stream type and id, paging ids, visibility and
 * search text. Values are set only in the constructors and read back through getters.
 */
package com.ixretro.requests;

public class StreamRequestObject {

	private String userId;
	private String streamType;
	private String streamId;
	private String beforeId;
	private String startId;
	private boolean visible;
	private String searchQuery;

	/**
	 * Short form for plain paging: beforeId and searchQuery stay null and visible stays false.
	 */
	public StreamRequestObject(String userId, String streamType, String streamId, String startId) {
		this.userId = userId;
		this.streamType = streamType;
		this.streamId = streamId;
		this.startId = startId;
	}

	/**
	 * Full form. Any argument may be null, and nothing here checks the values.
	 */
	public StreamRequestObject(String userId, String streamType, String streamId, String beforeId,
							   String startId, boolean visible, String query) {
		this.userId = userId;
		this.streamType = streamType;
		this.streamId = streamId;
		this.beforeId = beforeId;
		this.startId = startId;
		this.visible = visible;
		this.searchQuery = query;
	}
		
	public String getUserId() {
		return userId;
	}


	public String getStreamType() {
		return streamType;
	}


	public String getStreamId() {
		return streamId;
	}

	public String getBeforeId() {
		return beforeId;
	}
	
	public String getStartId() {
		return startId;
	}


	public boolean isVisible() {
		return visible;
	}


	public String getSearchQuery() {
		return searchQuery;
	}
}
