package com.ixretro.utils;

import com.ixretro.api.models.Event;

import java.util.Comparator;

/**
 * Used to sort events list by newest to oldest
 * 
 */
public class SYEventDateComparator implements Comparator<Event> {
    /**
     * Sorts by start date descending, newest first.
     */
    public SYEventDateComparator() {        
    }

    @Override
    public int compare(Event o1, Event o2) {
        
        //Null/parameter checking
        if(o1 == null || o2 == null)
            return 0;
        
        // Reversed operands give the descending order; a null start date throws.
        return o2.getStart_date().compareTo(o1.getStart_date());
        
    }

}
