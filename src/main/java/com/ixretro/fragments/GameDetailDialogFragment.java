/*
 * Title-less dialog for one game, given as a serialized Event in the arguments along with a
 * friends-checked-in count. It shows the venue image, one or two team names and logos, and the
 * check-in count. It also embeds a UsersListFragment for the game that leaves out the current
 * user. Tapping a team logo opens that team in MainActivity and closes the dialog.
 */
package com.ixretro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.MainActivity;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

public class GameDetailDialogFragment extends DialogFragment
{

    public static final String EVENT_KEY = "event";
    public static final String CHECK_INS_COUNT_KEY = "friendsCheckedIn";

    public GameDetailDialogFragment()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    @android.support.annotation.NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        View dialogView = inflater.inflate(R.layout.fragment_game_detail, container, false);

        // The arguments must hold the Event under EVENT_KEY; this class has no factory, so the
        // caller sets them.
        Event game = (Event) getArguments().getSerializable(EVENT_KEY);

        String venueImageUrl = game.getVenue_image_url();
        // Without a venue URL, the venue image stays as the layout defines it.
        if (venueImageUrl != null && !venueImageUrl.isEmpty())
        {
            ImageView imgVenue = (ImageView) dialogView.findViewById(R.id.venue_pic);
            Picasso.with(getActivity())
                    .load(venueImageUrl)
                    .into(imgVenue);
        }
        // The first resource is team 1, so the event needs at least one. With only one, team 2's
        // section is hidden and team2 stays null, which every later team-2 step checks.
        Team team1 = game.getResources().get(0);
        final Team team2;
        if (game.getResources().size() < 2)
        {
            team2 = null;
            View ll = dialogView.findViewById(R.id.team2_layout);
            ll.setVisibility(View.GONE);
        }
        else
        {
            team2 = game.getResources().get(1);
        }
        ImageView team1logo = (ImageView) dialogView.findViewById(R.id.team1logo);
        ImageView team2logo = (ImageView) dialogView.findViewById(R.id.team2logo);

        TextView team1name = (TextView) dialogView.findViewById(R.id.team1name);
        team1name.setText(team1.getShort_name());
        if (team2 != null)
        {
            TextView team2name = (TextView) dialogView.findViewById(R.id.team2name);
            team2name.setText(team2.getShort_name());
        }
        // The team's colour, converted from its RGB value, is passed to CircleTransform when the
        // logo loads.
        Picasso.with(getActivity())
                .load(team1.getImage_url())
                .transform(new CircleTransform(SYDataUtils.colorFromRgb(team1.getRgb_value())))
                .into(team1logo);
        if (team2 != null)
        {
            Picasso.with(getActivity())
                    .load(team2.getImage_url())
                    .transform(new CircleTransform(SYDataUtils.colorFromRgb(team2.getRgb_value())))
                    .into(team2logo);
        }
        team1logo.setOnTouchListener(new SYUIUtils.ImageTouchListener());
        team2logo.setOnTouchListener(new SYUIUtils.ImageTouchListener());

        // Copied into a final local so the anonymous click listener can capture it.
        final Team team1press = team1;
        team1logo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doTeamNav(team1press);
            }
        });
        
        if (team2 != null)
        {
            final Team team2press = team2;
            team2logo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    doTeamNav(team2press);
                }
            });
        }
        
        // A missing count reads as 0 from the Bundle, which picks the zero form of the plural.
        int friendsCheckedIn = getArguments().getInt(CHECK_INS_COUNT_KEY);

        TextView friendsCheckedinView = (TextView) dialogView.findViewById(R.id.friends_checked_in);
        friendsCheckedinView.setText(
                Html.fromHtml(getResources().getQuantityString(R.plurals.dialog_friends_checked_in,
                        friendsCheckedIn, friendsCheckedIn)));
                        
        View dismissButtonView = dialogView.findViewById(R.id.dismiss_button);
        dismissButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        UsersListFragment usersFragment = UsersListFragment.newInstance(game);
        // Leaves the current user out of the embedded list. The replace swaps out whatever
        // fragment the container already holds.
        usersFragment.setShowSelf(false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.game_detail_fragment_users, usersFragment, "fragment_users")
                .commit();

        return dialogView;
    }

    public void doTeamNav(Team team)
    {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        // The team travels in the sy_item extra, and the dialog closes afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("sy_item", team);
        startActivity(intent);
        dismiss();
    }
}
