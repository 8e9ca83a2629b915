/*
 * Binds a list of Event objects to a list widget, turning each position into one of three row
 * kinds: a group header, an empty-message panel or a game row with two teams. For a game row,
 * getView works out which team is away and which is home, then fills in names, ranks, logos,
 * scores and status. It then shows either a check-in button or an event-listen button, based on
 * the game state and on check-in status taken from three sources. Click handlers capture the row
 * position and read the shared arrayList when tapped, so the event must still be at that index
 * then. The list is changed through clear, add, addAll and doCheckinForEvent, and none of these
 * calls notifyDataSetChanged.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.MainActivity;
import com.ixretro.activities.InGameNotificationActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.core.CheckIns;
import com.ixretro.core.EventListens;
import com.ixretro.core.UserState;
import com.ixretro.fragments.GameDetailDialogFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.models.helpers.EventHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventArrayAdapter extends BaseAdapter {

    private static String TAG = EventArrayAdapter.class.getSimpleName();

    /**
     * Backing list, held by reference and not copied, so clear and add change the same list the
     * caller passed in.
     */
    private List<Event> arrayList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Passed to EventHelpers.getLocaleEventStatus for each game row; only the three-argument
     * constructor sets it, so it is false otherwise.
     */
    private boolean showDate;
    /**
     * Set by showLoaderProgress; while true, each game row's status text is INVISIBLE, so it keeps
     * its space but draws nothing.
     */
    private boolean showProgress;
    /**
     * Static, so it applies to every instance of this adapter. A row's friends-check-in line is
     * hidden by this flag after its own count check.
     */
    public static boolean showFriendsCheckins = true;
    /**
     * Starts at 0 and no code here changes it, so getItem(i) returns element i.
     */
    private int offset = 0;


    public EventArrayAdapter(Context context, List<Event> results) {
        arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public EventArrayAdapter(Context context, List<Event> results, boolean showDate) {
        arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.showDate = showDate;
    }

    @Override
    public int getCount() {
        // A null list reports 0 rows, so the widget never calls getView.
        return (arrayList == null) ? 0 : arrayList.size();
    }

    @Nullable
    @Override
    public Object getItem(int i) {
        // Indices at or past the size return null instead of throwing.
        return i < arrayList.size() ? arrayList.get(i - offset): null;
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift when add inserts at the front.
        return i;
    }

    /**
     * Linear scan that returns the first non-null event whose id matches, or null if none does.
     */
    public Event getEventById(String eventId) {
        Event event = null;
        for (Event item : arrayList) {
            if (item != null && item.getId().equals(eventId)) {
                event = item;
                break;
            }
        }
        return event;
    }

    public void clear() {
        arrayList.clear();
    }

    /**
     * Inserts at the front, so every existing row moves down by one; an event already present,
     * judged by equals, is ignored.
     */
    public void add(Event event) {
        if(! arrayList.contains(event)) {
            arrayList.add(0, event);
        }
    }

    public void addAll(ArrayList<Event> items) {
        // Appends at the end with no duplicate check, unlike add.
        arrayList.addAll(items);
    }

    public void addAll(List<Event> items) {
        arrayList.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Event current;
        try {
            // An out-of-range position throws here, and the outer catch returns convertView
            // unchanged.
            current = arrayList.get(position);

            // By default the away team is at index 0 and home at index 1. If resources[0] is
            // marked home and SYUtils.isReversed returns false, the two swap. For example,
            // resources [A(home), B] that are not reversed give away = B at 1 and home = A at 0.
            int home_team_index = 1;
            int away_team_index = 0;

            if(current.getResources() != null && current.getResources().size() > 1) {
                if(current != null && current.getResources() != null) {
                    Team team = current.getResources().get(0);
                    if(team.isIs_home()) {
                        if(!SYUtils.isReversed(current)){
                            home_team_index = 0;
                            away_team_index = 1;
                        }
                    }
                }
            }

            // Final copies so the team click listeners below can capture the indices chosen for
            // this bind.
            final int homeTeamIdx = home_team_index;
            final int awayTeamIdx = away_team_index;

            if(current != null && current.isHeader()) {

                GroupHeaderViewHolder groupHeaderViewHolder;

                // A recycled view is reused only when its id matches; otherwise a fresh header row
                // is inflated and its holder stored as the tag.
                if(convertView != null && convertView.getId() == R.layout.event_header_row_view) {
                    groupHeaderViewHolder = (GroupHeaderViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.event_header_row_view, null);
                    groupHeaderViewHolder = new GroupHeaderViewHolder();
                    groupHeaderViewHolder.txtGroupHeaderTitle = (TextView) convertView.findViewById(R.id.group_title);
                    convertView.setTag(groupHeaderViewHolder);
                }
                // The header title is the event's state string.
                groupHeaderViewHolder.txtGroupHeaderTitle.setText(current.getState());
            } else if(current != null && current.isEmptyMessage()) {

                EmptyMessageViewHolder emptyMessageViewHolder;

                // Same reuse rule as the header: a view with a different id is replaced by a
                // freshly inflated empty panel.
                if(convertView != null && convertView.getId() == R.id.empty_view) {
                    emptyMessageViewHolder = (EmptyMessageViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.include_sad_empty_view, parent, false);
                    emptyMessageViewHolder = new EmptyMessageViewHolder();
                    emptyMessageViewHolder.txtEmptyHeader = (TextView) convertView.findViewById(R.id.empty_message);
                    emptyMessageViewHolder.txtEmptyMessage = (TextView) convertView.findViewById(R.id.empty_submessage);
                    emptyMessageViewHolder.imgEmptyIcon = (ImageView) convertView.findViewById(R.id.empty_icon);
                    convertView.setTag(emptyMessageViewHolder);
                }

                // 25dp and 55dp converted to pixels for the screen density. 25dp is the top margin
                // of the icon and both texts, and 55dp is the left and right margin of the
                // submessage.
                int val1 = SYUIUtils.dipToPx(parent.getContext(), 25);
                int val2 = SYUIUtils.dipToPx(parent.getContext(), 55);

                emptyMessageViewHolder.imgEmptyIcon.setImageResource(R.drawable.icon_empty_games);
                LinearLayout.LayoutParams imLyt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                imLyt.setMargins(0, val1, 0, 0);
                emptyMessageViewHolder.imgEmptyIcon.setLayoutParams(imLyt);

                // Empty-message events carry the heading in state and the detail text in stage.
                emptyMessageViewHolder.txtEmptyHeader.setText(current.getState());
                LinearLayout.LayoutParams tLyt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                tLyt.setMargins(0, val1, 0, 0);
                emptyMessageViewHolder.txtEmptyHeader.setLayoutParams(tLyt);

                emptyMessageViewHolder.txtEmptyMessage.setText(current.getStage());
                LinearLayout.LayoutParams tLyt2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                tLyt2.setMargins(val2, val1, val2, 0);
                emptyMessageViewHolder.txtEmptyMessage.setLayoutParams(tLyt2);
            } else {
                ViewHolder holder;

                // Game rows are reused only when the recycled view's id is game_row_container;
                // otherwise event_row_view is inflated and every child view looked up once into
                // the holder.
                if(convertView != null && convertView.getId() == R.id.game_row_container) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.event_row_view, parent, false);

                    holder = new ViewHolder();

                    holder.team1_layout = (RelativeLayout) convertView.findViewById(R.id.team1_ll);
                    holder.txtName1 = (TextView) convertView.findViewById(R.id.name1);
                    holder.txtRank1 = (TextView) convertView.findViewById(R.id.rank1);
                    holder.pic1 = (ImageView) convertView.findViewById(R.id.team_pic1);
                    holder.txtScore1 = (TextView) convertView.findViewById(R.id.score1);
                    holder.txtStanding1 = (TextView) convertView.findViewById(R.id.team_standing1);

                    holder.team2_layout = (RelativeLayout) convertView.findViewById(R.id.team2_ll);
                    holder.txtName2 = (TextView) convertView.findViewById(R.id.name2);
                    holder.txtRank2 = (TextView) convertView.findViewById(R.id.rank2);
                    holder.pic2 = (ImageView) convertView.findViewById(R.id.team_pic2);
                    holder.txtScore2 = (TextView) convertView.findViewById(R.id.score2);
                    holder.txtStanding2 = (TextView) convertView.findViewById(R.id.team_standing2);

                    holder.txtGameStatus = (TextView) convertView.findViewById(R.id.game_status_txt);
                    holder.txtCheckInsCount = (TextView) convertView.findViewById(R.id.check_ins_count_text);
                    holder.checkinBtn = (Button) convertView.findViewById(R.id.game_checkin_btn);
                    holder.eventListenBtn = (ImageButton) convertView.findViewById(R.id.event_listen_btn);

                    convertView.setTag(holder);
                }

                // Both team entries must be non-null. Otherwise this whole block is skipped, and a
                // recycled row keeps the names, logos and scores it last showed.
                if(current.getResources() != null && current.getResources().size() > 1 && current.getResources().get(0) != null
                        && current.getResources().get(1) != null)
                {
                    // Slot 1 (name1, rank1, pic1, score1) always shows the away team and slot 2
                    // the home team, using the indices chosen above. A null name leaves the old
                    // text in place.
                    String name1 = current.getResources().get(away_team_index).getShort_name();
                    if(name1 != null) {
                        holder.txtName1.setText(name1);
                    }
                    String rank1 = current.getResources().get(away_team_index).getRank();
                    // A rank that is null, empty or "0" hides the rank label; any other value,
                    // such as "12", is shown.
                    if(rank1 != null && rank1.length() > 0 && ! rank1.equals("0")) {
                        holder.txtRank1.setVisibility(View.VISIBLE);
                        holder.txtRank1.setText(rank1);
                    } else {
                        holder.txtRank1.setVisibility(View.GONE);
                    }
                    String picUrl1 = current.getResources().get(away_team_index).getImage_url(Team.IMAGE_SIZE_120);
                    String oldPicUrl1 = null; // null it out

                    // check if we already loaded this image, if not dont load it again, causes annoying flashing
                    if(holder.pic1 != null && holder.pic1.getTag() != null) {
                        try {
                            // If the tag is not a Team, the cast throws, the trace is printed and
                            // oldPicUrl1 stays null, so the image is loaded again.
                            oldPicUrl1 = ((Team) holder.pic1.getTag()).getImage_url();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The Team stored as the view tag records which image is already loaded.
                    // Picasso is skipped when the URL matches it. Without a colour value the image
                    // loads as a plain circle with no ring.
                    if(picUrl1 != null && !picUrl1.equals(oldPicUrl1)) {
                        if(current.getResources().get(away_team_index).getRgb_value() != null)
                            Picasso.with(context).load(picUrl1).transform(new CircleTransform(SYDataUtils.colorFromRgb(current.getResources().get(away_team_index).getRgb_value()))).into(holder.pic1);
                        else
                            Picasso.with(context).load(picUrl1).transform(new CircleTransform()).into(holder.pic1);
                        // The touch listener and the Team tag are set only when an image load
                        // starts; rows whose URL did not change keep the ones set earlier.
                        holder.pic1.setOnTouchListener(new SYUIUtils.ImageTouchListener());
                        holder.pic1.setTag(current.getResources().get(away_team_index));
                    }
                    // Scores are shown only in the ingame, postgame and final states; every other
                    // state shows "-".
                    if("ingame".equals(current.getState()) || "postgame".equals(current.getState()) || "final".equals(current.getState()))
                        holder.txtScore1.setText(current.getResources().get(away_team_index).getScore() + "");

                    else
                        holder.txtScore1.setText("-");

                    holder.team1_layout.setTag(position + "");
                    // The team's record is set on every bind, even when it is null.
                    holder.txtStanding1.setText(current.getResources().get(away_team_index).getRecord());

                    String name2 = current.getResources().get(home_team_index).getShort_name();
                    if(name2 != null) {
                        holder.txtName2.setText(name2);
                    }
                    String rank2 = current.getResources().get(home_team_index).getRank();
                    if(rank2 != null && rank2.length() > 0 && ! rank2.equals("0")) {
                        holder.txtRank2.setVisibility(View.VISIBLE);
                        holder.txtRank2.setText(rank2);
                    } else {
                        holder.txtRank2.setVisibility(View.GONE);
                    }
                    String picUrl2 = current.getResources().get(home_team_index).getImage_url(Team.IMAGE_SIZE_120);
                    String oldPicUrl2 = null; // null it out

                    // check if we already loaded this image, if not dont load it again, causes annoying flashing
                    if(holder.pic2 != null && holder.pic2.getTag() != null ) {
                        try {
                            oldPicUrl2 = ((Team) holder.pic2.getTag()).getImage_url();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Home-team logo, using the same skip-if-already-loaded check on pic2's Team
                    // tag as the away logo.
                    if(picUrl2 != null && !picUrl2.equals(oldPicUrl2)) {
                        if(current.getResources().get(home_team_index).getRgb_value() != null)
                            Picasso.with(context).load(picUrl2).transform(new CircleTransform(SYDataUtils.colorFromRgb(current.getResources().get(home_team_index).getRgb_value()))).into(holder.pic2);
                        else
                            Picasso.with(context).load(picUrl2).transform(new CircleTransform()).into(holder.pic2);
                        holder.pic2.setOnTouchListener(new SYUIUtils.ImageTouchListener());
                        holder.pic2.setTag(current.getResources().get(home_team_index));
                    }
                    // Same score rule as slot 1: a number only in ingame, postgame or final,
                    // otherwise "-".
                    if("ingame".equals(current.getState()) || "postgame".equals(current.getState()) || "final".equals(current.getState()))
                        holder.txtScore2.setText(current.getResources().get(home_team_index).getScore() + "");

                    else
                        holder.txtScore2.setText("-");

                    holder.team2_layout.setTag(position + "");
                    holder.txtStanding2.setText(current.getResources().get(home_team_index).getRecord());
                }
                // Localized status text, which the stage replaces when the event says to show the
                // stage and the stage is non-empty.
                String statusMessage = EventHelpers.getLocaleEventStatus(current, context, true, showDate);
                if (current.shouldDisplayStage() && current.getStage() != null && ! current.getStage().equals("")) {
                    statusMessage = current.getStage();
                }
                holder.txtGameStatus.setText(statusMessage);

                // Visibility is set on every bind, so a recycled row follows the current
                // showProgress value.
                if (showProgress) {
                    holder.txtGameStatus.setVisibility(View.INVISIBLE);
                } else {
                    holder.txtGameStatus.setVisibility(View.VISIBLE);
                }

                // A missing user skips the event's check-in list and relies on the other sources.
                User user = UserState.getUser(context);

                // The user counts as checked in if any one of three holds: their id is in the
                // event's check-in list, the event's checked_in flag is set, or the CheckIns store
                // has this event id.
                final boolean checkedIn = (user != null && current.isInCheckins(user.getId())) || current.isChecked_in() || CheckIns.contains(context, current.getId());

                // The friend check-in list is read without a null check, so its size drives both
                // the label and the dialog argument.
                final int checkIns = current.getFriend_checkins().size();
                if(checkIns > 0) {
                    holder.txtCheckInsCount.setVisibility(View.VISIBLE);
                    // The plural resource is picked by the count and also formatted with it, for
                    // example 3 selects the "other" form with 3 filled in, then parsed as HTML.
                    String checkInsSpannableText = context.getResources().getQuantityString((R.plurals.friends_checked_in), checkIns, checkIns);
                    holder.txtCheckInsCount.setText(Html.fromHtml(checkInsSpannableText));
                    holder.txtCheckInsCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameDetailDialogFragment gameDetailDialogFragment = new GameDetailDialogFragment();
                            Bundle args = new Bundle();
                            args.putInt("friendsCheckedIn", checkIns);
                            args.putSerializable("event", current);
                            gameDetailDialogFragment.setArguments(args);
                            // Assumes the context is a FragmentActivity so the dialog can use its
                            // support fragment manager.
                            gameDetailDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "gamedeet");
                        }
                    });
                } else {
                    holder.txtCheckInsCount.setVisibility(View.GONE);
                }

                // This overrides the count check above. With the flag on, the label is visible
                // only when the count is above 0.
                if(!showFriendsCheckins) {
                    holder.txtCheckInsCount.setVisibility(View.GONE);
                } else if(checkIns > 0) {
                    holder.txtCheckInsCount.setVisibility(View.VISIBLE);
                }

                holder.team1_layout.setTag(position + "");
                holder.team1_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read back from the string tag set during bind, and the
                        // event is fetched from arrayList at tap time.
                        int position = Integer.parseInt((String) view.getTag());
                        Event event = arrayList.get(position);

                        // Team navigation runs only in MainActivity; in any other context the tap
                        // does nothing.
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).doScoreboardTeamNav(event.getResources().get(awayTeamIdx));
                        }
                    }
                });
                holder.team2_layout.setTag(position + "");
                holder.team2_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = Integer.parseInt((String) view.getTag());
                        Event event = arrayList.get(position);

                        if (context instanceof MainActivity) {
                            ((MainActivity) context).doScoreboardTeamNav(event.getResources().get(homeTeamIdx));
                        }
                    }
                });

                // True while the game is not yet postgame or final, which is when check-in is still
                // offered.
                boolean checkInOpen = !Event.GAMESTATE_POSTGAME.equals(current.getState()) && !Event.GAMESTATE_FINAL.equals(current.getState());

                // The check-in button shows only when check-in is open, the event allows it and
                // the user is not yet checked in; the listen button is hidden in that case.
                if(checkInOpen && current.isCan_checkin() && !checkedIn) {
                    holder.checkinBtn.setVisibility(View.VISIBLE);
                    holder.eventListenBtn.setVisibility(View.GONE);
                    // The position is captured so the click reads whatever event is at that index
                    // in arrayList when tapped.
                    final int finalPosition = position;
                    holder.checkinBtn.setTag(finalPosition);
                    holder.checkinBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Event selectedEvent = arrayList.get(finalPosition);
                            if(selectedEvent != null) {
                                // Check-in is handed to MainActivity or ProfileActivity; for any
                                // other context the click does nothing.
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).doScoreboardCheckin(selectedEvent);
                                } else if (context instanceof ProfileActivity) {
                                    ((ProfileActivity) context).doScoreboardCheckin(selectedEvent);
                                }
                            }
                        }
                    });
                } else {
                    holder.checkinBtn.setVisibility(View.GONE);
                    // Once checked in during an open game, the listen button replaces the check-in
                    // button; after the game, or with no check-in, both are hidden.
                    if(checkedIn && checkInOpen) {
                        holder.eventListenBtn.setVisibility(View.VISIBLE);
                        EventListen eventListen = EventListens.get(current.getId());
                        // The button shows as selected only when a stored EventListen exists for
                        // this event and has opted in.
                        holder.eventListenBtn.setSelected(eventListen != null && eventListen.isOpt_in());
                        holder.eventListenBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, InGameNotificationActivity.class);
                                // The whole event goes to the notification screen as the
                                // serializable extra "sy_event".
                                intent.putExtra("sy_event", current);
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        holder.eventListenBtn.setVisibility(View.GONE);
                    }
                }

                // Records which event this holder last showed; it is set only on game rows that
                // bound without error.
                holder.eventId = current.getId();
            }
        } catch(Exception ex) {
            // Any failure while binding is logged without the exception itself, and whatever
            // convertView exists at that point is returned, which may be partly bound.
            LogUtils.e(TAG, "failed to build Event cell");
        }
        return convertView;
    }

    /**
     * Only turning progress on triggers notifyDataSetChanged; turning it off takes effect the next
     * time rows are bound.
     */
    public void showLoaderProgress(boolean loadingState) {
        showProgress = loadingState;
        if (showProgress) {
            try {
                notifyDataSetChanged();
            } catch (Exception x) {
                // do nothing.
            }
        }
    }

    /**
     * Holds the header row's title view so a recycled header skips findViewById.
     */
    static class GroupHeaderViewHolder {
        TextView txtGroupHeaderTitle;
    }

    static class EmptyMessageViewHolder {
        TextView txtEmptyHeader;
        TextView txtEmptyMessage;
        ImageView imgEmptyIcon;
    }

    /**
     * Caches every child view of a game row; it is stored as the row's tag and recovered on reuse.
     */
    static class ViewHolder {
        RelativeLayout team1_layout;
        RelativeLayout team2_layout;
        TextView txtName1;
        TextView txtName2;
        TextView txtRank1;
        TextView txtRank2;
        ImageView pic1;
        ImageView pic2;
        TextView txtScore1;
        TextView txtScore2;
        TextView txtStanding1;
        TextView txtStanding2;
        TextView txtGameStatus;
        TextView txtCheckInsCount;
        Button checkinBtn;
        ImageButton eventListenBtn;
        String eventId;
    }

    /**
     * Marks every event with a matching id, duplicates included, by adding the current user's id
     * and setting checked_in. If there is no user, nothing changes.
     */
    public void doCheckinForEvent(String eventId) {
        if(arrayList != null && eventId != null) {
            for(Event event : arrayList) {
                if(event != null && eventId.equals(event.getId())) {
                    User currentUser = UserState.getUser(context);
                    if(currentUser != null) {
                        // The user's id is added to the event's check-in list, which getView later
                        // checks through isInCheckins.
                        event.addCheckin(currentUser.getId());
                        event.setChecked_in(true);
                    }
                }
            }
        }
    }
}
