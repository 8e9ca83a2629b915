/*
 * Models one media attachment of a yapp as read from JSON. Jackson fills the fields through the
 * setters and turns the type and service strings into enum constants through each enum's
 * getByValue, writing them back out through toString. The boolean helpers only test those two enum
 * fields. Yapp.isDoppelganger uses isEmbeddableVideo, getMedia_url and the object's original URL
 * to match attachments.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Attachment of a yapp: a photo, link or video, with the service it comes from.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class YappAttachment implements Serializable {
  private static final long serialVersionUID = 8248354803305193992L;

  // Matching in getByValue is exact and case-sensitive, so "Photo", a null value or an unlisted
  // string gives null instead of an error; the type field is then null and every check against it
  // is false.
  public enum Type {
    PHOTO("photo"),
    LINK("link"),
    VIDEO("video"),
    SY_VIDEO("sy_video");

    private String mSerializedValue;

    Type(String value) {
      mSerializedValue = value;
    }

    @JsonCreator
    public static Type getByValue(String value) {
      Type rv = null;
      for(Type eachType : Type.values()) {
        if(eachType.mSerializedValue.equals(value)) {
          rv = eachType;
          break;
        }
      }
      return rv;
    }

    @Override
    @JsonValue
    public String toString() {
      return mSerializedValue;
    }

  }

  // SY serializes as uppercase "SY", unlike the lowercase others, so a payload sending "sy"
  // matches no constant.
  public enum Service {
    YOUTUBE("youtube"),
    VINE("vine"),
    INSTAGRAM("instagram"),
    SY("SY");

    private String mSerializedValue;

    Service(String value) {
      mSerializedValue = value;
    }

    @JsonCreator
    public static Service getByValue(String value) {
      Service rv = null;
      for(Service eachService : Service.values()) {
        if(eachService.mSerializedValue.equals(value)) {
          rv = eachService;
          break;
        }
      }
      return rv;
    }

    @Override
    @JsonValue
    public String toString() {
      return mSerializedValue;
    }

  }

  private SYAttachmentObject object;
  private Type type;
  private Service service;
  private String media_url;
  private String url;

  public SYAttachmentObject getObject() { return object; }
  public void setObject(SYAttachmentObject object) { this.object = object; }
  public Type getType() { return type; }
  public void setType(Type type) { this.type = type; }
  public Service getService() { return service; }
  public void setService(Service service) { this.service = service; }
  public String getMedia_url() { return media_url; }
  public void setMedia_url(String media_url) { this.media_url = media_url; }
  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url; }

  // Returns if the type is a video to embed
  public boolean isEmbeddableVideo() {
    // This tests type, not service, so a VIDEO from any service counts, and a null type returns
    // false.
    return type == Type.VIDEO || type == Type.SY_VIDEO;
  }

  public boolean isYouTube() {
    return service == Service.YOUTUBE;
  }

  public boolean isVine() {
    return service == Service.VINE;
  }

  public boolean isInstagram() {
    return service == Service.INSTAGRAM;
  }

  public boolean isSyVideo() {
    // This checks only the service; an attachment can have type SY_VIDEO with another service, or
    // service SY with type PHOTO.
    return service == Service.SY;
  }

}
