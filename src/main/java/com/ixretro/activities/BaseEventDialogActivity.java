/*
 * Fills an event dialog's header with the teams from the subclass's event and records each team
 * shown in Recents. With two or more resources, the first two are shown side by side, with their
 * order decided by home flag and SYUtils.isReversed. With one resource, or a topic, a single image
 * is shown and the second team and "vs" views are hidden. With no resources list, the header is
 * left untouched.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.components.teams.Recents;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public abstract class BaseEventDialogActivity extends SYBaseActivity {

    /**
     * Called repeatedly during setup, so it should return the same event each time.
     */
    @NonNull protected abstract Event getEvent();

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final ImageView team1 = (ImageView) findViewById(R.id.team1);
        final TextView txtTeam1 = (TextView) findViewById(R.id.team1_text);
        ImageView team2 = (ImageView) findViewById(R.id.team2);
        final TextView txtTeam2 = (TextView) findViewById(R.id.team2_text);
        TextView txtVs = (TextView) findViewById(R.id.vs_text);

        Team team1obj;
        Team team2obj;

        if(getEvent().getResources() != null && getEvent().getResources().size() > 1) {
            int firstTeamIdx = 0;
            // The test reduces to "first resource is home and the event is not reversed". For
            // example, with [home X, away Y] and not reversed, Y is shown first and X second; if
            // reversed, X comes first.
            if (getEvent().getResources().get(0).isIs_home() && (!(getEvent().getResources().get(0).isIs_home()) || !SYUtils.isReversed(getEvent()))) {
                firstTeamIdx = 1;
            }
            team1obj = getEvent().getResources().get(firstTeamIdx);
            // Only the first two resources are used; any further ones are ignored.
            team2obj = getEvent().getResources().get(firstTeamIdx == 0 ? 1 : 0);

            setTeamImage(team1obj, team1, txtTeam1);
            setTeamImage(team2obj, team2, txtTeam2);

            Recents.addRecent(this, team1obj);
            Recents.addRecent(this, team2obj);

        } else if(getEvent().getResources() != null && (getEvent().getResources().size() == 1 || getEvent().getTopic() != null)) {
            team2.setVisibility(View.GONE);
            txtTeam2.setVisibility(View.GONE);
            txtVs.setVisibility(View.GONE);

            Team teamToPass;
            // A single resource's parent takes precedence; otherwise the topic is used, and the
            // resource itself only when there is no topic.
            if(getEvent().getResources() != null && getEvent().getResources().size() == 1 && getEvent().getResources().get(0).getParent() != null) {
                teamToPass = getEvent().getResources().get(0).getParent();
            } else {
                teamToPass = getEvent().getTopic() != null ? getEvent().getTopic() : getEvent().getResources().get(0);
            }
            Recents.addRecent(this, teamToPass);
            Picasso.with(this).load(teamToPass.getImage_url(Team.IMAGE_SIZE_120)).into(team1);
        }
    }

    private void setTeamImage(Team team, ImageView imgView, final TextView textView) {
        // The short name is shown as text until the logo loads. It serves as the image's content
        // description.
        textView.setText(team.getShort_name());
        imgView.setContentDescription(team.getShort_name());
        Picasso.with(BaseEventDialogActivity.this).load(team.getImage_url(Team.IMAGE_SIZE_120)).into(imgView, new Callback() {
            // Clears the text once the image arrives; on error the text stays as a fallback.
            @Override public void onSuccess() { textView.setText(null); }
            @Override public void onError() {}
        });
    }
}
