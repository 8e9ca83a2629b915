/*
 * Binds a list of yapps to recycled row views and keeps the per-row state that must outlive a
 * single bind. getView reads the yapp at a position, fills the poster and body, hands the
 * attachment and high-fives to helpers, and builds a fresh YappActionBar for the row. Every image
 * goes through loadImage, which skips loading while the list is flinging. At most one photo is
 * zoomed at a time: mEnlargedYapp remembers which yapp, and mEnlargedHolder which row shows it.
 * bindAttachment, reshrinkImage and onMovedToScrapHeap keep these two in step as rows are
 * recycled. add, clear, removeLast and replaceActivity do not notify, so the caller must.
 */
package com.ixretro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretro.activities.ProfileActivity;
import com.ixretro.api.models.SYAttachmentObject;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;
import com.ixretro.controls.YappActionBar;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.YappHelper;
import com.ixretro.models.helpers.YappHelpers;
import com.ixretro.models.helpers.YappObjectHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of a yapp stream, newest first. Each row shows the poster, the body with its links, the
 * first attachment, the high-fives and a YappActionBar. Row taps are left to the list's caller.
 */
public class YappArrayAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = YappArrayAdapter.class.getSimpleName();

    /**
     * At most this many high-five avatars are drawn, while the count text still shows the full
     * number.
     */
    private static final int MAX_HIGH_FIVES = 8;

    /**
     * The shown yapps in display order; read (and cloned) by YappDetailActivity.
     */
    public ArrayList<Yapp> searchArrayList;

    private Context mContext;
    private LayoutInflater mInflater;
    private boolean mFlinging;
    /**
     * Set by the hosting screen. They only change what getView shows and what the action bar
     * offers, and take effect at the next bind.
     */
    private boolean mIsFriendsStream, mIsProfile, mIsGlobal, mIsRecentYapps;
    /**
     * When set, every row shows this avatar, whoever posted the yapp.
     */
    private String mAvatarUrlOverride;

    // The yapp whose photo is zoomed inside its row, and the row showing it (null once recycled)
    private Yapp mEnlargedYapp;
    /**
     * Cleared when its row view is recycled or rebound to another yapp while mEnlargedYapp stays
     * set. Scrolling back then re-zooms the photo in whichever row shows that yapp.
     */
    private ViewHolder mEnlargedHolder;

    public YappArrayAdapter(Context context, List<Yapp> yapps) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Copied, so later changes to the caller's list do not reach the adapter.
        searchArrayList = new ArrayList<>(yapps);
    }

    @Override
    public int getCount() {
        return searchArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every id shifts when a yapp is inserted at the top.
        return position;
    }

    /**
     * Inserts at the top unless the yapp is already listed; true when it was inserted.
     */
    public boolean add(Yapp yapp) {
        return add(yapp, false);
    }

    /**
     * Appends at the end when atEnd, otherwise inserts at the top; yapps already listed are
     * skipped. Returns true only for an insert at the top.
     */
    public boolean add(Yapp yapp, boolean atEnd) {
        // The duplicate test uses the list's equals check, so Yapp.equals decides what counts as
        // already listed.
        if (searchArrayList.contains(yapp)) {
            return false;
        }
        if (atEnd) {
            searchArrayList.add(yapp);
            // Also returns false, so a true result only ever means a new row at the top.
            return false;
        }
        searchArrayList.add(0, yapp);
        return true;
    }

    public void clear() {
        searchArrayList.clear();
    }

    public void removeLast() {
        if (!searchArrayList.isEmpty()) {
            searchArrayList.remove(searchArrayList.size() - 1);
        }
    }

    /**
     * Puts fromServer in the place of the optimistic yapp (found by identity).
     */
    public void replaceActivity(Yapp optimistic, Yapp fromServer) {
        // indexOf finds the first equal entry. When there is none nothing changes, and no
        // notification is sent in either case.
        int index = searchArrayList.indexOf(optimistic);
        if (index >= 0) {
            searchArrayList.set(index, fromServer);
        }
    }

    public void removeActivity(Yapp yapp) {
        deleteActivity(yapp);
    }

    /**
     * Removes every row with the yapp's id.
     */
    public void deleteActivity(Yapp yapp) {
        Iterator<Yapp> it = searchArrayList.iterator();
        while (it.hasNext()) {
            Yapp each = it.next();
            // Rows with a null id are always kept, even when the given yapp's id is also null.
            if (each.getId() != null && each.getId().equals(yapp.getId())) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void deleteActivitiesByUserId(String userId) {
        Iterator<Yapp> it = searchArrayList.iterator();
        while (it.hasNext()) {
            // userId must not be null, and every listed yapp must have an object with a user,
            // since neither is checked.
            if (userId.equals(it.next().getObject().getUser().getId())) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the user to the yapp's high-fives; false when it was not appended (see
     * YappObjectHelpers.addHighfive), in which case the caller re-binds the row itself.
     */
    public boolean highFiveActivityAtIndex(int index, User user) {
        // index is a position in searchArrayList, as handed to YappActionBar by getView.
        return YappObjectHelpers.addHighfive(searchArrayList.get(index).getObject(), user);
    }

    public boolean imageEnlarged() {
        return mEnlargedYapp != null;
    }

    /**
     * Undoes the zoom of a row's photo; true if a photo was zoomed.
     */
    public boolean reshrinkImage() {
        if (mEnlargedYapp == null) {
            return false;
        }
        // The holder is null when the zoomed row was recycled. Then only the remembered yapp is
        // cleared, and the next bind of that yapp shows the small photo.
        if (mEnlargedHolder != null) {
            mEnlargedHolder.enlargedImage.setVisibility(View.GONE);
            mEnlargedHolder.enlargedImage.setImageDrawable(null);
            mEnlargedHolder.mediaContainer.setVisibility(View.VISIBLE);
        }
        mEnlargedYapp = null;
        mEnlargedHolder = null;
        return true;
    }

    public boolean isFlinging() {
        return mFlinging;
    }

    public void setFlinging(boolean flinging) {
        mFlinging = flinging;
    }

    public void setFriendsStream(boolean friendsStream) {
        mIsFriendsStream = friendsStream;
    }

    public void setIsProfile(boolean isProfile) {
        mIsProfile = isProfile;
    }

    public void setIsGlobal(boolean isGlobal) {
        mIsGlobal = isGlobal;
    }

    /**
     * Rows of the recent yapps dialog: their action bars keep only reply and high-five.
     */
    public void setRecentYapps(boolean recentYapps) {
        mIsRecentYapps = recentYapps;
    }

    /**
     * Shows this avatar instead of each poster's own (a profile whose avatar was just changed).
     */
    public void overrideYappsAvatar(String avatarUrl) {
        mAvatarUrlOverride = avatarUrl;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Views without a ViewHolder tag were not built by getView and are ignored.
        if (view.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // A recycled view that showed the zoom is reset and detached. mEnlargedYapp stays set,
            // so the zoom returns when that yapp is bound again.
            if (holder == mEnlargedHolder) {
                holder.enlargedImage.setVisibility(View.GONE);
                holder.enlargedImage.setImageDrawable(null);
                holder.mediaContainer.setVisibility(View.VISIBLE);
                mEnlargedHolder = null;
            }
            // Cancels pending loads so a late image cannot land on the view after it has been
            // reused for another row.
            Picasso.with(mContext).cancelRequest(holder.avatar);
            Picasso.with(mContext).cancelRequest(holder.imageAttachment);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view carrying some other tag is not a yapp row, so a new one is inflated.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mInflater.inflate(R.layout.row_view_yapp, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Yapp yapp = searchArrayList.get(position);
        final User poster = yapp.getObject().getUser();
        final Team topic = yapp.getObject().getTopic();
        String myUserId = UserState.getUserId(mContext);
        // Decides which body variant is shown and whether the followers-only marker appears.
        boolean isCurrentUser = myUserId != null && myUserId.equals(poster.getId());

        // Poster
        loadImage(mAvatarUrlOverride != null ? mAvatarUrlOverride : poster.getAvatar_url(),
                holder.avatar, true, false);
        holder.avatar.setTag(poster.getId());
        holder.name.setText(poster.getName());
        holder.username.setText("@" + poster.getUsername());
        // A new listener is made on each bind and captures this row's poster, so a recycled row
        // never opens the previous poster's profile.
        View.OnClickListener openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("user", poster);
                mContext.startActivity(intent);
            }
        };
        holder.avatar.setOnClickListener(openProfile);
        holder.name.setOnClickListener(openProfile);
        holder.verifiedBadge.setVisibility(poster.isIs_verified() ? View.VISIBLE : View.GONE);
        // The followers-only marker is shown only to the poster
        holder.privacyIndicator.setVisibility(isCurrentUser
                && Yapp.FOLLOWERS_RECIPIENT.equals(yapp.getObject().getRecipient_type())
                ? View.VISIBLE : View.GONE);
        holder.timeSince.setText(YappHelpers.getShortTimeSince(yapp));

        // The team is shown on streams that mix teams
        if ((mIsFriendsStream || mIsGlobal || mIsProfile) && topic != null) {
            // Every branch sets both team views, since a recycled row may still show a previous
            // yapp's team.
            holder.teamIcon.setVisibility(View.VISIBLE);
            loadImage(topic.getImage_url(), holder.teamIcon, true, false);
            // A topic flagged as no team keeps its icon but shows no short name.
            if (!topic.isNoTeamTopic()) {
                holder.teamName.setText(topic.getShort_name());
                holder.teamName.setVisibility(View.VISIBLE);
            } else {
                holder.teamName.setVisibility(View.GONE);
            }
        } else {
            holder.teamIcon.setVisibility(View.GONE);
            holder.teamName.setVisibility(View.GONE);
        }

        // Body: followers and the poster see the raw body, others the clean one
        String stringBody = isCurrentUser || SYState.isFollowing(mContext, poster.getId())
                ? YappHelpers.getBodyRaw(yapp) : YappHelpers.getBodyClean(yapp);
        if (TextUtils.isEmpty(stringBody)) {
            holder.body.setVisibility(View.GONE);
        } else {
            holder.body.setVisibility(View.VISIBLE);
            // Line breaks are flattened before extraction, so the entity indices match the exact
            // text that is displayed. Removing "\r" changes the length, which is why this must
            // come first.
            stringBody = stringBody.replace("\r", "").replace("\n", " ");
            List<Extractor.Entity> entities = new Extractor().extractEntitiesWithIndices(stringBody);
            // Only bodies with entities such as mentions, hashtags or links get spans. They are
            // set as SPANNABLE so the body's touch listener can find the ClickableSpans.
            if (entities.size() > 0) {
                holder.body.setText(YappHelper.initLinkNavigation(mContext, entities, yapp, stringBody),
                        TextView.BufferType.SPANNABLE);
            } else {
                holder.body.setText(stringBody);
            }
        }

        bindAttachment(holder, yapp);
        bindHighFives(holder, yapp);

        // The bar is rebuilt on every bind with this row's position, so its buttons act on this
        // yapp. mContext must be an Activity here.
        YappActionBar actionBar = new YappActionBar((Activity) mContext, yapp, holder.actionsLayout,
                this, position);
        actionBar.setIsProfile(mIsProfile);
        actionBar.setRecentYapps(mIsRecentYapps);
        actionBar.initButtons();

        return convertView;
    }

    /**
     * Shows the first attachment: a link preview, a photo (tap to zoom) or a video thumbnail
     * (played from the detail screen, which a row tap opens).
     */
    private void bindAttachment(final ViewHolder holder, final Yapp yapp) {
        if (holder == mEnlargedHolder) {
            // This row view now shows another yapp
            mEnlargedHolder = null;
        }
        // Every attachment view is reset first, since the recycled row may have shown another kind
        // of attachment.
        holder.enlargedImage.setVisibility(View.GONE);
        holder.mediaContainer.setVisibility(View.GONE);
        holder.linkContainer.setVisibility(View.GONE);
        holder.mediaPlayBtn.setVisibility(View.GONE);
        holder.mediaWatermark.setVisibility(View.GONE);
        // Clearing the listener and clickability keeps a photo row's zoom tap from carrying over
        // to a link or video row, and lets thumbnail taps reach the row.
        holder.imageAttachment.setOnClickListener(null);
        holder.imageAttachment.setClickable(false);

        YappAttachment[] attachments = yapp.getObject().getAttachments();
        if (attachments == null || attachments.length == 0) {
            return;
        }
        // Only the first attachment is shown, and any others are ignored.
        final YappAttachment attachment = attachments[0];
        final SYAttachmentObject object = attachment.getObject();

        if (attachment.getType() == YappAttachment.Type.LINK) {
            holder.linkContainer.setVisibility(View.VISIBLE);
            holder.linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SYUtils.startBrowser(mContext, object.getUrl());
                }
            });
            if (!TextUtils.isEmpty(object.getImage_url())) {
                holder.linkImage.setVisibility(View.VISIBLE);
                loadImage(object.getImage_url(), holder.linkImage, false, false);
            } else {
                holder.linkImage.setVisibility(View.GONE);
            }
            holder.linkTitle.setText(object.getTitle());
            holder.linkSummary.setText(object.getSummary());
            holder.linkUrl.setText(object.getUrl());

        } else if (attachment.getType() == YappAttachment.Type.PHOTO) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
            loadImage(object.getSmallUrl(true), holder.imageAttachment, false, true);
            // A large URL containing ".gif" adds a play button over the photo, but a tap still
            // zooms rather than playing.
            if (object.getLarge_url() != null && object.getLarge_url().contains(".gif")) {
                holder.mediaPlayBtn.setImageResource(R.drawable.btn_video_play_sy);
                holder.mediaPlayBtn.setVisibility(View.VISIBLE);
            }
            // Falls back to the small URL when there is no large one, so the zoom still has an
            // image to load.
            final String largeUrl = object.getLarge_url() != null
                    ? object.getLarge_url() : object.getSmallUrl(true);
            holder.imageAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shrinks any other zoomed photo first, keeping at most one zoomed at a time.
                    reshrinkImage();
                    mEnlargedYapp = yapp;
                    showEnlarged(holder, largeUrl);
                }
            });
            // Restores the zoom when the remembered yapp is bound again, possibly into a different
            // row view.
            if (yapp == mEnlargedYapp) {
                showEnlarged(holder, largeUrl);
            }

        } else if (attachment.isEmbeddableVideo()
                && (attachment.isYouTube() || !TextUtils.isEmpty(attachment.getMedia_url()))) {
            // Reached only for YouTube or a video with a media URL. Other embeddable videos show
            // no attachment at all.
            holder.mediaContainer.setVisibility(View.VISIBLE);
            loadImage(object.getThumbnail_url(), holder.imageAttachment, false, true);
            holder.mediaPlayBtn.setVisibility(View.VISIBLE);
            if (attachment.isYouTube()) {
                holder.mediaPlayBtn.setImageResource(R.drawable.btn_video_play_youtube);
                holder.mediaWatermark.setImageResource(R.drawable.img_youtube_watermark);
                holder.mediaWatermark.setVisibility(View.VISIBLE);
            } else if (attachment.isVine()) {
                holder.mediaPlayBtn.setImageResource(R.drawable.btn_video_play_vine);
                holder.mediaWatermark.setImageResource(R.drawable.img_vine_watermark);
                holder.mediaWatermark.setVisibility(View.VISIBLE);
            } else if (attachment.isInstagram()) {
                holder.mediaPlayBtn.setImageResource(R.drawable.btn_video_play_instagram);
                holder.mediaWatermark.setImageResource(R.drawable.img_instagram_watermark);
                holder.mediaWatermark.setVisibility(View.VISIBLE);
            } else {
                holder.mediaPlayBtn.setImageResource(R.drawable.btn_video_play_sy);
            }
        }
    }

    private void showEnlarged(ViewHolder holder, String url) {
        LogUtils.i(TAG, "Enlarging " + url);
        // Records the row now showing the zoom, so that recycling or rebinding it can reset it.
        mEnlargedHolder = holder;
        holder.mediaContainer.setVisibility(View.GONE);
        holder.enlargedImage.setVisibility(View.VISIBLE);
        loadImage(url, holder.enlargedImage, false, true);
    }

    private void bindHighFives(ViewHolder holder, final Yapp yapp) {
        int count = yapp.getObject().getHighfive_count();
        // Old avatar views are removed on every bind, since the recycled row may hold another
        // yapp's.
        holder.highfivesLayout.removeAllViews();
        if (count > 0) {
            holder.highfiveRow.setVisibility(View.VISIBLE);
            // The count both selects the plural form and fills the format, so 12 passes 12 twice.
            holder.highfiveCount.setText(mContext.getResources().getQuantityString(R.plurals.h5s, count, count));
            List<User> highfives = YappObjectHelpers.getHighfivesList(yapp.getObject());
            // Stops at the smaller of the list size and MAX_HIGH_FIVES, so a list of 12 draws 8
            // avatars and a list of 3 draws 3, whatever the count says.
            for (int i = 0; i < highfives.size() && i < MAX_HIGH_FIVES; i++) {
                holder.highfivesLayout.addView(getHighFiveImg(highfives.get(i)));
            }
        } else {
            holder.highfiveRow.setVisibility(View.GONE);
        }
    }

    private ImageView getHighFiveImg(User user) {
        ImageView imageView = new ImageView(mContext);
        // The dimension is in pixels and truncated to an int. Margins add 3dp on each side.
        int size = (int) mContext.getResources().getDimension(R.dimen.size_thumbnail_in_yapp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(SYUtils.Dp2Px(mContext, 3), 0, SYUtils.Dp2Px(mContext, 3), 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(lp);
        loadImage(user.getAvatar_url(), imageView, true, false);
        return imageView;
    }

    /**
     * While flinging, images are cleared instead of loaded; the list re-binds when the fling ends.
     */
    private void loadImage(String url, ImageView view, boolean circle, boolean placeholder) {
        // An empty URL also clears the view. Cancelling first stops an earlier request from
        // filling the view afterwards.
        if (mFlinging || TextUtils.isEmpty(url)) {
            Picasso.with(mContext).cancelRequest(view);
            view.setImageDrawable(null);
            return;
        }
        RequestCreator request = Picasso.with(mContext).load(url);
        if (circle) {
            request.transform(new CircleTransform());
        }
        if (placeholder) {
            // Only attachment images get the loading placeholder, while avatars and icons stay
            // blank until loaded.
            request.placeholder(R.drawable.bg_image_loading);
        }
        request.into(view);
    }

    /**
     * An inner (non-static) class, so its listeners can call reshrinkImage on this adapter.
     */
    private class ViewHolder {
        ImageView avatar, verifiedBadge, teamIcon, imageAttachment, enlargedImage,
                mediaPlayBtn, mediaWatermark, linkImage;
        TextView name, username, timeSince, teamName, body, linkTitle, linkSummary, linkUrl,
                highfiveCount;
        View privacyIndicator, mediaContainer, linkContainer, highfiveRow, actionsLayout;
        LinearLayout highfivesLayout;

        ViewHolder(View row) {
            avatar = (ImageView) row.findViewById(R.id.avatar_pic);
            name = (TextView) row.findViewById(R.id.name);
            username = (TextView) row.findViewById(R.id.username);
            verifiedBadge = (ImageView) row.findViewById(R.id.verified_badge);
            privacyIndicator = row.findViewById(R.id.yapp_privacy_indicator);
            timeSince = (TextView) row.findViewById(R.id.time_since);
            teamIcon = (ImageView) row.findViewById(R.id.yapp_team_icon);
            teamName = (TextView) row.findViewById(R.id.team_name);
            body = (TextView) row.findViewById(R.id.body);
            mediaContainer = row.findViewById(R.id.media_attachment_container);
            imageAttachment = (ImageView) row.findViewById(R.id.image_attachment);
            mediaPlayBtn = (ImageView) row.findViewById(R.id.media_play_btn);
            mediaWatermark = (ImageView) row.findViewById(R.id.media_watermark);
            enlargedImage = (ImageView) row.findViewById(R.id.row_attachment_enlarged);
            linkContainer = row.findViewById(R.id.link_attachment_container);
            linkImage = (ImageView) row.findViewById(R.id.link_attachment_image);
            linkTitle = (TextView) row.findViewById(R.id.link_title);
            linkSummary = (TextView) row.findViewById(R.id.link_summary);
            linkUrl = (TextView) row.findViewById(R.id.link_url);
            highfiveRow = row.findViewById(R.id.reply_highfive_layout);
            highfiveCount = (TextView) row.findViewById(R.id.highfive_count);
            highfivesLayout = (LinearLayout) row.findViewById(R.id.highfives_layout);
            actionsLayout = row.findViewById(R.id.actions_layout);

            // Tapping the zoomed photo shrinks it back to the thumbnail.
            enlargedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reshrinkImage();
                }
            });

            // Only touches on a link are taken by the body, so taps elsewhere reach the row
            body.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    TextView textView = (TextView) view;
                    Layout layout = textView.getLayout();
                    if (!(textView.getText() instanceof Spannable) || layout == null) {
                        return false;
                    }
                    Spannable text = (Spannable) textView.getText();
                    // Maps the touch into layout coordinates by removing padding and adding
                    // scroll. For example, x=40 with 16px total left padding and no scroll probes
                    // x=24.
                    int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
                    int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
                    int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                    // No span at the touched character means the touch is declined, so the list
                    // sees it as a row tap.
                    if (text.getSpans(offset, offset, ClickableSpan.class).length == 0) {
                        return false;
                    }
                    // LinkMovementMethod then handles both the press and the click on that link.
                    return LinkMovementMethod.getInstance().onTouchEvent(textView, text, event);
                }
            });
        }
    }
}
