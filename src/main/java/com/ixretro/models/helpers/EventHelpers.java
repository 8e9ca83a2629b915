/*
 * Turns an event into display text: the time since or until its start, and a status label that
 * depends on its game state. The two getEventStatus overloads pass a null Context to
 * getLocaleEventStatus, so those calls format times and dates with the plain SYUtils formatters
 * instead of the locale-aware ones. Scheduled events show a time or a date, live and ended events
 * show fixed labels, and any other state gives null.
 */
package com.ixretro.models.helpers;

import android.content.Context;

import com.ixretro.api.models.Event;
import com.ixretro.utils.SYUtils;

public class EventHelpers {

    public static String getTimeSince(Event event) {
        // Stays empty if the calculation throws, for example when the start date is null and
        // getTime fails; callers get "" rather than an exception.
        String since = "";
        try {
            String untilTimeDelimiter = "";
            String delineationText = "";
            // Both text arguments are passed as empty strings.
            String timeSince = SYUtils.calcTimeSinceOrUntil(event.getStart_date().getTime(), true, untilTimeDelimiter, delineationText);
            since = timeSince;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return since;
    }

    public static String getLocaleEventStatus(Event event, Context context, boolean longForm, boolean withDate) {
        String statusStr = null;

        // Scheduled
        if (Event.GAMESTATE_REMINDER.equals(event.getState()) || Event.GAMESTATE_PREGAME.equals(event.getState())) {
            // A scheduled event with no start date shows "" rather than null.
            if (event.getStart_date() != null) {
                if (longForm) {
                    // Long form shows the date only when a date is requested and the event cannot
                    // be checked into; otherwise, as in short form, it shows the time.
                    if (!withDate || event.isCan_checkin()) {
                        if (context != null) {
                            statusStr = SYUtils.localeFormatTimeForDisplay(context, event.getStart_date());
                        } else {
                            statusStr = SYUtils.formatTimeForDisplay(event.getStart_date());
                        }
                    } else {
                        if (context != null) {
                            statusStr = SYUtils.localeFormatDateForDisplay(context, event.getStart_date());
                        } else {
                            statusStr = SYUtils.formatDateForDisplay(event.getStart_date());
                        }
                    }
                } else {
                    if (context != null) {
                        statusStr = SYUtils.localeFormatTimeForDisplay(context, event.getStart_date());
                    } else {
                        statusStr = SYUtils.formatTimeForDisplay(event.getStart_date());
                    }
                }
            } else {
                statusStr = "";
            }
        }

        // In-Game
        else if (Event.GAMESTATE_INGAME.equals(event.getState())) {
            statusStr = "LIVE";
        }

        // Final
        else if (Event.GAMESTATE_POSTGAME.equals(event.getState()) || Event.GAMESTATE_FINAL.equals(event.getState())) {
            // Some sports want "Full Time" scores instead of "Final" scores
            if (SYUtils.shouldShowFullTime(event)) {
                statusStr = "FT";
            } else {
                statusStr = "FINAL";
            }

            // Append the final state when present
            if (event.getFinal_state() != null) {
                // A final state of "OT" turns "FINAL" into "FINAL - OT".
                statusStr = statusStr + " - " + event.getFinal_state();
            }
        }

        // Postponed
        else if (Event.GAMESTATE_POSTPONED.equals(event.getState())) {
            statusStr = "POSTPONED";
        } else if (Event.GAMESTATE_DELAYED.equals(event.getState())) {
            statusStr = "DELAYED";
        } else if (Event.GAMESTATE_RESUMED.equals(event.getState())) {
            statusStr = "RESUMED";
        }

        // Null when the state matches none of the branches above, so callers must check for it.
        return statusStr;
    }

    public static String getEventStatus(Event event, boolean longForm) {
        // Defaults withDate to false, so the long form shows a time, not a date.
        return EventHelpers.getEventStatus(event, longForm, false);
    }

    public static String getEventStatus(Event event, boolean longForm, boolean withDate) {
        return EventHelpers.getLocaleEventStatus(event, null, longForm, withDate);
    }

}
