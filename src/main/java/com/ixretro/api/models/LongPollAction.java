/*
 * Holds one long-poll message: an action_type string plus a Yapp activity and an EventPlayByPlay
 * payload, with unknown JSON fields ignored.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * LongPollAction is a general container for the long-poll response from the action end point.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LongPollAction implements Serializable {

  /**
   * These are the named action_type values. Nothing in this class checks action_type against them
   * or ties the activity or eventpbp field to any given type.
   */
  public static final String HEARTBEAT = "heartbeat";
  public static final String YAPP_POSTED = "yapp-posted";
  public static final String RESET = "reset";
  public static final String EVENT_PLAY_BY_PLAY = "event-pbp";

  private String action_type;
  private Yapp activity;
  private EventPlayByPlay eventpbp;

  /**
   * Getter and Setters
   */
  public String getAction_type() {
    return action_type;
  }

  public void setAction_type(String action_type) {
    this.action_type = action_type;
  }

  public Yapp getActivity() {
    return activity;
  }

  public void setActivity(Yapp activity) {
    this.activity = activity;
  }

  public EventPlayByPlay getEventpbp() {
    return eventpbp;
  }

  public void setEventpbp(EventPlayByPlay eventpbp) {
    this.eventpbp = eventpbp;
  }
}
