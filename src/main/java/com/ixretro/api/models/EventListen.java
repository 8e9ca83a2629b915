/*
 * Pairs a user id and an event id with a creation date, an opt-in flag and an embedded Event.
 * Every setter returns this, so one can be built in a single chain such as new
 * EventListen().setUser_id(u).setEvent_id(e).setOpt_in(true).
 */
package com.ixretro.api.models;

import java.io.Serializable;
import java.util.Date;

public class EventListen implements Serializable {

  private String user_id;
  private String event_id;
  private Date created;
  private boolean opt_in;
  private Event event;

  /**
   * Getters and setters
   */
  public String getUser_id() {
    return user_id;
  }

  public EventListen setUser_id(String user_id) {
    this.user_id = user_id;
    return this;
  }

  public String getEvent_id() {
    return event_id;
  }

  public EventListen setEvent_id(String event_id) {
    this.event_id = event_id;
    return this;
  }

  public Date getCreated() {
    return created;
  }

  public EventListen setCreated(Date created) {
    this.created = created;
    return this;
  }

  public boolean isOpt_in() {
    return opt_in;
  }

  public EventListen setOpt_in(boolean opt_in) {
    this.opt_in = opt_in;
    return this;
  }

  public Event getEvent() {
    return event;
  }

  public EventListen setEvent(Event event) {
    this.event = event;
    return this;
  }
}
