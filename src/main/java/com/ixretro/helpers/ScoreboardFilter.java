/*
 * Builds scoreboard lists from sports events and counts how many games fall under each filter
 * category for a chosen day. filterAndOrganizeEventsByCategory groups events under a header per
 * category, and organizeEvents orders them by game state and start time.
 * calcCountsForFilterCategories fills filterCountsMap, which getCountFromMap and
 * addGameCountsToFilters then write back onto the category tree. NCAA and soccer events are placed
 * by searching the base topic trees for the categories that hold the teams, while other sports
 * walk their topic's parent chain. The selected date, the selected category and the last organized
 * lists are kept as state for callers.
 */
package com.ixretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.Topic;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.models.helpers.SYTopicHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreboardFilter {
    private static final String TAG = ScoreboardFilter.class.getSimpleName();
    private static final boolean DEBUGGING = false;
    public static final int PARENT_FILTER_OPTIONS_ID = 2;
    public static final String FRIENDS_PARENT_FILTER_ID = "1";
    public static final String FRIENDS_PARENT_FILTER_NAME = "FAVORITES";
    public static final Topic FRIENDS_FILTER = new Topic(FRIENDS_PARENT_FILTER_ID, FRIENDS_PARENT_FILTER_NAME);
    /**
     * Neither top-25 id is matched by isNCAA, which accepts only NCAA_BASKETBALL_ID and
     * NCAA_FOOTBALL_ID.
     */
    public static final String NCAA_BASKETBALL_TOP_25_ID = "47e62c2d-f7d0-4242-9215-7ff8871f411a";
    public static final String NCAA_FOOTBALL_TOP_25_ID = "a07ff93f-0371-47ed-ad34-09a828036d6b";
    private static final String NCAA_BASKETBALL_ID = "5d984073-0c57-4054-bf2c-047306044b0f";
    private static final String NCAA_FOOTBALL_ID = "417bec1a-4600-49f0-bb06-9e4232730997";
    private static final String NCAAB_OTHER_PARENT_ID = "f0a9e5bf-f872-4680-80e2-ed5b596ac935";

    public static final String CRICKET_ID = "fe833ca2-b003-4a2a-9607-2e2ab21dc9a8";
    public static final String RUGBY_UNION_ID = "039583b0-a169-49db-be12-d0a535099e5e";
    public static final String RUGBY_LEAGUE_ID = "067bdef3-9d70-426a-aa3b-07b64b1886bc";
    public static final String SOCCER_ALL_ID = "ba64d39e-a46b-446b-b99a-6193ddfa8eb3";
    private static final String SOCCER_CLUB_ID = "897e6f34-66e8-48d0-beb3-6b740547ce6c";
    private static final String SOCCER_INTL_ID = "13f596d0-35fb-48b0-a4bb-ca3565dd05b1";

    /**
     * Game count per category for the current dateFilter. Each calcCountsForFilterCategories call
     * clears and rebuilds it, and getCountFromMap reads it. Lookups depend on how Topic compares
     * as a map key.
     */
    private Map<Topic, Integer> filterCountsMap = new HashMap<>();
    /**
     * Day the counts are taken for; only its year and day of year are compared.
     */
    private Date dateFilter;
    private Topic categoryFilter;
    private List<Topic> subFilters;
    private List<Event> organizedEventsList;
    /**
     * Final, then in-game, then upcoming events from the last organizeEvents call made with
     * doChronological true; other calls leave it as it was.
     */
    private List<Event> chronologicalEvents;

    public ScoreboardFilter() {
        // Both fields are still unset at this point, so every new filter starts on the current
        // time and the FAVORITES category.
        if(dateFilter == null && categoryFilter == null) {
            dateFilter = new Date();
            categoryFilter = FRIENDS_FILTER;
        }
    }

    /**
     * Returns a flat list in which each category's header event, built from the category name, is
     * followed by that category's events. Returns null if any step throws. Categories come out of
     * a HashMap, so their order is not fixed. Events with fewer than two resources are grouped but
     * left out of the output. A streamType other than 0 or 2 yields an empty list.
     */
    public List<Event> filterAndOrganizeEventsByCategory(Activity activity, List<Event> unorganizedEvents, Topic[] baseTopics, int streamType) {
        List<Event> organizedEvents = null;
        try {
            organizedEvents = new ArrayList<>();
            Map<Topic, List<Event>> parentMap = new HashMap<>();
            // Index used to rewrite parentFilters in place.
            int c = 0;

            for (Event event : unorganizedEvents) {
                boolean addEvent = false;

                // stream type 0 takes every event, 2 only those involving a favorite team
                if (event != null && streamType == 0){
                    addEvent = true;
                } else if (event != null && 2 == streamType && event.getResources() != null && event.getResources().size() > 1 && (SYState.isFavorite(event.getResources().get(0).getId(), activity) || SYState.isFavorite(event.getResources().get(1).getId(), activity))){
                    addEvent = true;
                }

                if (addEvent && event.getTopic() != null) {
                    Team eventTopic = event.getTopic();
                    List<Topic> parentFilters = new ArrayList<>();

                    if (isNCAA(eventTopic)) {// NCAA events are grouped by the parent categories of both teams
                        // Each resource is cast to Team and indexes 0 and 1 are read; an event
                        // with fewer resources gets no parents and is skipped.
                        if (event.getResources() != null && event.getResources().size() > 1)
                            parentFilters = SYUtils.union( getAllTeamParents(baseTopics, new Topic(event.getResources().get(0))), getAllTeamParents(baseTopics, new Topic(event.getResources().get(1))) );
                        c = 0;

                        // Each team parent is replaced by a Topic built from the event's topic and
                        // that parent. Replacing by index keeps the list size unchanged while it
                        // is iterated.
                        for (Topic parentFilter : parentFilters) {
                            parentFilters.set(c, new Topic(eventTopic, parentFilter));
                            c += 1;
                        }
                    } else {
                        parentFilters.add(new Topic(eventTopic));
                    }

                    // Only the first parent is used, so an NCAA event whose teams sit in several
                    // categories is filed under only one of them.
                    Topic topic = (parentFilters.size() > 0) ? parentFilters.get(0) : null;
                    if (topic != null) {
                        addEventsToParentsRecurse(topic, event, parentMap);
                    }
                }
            }

            for (Topic category : parentMap.keySet()) {
                if (category != null) {
                    organizedEvents.add(new Event(true, category.getName()));

                    for (Event event : parentMap.get(category)) {
                        if (event.getResources() != null && event.getResources().size() > 1) {
                            organizedEvents.add(event);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            organizedEvents = null;
        }

        return organizedEvents;
    }

    /**
     * Adds the event under the single given category and creates the list on first use. An event
     * already in that list is not added a second time.
     */
    private void addEventsToParentsRecurse(Topic parentFilter, Event event, Map<Topic, List<Event>> parentMap) {

        if(parentMap.containsKey(parentFilter)) {
            if(!parentMap.get(parentFilter).contains(event))
                parentMap.get(parentFilter).add(event);
        } else {
            List<Event> eventsList = new ArrayList<>();
            eventsList.add(event);
            parentMap.put(parentFilter, eventsList);
        }
    }

    /**
     * Same as the three-argument form with logging off.
     */
    public List<Event> organizeEvents(List<Event> events, boolean doChronological) {
        return organizeEvents(events, doChronological, false);
    }

    /**
     * Drops nulls and splits events into final or postgame, in-game or resumed, headers, and
     * everything else. It sorts the three game groups by start date and returns headers, then
     * in-game, then upcoming, then final events. State checks run before the header check, so an
     * event in a final state joins the final group even if it is a header. Example: [upcomingA,
     * finalB, header H, ingameC] returns [H, ingameC, upcomingA, finalB].
     */
    public List<Event> organizeEvents(List<Event> events, boolean doChronological, boolean doLog) {
        List<Event> ingameEvents = new ArrayList<>();
        List<Event> upcomingEvents = new ArrayList<>();
        List<Event> finalEvents = new ArrayList<>();
        List<Event> returnEvents = new ArrayList<>();

        for(Event event : events)
        {

            if(event != null && (Event.GAMESTATE_FINAL.equals(event.getState()) || Event.GAMESTATE_POSTGAME.equals(event.getState()))){
                finalEvents.add(event);
            } else if(event != null && (Event.GAMESTATE_INGAME.equals(event.getState()) || Event.GAMESTATE_RESUMED.equals(event.getState()))){
                ingameEvents.add(event);
            } else if(event != null && event.isHeader()){
                // Inserting at index 0 reverses the headers' input order: headers H1 then H2 come
                // out as H2, H1.
                returnEvents.add(0, event);
            } else if(event != null){
                upcomingEvents.add(event);
            }
        }


        // Events missing a start date sort after dated events, keeping their input order among
        // themselves.
        Comparator<Event> dateCompare = new Comparator<Event>() {
            @Override public int compare(Event o1, Event o2) {
                int rtn  = 0;

                if(o1.getStart_date() != null && o2.getStart_date() != null)
                    rtn = o1.getStart_date().compareTo(o2.getStart_date());
                else if(o1.getStart_date() != null)
                    rtn = -1;
                else if(o2.getStart_date() != null)
                    rtn = 1;

                return rtn;
            }
        };

        // Collections.sort is stable, so events with equal start dates also keep their input
        // order.
        Collections.sort(ingameEvents, dateCompare);
        Collections.sort(upcomingEvents, dateCompare);
        Collections.sort(finalEvents, dateCompare);

        if(doChronological) {
            chronologicalEvents = new ArrayList<Event>();
            chronologicalEvents.addAll(finalEvents);
            chronologicalEvents.addAll(ingameEvents);
            chronologicalEvents.addAll(upcomingEvents);
        }

        //Headers come first, followed by in-game, upcoming and final events
        returnEvents.addAll(ingameEvents);
        returnEvents.addAll(upcomingEvents);
        returnEvents.addAll(finalEvents);

        // Logs each in-game matchup. An event with fewer than two resources throws inside the try
        // and is only printed, so the logging never stops the method.
        if(doLog) {
            for (Event event : ingameEvents) {
                try {
                    LogUtils.i("ScoreboardOrganize", event.getResources().get(0).getShort_name() + " vs " + event.getResources().get(1).getShort_name());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return returnEvents;
    }

    /**
     * Writes each category's count from filterCountsMap into its games value, then recurses into
     * child categories and skips team nodes. calcCountsForFilterCategories must run first, or
     * every count is 0. Returns the same topic it was given, now changed.
     */
    public Topic addGameCountsToFilters(Topic filterCategory) {
        int res = getCountFromMap(filterCategory);
        filterCategory.setGames(res);

        if(filterCategory.getChildren() != null && filterCategory.getChildren().size() > 0) {
            for(Topic t : filterCategory.getChildren()) {
                if(!t.isTeam())
                    addGameCountsToFilters(t);
            }
        }

        return filterCategory;
    }

    /**
     * Returns the stored count, or 0 when the category has no entry.
     */
    public int getCountFromMap(@NonNull Topic mapKey) {
        int returnInt = 0;

        if(null != filterCountsMap && filterCountsMap.containsKey(mapKey)) {
            try{
                returnInt = filterCountsMap.get(mapKey);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return returnInt;
    }

    /**
     * Recounts filterCountsMap for the events that fall on the same calendar day as dateFilter. A
     * null list leaves the previous counts in place, and undated events are skipped. One event can
     * add to FAVORITES as well as to its sport categories, so category counts can sum to more than
     * the number of games.
     */
    public void calcCountsForFilterCategories(Context context, List<Event> theList, Topic[] baseTopicFilters) {
        if(theList == null)
            return;

        filterCountsMap.clear();

        for(Event event : theList) {
            if(null == event || event.getStart_date() == null) {
                continue;
            }

            // Days are compared by year and day of year in the default time zone. An event at
            // 23:30 and a filter time of 00:05 on the same date match; an event at 00:05 the next
            // day does not.
            Calendar startDateCal = Calendar.getInstance();
            Calendar filterDateCal = Calendar.getInstance();
            startDateCal.setTime(event.getStart_date());
            filterDateCal.setTime(dateFilter);
            boolean sameDay = startDateCal.get(Calendar.YEAR) == filterDateCal.get(Calendar.YEAR) &&
                    startDateCal.get(Calendar.DAY_OF_YEAR) == filterDateCal.get(Calendar.DAY_OF_YEAR);

            if(sameDay) {
                // The user is read once for each matching event. With no user, FAVORITES gets no
                // count but the sport counts still do.
                User currentUser = UserState.getUser(context);

                // FAVORITES
                if(null != currentUser && (SYState.eventContainsFavorite(event, context) ||
                        event.isInCheckins(currentUser.getId()) ||
                        (event.getFriend_checkins() != null && event.getFriend_checkins().size() > 0))) {
                    putCount(FRIENDS_FILTER);
                }

                if(null != event.getTopic()) {
                    if(isNCAA(event.getTopic())) {
                        putNCAACounts(event, baseTopicFilters);
                    } else if (SYTopicHelpers.isSoccer(new Topic(event.getTopic()))) {
                        putSoccerCounts(event, baseTopicFilters);
                    } else {
                        putCountsRecursive(event);
                    }
                }
            }
        }
     }

    /**
     * The event's topic is counted even when fewer than two resources are present; the team search
     * runs only when both teams exist.
     */
    public void putNCAACounts(Event event, Topic[] baseTopicFilters) {
        // count the event's topic, then every category containing either team
        putCount(new Topic(event.getTopic()));
        if (event.getResources() == null || event.getResources().size() < 2) {
            return;
        }

        List<Topic> categories = SYUtils.union(getAllTeamParents(baseTopicFilters, new Topic(event.getResources().get(0))),
                getAllTeamParents(baseTopicFilters, new Topic(event.getResources().get(1))));

        for (Topic filterCategory : categories) {
            putCount(filterCategory);
        }
    }

    /**
     * Soccer is matched on the event's own topic, not on its teams. The count goes to that
     * competition and to each category in the base trees that holds it.
     */
    public void putSoccerCounts(Event event, Topic[] baseTopicFilters) {
        putCount(new Topic(event.getTopic()));
        List<Topic> categories = getAllTeamParents(baseTopicFilters, new Topic(event.getTopic()));

        for(Topic filterCategory : categories) {
            putCount(filterCategory);
        }
    }

    private void putCountsRecursive(Event event) {
        putCountsRecursive(event.getTopic());
    }

    /**
     * Counts the topic and then each ancestor. Example: a topic under a league under a sport adds
     * one to each of the three.
     */
    private void putCountsRecursive(@Nullable Team parent) {

        if(null != parent) {
            putCount(new Topic(parent));
            putCountsRecursive(parent.getParent());
        }
    }

    /**
     * Adds one to the category's count; a missing key starts at 1.
     */
    public void putCount(Topic filterCategory) {
        Integer count = filterCountsMap.get(filterCategory);
        if (count == null) {
            count = 0;
        }
        filterCountsMap.put(filterCategory, count + 1);
    }

    /**
     * Searches each base tree for teamSearch. It uses the NCAA search when SYTopicHelpers marks
     * the topic NCAA and the soccer search when it marks it soccer; for any other topic the list
     * stays empty. A team found under several categories or base trees gives one entry per match,
     * so the list can hold repeats. A null array gives an empty list.
     */
    public static List<Topic> getAllTeamParents(@NonNull Topic[] baseTopicFilters, @NonNull Topic teamSearch) {

        List<Topic> parents = new ArrayList<>();
        if(null != baseTopicFilters) {
            for(Topic t : baseTopicFilters) {
                if(SYTopicHelpers.isNCAA(teamSearch)) {
                    parents.addAll(getNCAATeamParentsRecursive(null, t, teamSearch));
                } else if(SYTopicHelpers.isSoccer(teamSearch)) {
                    parents.addAll(getSoccerTeamParentsRecursive(null, t, teamSearch));
                }
            }
        }

        return parents;
    }

    /**
     * Returns the topic followed by its ancestors, nearest first; the argument must not be null.
     */
    public static List<Topic> getParentsRecursive(Topic parent) {
        List<Topic> parents = new ArrayList<>();
        parents.add(parent);

        if(null != parent.getParent()) {
            parents.addAll(getParentsRecursive(parent.getParent()));
        }

        return parents;
    }

    /**
     * Depth-first search of parent's subtree that passes the current node down as grandparent.
     * Each child equal to teamSearch adds its direct parent, and also the grandparent when that
     * grandparent's id is NCAAB_OTHER_PARENT_ID. At the top call grandparent is null, so only the
     * base topic can be added there. Children are still searched after a match.
     */
    private static List<Topic> getNCAATeamParentsRecursive(Topic grandparent, Topic parent, Topic teamSearch) {
        List<Topic> finalParents = new ArrayList<>();
        List<Topic> parentChildren = parent.getChildren();

        if(null != parentChildren && parentChildren.size() > 0) {
            for(Topic team : parentChildren) {
                if(team.equals(teamSearch)) {
                    finalParents.add(parent);

                    if (null != grandparent && grandparent.getId().equals(NCAAB_OTHER_PARENT_ID)) {
                        finalParents.add(grandparent);
                    }
                }

                if(team.getChildren() != null && team.getChildren().size() > 0) {
                    finalParents.addAll(getNCAATeamParentsRecursive(parent, team, teamSearch));
                }
            }
        }

        return finalParents;
    }

    /**
     * True when the topic or any ancestor has one of the two NCAA ids; a null ends the walk with
     * false.
     */
    public static boolean parentIsNCAA(Topic parent) {

        return parent != null && (isNCAA(parent) || parentIsNCAA(parent.getParent()));
    }

    /**
     * Same search as the NCAA version, except the extra grandparent is added when its id is
     * SOCCER_ALL_ID. A team in a competition under that category is therefore listed under both.
     */
    private static List<Topic> getSoccerTeamParentsRecursive(Topic grandparent, Topic parent, Topic teamSearch) {
        List<Topic> finalParents = new ArrayList<>();
        List<Topic> parentChildren = parent.getChildren();

        if(null != parentChildren && parentChildren.size() > 0) {
            for(Topic team : parentChildren) {
                if(team.equals(teamSearch)) {
                    finalParents.add(parent);

                    if (null != grandparent && grandparent.getId().equals(SOCCER_ALL_ID)) {
                        finalParents.add(grandparent);
                    }
                }

                if(team.getChildren() != null && team.getChildren().size() > 0) {
                    finalParents.addAll(getSoccerTeamParentsRecursive(parent, team, teamSearch));
                }
            }
        }

        return finalParents;
    }

    /**
     * Same depth-first search with no grandparent handling: only direct parents of matches are
     * collected.
     */
    private static List<Topic> getTeamParentsRecursive(Topic parent, Topic teamSearch) {
        List<Topic> finalParents = new ArrayList<>();
        List<Topic> parentChildren = parent.getChildren();

        if(null != parentChildren && parentChildren.size() > 0) {
            for(Topic team : parentChildren) {
                if(team.equals(teamSearch)) {
                    finalParents.add(parent);
                }
                if(team.getChildren() != null && team.getChildren().size() > 0) {
                    finalParents.addAll(getTeamParentsRecursive(team, teamSearch));
                }
            }
        }

        return finalParents;
    }

    public static boolean isNCAA(Team item) {
        return isNCAA(item.getId());
    }

    public static boolean isNCAA(Topic topic) {
        return isNCAA(topic.getId());
    }

    /**
     * A null id is false, and only the two sport ids match.
     */
    public static boolean isNCAA(String id) {
        return id != null && (id.equals(NCAA_BASKETBALL_ID) || id.equals(NCAA_FOOTBALL_ID));
    }

    public static boolean isNCAABasketball(String id) {
        return (id.equals(NCAA_BASKETBALL_ID));
    }

    public static boolean isNCAAFootball(String id) {
        return (id.equals(NCAA_FOOTBALL_ID));
    }

    public static boolean isSoccer(Topic category) {
        return category != null && isSoccer(category.getId());
    }

    /**
     * Matches SOCCER_ALL_ID, SOCCER_CLUB_ID and SOCCER_INTL_ID; a null id is false.
     */
    public static boolean isSoccer(String id) {
        return id != null && (id.equals(SOCCER_ALL_ID) || id.equals(SOCCER_CLUB_ID) || id.equals(SOCCER_INTL_ID));
    }

    /**
     * Walks the topic and every ancestor until a soccer id is found or the chain ends.
     */
    public static boolean parentIsSoccer(Topic parent) {
        return parent != null && (isSoccer(parent) || parentIsSoccer(parent.getParent()));
    }
    public static boolean parentIsSoccer(Team parent) {
        return parent != null && (isSoccer(parent.getId()) || parentIsSoccer(parent.getParent()));
    }

    public static boolean isRugby(Topic category) {
        return category != null && isRugby(category.getId());
    }

    public static boolean isRugby(String id) {
        return id != null && (id.equals(RUGBY_UNION_ID) || id.equals(RUGBY_LEAGUE_ID));
    }

    /**
     * Checks the topic and its immediate parent only, not further ancestors.
     */
    public static boolean parentIsRugby(Topic parent) {

        return parent != null && (isRugby(parent) || isRugby(parent.getParent()));
    }

    public void setDate(Date dateFilter) {
        this.dateFilter = dateFilter;
    }

    public Date getDate() {
        return dateFilter;
    }

    /**
     * The selected category is only stored here; the counting and grouping methods don't read it.
     */
    public void setFilter(Topic category) {
        categoryFilter = category;
    }

    public Topic getFilter() {
        return categoryFilter;
    }

    public List<Event> getOrganizedEventsList() {
        return organizedEventsList;
    }

    /**
     * Only stored and returned; none of this class's own methods fill it.
     */
    public void setOrganizedEventsList(List<Event> eventsList) {
        organizedEventsList = eventsList;
    }

    public List<Event> getChronologicalEvents() {
        return chronologicalEvents;
    }

    public void setChronologicalEvents(List<Event> eventsList) {
        chronologicalEvents = eventsList;
    }
}
