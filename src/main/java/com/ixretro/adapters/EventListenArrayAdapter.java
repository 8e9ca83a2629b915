/*
 * Shows each EventListen as a list row with its event's one or two teams (or a single resource)
 * and a switch for the user's opt-in. When the user flips the switch, the new state is sent to the
 * API through RestClient. The item's stored opt-in value changes only after the server accepts the
 * request. If the request fails, the switch is turned back, but only if the row still shows the
 * same item. Rows are recycled through a ViewHolder, so each getView call sets or clears every
 * view that the branches below touch.
 */
package com.ixretro.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.Team;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
ViewAdapter for a list of Event Listen objects
 */
public class EventListenArrayAdapter extends ArrayAdapter<EventListen> {

    private LayoutInflater mInflater;
    /**
     * Read once in the constructor and used only to cap the team name widths.
     */
    private final int mScreenWidth;


    /**
     * Event listen array adapter
     * @param context the context for the activity
     */
    public EventListenArrayAdapter(Context context) {
        // Resource id 0 because getView inflates its own row layout; the adapter starts with an
        // empty list.
        super(context, 0);

        mInflater = LayoutInflater.from(context);

        // The context must be an Activity, since it is cast here; any other Context throws
        // ClassCastException.
        mScreenWidth = SYUIUtils.getScreenWidth((Activity)context);
    }

