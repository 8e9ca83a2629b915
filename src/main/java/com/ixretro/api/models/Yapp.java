package com.ixretro.api.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Class representing Yapps. The same Yapp class is used both for posted Yapps and incoming notifications.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Yapp implements Serializable {
  // Bump this whenever the serialized fields change, or yapps serialized by an older build fail to
  // deserialize.
  private static final long serialVersionUID = -4022465876188572952L;

  // Placeholder id for a yapp shown locally before the server assigns one. equals, isDoppelganger
  // and the hash depend on this exact text.
  public static final String OPTIMISTIC_YAPP_ID = "Optimistic";

  // Yapp types
  public static final String HIGHFIVE_TYPE = "highfive";
  public static final String FOLLOW_TYPE = "follow";
  public static final String CHECKIN_TYPE = "checkin";
  public static final String CHECKIN_NONTEAM_TYPE = "checkin_nonteam";
  public static final String MENTION_TYPE = "mention";
  public static final String REPLY_TYPE = "reply";
  public static final String TAG_TYPE = "tag";
  public static final String SHARE_TYPE = "share";
  public static final String BROADCAST_TYPE = "broadcast";
  public static final String GAMEON_TYPE = "gameon";
  public static final String EVENT_START_TYPE = "eventstart";
  public static final String FOLLOW_REQUEST_TYPE = "follow_request";
  public static final String FOLLOW_REQUEST_APPROVED_TYPE = "follow_request_approved";

  // Yapp recipient types
  public static final String PUBLIC_RECIPIENT = "PUBLIC";
  public static final String FOLLOWERS_RECIPIENT = "FOLLOWERS";

  private String id;
  private String stream_key; // The targeted stream
  private String type;
  private String timestamp;

  private YappObject object;

  private String in_reply_to_id;  // This is used to arrange Yapps in chains

  private String timeSince;
  private boolean notification;

  // Marks a yapp to be added to the top of the stream
  private boolean newFlag;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getStream_key() { return stream_key; }
  public void setStream_key(String stream_key) { this.stream_key = stream_key; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getTimestamp() { return timestamp; }
  public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
  public YappObject getObject() { return object; }
  public void setObject(YappObject object) { this.object = object; }
  public void setTimeSince(String timeSince) { this.timeSince = timeSince; }
  public String getIn_reply_to_id() {
    return in_reply_to_id;
  }
  public void setIn_reply_to_id(String in_reply_to_id) {
    this.in_reply_to_id = in_reply_to_id;
  }
  public boolean isNotification() {
    return notification;
  }
  public void setNotification(boolean notification) {
    this.notification = notification;
  }
  public boolean isNewFlag() {
    return newFlag;
  }
  public void setNewFlag(boolean newFlag) {
    this.newFlag = newFlag;
  }

  /**
   * We don't care if the yapp objects are equivalent, just if the ids are the same
   * Note the ids could be null in the case where we are doing optimistic actions
   * @param obj comparison object
   * @return if they are the same yapp
   */
  @Override
  public boolean equals(Object obj) {
    // Ids decide equality; the contents are never compared.
    boolean rv = true;

    if(obj == null || !(obj instanceof Yapp)) {
      rv = false;
    } else if(this == obj){
      rv = true;
    } else {
      Yapp otherYapp = (Yapp)obj;
      // An optimistic yapp never equals another yapp
      if("Optimistic".equals(id) || "Optimistic".equals(otherYapp.getId())) {
        rv = false;
      } else if(id != null && id.equals(otherYapp.getId())) {
        rv = true;
      } else {
        rv = false;
      }
    }

    return rv;
  }

  /**
   * Used to compare two yapps to see if they are very similar, e.g. an optimistic yapp and the copy of it
   * sent back by the server
   * @param otherYapp yapp to compare to
   * @return if they are duplicates
   */
  public boolean isDoppelganger(Yapp otherYapp) {
    boolean rv = false;

    if(otherYapp != null) {
      // If either side is optimistic, its id says nothing, so match on author and trimmed body
      // instead. Two real ids fall through to a plain id comparison.
      if("Optimistic".equals(id) || "Optimistic".equals(otherYapp.getId())) {
        if(object != null && otherYapp.getObject() != null
            && object.getUser() != null && otherYapp.getObject().getUser() != null
            && object.getUser().getId() != null
            && object.getUser().getId().equals(otherYapp.getObject().getUser().getId())
            && object.getBody_raw() != null && otherYapp.getObject().getBody_raw() != null
            && object.getBody_raw().trim().equals(otherYapp.getObject().getBody_raw().trim())) {
          // A non-empty matching body, or no attachments at all, is enough
          if(object.getBody_raw().trim().length() > 0 || ((object.getAttachments() == null
              || object.getAttachments().length == 0)
              && (otherYapp.getObject().getAttachments() == null
              || otherYapp.getObject().getAttachments().length == 0))) {
            rv = true;
          } else {
            // With an empty body, compare the first attachments
            if(object.getAttachments() != null && otherYapp.getObject().getAttachments() != null
                && object.getAttachments().length > 0 && otherYapp.getObject().getAttachments().length > 0) {
              YappAttachment selfAttachment = object.getAttachments()[0];
              YappAttachment otherAttachment = otherYapp.getObject().getAttachments()[0];

              // The types are enum constants, so == is an identity comparison. A null type on both
              // sides also passes.
              if(selfAttachment.getType() == otherAttachment.getType()) {
                if(selfAttachment.getType() == YappAttachment.Type.PHOTO &&
                    selfAttachment.getObject() != null && otherAttachment.getObject() != null
                    && selfAttachment.getObject().getOriginal_url() != null) {
                  String selfUrl = selfAttachment.getObject().getOriginal_url();
                  String otherUrl = otherAttachment.getObject().getOriginal_url();
                  if(selfUrl.equals(otherUrl)) {
                    rv = true;
                  }
                }
                if(selfAttachment.isEmbeddableVideo() && selfAttachment.getMedia_url() != null &&
                    selfAttachment.getMedia_url().equals(otherAttachment.getMedia_url())) {
                  rv = true;
                }
              }
            }
          }
        }
      } else if(id != null && id.equals(otherYapp.getId())) {
        rv = true;
      }
    }

    return rv;
  }

  public static long convertTimestamp(String timestamp) {
    // Expects text like "Jan 05, 2014 03:07:09 PM", read as UTC in a 12-hour format. Locale.US
    // keeps the month names and AM/PM English whatever the device locale is.
    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Any text that fails to parse, including null, yields 0, the epoch. Such yapps sort before
    // every parsed one.
    long rv = 0;
    try {
      Date date = format.parse(timestamp);
      rv = date.getTime();
    } catch(Exception e) {
    }
    return rv;
  }

  /**
   * Find if this yapp's timestamp comes before the passed yapp's timestamp
   * @param otherYapp  yapp to compare to
   * @return if this yapp is before the input yapp
   */
  public boolean isBefore(Yapp otherYapp) {
    boolean rv = false;

    if(otherYapp != null) {
      // Unparseable timestamps on both sides become 0 and 0, so neither yapp counts as before the
      // other.
      rv = convertTimestamp(getTimestamp()) < convertTimestamp(otherYapp.getTimestamp());
    }

    return rv;
  }

  public long getTimeSinceLong() {
    long rv = 0;

    // convertTimestamp already swallows parse errors, so this catch only sees errors raised
    // outside the parse.
    try {
      rv = convertTimestamp(getTimestamp());
    } catch(Exception e) {
      e.printStackTrace();
    }

    return rv;
  }

  @Override
  public int hashCode() {
    // Hashes the id alone, so two yapps that are equal by id hash the same whatever their bodies.
    int rv;
    if(object != null) {
      rv = (id != null ? id.hashCode() : 0) * 31;
    } else {
      // With no object the hash uses id alone, scaled by 31; a null id gives 0.
      rv = (id != null ? id.hashCode() : 0) * 31;
    }
    return rv;
  }

  public boolean hasHighfive(User user) {
    boolean rv = false;

    // Calls getObject() without a null check, so a yapp that has no object throws here when a user
    // is passed.
    if(user != null && getObject().getHighfives() != null && getObject().getHighfives().length > 0) {
      for(User eachHighfive : getObject().getHighfives()) {
        // Relies on User.equals to decide which highfiving user is the same person.
        if(user.equals(eachHighfive)) {
          rv = true;
          break;
        }
      }
    }

    return rv;
  }
}
