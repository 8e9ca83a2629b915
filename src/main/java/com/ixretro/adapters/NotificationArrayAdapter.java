/*
 * Renders notification rows, each a Yapp. A row shows the actor's avatar, a "new" marker and a
 * single HTML line made of the actor's name, a message chosen by the notification type, and the
 * time since. Reply, mention, tag and share notifications add reply and high-five buttons, the
 * quoted post's text and its first attachment's thumbnail. Follow notifications add either a
 * compose button or a follow button, depending on what SYState reports for that follower. New-ness
 * is a flag on each item: setNewNotificationCount sets it, isNew reads it and
 * resetNewNotificationCount clears it.
 */
package com.ixretro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.MainActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.helpers.YappHelper;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.models.helpers.YappHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationArrayAdapter extends ArrayAdapter<Yapp> {

    /**
     * Used for the log line in isNew.
     */
    private static String TAG = NotificationArrayAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    /**
     * Holds the last count given to setNewNotificationCount, or 0 after a reset. It is only
     * logged; isNew reads each item's own flag.
     */
    private int mNewNotificationCount;


    /**
     * Notification array adapter
     *
     * @param context the context for the activity
     * @param notifications the notifications to load up
     */
    public NotificationArrayAdapter(Context context, ArrayList<Yapp> notifications) {
        // Resource id 0 because getView inflates its own layout; the given list becomes the
        // adapter's backing list.
        super(context, 0, notifications);

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means a new row is inflated and its subviews are cached in the tag.
        if (view == null) {

            view = mInflater.inflate(R.layout.row_view_notification, parent, false);

            holder = new ViewHolder((ImageView)view.findViewById(R.id.avatar),
                                    (ImageView)view.findViewById(R.id.new_indicator),
                                    (TextView)view.findViewById(R.id.body),
                                    (TextView)view.findViewById(R.id.quoted_body),
                                    (ImageButton)view.findViewById(R.id.reply_btn),
                                    (ImageButton)view.findViewById(R.id.high_five_btn),
                                    view.findViewById(R.id.attachment_container),
                                    (ImageView)view.findViewById(R.id.attachment_thumbnail),
                                    (ImageView)view.findViewById(R.id.attachment_play_img),
                                    (ImageButton) view.findViewById(R.id.follow_btn),
                                    (ImageButton)view.findViewById(R.id.yapp_btn));

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        final Yapp notification = getItem(position);

        // The avatar is loaded only when a URL exists; otherwise any pending load is cancelled and
        // the avatar is cleared.
        if (notification.getObject().getUser() != null && notification.getObject().getUser().getAvatar_url() != null) {
            Picasso.with(parent.getContext())
                    .load(notification.getObject().getUser().getAvatar_url())
                    .transform(new CircleTransform())
                    .into(holder.avatar);
        } else {
            Picasso.with(parent.getContext()).cancelRequest(holder.avatar);
            holder.avatar.setImageDrawable(null);
        }

        // Set both ways because a recycled row may still show the marker from another item.
        if (isNew(position)) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.newIndicator.setVisibility(View.GONE);
        }

        // Both start empty. A type not matched below leaves them empty, so the body shows only the
        // time.
        String name = "";
        String message = "";
        Yapp quotedYapp = null;

        // A checkin expects the event to have at least two resources. Their short names fill the
        // notification_checked_in string, for example resources [A, B] give A's and B's short
        // names.
        if ("checkin".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();

            message = getContext().getString(R.string.notification_checked_in,
                    notification.getObject().getEvent().getResources().get(0).getShort_name(),
                    notification.getObject().getEvent().getResources().get(1).getShort_name());

        } else if ("checkin_nonteam".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();

            Team topic = null;
            // Exactly one resource is used directly. A null list, an empty list or two or more
            // resources fall back to the event's topic.
            if (notification.getObject().getEvent().getResources() != null && notification.getObject().getEvent().getResources().size() == 1) {
                topic = notification.getObject().getEvent().getResources().get(0);
            } else {
                topic = notification.getObject().getEvent().getTopic();
            }

            message = getContext().getString(R.string.notification_checked_in_nonteam, topic.getName());

        } else if ("highfive".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_high_fived);

        } else if ("follow".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_followed);

        } else if ("follow_request_approved".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_follow_request_approved);

        } else if ("reply".equals(notification.getType())) {

            // Reply, mention, tag and share are the only types that set quotedYapp, so only they
            // get the quoted section below.
            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_replied);
            quotedYapp = notification.getObject().getActivity();

        } else if ("mention".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_mentioned);
            quotedYapp = notification.getObject().getActivity();

        } else if ("tag".equals(notification.getType())) {

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_tagged);
            quotedYapp = notification.getObject().getActivity();

        } else if ("share".equals(notification.getType())){

            name = notification.getObject().getUser().getName();
            message = getContext().getString(R.string.notification_shared);
            quotedYapp = notification.getObject().getActivity();

        }

        // user names are escaped so they are shown as text, not parsed as markup
        holder.body.setText(Html.fromHtml(String.format(Locale.getDefault(),
                "<font color=\"#000\"><b>%s</b></font> %s <font color=\"#a3a3a3\">%s</font>",
                name == null ? null : TextUtils.htmlEncode(name), message, YappHelpers.getShortTimeSince(notification))));


        // Every optional control is hidden first, and the logic below shows only what this
        // notification needs. Without this, a recycled row would keep buttons from an earlier
        // notification.
        holder.quotedBody.setVisibility(View.GONE);
        holder.replyBtn.setVisibility(View.GONE);
        holder.highFiveBtn.setVisibility(View.GONE);
        holder.attachmentContainer.setVisibility(View.GONE);
        holder.attachmentThumbnail.setVisibility(View.GONE);
        holder.attachmentPlayImg.setVisibility(View.GONE);
        holder.followBtn.setVisibility(View.GONE);
        holder.yappBtn.setVisibility(View.GONE);

        // The quoted section needs both the activity and its object.
        if (quotedYapp != null && quotedYapp.getObject() != null) {
            holder.replyBtn.setVisibility(View.VISIBLE);
            // A final copy so the click listeners below can use it.
            final Yapp yapp = quotedYapp;
            holder.replyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The composer receives the quoted activity, its topic and its id as the reply
                    // target. The result comes back to the host activity under
                    // YAPP_WITH_CONFIRMATION, and getContext must be an Activity for the cast.
                    Intent intent = new Intent(getContext(), ComposeYappActivity.class);
                    intent.putExtra("sy_activity", yapp);
                    intent.putExtra("sy_item", yapp.getObject().getTopic());
                    intent.putExtra("in_reply_to_id", yapp.getId());
                    ((Activity) getContext()).startActivityForResult(intent, MainActivity.YAPP_WITH_CONFIRMATION);
                    SYState.trackEvent(getContext(), "Yapps", "ReplyAdded", "Team Stream");
                }
            });

            holder.highFiveBtn.setVisibility(View.VISIBLE);
            // Enabled only when the current user has not already high-fived the quoted post.
            holder.highFiveBtn.setEnabled(!YappHelper.userHasHighfivedActivity(getContext(), UserState.getUser(getContext()), quotedYapp));

            // The holder is captured so a click can disable this row's button at once. The next
            // getView works out its state again.
            final ViewHolder holder1 = holder;
            holder.highFiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserActions userActions = new UserActions(getContext());
                    userActions.highFiveYapp(yapp, false);

                    holder1.highFiveBtn.setEnabled(false);
                    SYState.trackEvent(getContext(), "Yapps", "HighFiveAdded", "Notifications");
                }
            });

            String mentionStr = quotedYapp.getObject().getBody_clean();
            if (mentionStr == null) {
                mentionStr = "";
            }

            // For every type except mention, one leading @word and the whitespace after it are
            // removed, so "@sam  great game" becomes "great game". Mentions keep the handle.
            if (!"mention".equals(notification.getType())) {
                mentionStr = mentionStr.replaceFirst("^@\\w+\\s*", "");
            }

            mentionStr = mentionStr.trim();

            // If the trimmed text is empty, the quoted body stays hidden.
            if (!mentionStr.isEmpty()) {
                holder.quotedBody.setVisibility(View.VISIBLE);
                holder.quotedBody.setText(mentionStr);
            } else {
                holder.quotedBody.setVisibility(View.GONE);
            }

            YappAttachment attachment = null;
            // Only the first attachment is considered.
            if (quotedYapp.getObject().getAttachments() != null && quotedYapp.getObject().getAttachments().length > 0) {
                attachment = quotedYapp.getObject().getAttachments()[0];
            }

            // A thumbnail is shown only for embeddable videos and photos. The play overlay is
            // added for videos.
            if (attachment != null && (attachment.isEmbeddableVideo() || attachment.getType() == YappAttachment.Type.PHOTO)) {

                holder.attachmentContainer.setVisibility(View.VISIBLE);
                holder.attachmentThumbnail.setVisibility(View.VISIBLE);

                Picasso.with(getContext())
                        .load(attachment.getObject().getThumbnail_url())
                        .into(holder.attachmentThumbnail);

                if (attachment.isEmbeddableVideo()) {
                    holder.attachmentPlayImg.setVisibility(View.VISIBLE);
                }
            }
        }

        // For follow rows the container is shown, and then either the compose button or the follow
        // button is chosen.
        if ("follow".equals(notification.getType()) && notification.getObject().getUser() != null) {

            holder.attachmentContainer.setVisibility(View.VISIBLE);

            final User follower = notification.getObject().getUser();
            // If the user already follows this follower, the button opens a global compose screen
            // that mentions the follower's username. Otherwise the follow button is offered.
            if (SYState.isFollowing(getContext(), follower.getId())) {

                holder.yappBtn.setVisibility(View.VISIBLE);
                holder.yappBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ComposeYappActivity.class);
                        intent.putExtra("mention_username", follower.getUsername());
                        intent.putExtra("yapping_globally", true);
                        intent.putExtra("yapping_globall_with_memories", false);
                        ((Activity) getContext()).startActivityForResult(intent, MainActivity.YAPP_WITH_CONFIRMATION);
                    }
                });

            } else {

                holder.followBtn.setVisibility(View.VISIBLE);

                // A pending request shows a disabled pending icon, and otherwise an enabled follow
                // icon. Both states are set so that recycled rows are correct.
                if (SYState.isPending(getContext(), follower.getId())) {
                    holder.followBtn.setImageResource(R.drawable.icon_action_pending);
                    holder.followBtn.setEnabled(false);
                } else {
                    holder.followBtn.setImageResource(R.drawable.ic_follow_short);
                    holder.followBtn.setEnabled(true);
                }

                holder.followBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        UserActions userActions = new UserActions(getContext());

                        // Every outcome calls notifyDataSetChanged, which runs getView again so
                        // the button matches the updated follow state.
                        userActions.followUser(new UserActions.FollowRequest(notification.getObject().getUser())
                                .setPopToast(true)
                                .setOnFollowCallback(new OnFollowCallback() {

                            @Override
                            public void followed() {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void requestSent() {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void requestPending() {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void failed() {
                                notifyDataSetChanged();
                            }
                        }));


                    }
                });
            }
        }

        return view;
    }

    /**
     * Flags the first N items as new without clearing flags on other items. For example, N=3 with
     * 10 items flags items 0 to 2. N=12 with 10 items flags nothing, but the count is still
     * stored.
     */
    public void setNewNotificationCount(int newNotifications) {
        mNewNotificationCount = newNotifications;
        if (newNotifications <= getCount()) {
            for (int i = 0; i < newNotifications; i++) {
                Yapp yapp = getItem(i);
                yapp.setNewFlag(true);
            }
        }
    }

    /**
     * Clears the new flag on every item that is not null and sets the stored count to zero.
     */
    public void resetNewNotificationCount() {
        mNewNotificationCount = 0;
        for (int i = 0; i < getCount(); i++) {
            Yapp yapp = getItem(i);
            if (yapp != null) {
                yapp.setNewFlag(false);
            }
        }
    }

    /**
     * Returns false when the position is past the end or the item is null. Otherwise it returns
     * the item's own flag.
     */
    public boolean isNew(int position) {

        LogUtils.i(TAG, "Position: %d, mNewNotificationCount: %d", position, mNewNotificationCount);

        return (getCount() > position && getItem(position) != null && getItem(position).isNewFlag());
    }

    /**
     * Caches the row's subviews so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public final ImageView avatar;
        public final ImageView newIndicator;
        public final TextView body;
        public final TextView quotedBody;
        public final ImageButton replyBtn;
        public final ImageButton highFiveBtn;
        public final View attachmentContainer;
        public final ImageView attachmentThumbnail;
        public final ImageView attachmentPlayImg;
        public final ImageButton followBtn;
        public final ImageButton yappBtn;

        public ViewHolder(ImageView avatar, ImageView newIndicator, TextView body, TextView quotedBody,
                          ImageButton replyBtn, ImageButton highFiveBtn,
                          View attachmentContainer, ImageView attachmentThumbnail,
                          ImageView attachmentPlayImg, ImageButton followBtn, ImageButton yappBtn) {
            this.avatar = avatar;
            this.newIndicator = newIndicator;
            this.body = body;
            this.quotedBody = quotedBody;
            this.replyBtn = replyBtn;
            this.highFiveBtn = highFiveBtn;
            this.attachmentContainer = attachmentContainer;
            this.attachmentThumbnail = attachmentThumbnail;
            this.attachmentPlayImg = attachmentPlayImg;
            this.followBtn = followBtn;
            this.yappBtn = yappBtn;
        }
    }

}
