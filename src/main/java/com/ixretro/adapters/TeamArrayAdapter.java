/*
 * Feeds a list view with Team items and picks one of four row layouts for each: ordinary team
 * rows, section headers, an empty placeholder and a strip of recent-team icons. getView inflates a
 * row or reuses one, caches its child views in a ViewHolder, and sets each control's visibility
 * from the item's type and the flags passed to the setters. This matters because a reused row
 * keeps whatever the previous item left behind. Notification and favorite taps call the REST
 * service through Retrofit callbacks, and the shared TopicListens set changes only when a call
 * succeeds. Curated topics can be inserted or stripped at runtime under a private lock.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.TopicListenerCount;
import com.ixretro.components.teams.Favorites;
import com.ixretro.core.EmptyTeam;
import com.ixretro.core.RecentTeams;
import com.ixretro.core.SYNavItem;
import com.ixretro.core.SYState;
import com.ixretro.core.TeamHeader;
import com.ixretro.core.TopicListenerCounts;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.fragments.FavoriteTeamNotificationsDialogFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.models.SYLogoItem;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamArrayAdapter extends ArrayAdapter<Team> {

    private static String TAG = TeamArrayAdapter.class.getSimpleName();

    /**
     * View type ids double as indexes for the list view's recycler, so every value returned by
     * getItemViewType must lie in the range 0 to VIEW_TYPE_COUNT minus one.
     */
    private static final int VIEW_TYPE_TEAM = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_EMPTY_TEAM = 2;
    private static final int VIEW_TYPE_RECENT_TEAMS = 3;
    /**
     * Derived from the highest id, giving 3 + 1 = 4 types; a new type added after RECENT_TEAMS
     * must also move this count or recycled rows of that type will be mixed up.
     */
    private static final int VIEW_TYPE_COUNT = VIEW_TYPE_RECENT_TEAMS + 1;

    /**
     * When true, favorited team rows in single-selection mode show the remove icon, and the
     * notification bell is never offered.
     */
    private boolean onboarding = false;
    /**
     * Single selection replaces the bell and favorite toggle on favoritable rows with the plain
     * add image.
     */
    private boolean singleSelection;
    /**
     * At root level, stream items lose their circular picture even when they have an image URL.
     */
    private boolean isRootLevel;

    /**
     * Hides the favorite toggle on favoritable rows; the bell still follows the favorite state.
     */
    private boolean mIsFavoritesAndRecents;
    /**
     * Shows only the bell with an immediate listen/unlisten toggle and no favorite toggle,
     * overriding the post-onboarding layout.
     */
    private boolean mNotificationTogglesOnly;

    /**
     * Guards only the rebuild in clearCuratedTopics and the check-then-insert in addCuratedTopics;
     * other mutations such as remove or insert from callers do not take it.
     */
    private final Object arrayListLock = new Object();

    public TeamArrayAdapter(Context context) {
        this(context, new ArrayList<Team>(), false);
    }

    /**
     * The given list becomes the adapter's backing store, and resource id 0 is passed because
     * getView inflates its own layouts for every type.
     */
    public TeamArrayAdapter(Context context, List<Team> results, boolean isOnboarding) {
        super(context, 0, results);
        onboarding = isOnboarding;
    }

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    public void setRootLevel(boolean isRootLevel) {
        this.isRootLevel = isRootLevel;
    }

    public void setFavoritesAndRecents(boolean isFavoritesAndRecents) {
        mIsFavoritesAndRecents = isFavoritesAndRecents;
    }

    public void setNotificationTogglesOnly(boolean notificationTogglesOnly) {
        mNotificationTogglesOnly = notificationTogglesOnly;
    }

    /**
     * Delegates to the object overload, which drops the first element equal to the item at that
     * position rather than necessarily that exact index.
     */
    public void remove(int position) {
        super.remove(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and any unmatched item falls through to the team layout,
        // which is also how CuratedTopic, SYLogoItem and SYNavItem rows are drawn.
        Team item = getItem(position);
        if (item instanceof TeamHeader) {
            return VIEW_TYPE_HEADER;
        } else if (item instanceof EmptyTeam) {
            return VIEW_TYPE_EMPTY_TEAM;
        } else if (item instanceof RecentTeams) {
            return VIEW_TYPE_RECENT_TEAMS;
        }

        return VIEW_TYPE_TEAM;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View row = view;
        ViewHolder holder;
        // The holder is created only when the row is inflated and is then read back from the tag,
        // so the tag must always hold a ViewHolder for team and header rows.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final Team aTeam = getItem(position);

        switch (getItemViewType(position)) {
            case VIEW_TYPE_TEAM:
                if (row == null) {
                    row = inflater.inflate(R.layout.sy_item_selector_row_view, parent, false);
                    holder = new ViewHolder();
                    holder.txtName = (TextView) row.findViewById(R.id.name);
                    holder.notificationBtn = (ImageButton) row.findViewById(R.id.notification_btn);
                    holder.notificationCount = (TextView) row.findViewById(R.id.notification_count);
                    holder.togFavorite = (ToggleButton) row.findViewById(R.id.favorite_toggle);
                    holder.imgAdd = (ImageView) row.findViewById(R.id.add_img);
                    // The layout's own add icon is saved once per inflated row so later bindings
                    // can restore it after the onboarding remove icon was shown.
                    holder.imgAddDefault = holder.imgAdd.getDrawable();
                    holder.imgTopic = (ImageView) row.findViewById(R.id.item_pic);
                    holder.imgChevron = (ImageView) row.findViewById(R.id.chevron_img);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                // Curated topics show their title instead of the team name.
                if (aTeam instanceof CuratedTopic)
                    holder.txtName.setText(((CuratedTopic)aTeam).getTitle());
                else
                    holder.txtName.setText(aTeam.getName());

                // STREAMS
                if ((aTeam.getImage_url() != null && !isRootLevel && aTeam.isStream()) || (aTeam instanceof SYLogoItem) || (aTeam instanceof SYNavItem)) {
                    // A picture shows for a stream with an image outside the root level, and for
                    // any logo or nav item regardless of those conditions.
                    holder.imgTopic.setVisibility(View.VISIBLE);
                    if ((aTeam instanceof SYLogoItem) || (aTeam instanceof SYNavItem)) {
                        if (aTeam instanceof SYLogoItem) {
                            // Logo items get a green ring around their nav logo, drawn with a 0.07
                            // ratio, while nav items get the default circle.
                            Picasso.with(getContext()).load(((SYLogoItem) aTeam).getNavLogo())
                                    .transform(new CircleTransform(getContext().getResources().getColor(R.color.game_on_green), 0.07f)).into(holder.imgTopic);
                        } else if (aTeam instanceof SYNavItem) {
                            Picasso.with(getContext()).load(((SYNavItem) aTeam).getNavLogo())
                                    .transform(new CircleTransform()).into(holder.imgTopic);
                        }
                    } else {
                        Picasso.with(getContext()).load(aTeam.getImage_url(Team.IMAGE_SIZE_300))
                                .transform(new CircleTransform(SYDataUtils.colorFromSYItem(aTeam, 3))).into(holder.imgTopic);
                    }
                }
                else if (aTeam instanceof CuratedTopic) {
                    holder.imgTopic.setVisibility(View.VISIBLE);
                    // A curated topic borrows its linked topic's image and color; without a linked
                    // topic it falls back to a bundled icon.
                    if (((CuratedTopic)aTeam).getTopic() != null) {
                        Picasso.with(getContext()).load(((CuratedTopic) aTeam).getTopic().getImage_url(Team.IMAGE_SIZE_300))
                                .transform(new CircleTransform(SYDataUtils.colorFromSYItem(((CuratedTopic) aTeam).getTopic(), 3))).into(holder.imgTopic);
                    }
                    else {
                        Picasso.with(getContext()).load(R.drawable.ic_sport_hot)
                                .transform(new CircleTransform()).into(holder.imgTopic);
                    }
                }
                else {
                    holder.imgTopic.setVisibility(View.GONE);
                }

                // Logo and curated rows hide every control and never show the chevron, since they
                // can't be favorited or opened here.
                if (aTeam instanceof SYLogoItem || aTeam instanceof CuratedTopic) {
                    holder.imgChevron.setVisibility(View.GONE);
                    holder.notificationBtn.setVisibility(View.GONE);
                    holder.notificationCount.setVisibility(View.GONE);
                    holder.togFavorite.setVisibility(View.GONE);
                } else if (aTeam.isCan_favorite()) {
                    holder.imgChevron.setVisibility(View.GONE);
                    if (!singleSelection) {
                        if (mNotificationTogglesOnly) {
                            holder.notificationBtn.setVisibility(View.VISIBLE);
                            holder.notificationCount.setVisibility(View.VISIBLE);
                            holder.togFavorite.setVisibility(View.GONE);

                            // The bell's selected look is read from TopicListens each time the row
                            // binds, not from the click handler.
                            holder.notificationBtn.setSelected(TopicListens.contains(aTeam.getId()));
                            holder.notificationBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Disabling the button until the callback runs blocks a second
                                    // tap from firing a duplicate request while the first is in
                                    // flight.
                                    holder.notificationBtn.setEnabled(false);
                                    // The direction is decided at tap time; for example, if the id
                                    // is already in TopicListens, the tap unlistens and the id is
                                    // removed only after the server confirms.
                                    final boolean isAdding = !TopicListens.contains(aTeam.getId());
                                    SYState.trackEvent(getContext(), "TeamNotifications", isAdding ? "Enabled" : "Disabled", aTeam.getId());

                                    Callback<Void> callback = new Callback<Void>() {
                                        @Override
                                        public void success(Void aVoid, Response response) {
                                            holder.notificationBtn.setEnabled(true);
                                            if (isAdding)
                                                TopicListens.add(aTeam.getId());
                                            else
                                                TopicListens.remove(aTeam.getId());
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // On failure TopicListens is left as it was, so the
                                            // bell keeps its previous meaning and the user just
                                            // sees the toast.
                                            holder.notificationBtn.setEnabled(true);
                                            Toast.makeText(
                                                    getContext(),
                                                    getContext().getString(R.string.connection_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    };

                                    if (isAdding) {
                                        RestClient.getApiService().listenToTopic(UserState.getAccessToken(getContext()), aTeam.getId(), callback);
                                    } else {
                                        RestClient.getApiService().unlistenToTopic(UserState.getAccessToken(getContext()), aTeam.getId(), callback);
                                    }
                                }
                            });
                        } else {
                            // POST-ONBOARDING
                            if (!onboarding && SYState.isFavorite(aTeam.getId(), getContext())) {
                                // After onboarding the bell appears only for teams already in
                                // favorites, and tapping it opens a settings dialog instead of
                                // toggling directly.
                                holder.notificationBtn.setVisibility(View.VISIBLE);
                                holder.notificationCount.setVisibility(View.VISIBLE);

                                holder.notificationBtn.setSelected(TopicListens.contains(aTeam.getId()));
                                holder.notificationBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The cast requires the adapter's context to be an
                                        // AppCompatActivity; any other context throws when the
                                        // bell is tapped.
                                        FavoriteTeamNotificationsDialogFragment.newInstance(aTeam).show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
                                    }
                                });

                                // A missing count or a count of zero leaves the label blank, so a
                                // count of 5 shows "5" while 0 shows nothing.
                                TopicListenerCount topicListenerCount = TopicListenerCounts.get(aTeam.getId());
                                if (topicListenerCount != null && topicListenerCount.getListenerCount() > 0) {
                                    holder.notificationCount.setText(String.valueOf(topicListenerCount.getListenerCount()));
                                } else {
                                    holder.notificationCount.setText("");
                                }
                            } else {
                                holder.notificationBtn.setVisibility(View.GONE);
                                holder.notificationCount.setVisibility(View.GONE);
                            }

                            if (mIsFavoritesAndRecents) {
                                holder.togFavorite.setVisibility(View.GONE);
                            } else {
                                holder.togFavorite.setVisibility(View.VISIBLE);
                                // The toggle takes the add image's place, so the image is hidden
                                // whenever the toggle is visible.
                                holder.imgAdd.setVisibility(View.GONE);
                                // clear the listener so setChecked below fires no events
                                holder.togFavorite.setOnCheckedChangeListener(null);
                                // The toggle is tagged with the current team so code holding just
                                // the button can find the team bound to that reused row.
                                holder.togFavorite.setTag(aTeam);
                                if (SYState.isFavorite(aTeam.getId(), getContext()))
                                    holder.togFavorite.setChecked(true);
                                else
                                    holder.togFavorite.setChecked(false);
                                holder.togFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // The new checked state is read from the button itself and
                                        // sent on to the server and local favorites.
                                        changeFavoriteTeamState(aTeam, buttonView.isChecked());
                                    }
                                });
                            }
                        }
                    } else {
                        // In single-selection mode a favoritable row shows only the add image, and
                        // the image doubles as the selection marker.
                        holder.notificationBtn.setVisibility(View.GONE);
                        holder.notificationCount.setVisibility(View.GONE);
                        holder.togFavorite.setVisibility(View.GONE);
                        holder.imgAdd.setVisibility(View.VISIBLE);
                        // Favorited teams during onboarding show the remove icon; other rows get
                        // the layout's original icon back.
                        if (onboarding && SYState.isFavorite(aTeam.getId(), getContext())) {
                            holder.imgAdd.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_onboarding_remove));
                        } else {
                            holder.imgAdd.setImageDrawable(holder.imgAddDefault);
                        }
                    }
                } else {
                    // Rows that cannot be favorited show only the chevron and hide every other
                    // control that a previous item may have turned on.
                    holder.imgChevron.setVisibility(View.VISIBLE);
                    holder.notificationBtn.setVisibility(View.GONE);
                    holder.notificationCount.setVisibility(View.GONE);
                    holder.togFavorite.setVisibility(View.GONE);
                    holder.imgAdd.setVisibility(View.GONE);
                }
                break;

            case VIEW_TYPE_HEADER:
                if (row == null) {
                    row = inflater.inflate(R.layout.sy_item_selector_row_header_view, parent, false);
                    holder = new ViewHolder();
                    holder.txtName = (TextView) row.findViewById(R.id.header_title);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                // Header rows reuse the ViewHolder but fill only its title, so the other fields
                // stay null for this type.
                holder.txtName.setText(aTeam.getName());

                break;

            case VIEW_TYPE_EMPTY_TEAM:
                if (row == null) {
                    // The empty placeholder has no per-item data, so a reused row is returned as
                    // is.
                    row = inflater.inflate(R.layout.row_empty_team, parent, false);
                }
                break;

            case VIEW_TYPE_RECENT_TEAMS:
                if (row == null) {
                    row = inflater.inflate(R.layout.row_recent_teams, parent, false);
                }

                // The row_recent_teams layout must have a LinearLayout as its root, and clearing
                // it first stops a reused row from keeping the previous item's icons.
                LinearLayout ll = (LinearLayout) row;
                ll.removeAllViews();

                int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.size_thumbnail_small);
                // Converted from dp so the gap around each icon stays the same physical size
                // across screen densities.
                int padding = SYUIUtils.dipToPx(getContext(), 5); //5dp
                // The children of this RecentTeams item are the teams to show, one fixed-size icon
                // each, in list order.
                for (final Team recentTeam : aTeam.getChildren()) {
                    ImageView recentTeamImgView = new ImageView(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
                    recentTeamImgView.setLayoutParams(lp);
                    recentTeamImgView.setPadding(padding, padding, padding, padding);
                    recentTeamImgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getContext();
                            // Taps go to the hosting context only if it implements
                            // OnRecentTeamClickListener; otherwise they are ignored.
                            if (context instanceof OnRecentTeamClickListener) {
                                ((OnRecentTeamClickListener)context).onRecentTeamClicked(recentTeam);
                            }
                        }
                    });

                    Picasso.with(getContext()).load(recentTeam.getImage_url(Team.IMAGE_SIZE_300))
                            .transform(new CircleTransform(SYDataUtils.colorFromSYItem(recentTeam, 3))).into(recentTeamImgView);

                    ll.addView(recentTeamImgView);
                }
                break;

            default:
                break;

        }

        return row;
    }

    /**
     * Runs when a favorite toggle changes: it logs the event, updates local favorites at once, and
     * then asks the server to listen or unlisten.
     */
    private void changeFavoriteTeamState(final Team team, final boolean isSelected) {
        if (team != null) {
            SYState.trackEvent(getContext(), "TeamNotifications", isSelected ? "Enabled" : "Disabled", team.getId());

            // TopicListens follows the server only on success, and failures are dropped without
            // notice, unlike the bell's toast.
            Callback<Void> callback = new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    if (isSelected)
                        TopicListens.add(team.getId());
                    else
                        TopicListens.remove(team.getId());
                }

                @Override
                public void failure(RetrofitError error) {

                }
            };

            if (isSelected) {
                // Adding a favorite also subscribes to notifications, so checking team X calls
                // addFavorite and then listenToTopic for X.
                Favorites.addFavorite(getContext(), team, "Team Picker");
                RestClient.getApiService().listenToTopic(
                        UserState.getAccessToken(getContext()),
                        team.getId(),
                        callback
                );
            } else {
                Favorites.removeFavorite(getContext(), team, "Team Picker");
                RestClient.getApiService().unlistenToTopic(
                        UserState.getAccessToken(getContext()),
                        team.getId(),
                        callback
                );
            }

            // Redrawing lets the post-onboarding bell appear or vanish right away, since its
            // visibility comes from the favorite state just changed; its selected look catches up
            // when a later redraw follows the server's success.
            TeamArrayAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Searches a snapshot of the current items, so removing or inserting items during the search
     * does not affect it; the matching itself is left to SYDataUtils.
     */
    public List<Team> searchByName(String text) {
        List<Team> teams = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) teams.add(getItem(i));

        List<Team> searchList = SYDataUtils.searchByName(teams, text, false);
        LogUtils.i(TAG, "SYDataUtils Search For:" + text + " Return count:" + searchList.size());
        return searchList;
    }

    /**
     * Rebuilds the list without curated topics, and clear followed by addAll keeps the remaining
     * items in their original order.
     */
    public void clearCuratedTopics() {
        synchronized (arrayListLock) {
            List<Team> excludeCuratedTopics = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                Team team = getItem(i);
                if (!(team instanceof CuratedTopic)) {
                    excludeCuratedTopics.add(team);
                }
            }

            clear();
            addAll(excludeCuratedTopics);
        }
    }

    /**
     * Inserts each topic active at this moment, starting at startPosition, which must be between 0
     * and the current count.
     */
    public void addCuratedTopics(int startPosition, List<CuratedTopic> curatedTopics) {
        if (curatedTopics == null || curatedTopics.size() == 0)
            return;

        Date now = new Date();
        for (CuratedTopic topic : curatedTopics) {
            // A topic is active from its start date inclusive to its end date exclusive; one
            // running 10:00 to 12:00 is skipped when checked at 12:00. Both dates must be non-null
            // for compareTo.
            if (topic != null && now.compareTo(topic.getStart_date()) >= 0 && now.compareTo(topic.getEnd_date()) < 0) {
                synchronized (arrayListLock) {
                    // Topics already present by equals are skipped and do not advance the
                    // position.
                    int position = getPosition(topic);
                    if (position < 0) {
                        // Starting at 2 with topics A, B already present, and C, this gives A at 2
                        // and C at 3, so inserted topics stay together in list order.
                        insert(topic, startPosition++);
                    }
                }
            }
        }

        // The adapter is notified once at the end, even when no topic was inserted.
        notifyDataSetChanged();
    }

    /**
     * Meant for the hosting Activity, which receives taps on icons in the recent-teams strip.
     */
    public interface OnRecentTeamClickListener {

        void onRecentTeamClicked(Team recentTeam);
    }

    /**
     * Caches a row's child lookups so binding a reused row skips findViewById; team rows fill
     * every field, while header rows fill only txtName.
     */
    private static class ViewHolder {
        TextView txtName, notificationCount;
        ImageButton notificationBtn;
        ToggleButton togFavorite;
        ImageView imgAdd;
        Drawable imgAddDefault;
        ImageView imgTopic;
        ImageView imgChevron;
    }
}
