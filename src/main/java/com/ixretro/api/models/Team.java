/*
 * Models a sports topic, such as a team or stream, as bound from JSON by Jackson, including its
 * names, counts, colours and image URLs. Teams can form a tree through children and parent.
 * Equality and hashing use only id, while compareTo orders by name. Several getters build derived
 * URLs by rewriting the stored image_url or venue_image_url.
 */
package com.ixretro.api.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Team implements Serializable, Comparable<Team> {
	/**
	 * These sizes are used with getImage_url(int). 300 is the size assumed to be already in the
	 * stored URL.
	 */
	public static final int IMAGE_SIZE_30 = 30;
	public static final int IMAGE_SIZE_60 = 60;
	public static final int IMAGE_SIZE_120 = 120;
	public static final int IMAGE_SIZE_20 = 20;
	public static final int IMAGE_SIZE_300 = 300;

	private static final long serialVersionUID = -4302235762128573560L;
	protected String id;
	private String friendly_id;
	private String name;
	/**
	 * Shortened version of full team name.
	 */
	protected String short_name;
	private String sy_url;
	/**
	 * Stored as the list reference passed in. The four-argument constructor and setChildren do not
	 * copy it.
	 */
	private List<Team> children;
	private Team parent;
	/**
	 * is_stream is set by both setStream and setIs_stream, and read by both isStream and
	 * isIs_stream.
	 */
	private boolean is_stream;
	private String type;

	private boolean can_favorite;
	private int yapp_count;
	private int fan_count;
	private String stats_id;

	private int score;
	private String rgb_value;
	
	private String primary_color;
	private String secondary_color;
	private String accent_color;
	private boolean is_home;
	private String image_url;
	private String hashtag;
	private String rank;

	private String venue_image_url;
	private String record;

    private String sport_icon_url;

    private boolean possession;
	public Team() {
		super();
	}

	/**
	 * Sets short_name to the full name. The two-argument constructor leaves short_name null.
	 */
	public Team(String id, String name, String syUrl, List<Team> teams) {
		this.id = id;
		this.name = name;
		this.short_name = name;
		this.sy_url = syUrl;
		this.children = teams;
	}

	public Team(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSy_url() {
		return this.sy_url;
	}

	public void setSy_url(String sy_url) {
		this.sy_url = sy_url;
	}

	public List<Team> getChildren() {
		return this.children;
	}

	public void setChildren(ArrayList<Team> children) {
		this.children = children;
	}

	public Team getParent() {
		return parent;
	}

	public void setParent(Team parent) {
		this.parent = parent;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isStream() {
		return is_stream;
	}

	public void setStream(boolean isStream) {
		this.is_stream = isStream;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

		public String getShort_name() {
		return short_name;
	}

	public void setShort_name(String short_name) {
		this.short_name = short_name;
	}
		
	public boolean isIs_stream() {
		return is_stream;
	}

	public void setIs_stream(boolean is_stream) {
		this.is_stream = is_stream;
	}

	public boolean isCan_favorite() {
		return can_favorite;
	}

	public void setCan_favorite(boolean can_favorite) {
		this.can_favorite = can_favorite;
	}

	public int getYapp_count() {
		return yapp_count;
	}

	public void setYapp_count(int yapp_count) {
		this.yapp_count = yapp_count;
	}

	public int getFan_count() {
		return fan_count;
	}

	public void setFan_count(int fan_count) {
		this.fan_count = fan_count;
	}

	public String getStats_id() {
		return stats_id;
	}

	public void setStats_id(String stats_id) {
		this.stats_id = stats_id;
	}
	
	public String getFriendly_id() {
		return friendly_id;
	}

	public void setFriendly_id(String friendly_id) {
		this.friendly_id = friendly_id;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getRgb_value() {
		return rgb_value;
	}

	public void setRgb_value(String rgb_value) {
		this.rgb_value = rgb_value;
	}

	public String getPrimary_color() {
		return primary_color;
	}

	public void setPrimary_color(String primary_color) {
		this.primary_color = primary_color;
	}

	public String getSecondary_color() {
		return secondary_color;
	}

	public void setSecondary_color(String secondary_color) {
		this.secondary_color = secondary_color;
	}

	public String getAccent_color() {
		return accent_color;
	}

	public void setAccent_color(String accent_color) {
		this.accent_color = accent_color;
	}

	public boolean isIs_home() {
        return is_home;
	}

	public void setIs_home(boolean is_home) {
		this.is_home = is_home;
	}

	/**
	 * Swaps each "/300/" path segment for the requested size. For example, with size 60,
	 * ".../300/x.jpg" becomes ".../60/x.jpg". For size 300 or a null URL, the stored value is
	 * returned unchanged. A URL without "/300/" is also returned unchanged.
	 */
	public String getImage_url(int imageSize) {
		if (image_url != null && IMAGE_SIZE_300 != imageSize) {
			return image_url.replace("/300/", "/" + imageSize + "/");
		}

		return image_url;
	}

	/**
	 * When transparent is true, every ".jpg" in the URL is replaced. For example, "logo.jpg"
	 * becomes "logo_trans.png". When it is false, the stored URL is returned.
	 */
	public String getImage_url(boolean transparent) {
		if (image_url != null && transparent) {
			return image_url.replace(".jpg", "_trans.png");
		}
		return image_url;
	}
	
	public String getImage_url() {
		return image_url;
	}
	
	/**
	 * Return the url with the id for the logo.
	 */
	public String getImageUrlFromId() {
		// This depends only on id, not image_url, and returns null when id is unset.
		if (this.id != null) {
			return "http://api.fanstream.example/api/v3/topic/logo?topic_id=" + this.id;
		}
		return null;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getVenue_image_url() {
		return venue_image_url;
	}
	
	/**
	 * Every ".jpg" becomes "_profile.jpg", so "venue.jpg" becomes "venue_profile.jpg". A null
	 * venue URL gives null.
	 */
	public String getCoverVenue_image_url() {
		String returnVenueImage = null;
		if(venue_image_url != null)
			returnVenueImage = venue_image_url.replace(".jpg", "_profile.jpg");
		return returnVenueImage;
	}

	public void setVenue_image_url(String venue_image_url) {
		this.venue_image_url = venue_image_url;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getHashtag() {
		// Never returns null. A missing hashtag reads as an empty string.
		return hashtag != null ? hashtag : "";
	}

	public void setHashtag(String hashtag) {
		this.hashtag = hashtag;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

    public String getSport_icon_url() {
        return sport_icon_url;
    }

    public void setSport_icon_url(String sport_icon_url) {
        this.sport_icon_url = sport_icon_url;
    }
    
    public boolean isPossession() {
		return possession;
	}

	public void setPossession(boolean possession) {
		this.possession = possession;
	}
    
    public boolean isNoTeamTopic() {
    	// The call is made on the constant, so a null friendly_id gives false rather than
    	// throwing.
    	return "noteamidtopic".equals(this.friendly_id);
    }

	@Override
	public int hashCode() {
		int hash = 0;
		// The result is id.hashCode() times 31. It is 0 for a null id, so equal ids always hash
		// alike.
		hash = (hash + ((id != null) ? id.hashCode() : 0)) * 31;
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		// A team with a null id is equal only to itself, through the identity check above.
		if (object != null && object instanceof Team) {
				Team team = (Team) object;
				if (id != null && id.equals(team.getId())) {
					return true;
				}
		}
		
		return false;
	}

	@Override
	public int compareTo(Team another) {
		// Null names sort after all non-null names, and two null names compare as 0. For example,
		// null against "Bears" gives 1, and "Bears" against null gives -1.
		if (null == this.name) {
			return null == another.name ? 0 : 1;
		} else if (null == another.name) {
			return -1;
		} else {
			return this.name.compareTo(another.name);
		}
	}

}
