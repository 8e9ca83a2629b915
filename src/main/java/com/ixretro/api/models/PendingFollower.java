/*
 * Describes one follow request as Jackson reads it, with two enums that map to lowercase JSON
 * strings. The setters keep the snake_case JSON names while several getters use camelCase, so it
 * is the setter names that bind incoming keys.
 */
package com.ixretro.api.models;

import java.io.Serializable;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * PendingFollower relates to the follow request API
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PendingFollower implements Serializable {

    public enum Status {
        PENDING, APPROVED, DENIED;

        @JsonValue
        @Override
        public String toString() {
            // Lowercasing with Locale.US gives the same output under every default locale, so
            // PENDING is always written as "pending"; a Turkish default locale would otherwise
            // change the letter i.
            return name().toLowerCase(Locale.US);
        }

        /**
         * Jackson parses incoming strings through this method. The match is exact and
         * case-sensitive, so "denied" gives DENIED, but "DENIED", an unknown value or null gives
         * null instead of an error.
         */
        @JsonCreator
        public static Status getByValue(String value) {
            for (Status status : Status.values()) {
                if(status.toString().equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum Type {
        PENDING_FROM_USER, PENDING_TO_USER;

        @JsonValue
        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }

        /**
         * The same lookup for Type: "pending_to_user" gives PENDING_TO_USER, and anything else
         * gives null.
         */
        @JsonCreator
        public static Type getByValue(String value) {
            for (Type type : Type.values()) {

                if(type.toString().equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    private String id;
    private String target_user_id;
    private String user_id;
    private String user_avatar_url;
    private String user_name;
    private String user_username;
    /**
     * Null when the JSON status is missing or not recognized, since getByValue returns null
     * instead of failing.
     */
    private Status status;
    private Type type;
    /**
     * sent_on stays a raw String; nothing here parses it as a date.
     */
    private String sent_on;

    /**
     * Getters and Setters
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetUserId() {
        return target_user_id;
    }

    public void setTarget_user_id(String target_user_id) {
        this.target_user_id = target_user_id;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUserAvatarUrl() {
        return user_avatar_url;
    }

    public void setUser_avatar_url(String user_avatar_url) {
        this.user_avatar_url = user_avatar_url;
    }

    public String getUserName() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUserUsername() {
        return user_username;
    }

    public void setUser_username(String user_username) {
        this.user_username = user_username;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSentOn() {
        return sent_on;
    }

    public void setSent_on(String sent_on) {
        this.sent_on = sent_on;
    }
}
