/*
 * Wraps a list of teams as a Team, passing null for the other constructor arguments.
 */
package com.ixretro.core;

import com.ixretro.api.models.Team;

import java.util.List;

public class RecentTeams extends Team {
    public RecentTeams(List<Team> list) {
        super(null, null, null, list);
    }
}
