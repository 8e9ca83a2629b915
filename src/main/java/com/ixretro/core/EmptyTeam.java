/*
 * A Team built with null for all four constructor arguments.
 */
package com.ixretro.core;

import com.ixretro.api.models.Team;

public class EmptyTeam extends Team {

	public EmptyTeam() {
		super(null, null, null, null);
	}

}
