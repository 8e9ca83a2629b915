/*
 * Supplies the rows of a user list, drawing each entry as a section header, an action row or a
 * user row. On user rows, the control shown at the end depends on the button mode: a follow
 * toggle, an unmute button, a compose button, or nothing. The backing list is changed by add,
 * addAll and clear under the adapter's monitor. A UserFilter from getFilter can publish a subset
 * into filteredArrayList, which getCount, getItem and getView read ahead of the full list while it
 * is non-null. Follow, unfollow and unmute clicks go to UserActions and compose clicks start
 * ComposeYappActivity; some outcomes call notifyDataSetChanged so rows redraw from SYState. The
 * add, addAll and clear methods do not notify, so callers must call notifyDataSetChanged after
 * them.
 */
package com.ixretro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixretro.MainActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SYUserArrayAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = SYUserArrayAdapter.class.getSimpleName();

    /**
     * Every constructor replaces this empty list with the caller's list reference, so add, clear,
     * addAll and unmute removals change the caller's own list.
     */
    private List<User> arrayList = new ArrayList<>();
    /**
     * Null means no filter is active, including when the last filter matched every user; non-null
     * holds the subset that position lookups use instead of arrayList.
     */
    private List<User> filteredArrayList;
    private Context context;
    @ButtonType
    private int buttonType;
    private LayoutInflater mInflater;
    private UserFilter filter;
    /**
     * Read once in the constructor and compared with each user's id, so the current user's own row
     * gets no follow, unmute or compose control; when it is null, no row counts as the current
     * user.
     */
    private String myUserId;
    /**
     * Used only by the compose button: when set, its topic is passed only if it has fewer than two
     * resources; when null, SYState's last topic is passed instead.
     */
    private Event game;
    /**
     * While true, getView clears avatars instead of asking Picasso to load them, so the caller
     * sets it during fast scrolling and clears it afterwards.
     */
    private boolean flinging;
    /**
     * Attached to every follow request made from a row; it stays null unless the topic constructor
     * was used.
     */
    private String followFromTopicId;
    /**
     * When true and the context is a ProfileActivity, following adds 1 to that screen's following
     * count and unfollowing subtracts 1.
     */
    private boolean isProfileFollowingFragment = false;

    /**
     * Button modes for setButtonType. FOLLOW_OR_YAPP_BUTTONS shows the follow toggle for users not
     * yet followed and the compose button for users already followed.
     */
    public static final int NO_BUTTONS = 0;
    public static final int FOLLOW_BUTTONS = 1;
    public static final int REMOVE_BUTTONS = 2;
    public static final int YAPP_BUTTONS = 3;
    public static final int FOLLOW_BUTTONS_NO_CONFIRMATION = 4;
    public static final int FOLLOW_OR_YAPP_BUTTONS = 5;


    /**
     * Annotation placed on buttonType and on setButtonType's parameter to mark ints meant to be
     * one of the mode constants above.
     */
    public @interface ButtonType {}

    /**
     * Uses results directly as the backing list and shows follow toggles by default; the current
     * user id is read only here.
     */
    public SYUserArrayAdapter(Context context, List<User> results) {
        this.arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.buttonType = SYUserArrayAdapter.FOLLOW_BUTTONS;
        this.myUserId = UserState.getUserId(context);
    }

    /**
     * Same as the basic constructor, and also keeps the event whose topic the compose button may
     * pass along.
     */
    public SYUserArrayAdapter(Context context, List<User> results, Event game) {
        this.arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.buttonType = SYUserArrayAdapter.FOLLOW_BUTTONS;
        this.myUserId = UserState.getUserId(context);
        this.game = game;
    }

    /**
     * Same as the basic constructor, and also keeps the topic id sent with each follow request.
     */
    public SYUserArrayAdapter(Context context, List<User> results, String followFromTopicId) {
        this.arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.buttonType = SYUserArrayAdapter.FOLLOW_BUTTONS;
        this.followFromTopicId = followFromTopicId;
        this.myUserId = UserState.getUserId(context);
    }

    @Override
    public int getCount() {
        // While a filter is active, the count is the size of the filtered subset, so it matches
        // the positions getView resolves.
        return (filteredArrayList != null ? filteredArrayList.size() : arrayList.size());
    }

    @Override
    public User getItem(int position) {
        // A position outside the filtered subset falls back to the full list; for example, with 3
        // filtered users, position 5 reads arrayList.get(5).
        if (filteredArrayList != null && position >= 0 && position < filteredArrayList.size()) {
            return filteredArrayList.get(position);
        }
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever users are inserted at the start or removed.
        return position;
    }

    public boolean isFlinging() {
        return flinging;
    }

    public void setFlinging(boolean flinging) {
        this.flinging = flinging;
    }

    public void setGame(Event game) {
        this.game = game;
    }

    /**
     * Dropping the filter here keeps getCount from reporting a stale subset after the full list is
     * emptied.
     */
    public synchronized void clear() {
        arrayList.clear();
        filteredArrayList = null;
    }

    /**
     * Inserts at the top unless an equal user is already present, so repeated adds of the same
     * user are ignored.
     */
    public synchronized void add(User syItem) {
        if (!arrayList.contains(syItem)) {
            arrayList.add(0, syItem);
        }
    }

    /**
     * Adds the user at the end of the list if {@code end} is true, otherwise at the start.
     * Users already in the list are skipped.
     *
     * @param object The user to add.
     * @param end Whether to add at the end of the list.
     * @return true only if the user was added at the start of the list.
     */
    public synchronized boolean add(User object, boolean end) {
        boolean addedAtStart = false;
        if (!arrayList.contains(object)) {
            if (end) {
                arrayList.add(arrayList.size(), object);
            } else {
                arrayList.add(0, object);
                addedAtStart = true;
            }
        }
        return addedAtStart;
    }

    /**
     * Unlike both add methods, this appends without checking for users already in the list.
     */
    public synchronized void addAll(List<User> pages) {
        this.arrayList.addAll(pages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If the list shrinks between getCount and drawing, IndexOutOfBoundsException is swallowed
        // and convertView is returned as passed in; a missing resource only prints its stack
        // trace.
        try {
            final User sYUser;
            if (filteredArrayList != null) {
                sYUser = filteredArrayList.get(position);
            } else {
                sYUser = arrayList.get(position);
            }

            final Context finalContext = context;
            // Header and action rows use their own layouts and holders; only plain user rows get
            // avatars and buttons.
            if (sYUser.isHeader()) {
                LogUtils.i("USERHEADER", "this is a header");
                HeaderViewHolder holder;
                if (convertView == null || convertView.getId() != R.layout.row_user_list_header) {
                    convertView = mInflater.inflate(R.layout.row_user_list_header, null);

                    holder = new HeaderViewHolder();
                    holder.txtTitle = (TextView) convertView.findViewById(R.id.header_title);

                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.txtTitle.setText(sYUser.getName());
            } else if (sYUser.isNavRow()) {
                LogUtils.i("USERACTION", "this is an action");
                ActionViewHolder holder;
                if (convertView == null || convertView.getId() != R.layout.row_user_list_action) {
                    convertView = mInflater.inflate(R.layout.row_user_list_action, null);

                    holder = new ActionViewHolder();
                    holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
                    holder.imgIcon = (ImageView) convertView.findViewById(R.id.icon);

                    convertView.setTag(holder);
                } else {
                    holder = (ActionViewHolder) convertView.getTag();
                }

                // Actions 100 and 102 are the Twitter ones, everything else shows the Facebook icon
                if (sYUser.getAppAction() == 100
                        || sYUser.getAppAction() == 102) {
                    holder.imgIcon.setImageResource(R.drawable.icon_settings_table_twitter);
                } else {
                    holder.imgIcon.setImageResource(R.drawable.icon_settings_table_facebook);
                }
                holder.txtTitle.setText(sYUser.getName());
            } else {
                // The holder caches every child lookup in the row's tag, so a recycled row skips
                // findViewById.
                final ViewHolder holder;
                if (convertView == null || convertView.getId() != R.layout.sy_user_row_view) {
                    convertView = mInflater.inflate(R.layout.sy_user_row_view, parent, false);

                    holder = new ViewHolder();
                    holder.txtName = (TextView) convertView.findViewById(R.id.name);
                    holder.txtUsername = (TextView) convertView.findViewById(R.id.username);
                    holder.imgPic = (ImageView) convertView.findViewById(R.id.item_pic);
                    holder.imgRemove = (Button) convertView.findViewById(R.id.trash_user);
                    holder.togFollow = (ToggleButton) convertView.findViewById(R.id.follow_toggle);
                    holder.imgYapp = (ImageView) convertView.findViewById(R.id.yapp_me);
                    holder.txtFriends = (TextView) convertView.findViewById(R.id.friends);
                    holder.layoutCommonTeams = (LinearLayout) convertView.findViewById(R.id.common_teams_layout);
                    holder.imgVerifiedBadge = (ImageView) convertView.findViewById(R.id.verified_badge);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.txtName.setText(sYUser.getName());

                if (sYUser.isIs_verified()) {
                    holder.imgVerifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVerifiedBadge.setVisibility(View.GONE);
                }

                holder.txtUsername.setText("@" + sYUser.getUsername());


                // With no avatar load during a fling, a recycled row would otherwise show the
                // previous user's picture until scrolling stops and the list redraws.
                if (flinging) {
                    if (holder.imgPic != null) {
                        holder.imgPic.setImageBitmap(null);
                    }
                } else {
                    Picasso.with(context)
                            .load(sYUser.getAvatar_url())
                            .transform(new CircleTransform())
                            .into(holder.imgPic);
                }

                boolean isCurrentUser = (myUserId != null && myUserId.equals(sYUser.getId()));

                // Follow mode applies to both follow constants, and to the mixed mode when SYState
                // says the user is not yet followed.
                if ((buttonType == FOLLOW_BUTTONS)
                        || (buttonType == FOLLOW_BUTTONS_NO_CONFIRMATION)
                        || (buttonType == FOLLOW_OR_YAPP_BUTTONS
                            && !SYState.isFollowing(context, sYUser.getId()))) {
                    //Show follow buttons
                    holder.imgRemove.setVisibility(View.GONE);
                    holder.imgYapp.setVisibility(View.GONE);

                    if (!isCurrentUser) {
                        holder.togFollow.setVisibility(View.VISIBLE);

                        // A pending request shows its own background; otherwise the selector draws
                        // the follow or following look from the checked state.
                        if (SYState.isPending(context, sYUser.getId())) {
                            holder.togFollow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_pending));
                        } else {
                            holder.togFollow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.user_follow_following_button_selector));
                        }

                        // The checked state and the name colour both come from SYState, so each
                        // redraw resets them from stored state instead of from the recycled row.
                        if (SYState.isFollowing(context, sYUser.getId())) {
                            holder.togFollow.setChecked(true);
                            holder.txtName.setTextColor(context.getResources().getColorStateList(R.drawable.selector_text_active_name));
                        } else {
                            holder.togFollow.setChecked(false);
                            holder.txtName.setTextColor(context.getResources().getColorStateList(R.drawable.selector_text_list_item));
                        }

                        final User user = sYUser;
                        holder.togFollow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // By the time this listener runs, the toggle has already flipped,
                                // so checked means the user just asked to follow and unchecked
                                // means unfollow.
                                boolean is_following = ((CompoundButton) v).isChecked();

                                UserActions ua = new UserActions(finalContext);
                                if (is_following) {
                                    // Toast popping is turned off only in
                                    // FOLLOW_BUTTONS_NO_CONFIRMATION mode.
                                    ua.followUser(new UserActions.FollowRequest(user)
                                    .setTopicId(followFromTopicId)
                                    .setPopToast(buttonType != FOLLOW_BUTTONS_NO_CONFIRMATION)
                                    .setOnFollowCallback(new OnFollowCallback() {
                                        @Override
                                        public void followed() {
                                            if (isProfileFollowingFragment
                                                    && context instanceof ProfileActivity) {
                                                ((ProfileActivity)context).updateMyFollowingCount(1);
                                            }
                                            // In the mixed mode, redrawing lets this row move from
                                            // the follow toggle to the compose button once SYState
                                            // reports the follow.
                                            if (buttonType == FOLLOW_OR_YAPP_BUTTONS) {
                                                notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void requestSent() {
                                            holder.togFollow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_pending));
                                        }

                                        @Override
                                        public void requestPending() {
                                            holder.togFollow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_pending));
                                        }

                                        @Override
                                        public void failed() {
                                            // A redraw sets the toggle back from SYState, undoing
                                            // the optimistic check.
                                            notifyDataSetChanged();
                                        }
                                    }));
                                } else {
                                    // Unfollowing has no callback, so the count change below
                                    // happens at once, whatever the outcome.
                                    ua.unfollowUser(user);
                                    if (isProfileFollowingFragment
                                            && context instanceof ProfileActivity) {
                                        ((ProfileActivity) context).updateMyFollowingCount(-1);
                                    }
                                }
                            }
                        });

                        // Builds the "in common" line. For example, with teams in common and 2
                        // favourites it reads " AND <b>2 FRIENDS</b> IN COMMON" after the logos;
                        // with 1 favourite and no teams it reads "<b>1 FRIEND</b> IN COMMON"; with
                        // teams only it reads " IN COMMON".
                        StringBuffer suggestedText = new StringBuffer();
                        boolean hasTeamsInCommon = false;
                        if (sYUser.getTeamsInCommon() != null && sYUser.getTeamsInCommon().size() > 0) {
                            hasTeamsInCommon = true;
                            loadTeamLogos(holder, sYUser);
                        }

                        int numFavInCommon = 0;
                        if (sYUser.getFavoritedBy() != null) {
                            numFavInCommon = sYUser.getFavoritedBy().size();
                            if (numFavInCommon > 0) {
                                if (hasTeamsInCommon) {
                                    suggestedText.append(" AND ");
                                }

                                suggestedText.append("<b>" + numFavInCommon + " FRIEND" +
                                        ((numFavInCommon == 1) ? "" : "S") + "</b>");
                            }
                        }

                        LogUtils.i(TAG, "FAVS(" + numFavInCommon + ") TEAMS(" + sYUser.getFavorites_in_common() + ") SUGGESTED_TEXT:" + suggestedText.toString());

                        // The line is shown when either source has something, and it is rendered
                        // through Html.fromHtml so the bold count shows.
                        if (suggestedText.length() > 0 || hasTeamsInCommon) {
                            holder.txtFriends.setVisibility(View.VISIBLE);
                            suggestedText.append(" IN COMMON");
                            holder.txtFriends.setText(Html.fromHtml(suggestedText.toString()));
                            // With no logo row, the text keeps its own RelativeLayout position and
                            // gets a 10dp bottom margin instead.
                            if (!hasTeamsInCommon) {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(holder.txtFriends.getLayoutParams());
                                lp.setMargins(0, 0, 0, SYUtils.Dp2Px(context, 10));
                                holder.txtFriends.setLayoutParams(lp);
                            }
                        } else {
                            holder.txtFriends.setVisibility(View.GONE);
                        }
                    } else {
                        holder.togFollow.setVisibility(View.GONE);
                    }
                } else if (buttonType == REMOVE_BUTTONS) {
                    holder.togFollow.setVisibility(View.GONE);
                    holder.imgYapp.setVisibility(View.GONE);

                    if (!isCurrentUser) {
                        holder.imgRemove.setVisibility(View.VISIBLE);

                        final User user = sYUser;
                        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Nothing changes until the dialog is confirmed. Confirming then
                                // removes the user from both lists, redraws, and asks UserActions
                                // to unmute with the "Settings" source.
                                SYUIUtils.newYesNoDialog(context, "Unmute User", String.format("Do you want to unmute %s?", user.getName()), 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The user is removed from the full list and from any
                                        // active filtered list.
                                        synchronized (SYUserArrayAdapter.this) {
                                            arrayList.remove(user);
                                        }
                                        if (filteredArrayList != null) {
                                            filteredArrayList.remove(user);
                                        }
                                        notifyDataSetChanged();

                                        UserActions ua = new UserActions(context);
                                        ua.unmuteUser(user, "Settings", null);
                                    }
                                }, null).show();
                            }
                        });
                    } else {
                        holder.imgRemove.setVisibility(View.GONE);
                    }
                } else if (buttonType == YAPP_BUTTONS || buttonType == FOLLOW_OR_YAPP_BUTTONS) {
                    holder.togFollow.setVisibility(View.GONE);
                    holder.imgRemove.setVisibility(View.GONE);

                    if (!isCurrentUser) {
                        holder.imgYapp.setVisibility(View.VISIBLE);

                        final User user = sYUser;
                        holder.imgYapp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The sy_item extra follows the game rule: when a game has no
                                // resources list or has two or more resources, no topic is passed
                                // at all.
                                Intent i = new Intent(context, ComposeYappActivity.class);
                                if (game != null) {
                                    if (game.getResources() != null && game.getResources().size() < 2) {
                                        i.putExtra("sy_item", game.getTopic());
                                    }
                                } else {
                                    i.putExtra("sy_item", SYState.getLastTopic(context));
                                }

                                i.putExtra("mention_username", user.getUsername());

                                i.putExtra("yapping_globally", true);
                                // Every compose launch is marked as global and without memories,
                                // and its result comes back under
                                // MainActivity.YAPP_WITH_CONFIRMATION.
                                i.putExtra("yapping_globall_with_memories", false);
                                ((Activity) context).startActivityForResult(i, MainActivity.YAPP_WITH_CONFIRMATION);
                            }
                        });
                    } else {
                        holder.imgYapp.setVisibility(View.GONE);
                    }
                } else {
                    // NO_BUTTONS changes no control visibility, so the row keeps whatever the
                    // layout or the recycled row already had.
                    if (buttonType != NO_BUTTONS) {
                        LogUtils.e(TAG, "DUDE BRAH, bad button type supplied: " + buttonType);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void setProfileFollowingFragment(boolean isProfileFollowingFragment) {
        this.isProfileFollowingFragment = isProfileFollowingFragment;
    }

    public void setButtonType(@ButtonType int buttonType) {
        this.buttonType = buttonType;
    }

    /**
     * Draws up to 4 team logos in a row, then moves the friends text into that row after them. The
     * rebuild is skipped when the row's child count already equals the team count or is 4 or more.
     */
    private void loadTeamLogos(ViewHolder holder, User user) {
        List<Team> teams = user.getTeamsInCommon();

        boolean shouldResetView = true;
        try {
            // Reading the child count is wrapped in a try so a layout without the logo row only
            // prints a stack trace; the null check below then skips the rebuild.
            if (holder.layoutCommonTeams.getChildCount() == teams.size() ||
                    holder.layoutCommonTeams.getChildCount() >= 4) {
                shouldResetView = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!shouldResetView) {
            return;
        }

        if (holder.layoutCommonTeams != null) {
            holder.layoutCommonTeams.removeAllViews();
            holder.layoutCommonTeams.setVisibility(View.VISIBLE);

            int teamsIndex = 0;
            LinearLayout.LayoutParams layoutParams = getTeamLogoLayoutParams();
            for (Team team : teams) {
                // With 6 common teams, only the first 4 are drawn, and teamsIndex ends at 4.
                if (teamsIndex >= 4) {
                    break;
                }

                holder.layoutCommonTeams.addView(getTeamLogo(team, layoutParams));
                teamsIndex++;
            }

            // The friends text is detached from its layout parent and inserted after the logos.
            // Each logo has weight 1 and the text gets 8 minus the logo count, so the row always
            // shares 8 weight units; with 3 logos the text gets 5.
            ViewGroup viewGroup = (ViewGroup) holder.txtFriends.getParent();
            viewGroup.removeView(holder.txtFriends);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(holder.txtFriends.getLayoutParams());
            lp.weight = 8 - teamsIndex;
            holder.txtFriends.setLayoutParams(lp);
            holder.layoutCommonTeams.addView(holder.txtFriends, teamsIndex);
        }
    }

    private LinearLayout.LayoutParams getTeamLogoLayoutParams() {
        // Each logo is a square of the thumbnail dimension, with a 5dp gap on its right.
        int thumb_size = (int) context.getResources().getDimension(R.dimen.size_thumbnail_in_yapp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size, thumb_size, 1f);

        lp.setMargins(
                SYUtils.Dp2Px(context, 0),//left
                SYUtils.Dp2Px(context, 0),//top
                SYUtils.Dp2Px(context, 5),//right
                SYUtils.Dp2Px(context, 0));//bottom

        lp.weight = 1;

        return lp;
    }

    private ImageView getTeamLogo(Team team, LinearLayout.LayoutParams layoutParams) {
        // The green circle shows until Picasso finishes loading the team image, which is cropped
        // to a circle with a black border colour.
        ImageView imgTeamLogo = new ImageView(context, null);
        imgTeamLogo.setLayoutParams(layoutParams);
        imgTeamLogo.setImageResource(R.drawable.circle_green_white);
        Picasso.with(context)
                .load(team.getImageUrlFromId())
                .transform(new CircleTransform(context.getResources().getColor(android.R.color.black)))
                .into(imgTeamLogo);

        // The team is stored as the view's tag, so code holding the view can recover which team it
        // shows.
        imgTeamLogo.setTag(team);

        return imgTeamLogo;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so the same filter instance serves every filter call.
        if (filter == null)
            filter = new UserFilter();
        return filter;
    }

    private class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // An empty constraint returns the full list with its full size, which publishResults
            // turns into clearing the filter.
            if (TextUtils.isEmpty(constraint)) {
                results.values = arrayList;
                results.count = arrayList.size();

                return results;
            }

            List<User> users = new ArrayList<User>();
            // Matching is a case-insensitive substring test, using the default locale, against
            // name or username; for example, "jo" matches the name "John" or the username "bojo".
            constraint = constraint.toString().toLowerCase(Locale.getDefault());

            synchronized (SYUserArrayAdapter.this) {
                for (User user : arrayList) {
                    if (user.getName().toLowerCase(Locale.getDefault()).contains(constraint) ||
                            user.getUsername().toLowerCase(Locale.getDefault()).contains(constraint)) {
                        users.add(user);
                    }
                }
            }

            results.values = users;
            results.count = users.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // When the match count equals the full list size, every user matched, so the filter is
            // dropped and position lookups go back to arrayList.
            if (arrayList.size() == results.count) {
                filteredArrayList = null;
            } else {
                filteredArrayList = (List<User>) results.values;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for header rows, kept in the row's tag.
     */
    static class HeaderViewHolder {
        TextView txtTitle;
    }

    /**
     * Holder for action rows; the icon is chosen from the row's app action.
     */
    static class ActionViewHolder {
        TextView txtTitle;
        ImageView imgIcon;
    }

    /**
     * Holder for user rows, cached in the row's tag so recycled rows skip the view lookups.
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtUsername;
        TextView txtFriends;
        ToggleButton togFollow;
        ImageView imgPic;
        ImageView imgYapp;
        ImageView imgVerifiedBadge;
        Button imgRemove;
        LinearLayout layoutCommonTeams;
    }
}
