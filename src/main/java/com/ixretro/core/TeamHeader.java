/*
 * Builds a Team that carries only a name, with null as the first argument.
 */
package com.ixretro.core;

import com.ixretro.api.models.Team;

public class TeamHeader extends Team {
    public TeamHeader(String name) {
        super(null, name);
    }
}
