/*
 * Holds the content of one yapp as deserialized by Jackson: its author, body variants,
 * attachments, counts, the user it replies to, a summary of the referenced yapp and an embedded
 * activity Yapp. It has no logic of its own. Yapp reads the user id, body_raw and attachments in
 * isDoppelganger, and the highfives array in hasHighfive. Keys missing from the JSON stay null, or
 * 0 for the two counts, and unknown keys are ignored.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The "object" part of a Yapp: the written content, its author, attachments and references.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class YappObject implements Serializable {
  private static final long serialVersionUID = 3248354803305093992L;

  private User user;
  private String body;
  private String body_clean;
  // Yapp.isDoppelganger compares this trimmed, so bodies that differ only in outer whitespace
  // still match; if the trimmed body is empty, it compares the first attachments instead.
  private String body_raw;
  private String timestamp;
  // May be null when the key is absent; Yapp.hasHighfive checks for null and empty before it
  // scans, and compares users with User.equals.
  private User[] highfives;
  private Team topic;
  private User target_user;
  private User in_reply_to_user;
  private String in_reply_to_id;
  private YappAttachment[] attachments;
  private String[] mentioned_ids;
  private Event event;
  private String recipient_type;
  // A whole Yapp nests inside this object, so Java serialization of the graph needs User, Team,
  // Event and YappSummary to be Serializable as well.
  private Yapp activity;
  private YappSummary in_ref_to_yapp; // Summary of the referenced yapp
  // These counts are kept apart from the arrays, so highfive_count need not equal
  // highfives.length.
  private int reply_count;
  private int highfive_count;

  public User getUser() { return user; }
  public void setUser(User user) { this.user = user; }
  public String getBody() { return body; }
  public void setBody(String body) { this.body = body; }
  public String getBody_clean() { return body_clean; }
  public void setBody_clean(String body_clean) { this.body_clean = body_clean; }
  public String getTimestamp() { return timestamp; }
  public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
  public User[] getHighfives() { return highfives; }
  public void setHighfives(User[] highfives) { this.highfives = highfives; }
  public Team getTopic() { return topic; }
  public void setTopic(Team topic) { this.topic = topic; }
  public User getIn_reply_to_user() { return in_reply_to_user; }
  public void setIn_reply_to_user(User in_reply_to_user) { this.in_reply_to_user = in_reply_to_user; }
  public String getIn_reply_to_id() { return in_reply_to_id; }
  public void setIn_reply_to_id(String in_reply_to_id) { this.in_reply_to_id = in_reply_to_id; }
  public YappSummary getIn_ref_to_yapp() { return in_ref_to_yapp; }
  public void setIn_ref_to_yapp(YappSummary in_ref_to_yapp) { this.in_ref_to_yapp = in_ref_to_yapp; }
  public Event getEvent() { return event; }
  public void setEvent(Event event) { this.event = event; }
  public User getTarget_user() { return target_user; }
  public void setTarget_user(User target_user) { this.target_user = target_user; }
  // Returns the stored array itself, so a caller's changes to it show up in this object.
  public YappAttachment[] getAttachments() { return attachments; }
  public void setAttachments(YappAttachment[] attachments) { this.attachments = attachments; }
  public String[] getMentioned_ids() { return mentioned_ids; }
  public void setMentioned_ids(String[] mentioned_ids) { this.mentioned_ids = mentioned_ids; }
  public String getRecipient_type() { return recipient_type; }
  public void setRecipient_type(String recipient_type) { this.recipient_type = recipient_type; }
  public Yapp getActivity() { return activity; }
  public void setActivity(Yapp activity) { this.activity = activity; }
  public String getBody_raw() { return body_raw; }
  public void setBody_raw(String body_raw) { this.body_raw = body_raw; }
  public int getHighfive_count() { return highfive_count; }
  public void setHighfive_count(int highfive_count) { this.highfive_count = highfive_count; }
  public int getReply_count() { return reply_count; }
  public void setReply_count(int reply_count) { this.reply_count = reply_count; }

}
