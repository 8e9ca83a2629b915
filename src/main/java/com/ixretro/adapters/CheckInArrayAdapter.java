/*
 * Backs a list that mixes String section headers with check-in rows built from an Event, a
 * CuratedTopic or a Yapp. getView resolves each row's Event and shows author details only for Yapp
 * rows. It then picks between a check-in button, an in-game listen button or neither, using
 * MainActivity.isGameActive and whether CheckIns already holds the event, and fills the team area
 * from the event's resources. filterItems narrows the list by each item's event search string. The
 * context is cast to Activity, AppCompatActivity and MainActivity, so the adapter only works
 * inside MainActivity.
 */
package com.ixretro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.MainActivity;
import com.ixretro.activities.CheckInActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.InGameNotificationActivity;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.CheckIns;
import com.ixretro.core.EventListens;
import com.ixretro.core.UserState;
import com.ixretro.fragments.RecentYappsDialogFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.models.helpers.YappHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CheckInArrayAdapter extends FilterableArrayAdapter<Object> {

    private static String TAG = CheckInArrayAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    /**
     * Measured once at construction, which needs an Activity context, and used to cap team name
     * widths.
     */
    private final int mScreenWidth;

    /**
     * These must stay within 0 to getViewTypeCount() - 1 so ListView can keep a separate recycle
     * pool for each type.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CHECK_IN = 1;

    public CheckInArrayAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        mScreenWidth = SYUIUtils.getScreenWidth((Activity)context);
    }

    /**
     * A String becomes a header and the three model types become check-in rows. Anything else
     * returns -1, which getView turns into a null row.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if (object instanceof String) {
            return VIEW_TYPE_HEADER;
        } else if (object instanceof Event || object instanceof CuratedTopic || object instanceof Yapp) {
            return VIEW_TYPE_CHECK_IN;
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
       // Matches the two constants, so a recycled header view is never handed back for a check-in
       // row and the casts in getView hold.
       return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                // The header layout's root is a TextView, which is why the recycled view is cast
                // directly before setting the text.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.row_view_check_in_header, parent, false);
                }

                ((TextView)convertView).setText((String) getItem(position));

                break;

            case VIEW_TYPE_CHECK_IN:
                final ViewHolder holder;
                // Lookups happen once per inflated view; recycled views carry their holder as the
                // tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.row_view_check_in, parent, false);
                    holder = new ViewHolder(
                            convertView.findViewById(R.id.user_layout),
                            (TextView) convertView.findViewById(R.id.name),
                            (ImageView) convertView.findViewById(R.id.avatar_pic),
                            (ImageView) convertView.findViewById(R.id.verified_badge),
                            (ImageButton) convertView.findViewById(R.id.recent_yapps),
                            (TextView) convertView.findViewById(R.id.time_since),
                            (ImageView) convertView.findViewById(R.id.team1logo),
                            (TextView) convertView.findViewById(R.id.team1name),
                            (TextView) convertView.findViewById(R.id.vs_text),
                            (ImageView) convertView.findViewById(R.id.team2logo),
                            (TextView) convertView.findViewById(R.id.team2name),
                            (Button) convertView.findViewById(R.id.check_in_button),
                            (ImageButton) convertView.findViewById(R.id.event_listen_btn),
                            (ImageView) convertView.findViewById(R.id.yapp_me));

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                /*
                 * For Yapp check ins, there's more meta data to show, namely the username and how long ago
                 * the check-in was
                 */
                final Event event;
                final boolean isMyCheckIn;

                Object object = getItem(position);
                // For a Yapp, the event and author both come from yapp.getObject(). isMyCheckIn is
                // true when the author's ID equals the logged-in user's ID.
                if (object instanceof Yapp) {
                    Yapp yapp = (Yapp)object;
                    event = yapp.getObject().getEvent();
                    final User checkInUser = yapp.getObject().getUser();
                    isMyCheckIn = yapp.getObject().getUser().getId().equals(UserState.getUserId(getContext()));

                    // Set in both branches because recycled rows keep the visibility of the row
                    // they last showed.
                    holder.userLayout.setVisibility(View.VISIBLE);
                    holder.avatar.setTag(checkInUser.getId());
                    holder.name.setText(checkInUser.getName());
                    holder.name.setTag(checkInUser.getId());
                    holder.verifiedBadge.setVisibility(checkInUser.isIs_verified() ? View.VISIBLE : View.GONE);
                    holder.recentYapps.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RecentYappsDialogFragment.newInstance(checkInUser)
                                    .show(((AppCompatActivity)getContext()).getSupportFragmentManager(), null);

                        }
                    });

                    // A check-in by the logged-in user hides the button; otherwise it opens the
                    // composer prefilled with the author's username. The result goes to the host
                    // activity under request code 600.
                    if (checkInUser.getId().equals(UserState.getUserId(getContext()))) {
                        holder.yappMe.setVisibility(View.GONE);
                        // Then I can't yapp myself
                    } else {
                        holder.yappMe.setVisibility(View.VISIBLE);
                        holder.yappMe.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getContext(), ComposeYappActivity.class);
                                intent.putExtra("mention_username", checkInUser.getUsername());
                                intent.putExtra("yapping_globally", true);
                                intent.putExtra("yapping_globall_with_memories", false);
                                ((Activity)getContext()).startActivityForResult(intent, MainActivity.YAPP_WITH_CONFIRMATION);
                            }
                        });
                    }
                    holder.timeSince.setText(YappHelpers.getShortTimeSince((Yapp)object));

                    // Loaded only when an avatar URL exists, cropped to a circle. Exceptions
                    // thrown while starting the load are printed and the row still renders.
                    if (checkInUser.getAvatar_url() != null) {
                        try {
                            Picasso
                                    .with(getContext())
                                    .load(checkInUser.getAvatar_url())
                                    .transform(new CircleTransform())
                                    .into(holder.avatar);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Picasso.with(getContext()).cancelRequest(holder.avatar);
                        holder.avatar.setImageDrawable(null);
                    }
                } else {
                    if (object instanceof CuratedTopic) {
                        event = ((CuratedTopic) object).getEvent();
                    } else {
                        event = (Event) object;
                    }

                    // Rows that are not Yapps are never the user's own check-in, so the listen
                    // button below stays hidden for them.
                    isMyCheckIn = false;
                    holder.userLayout.setVisibility(View.GONE);
                }

                // The second argument is true unless the event state is FINAL or POSTGAME. For
                // example, a POSTGAME event passes false alongside its ID to
                // MainActivity.isGameActive.
                boolean eventActive = ((MainActivity)getContext()).isGameActive(event.getId(), !Event.GAMESTATE_FINAL.equals(event.getState()) && !Event.GAMESTATE_POSTGAME.equals(event.getState()));

                if ((object instanceof CuratedTopic || (event.isCan_checkin() && eventActive)) && !CheckIns.contains(getContext(), event.getId())) {
                    /*
                    A curated topic can always be checked in to.
                    Otherwise the event has to allow check ins and still be active.
                    In both cases the event must not already be checked in.
                     */

                    holder.eventListen.setVisibility(View.GONE);
                    holder.checkIn.setVisibility(View.VISIBLE);
                    final Event checkInEvent = event;
                    // The event travels as "sy_event" and the activity starts under request code
                    // 410, so the host activity receives the check-in result.
                    holder.checkIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getContext(), CheckInActivity.class);
                            i.putExtra("sy_event", checkInEvent);
                            ((Activity) getContext()).startActivityForResult(i, MainActivity.CHECKINS_CHECKIN_ACTIVITY_REQUEST_CODE);
                        }
                    });
                } else {
                    // Both buttons are hidden first. The listen button reappears only for the
                    // user's own Yapp check-in on an event that CheckIns holds and that is still
                    // active.
                    holder.eventListen.setVisibility(View.GONE);
                    holder.checkIn.setVisibility(View.GONE);
                    if (isMyCheckIn && CheckIns.contains(getContext(), event.getId()) && eventActive) {
                        holder.eventListen.setVisibility(View.VISIBLE);
                        final Event listenEvent = event;
                        EventListen eventListen = EventListens.get(event.getId());
                        // Shown as selected only when a cached EventListen exists for the event
                        // and has opted in; no record means unselected.
                        holder.eventListen.setSelected(eventListen != null && eventListen.isOpt_in());
                        holder.eventListen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getContext(), InGameNotificationActivity.class);
                                intent.putExtra("sy_event",listenEvent);
                                getContext().startActivity(intent);
                            }
                        });
                    } else {
                        holder.eventListen.setVisibility(View.GONE);
                    }
                }

                // With two or more resources, the first two are shown as opposing teams, each name
                // capped at a third of the screen width. On a 1080 px screen that is 360 px per
                // name. Each Team object is stored as the tag on its name and logo.
                if (event.getResources().size() > 1) {
                    holder.vs.setVisibility(View.VISIBLE);
                    holder.team2Logo.setVisibility(View.VISIBLE);
                    holder.team2.setVisibility(View.VISIBLE);
                    Team team1 = event.getResources().get(0);
                    Picasso.with(getContext()).load(team1.getImage_url()).into(holder.team1Logo);
                    holder.team1.setText(team1.getShort_name());
                    holder.team1.setTag(team1);
                    holder.team1Logo.setTag(team1);
                    Team team2 = event.getResources().get(1);
                    Picasso.with(getContext()).load(team2.getImage_url()).into(holder.team2Logo);
                    holder.team2.setText(team2.getShort_name());
                    holder.team2.setTag(team2);
                    holder.team2Logo.setTag(team2);

                    int nameWidth = mScreenWidth/3;
                    holder.team1.setMaxWidth(nameWidth);
                    holder.team2.setMaxWidth(nameWidth);
                } else {
                    // With exactly one resource, the second team and "vs" are hidden. The logo
                    // uses the resource image and falls back to the topic image when it is empty.
                    // The tags hold the topic rather than a team, and the name may use the full
                    // screen width.
                    if (event.getResources().size() > 0) {
                        holder.vs.setVisibility(View.GONE);
                        holder.team2Logo.setVisibility(View.GONE);
                        holder.team2.setVisibility(View.GONE);

                        String eventLogo = event.getTopic().getImage_url();
                        if (!TextUtils.isEmpty(event.getResources().get(0).getImage_url())) {
                            eventLogo = event.getResources().get(0).getImage_url();
                        }

                        Picasso.with(getContext()).load(eventLogo).into(holder.team1Logo);
                        holder.team1.setText(event.getResources().get(0).getName());
                        holder.team1.setTag(event.getTopic());
                        holder.team1Logo.setTag(event.getTopic());
                        holder.team1.setMaxWidth(mScreenWidth);
                    } else {
                        holder.vs.setVisibility(View.GONE);
                        holder.team2Logo.setVisibility(View.GONE);
                        holder.team2.setVisibility(View.GONE);
                        Picasso.with(getContext()).cancelRequest(holder.team1Logo);
                        holder.team1Logo.setImageDrawable(null);
                        holder.team1.setText(null);
                        holder.team1.setTag(null);
                        holder.team1Logo.setTag(null);
                    }
                }

            break;

            default:
                // Otherwise unknown view, so it does nothing
                convertView = null;
                break;
        }
        return(convertView);
    }

    /**
     * An empty or null search returns the input list itself. Otherwise an item stays only if its
     * event's search string contains the query, both lower-cased. Header Strings have no
     * event, and a Yapp with a null object yields none, so both drop out of any non-empty search.
     * For example, "Lak" keeps an event whose string contains "lakers".
     */
    @Override
    @NonNull
    public List<Object> filterItems(@NonNull List<Object> objects, @Nullable String search) {
        if (TextUtils.isEmpty(search)) {
            return objects;
        }

        List<Object> filteredItems = new ArrayList<>();
        for (Object item : objects) {
            Event event = null;
            if (item instanceof Event) {
                event = (Event)item;
            } else if (item instanceof CuratedTopic) {
                event = ((CuratedTopic)item).getEvent();
            } else if (item instanceof Yapp) {
                Yapp yapp = (Yapp)item;
                if (yapp.getObject() != null) {
                    event = yapp.getObject().getEvent();
                }
            }

            if (event != null && event.getSearch_optimized_string() != null && event.getSearch_optimized_string().toLowerCase().contains(search.toLowerCase())) {
                LogUtils.i(TAG, "Search match: %s", event.getSearch_optimized_string());
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * Holds the check-in row's subviews, found once when the row is inflated. It is reused through
     * the view tag on every rebind.
     */
    private static class ViewHolder {
        final View userLayout;
        final TextView name;
        final ImageView avatar;
        final ImageView verifiedBadge;
        final ImageButton recentYapps;
        final TextView timeSince;
        final ImageView team1Logo;
        final TextView team1;
        final TextView vs;
        final ImageView team2Logo;
        final TextView team2;
        final Button checkIn;
        final ImageButton eventListen;
        final ImageView yappMe;

        public ViewHolder(View userLayout, TextView name, ImageView avatar, ImageView verifiedBadge, ImageButton recentYapps, TextView timeSince, ImageView team1Logo, TextView team1, TextView vs, ImageView team2Logo, TextView team2, Button checkIn, ImageButton eventListen, ImageView yappMe) {
            this.userLayout = userLayout;
            this.name = name;
            this.avatar = avatar;
            this.verifiedBadge = verifiedBadge;
            this.recentYapps = recentYapps;
            this.timeSince = timeSince;
            this.team1Logo = team1Logo;
            this.team1 = team1;
            this.vs = vs;
            this.team2Logo = team2Logo;
            this.team2 = team2;
            this.checkIn = checkIn;
            this.eventListen = eventListen;
            this.yappMe = yappMe;
        }
    }
}
