/*
 * Removes a team from favorites, passing the label "Profile". The constructor casts its argument
 * to Activity, so any other Context throws, and a null team is ignored.
 */
package com.ixretro.helpers;

import android.app.Activity;
import android.content.Context;

import com.ixretro.api.models.Team;
import com.ixretro.components.teams.Favorites;

public class TeamActions {
    private Activity context;

    public TeamActions(Context act) {
        context = (Activity) act;
    }

    public void removeFromFavorites(Team team) {
        if(team != null) {
            Favorites.removeFavorite(context, team, "Profile");
        }
    }
}