   @Override
   public View getView(final int position, View view, ViewGroup parent) {
       ViewHolder holder;
        // A null view means there is nothing to recycle, so a row is inflated and its lookups are
        // cached in the tag.
        if (view == null) {
            // Inflate the view since it does not exist
            view = mInflater.inflate(R.layout.row_view_check_in, parent, false);

            holder = new ViewHolder((ImageView)view.findViewById(R.id.team1logo),
                                (TextView)view.findViewById(R.id.team1name),
                                (TextView)view.findViewById(R.id.vs_text),
                                (ImageView)view.findViewById(R.id.team2logo),
                                (TextView)view.findViewById(R.id.team2name),
                                (SwitchCompat) view.findViewById(R.id.opt_in_switch));
            view.setTag(holder);

            // Hidden only when the row is inflated; nothing below shows it again, so recycled rows
            // keep it hidden.
            view.findViewById(R.id.user_layout).setVisibility(View.GONE);

            // The team name and logo views get no click handlers in these rows.
            holder.team1.setOnClickListener(null);
            holder.team1Logo.setOnClickListener(null);
            holder.team2.setOnClickListener(null);
            holder.team2Logo.setOnClickListener(null);

            holder.optInSwitch.setVisibility(View.VISIBLE);

       } else {
           holder = (ViewHolder) view.getTag();
       }

        final EventListen eventListen = getItem(position);

       // There are three cases, chosen by the number of resources. With two or more, the first two
       // are shown side by side (a list of 3 shows only indexes 0 and 1). With exactly one, a
       // single name is shown. With none, the row is cleared.
       if (eventListen.getEvent().getResources().size() > 1) {
            // These are shown again here because a recycled row may have hidden them in one of the
            // other branches.
            holder.vs.setVisibility(View.VISIBLE);
            holder.team2Logo.setVisibility(View.VISIBLE);
            holder.team2.setVisibility(View.VISIBLE);

           Team team = eventListen.getEvent().getResources().get(0);
           Picasso.with(getContext())
                   .load(team.getImage_url())
                   .into(holder.team1Logo);
           holder.team1.setText(team.getShort_name());
           holder.team1.setTag(team);
           holder.team1Logo.setTag(team);

           team = eventListen.getEvent().getResources().get(1);
           Picasso.with(getContext())
                   .load(team.getImage_url())
                   .into(holder.team2Logo);
           holder.team2.setText(team.getShort_name());
           holder.team2.setTag(team);
           holder.team2Logo.setTag(team);

           // Each team name is capped at a third of the screen, so a width of 1080 px gives 360 px
           // per name.
           int teamWidth = mScreenWidth / 3;

           holder.team1.setMaxWidth(teamWidth);
           holder.team2.setMaxWidth(teamWidth);
       } else if (eventListen.getEvent().getResources().size() > 0) {
            holder.vs.setVisibility(View.GONE);
            holder.team2Logo.setVisibility(View.GONE);
            holder.team2.setVisibility(View.GONE);

            // The topic's image is the fallback, used when the single resource has an empty image
            // URL.
            String logoUrl = eventListen.getEvent().getTopic().getImage_url();
            if (!TextUtils.isEmpty(eventListen.getEvent().getResources().get(0).getImage_url())) {
                logoUrl = eventListen.getEvent().getResources().get(0).getImage_url();
            }

            Picasso.with(getContext())
                   .load(logoUrl)
                   .into(holder.team1Logo);

            //Just use the first resource
            holder.team1.setText(eventListen.getEvent().getResources().get(0).getName());
            // In this case the tags hold the event's topic, not the resource whose name is shown.
            holder.team1.setTag(eventListen.getEvent().getTopic());
            holder.team1Logo.setTag(eventListen.getEvent().getTopic());

            // With only one name on the row, it may use the full screen width.
            holder.team1.setMaxWidth(mScreenWidth);
       } else {
            holder.vs.setVisibility(View.GONE);
            holder.team2Logo.setVisibility(View.GONE);
            holder.team2.setVisibility(View.GONE);
            // Cancelling the pending load stops an earlier request for this recycled row from
            // painting an old logo.
            Picasso.with(getContext()).cancelRequest(holder.team1Logo);
            holder.team1Logo.setImageDrawable(null);
            holder.team1.setText(null);
            holder.team1.setTag(null);
            holder.team1Logo.setTag(null);
       }

        // The old listener is removed before setChecked. Otherwise setting the new item's state
        // would fire the previous item's listener and send a request.
        holder.optInSwitch.setOnCheckedChangeListener(null);
        // The tag records which item the row is bound to. The failure callback checks it before
        // reverting.
        holder.optInSwitch.setTag(eventListen);
        holder.optInSwitch.setChecked(eventListen.isOpt_in());
        holder.optInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                // Changes that match the stored state are ignored. For example, the revert in
                // failure sets the switch to !isChecked, which still equals the stored opt_in, so
                // no second request is sent.
                if (eventListen.isOpt_in() != isChecked) {

                    // The switch is disabled so it cannot be toggled again while the request is
                    // pending.
                    buttonView.setEnabled(false);

                    SYState.trackEvent(getContext(), "InGameNotifications", isChecked ? "Enabled" : "Disabled", eventListen.getEvent().getId());

                    RestClient.getApiService().listenToEvent(UserState.getAccessToken(getContext()),
                                                             eventListen.getEvent().getId(),
                                                             isChecked, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            buttonView.setEnabled(true);
                            // The item's state changes only after the server accepts the request.
                            eventListen.setOpt_in(isChecked);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            buttonView.setEnabled(true);
                            //Change back to original state, if the row still shows this event
                            if (buttonView.getTag() == eventListen) {
                                buttonView.setChecked(!isChecked);
                            }
                            Toast.makeText(getContext(), R.string.event_listen_toast_failed, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });

       return view;
   }


    /**
     * Caches the row's subviews so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {

        final ImageView team1Logo;
        final TextView team1;
        final TextView vs;
        final ImageView team2Logo;
        final TextView team2;
        final SwitchCompat optInSwitch;

        public ViewHolder(ImageView team1Logo, TextView team1,
                          TextView vs, ImageView team2Logo, TextView team2,
                          SwitchCompat optInSwitch) {
            this.team1Logo = team1Logo;
            this.team1 = team1;
            this.vs = vs;
            this.team2Logo = team2Logo;
            this.team2 = team2;
            this.optInSwitch = optInSwitch;
        }
    }

}
