/*
 * Holds one event's data as Jackson reads it, ignoring unknown JSON fields, and adds logic over
 * its state string. The GAMESTATE constants are the values the display predicates compare state
 * against. The check-in helpers keep the checkins list newest first and without repeats.
 * updateEventState merges another Event into this one, replacing status fields and the first two
 * teams' scores while keeping the identity and any lists it does not name. equals compares ids
 * only.
 */
package com.ixretro.api.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Event supports the scoreboard/event API
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Serializable {

  /**
   * Kept fixed so that serialized Event objects stay readable after the class changes, as long as
   * the fields stay compatible.
   */
  private static final long serialVersionUID = 3037051375050999532L;

  private String id;
  private String state;
  private boolean can_remind;
  private int rsvp_count;
  private int gameon_count;
  private Team topic;
  /**
   * The teams of the event; updateEventState reads and writes at most indexes 0 and 1 of this
   * list.
   */
  private ArrayList<Team> resources;
  private boolean header;
  private List<String> rsvps;
  private List<String> gameons;
  private List<String> friend_rsvps;
  private List<String> friend_gameons;
  private Date start_date;
  private Date end_date;
  private boolean can_checkin;
  private List<String> checkins;
  private List<String> friend_checkins;
  private String stage;
  private String stage_time;
  private boolean reminder_set;
  private String venue;
  private String venue_image_url;
  private String search_optimized_string;
  private boolean emptyMessage;
  private int checkin_count;
  private boolean checked_in;
  private String final_state;

  // Special values for the "state" variable, represents the state of the event
  public static String GAMESTATE_RSVP = "rsvp";
  public static String GAMESTATE_REMINDER = "reminder";
  public static String GAMESTATE_PREGAME = "pregame";
  public static String GAMESTATE_INGAME = "ingame";
  public static String GAMESTATE_POSTGAME = "postgame";
  public static String GAMESTATE_POSTPONED = "postponed";
  public static String GAMESTATE_DELAYED = "delayed";
  public static String GAMESTATE_RESUMED = "resumed";
  public static String GAMESTATE_FINAL = "final";

    public Event() {

    }

  /**
   * Builds an Event with no id, so equals returns false against every object, even itself.
   */
  public Event(boolean header, String state) {
    this.header = header;
    this.state = state;
  }

  public Event(boolean emptyMessage, String state, String stage) {
    this.emptyMessage = emptyMessage;
    this.state = state;
    this.stage = stage;
  }

  /**
   * Getters and Setters
   */
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}

  public boolean isCan_remind() {
		return can_remind;
	}

  public void setCan_remind(boolean can_remind) {
    this.can_remind = can_remind;
	}

	public int getRsvp_count() {
		return rsvp_count;
	}
	
	public void setRsvp_count(int rsvp_count) {
		this.rsvp_count = rsvp_count;
	}

	public int getGameon_count() {
		return gameon_count;
	}
	
	public void setGameon_count(int gameon_count) {
		this.gameon_count = gameon_count;
	}

	public Team getTopic() {
		return topic;
	}
	
	public void setTopic(Team topic) {
		this.topic = topic;
	}

	public ArrayList<Team> getResources() {
		return resources;
	}
	
	public void setResources(ArrayList<Team> resources) {
		this.resources = resources;
	}

	public List<String> getRsvps() {
		return rsvps;
	}
	
	public void setRsvps(List<String> rsvps) {
		this.rsvps = rsvps;
	}

  public List<String> getGameons() {
    return gameons;
  }

  public void setGameons(List<String> gameons) {
    this.gameons = gameons;
  }

  public List<String> getFriend_rsvps() {
		return friend_rsvps;
	}
	
	public void setFriend_rsvps(List<String> friend_rsvps) {
		this.friend_rsvps = friend_rsvps;
	}

	public List<String> getFriend_gameons() {
		return friend_gameons;
	}
	
	public void setFriend_gameons(List<String> friend_gameons) {
		this.friend_gameons = friend_gameons;
	}

	public Date getStart_date() {
		return start_date;
	}
	
	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public Date getEnd_date() {
		return end_date;
	}
	
	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public boolean isHeader() {
		return header;
	}
	
	public void setHeader(boolean header) {
		this.header = header;
	}

	public boolean isCan_checkin() {
		return can_checkin;
	}
	
	public void setCan_checkin(boolean can_checkin) {
		this.can_checkin = can_checkin;
	}

	public List<String> getCheckins() {
		return checkins;
	}
	
	public void setCheckins(List<String> checkins) {
		this.checkins = checkins;
	}

	public List<String> getFriend_checkins() {
		return friend_checkins;
	}
	
	public void setFriend_checkins(List<String> friend_checkins) {
		this.friend_checkins = friend_checkins;
	}

	public String getStage() {
		return stage;
	}
	
	public void setStage(String stage) {
		this.stage = stage;
	}

	public String getStage_time() {
		return stage_time;
	}
	
	public void setStage_time(String stage_time) {
		this.stage_time = stage_time;
	}

	public boolean isReminder_set() {
		return reminder_set;
	}
	
	public void setReminder_set(boolean reminder_set) {
		this.reminder_set = reminder_set;
	}

	public String getVenue() {
		return venue;
	}
	
	public void setVenue(String venue) {
		this.venue = venue;
	}

  public String getVenue_image_url() {
    return venue_image_url;
  }

  public void setVenue_image_url(String venue_image_url) {
    this.venue_image_url = venue_image_url;
  }

  /**
   * Returns the URL with every ".jpg" replaced by "_blurred.jpg", so "a/b.jpg" becomes
   * "a/b_blurred.jpg". A URL without ".jpg" comes back unchanged, and a null URL gives null.
   */
  public String getCoverVenue_image_url() {
    String returnVenueImage = null;
    if (venue_image_url != null) {
      returnVenueImage = venue_image_url.replace(".jpg", "_blurred.jpg");
    }
    return returnVenueImage;
  }

  public String getSearch_optimized_string() {
    return search_optimized_string;
  }

  public void setSearch_optimized_string(String search_optimized_string) {
    this.search_optimized_string = search_optimized_string;
  }

  public boolean isEmptyMessage() {
    return emptyMessage;
  }

  public void setEmptyMessage(boolean emptyMessage) {
    this.emptyMessage = emptyMessage;
  }

  public int getCheckin_count() {
    return checkin_count;
  }

  public void setCheckin_count(int checkin_count) {
    this.checkin_count = checkin_count;
  }

  public boolean isChecked_in() {
    return checked_in;
  }

  public void setChecked_in(boolean checked_in) {
    this.checked_in = checked_in;
  }

  public String getFinal_state() {
    return final_state;
  }

  public void setFinal_state(String final_state) {
    this.final_state = final_state;
  }

  /**
   * Whether to display score
   * @return true if it should be displayed
   */
  public boolean shouldDisplayScore () {
    // Calling equals on the constant means a null state returns false instead of throwing.
    // "ingame", "postgame" and "final" return true, while "delayed" returns false.
    return (GAMESTATE_INGAME.equals(state) || GAMESTATE_POSTGAME.equals(state) || GAMESTATE_FINAL.equals(state));
  }

  /**
   * Is an event in the rsvp or pregame state
   */
  public boolean isPreGame() {
    // Only "rsvp" and "pregame" count; "reminder" is not treated as pregame here.
    return (GAMESTATE_RSVP.equals(state) || GAMESTATE_PREGAME.equals(state));
	}

  /**
   * Naive equals, compares ids only
   */
  @Override
  public boolean equals(Object o) {

    // Two Events with the same non-null id are equal whatever their other fields. A null id on
    // this side means never equal, and a null id on the other side gives false through
    // id.equals(null).
    if(o instanceof Event) {
      Event event = (Event) o;
      return (id != null && id.equals(event.getId()));
    }
    return false;
  }

  public void addUserCheckin(String userId) {
    // The event is marked as checked in before the id is added, so the flag is set even when the
    // id is already listed.
    checked_in = true;
    //update checkins list
    addCheckin(userId);
  }

  public void addCheckin(String userId){
    // The list is created lazily on the first check-in, so checkins stays null until then.
    if(checkins == null){
      checkins = new ArrayList<>();
    }
    // Duplicates are skipped and new ids go to the front: with [b, a], adding c gives [c, b, a],
    // and adding a again changes nothing.
    if(!checkins.contains(userId)){
      checkins.add(0, userId);
    }
  }


  /**
   * Scans both lists in turn. Null entries are skipped, and a null userId matches nothing because
   * equals on a non-null entry returns false for null.
   */
  public boolean isInCheckins(String userId) {
    if(checkins != null) {
      for(String checkin : checkins) {
        if(checkin != null && checkin.equals(userId)) {
          return true;
        }
      }
    }
    if(friend_checkins != null) {
      for(String checkin : friend_checkins) {
        if(checkin != null && checkin.equals(userId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Check if the stage of the event should be shown
   */
  public boolean shouldDisplayStage() {
    // The stage is hidden only for pregame, delayed and postponed, so a null or "rsvp" state still
    // shows it, unlike in isPreGame.
    return !GAMESTATE_PREGAME.equals(state) && !GAMESTATE_DELAYED.equals(state) &&
        !GAMESTATE_POSTPONED.equals(state);
  }


  /**
   * Update event state, flags and team scores from a periodic update
   */
  public void updateEventState(Event eventUpdate) {

    if (eventUpdate != null) {
      try {
        // Status fields are overwritten unconditionally, so null values in the update clear this
        // event's values. The id, topic, dates, venue, counts other than checkin_count, and the
        // checkins, rsvps and gameons lists are kept.
        setState(eventUpdate.getState());
        setStage(eventUpdate.getStage());
        setCan_checkin(eventUpdate.isCan_checkin());
        setCan_remind(eventUpdate.isCan_remind());
        setCheckin_count(eventUpdate.getCheckin_count());
        // The friend_checkins list is replaced by the update's list object, not copied, so both
        // events then share it.
        setFriend_checkins(eventUpdate.getFriend_checkins());
        setChecked_in(eventUpdate.isChecked_in());
        setReminder_set(eventUpdate.isReminder_set());
        setFinal_state(eventUpdate.getFinal_state());

        // Only teams at indexes 0 and 1 get score, record and rank; a third team is left as it is.
        // If the update has fewer teams or a null list, the access throws and the catch below
        // swallows it. The status fields and any team already copied stay updated: with two local
        // teams and a one-team update, team 0 is copied and then index 1 fails.
        if (this.getResources() != null) {
          if (this.getResources().size() == 1) {
            this.getResources().get(0).setScore(eventUpdate.getResources().get(0).getScore());
            this.getResources().get(0).setRecord(eventUpdate.getResources().get(0).getRecord());
            this.getResources().get(0).setRank(eventUpdate.getResources().get(0).getRank());
          } else if (this.getResources().size() > 1) {
            this.getResources().get(0).setScore(eventUpdate.getResources().get(0).getScore());
            this.getResources().get(0).setRecord(eventUpdate.getResources().get(0).getRecord());
            this.getResources().get(0).setRank(eventUpdate.getResources().get(0).getRank());

            this.getResources().get(1).setScore(eventUpdate.getResources().get(1).getScore());
            this.getResources().get(1).setRecord(eventUpdate.getResources().get(1).getRecord());
            this.getResources().get(1).setRank(eventUpdate.getResources().get(1).getRank());
          }
        }
      } catch (Exception e) {
        e.printStackTrace();

      }
    }
  }
}
