/*
 * Topic and filter screen operations for changing filters and topic lists, reaching the current
 * event, starting a long poll from a response URL, and toggling the scoreboard filter.
 */
package com.ixretro.interfaces;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Topic;

import java.util.List;

public interface TopicInterface {
    void changeFilter(Topic topic, boolean closePane);

    void forceEventsFilterUpdate();

    Event getEvent();

    void startLongPoll(String responseApiUrl, boolean longPoll);

    void changeList(List<Topic> topics);

    boolean scoreboardFilterAtTop();

    void setYappButtonShown(boolean shown);

    void setTopics(List<Topic> topics);

    void setSubFilters(List<Topic> subFilters);

    void doToggleScoreboardFilter();

}
