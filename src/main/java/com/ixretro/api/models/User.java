package com.ixretro.api.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user of the service: profile fields, counters and the favourite teams. Passed around as a
 * Serializable extra and cached in the preferences as JSON, so every field round-trips under the
 * same JSON name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    private static final long serialVersionUID = 6218340775201493306L;

    private String id;
    private String name;
    private String username;
    private String avatar_url;
    private String bio;
    private String facebook_url;
    private String twitter_url;
    // Kept live: callers add to the returned list directly.
    private List<Team> favorites;
    private int follower_count;
    private int following_count;
    private int yapp_count;
    private int checkin_count;
    private boolean is_private;
    private boolean is_verified;
    // Whether the viewing user follows this user.
    private boolean following;
    private boolean guest;
    // Suggestion rows only: teams and friends in common with the viewing user.
    private List<Team> favorites_in_common;
    private List<String> favoritedBy;
    // List-only markers for pseudo rows; never sent by the server.
    private boolean header;
    private boolean navRow;
    private int appAction;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getFacebook_url() {
        return facebook_url;
    }

    public void setFacebook_url(String facebook_url) {
        this.facebook_url = facebook_url;
    }

    public String getTwitter_url() {
        return twitter_url;
    }

    public void setTwitter_url(String twitter_url) {
        this.twitter_url = twitter_url;
    }

    public List<Team> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<Team> favorites) {
        this.favorites = favorites;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public void setFollowing_count(int following_count) {
        this.following_count = following_count;
    }

    public int getYapp_count() {
        return yapp_count;
    }

    public void setYapp_count(int yapp_count) {
        this.yapp_count = yapp_count;
    }

    public int getCheckin_count() {
        return checkin_count;
    }

    public void setCheckin_count(int checkin_count) {
        this.checkin_count = checkin_count;
    }

    /**
     * Named explicitly: Jackson would otherwise take "is" off and call the property "_private".
     */
    @JsonProperty("is_private")
    public boolean is_private() {
        return is_private;
    }

    @JsonProperty("is_private")
    public void setIs_private(boolean is_private) {
        this.is_private = is_private;
    }

    public boolean isIs_verified() {
        return is_verified;
    }

    public void setIs_verified(boolean is_verified) {
        this.is_verified = is_verified;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public List<Team> getFavorites_in_common() {
        return favorites_in_common;
    }

    public void setFavorites_in_common(List<Team> favorites_in_common) {
        this.favorites_in_common = favorites_in_common;
    }

    @JsonIgnore
    public List<Team> getTeamsInCommon() {
        return favorites_in_common;
    }

    public List<String> getFavoritedBy() {
        return favoritedBy;
    }

    public void setFavoritedBy(List<String> favoritedBy) {
        this.favoritedBy = favoritedBy;
    }

    @JsonIgnore
    public boolean isHeader() {
        return header;
    }

    @JsonIgnore
    public boolean isNavRow() {
        return navRow;
    }

    @JsonIgnore
    public int getAppAction() {
        return appAction;
    }

    /**
     * Based only on id, matching equals; users without an id all hash to 0.
     */
    @Override
    public int hashCode() {
        return (id != null ? id.hashCode() : 0) * 31;
    }

    /**
     * Equality is by id alone; a user with a null id equals only itself.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof User) {
            User user = (User) object;
            if (id != null && id.equals(user.getId())) {
                return true;
            }
        }
        return false;
    }
}
