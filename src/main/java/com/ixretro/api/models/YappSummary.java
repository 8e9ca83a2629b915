/*
 * Holds the short form of a referenced yapp as Jackson maps it from JSON: its id, author, text and
 * an optional attachment thumbnail URL. Each field maps to the JSON key of the same name through
 * its getter and setter, and unknown keys are ignored.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Short form of a referenced yapp (e.g. the one a share points at): author, text and an optional
 * attachment thumbnail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YappSummary implements Serializable {

    private static final long serialVersionUID = -6052938331652127364L;

    private String id;
    /**
     * A full User, so this summary can be Serializable only because User is too.
     */
    private User user;
    private String body;
    private String attachment_thumb_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAttachment_thumb_url() {
        return attachment_thumb_url;
    }

    public void setAttachment_thumb_url(String attachment_thumb_url) {
        this.attachment_thumb_url = attachment_thumb_url;
    }
}
