/*
 * Serializable message object that describes an app event. id holds one of the SYAPPEVENT_* codes,
 * tag carries an optional payload of any type, and typeId holds an extra integer.
 */
package com.ixretro.core;

import java.io.Serializable;

public class SYAppEvent implements Serializable {

	private static final long serialVersionUID = -9097430330190489003L;
	public static final String SYAPPEVENT = "syAppEvent";

	public static final int SYAPPEVENT_NOTIFICATIONS_UPDATED = 0;
    public static final int SYAPPEVENT_NOTIFICATIONS_READ = 1;
	public static final int SYAPPEVENT_EVENTS_LOADED = 2;
	public static final int SYAPPEVENT_ACTIVITIES_UPDATED = 3;
    public static final int SYAPPEVENT_DATA_SERVICE_CREATED = 4;
    public static final int SYAPPEVENT_DATA_SERVICE_RESULT = 5;
    public static final int SYAPPEVENT_FRIENDS_ACTIVITIES_UPDATED = 6;
    public static final int SYAPPEVENT_EVENTS_REFRESHING = 7;
    public static final int SYAPPEVENT_USER_MODIFIED = 8;
    public static final int SYAPPEVENT_CHECK_INS_UPDATED = 9;

	/**
	 * Expected to be one of the SYAPPEVENT_* constants; it is 0 when the no-argument constructor
	 * is used.
	 */
	private int id;
    /**
     * Set only by the three-argument constructor or by setTypeId; otherwise it is 0.
     */
    private int typeId;
	/**
	 * Readers must cast this according to id. Because the class is Serializable, serializing the
	 * event throws NotSerializableException if the tag's object is not serializable.
	 */
	private Object tag;

	public SYAppEvent() {
	    
	}
	
	public SYAppEvent(int id) {
        this.id = id;
	    
	}
	
	public SYAppEvent(int id, Object tag) {
        this.id = id;
	    this.tag = tag;
	}

    public SYAppEvent(int id, Object tag, int typeId) {
        this.id = id;
        this.tag = tag;
        this.typeId = typeId;
    }

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

}
