package com.ixretro.api.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A featured item shown in the team and check-in lists while now lies in [start_date, end_date).
 * It opens a topic stream, an event or a search, whichever it carries. Equality is Team's, by id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CuratedTopic extends Team {

    private static final long serialVersionUID = -1838015127426733150L;

    private String title;
    private Team topic;
    private Event event;
    private String search;
    private Date start_date;
    private Date end_date;

    public CuratedTopic() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Team getTopic() {
        return topic;
    }

    public void setTopic(Team topic) {
        this.topic = topic;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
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
}
