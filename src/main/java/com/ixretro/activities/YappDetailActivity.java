/*
 * Shows one Yapp in full: its author, body, attachment, high fives, the conversation it answers
 * and the replies below it. onCreate takes the Yapp from a deep-link path or from a serialized
 * extra and draws whatever partial data it carries through setupView. loadYapp, loadUser,
 * loadConversation and loadReplies then fetch the full data with Retrofit and refresh the views
 * from their callbacks. Those callbacks share the repliesLoaded and conversationLoaded flags, and
 * the loading overlay clears through justLoadedSomething only once both are set. Photo, GIF and
 * YouTube attachments can be enlarged into a full-screen overlay by zoomImageFromThumb, which the
 * back key and reshrinkImage animate back.
 */
package com.ixretro.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ixretro.MainActivity;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;
import com.ixretro.api.models.YappSummary;
import com.ixretro.components.stream.StreamConstants;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.controls.AnimatedImageView;
import com.ixretro.controls.VideoTextureView;
import com.ixretro.controls.YappActionBar;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.helpers.YappHelper;
import com.ixretro.models.helpers.YappHelpers;
import com.ixretro.models.helpers.YappObjectHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.OnTaskCompleted;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;
import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Most state lives in the yapp field, which is replaced wholesale when the server copy arrives,
 * and in the poster and follow flags derived from it. The view fields are bound once in initViews
 * and stay null when onCreate finds no Yapp.
 */
public class YappDetailActivity extends SYBaseActivity {
    private static final String TAG = YappDetailActivity.class.getSimpleName();

    /**
     * Result code set when the user high-fives from the enlarged attachment overlay, so the screen
     * that started this one can see it in the result.
     */
    public static final int RESULT_YAPP_HIGH_FIVED = 20000;
    /**
     * Cap on avatar thumbnails in the high-five row. loadHighFives stops adding at this count, and
     * addMyHighFive replaces the last slot once the row holds this many.
     */
    private final int MAX_HIGH_FIVES = 10;
	
	private UserActions ua;
    private Yapp yapp;
    private User activityPoster;
    /**
     * isFollowing and isCurrentUser decide whether setYappText shows the raw or the cleaned body
     * and whether the follow button shows. isBlocking is read from UserBlocking in onCreate and in
     * loadYapp.
     */
    private boolean isFollowing, isCurrentUser, isBlocking;

    private TextView body;
    private TextView name;
    private TextView timestamp; 
    private TextView usernameText;
    private ImageButton btnFollow;
    private TextView highfiveCount;
    private ImageView teamIcon; 
	private ImageView verifiedBadge;
	private View privacyIndicator;
    private TextView conversationBar;
    private LinearLayout replies;
	private LinearLayout highfivesLayout;
	private RelativeLayout replyHighfiveLayout;
    private LinearLayout actionBar;
    private LinearLayout repliedTo;
    private LinearLayout scrollToDivider;
    private RelativeLayout loading;
    private RelativeLayout mediaAttachmentContainer;
    private RelativeLayout linkAttachmentContainer;

    private ImageView avatar;
    private ImageView imageAttachment;
    private VideoTextureView videoAttachment;
    private ImageButton mediaPlayBtn;
    private ImageButton mediaMuteBtn;
    private ImageView mediaWatermark;
    private ProgressBar mediaProgressBar;

    private ImageView linkAttachmentImage;
    private TextView linkAttachmentTitle;
    private TextView linkAttachmentSummary;
    private TextView linkAttachmentUrl;

    private View loadingLayout;

    private View yappSummaryContainer;
    private ImageView yappSummaryAvatar;
    private TextView yappSummaryName;
    private TextView yappSummaryUsername;
    private View yappSummaryVerifiedBadge;
    private ImageView yappSummaryTeamIcon;
    private TextView yappSummaryTeamName;
    private TextView yappSummaryBody;
    private ImageView yappSummaryThumbnail;

    /**
     * repliedAdapter holds the conversation above the post and repliesAdapter the replies below
     * it. Each is rebuilt on every load, and onBackPressed asks both whether an inline image is
     * enlarged.
     */
    private YappArrayAdapter repliedAdapter, repliesAdapter;
    private SystemBarTintManager tintManager;
    /**
     * isViewSetup tells loadYapp whether setupView already ran on the intent's data. repliesLoaded
     * and conversationLoaded gate the loading overlay, and haveConversation decides whether the
     * conversation bar appears. loadFailedShown limits the failure toast to one per screen.
     */
    private boolean isViewSetup = false, repliesLoaded = false, conversationLoaded = false, haveConversation = false, loadFailedShown = false;

    private ScrollView scrollView;
    private LinearLayout loadingOverlay;
    /**
     * True while the overlay from zoomImageFromThumb is open; onBackPressed uses it to shrink the
     * overlay instead of leaving the screen.
     */
    private boolean imageEnlarged = false;
    // Animation Vars
    private Animator mCurrentAnimator;
    /**
     * Shared by the zoom-in and zoom-out animator sets so both run for the same length of time.
     */
    private int mShortAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yapp_detail);
        // Tints the system bars. setupView later sets the status tint to the topic color, while
        // the navigation tint is made fully transparent here.
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarAlpha(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Yapp");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // A deep link carries only the id, in the last path segment: a path of /yapp/abc gives
        // segments [yapp, abc] and the id abc. A path with a single segment leaves yapp null, and
        // the screen then closes below. Any other launch passes a serialized Yapp under
        // "sy_activity".
        Intent intent = getIntent();
        String action = intent.getAction();
        if (intent != null && Intent.ACTION_VIEW.equals(action)) {
            List<String> segments = intent.getData().getPathSegments();
            if (segments != null && segments.size() > 1) {
                yapp = new Yapp();
                yapp.setId(segments.get(segments.size() - 1));
            }
        } else {
            yapp = (Yapp) intent.getSerializableExtra("sy_activity");
        }

        // If we have a yapp
        if(yapp != null) {
            // Views are bound and the parts that need server data hidden before anything is drawn.
            // The loading overlay stays up until both the replies request and the conversation
            // request finish.
            initViews();
            hideUnloadedViews();
            loading.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);

            // A serialized Yapp that carries its object can be drawn at once. A deep-linked Yapp
            // has only an id, so this block is skipped, and loadYapp runs the same setup when its
            // response arrives, guided by isViewSetup.
            if (yapp.getObject() != null) {
                activityPoster = yapp.getObject().getUser();

                isFollowing = SYState.isFollowing(this, activityPoster.getId());
                isBlocking = UserBlocking.isBlocking(this, activityPoster.getId());

                // Set relevant views from activity poster & status data, then get full user details
                setupView();

                // Show or hide the follow button
                setupFollowBtn();

                // Implementation to make asynchronous calls to load all relevent Yapps
                loadFullUserData();
                loadConversation();
            }

			// initialize UserActions
			ua = new UserActions(this);

            // Load the full Yapp (since the URI handling may have only sent yapp ID)
            loadYapp(yapp.getId());

        // Otherwise the Yapp was probably deleted
        } else {
            // Show deleted Yapp Cinnamon Toast Crunch (i.e. Toast for Yapps!)
            SYUIUtils.popCinnamonToastCrunch(this, getLayoutInflater(), "Sorry, that Yapp has been deleted.");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An inline image enlarged by either adapter is shrunk first, and that back press goes no
        // further. Next the attachment overlay is shrunk if open, and only after that does the
        // activity close.
        try {
            // This check is needed in the case when the user has tapped on an in-line Activity
            boolean repliesEnlarged = repliesAdapter != null && repliesAdapter.imageEnlarged();
            boolean repliedEnlarged = repliedAdapter != null && repliedAdapter.imageEnlarged();
            if (repliesEnlarged || repliedEnlarged) {
                if (repliesAdapter != null) repliesAdapter.reshrinkImage();
                if (repliedAdapter != null) repliedAdapter.reshrinkImage();
                return;
            }
        } catch (NullPointerException e) {
            // noop
        }

        if (imageEnlarged) reshrinkImage();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releasing the video view's player stops any playback started from the play button once
        // the screen is destroyed.
        super.onDestroy();
        // Views are only initialized when a Yapp was available
        if (videoAttachment != null) videoAttachment.release();
    }

    /**
     * Binds every view field once. The summary fields are looked up inside yappSummaryContainer
     * because that layout reuses ids such as avatar_pic, name and team_name that also exist on the
     * main post, and the scoped lookup returns the summary's copy.
     */
    private void initViews() {

        // Main Yapp post
    	scrollView 				= (ScrollView) findViewById(R.id.scrollorama);
        avatar                  = (ImageView) findViewById(R.id.avatar_pic);
        name 					= (TextView) findViewById(R.id.name);
        body 					= (TextView) findViewById(R.id.body);
        timestamp 				= (TextView) findViewById(R.id.time_since);
        teamIcon                = (ImageView) findViewById(R.id.yapp_team_icon);
        btnFollow				= (ImageButton) findViewById(R.id.actionbar_friend_btn);
        usernameText			= (TextView) findViewById(R.id.username);
        imageAttachment          = (ImageView) findViewById(R.id.image_attachment);
        videoAttachment         = (VideoTextureView) findViewById(R.id.video_attachment);
        mediaAttachmentContainer = (RelativeLayout) findViewById(R.id.media_attachment_container);
        linkAttachmentContainer  = (RelativeLayout) findViewById(R.id.link_attachment_container);
        linkAttachmentImage      = (ImageView) findViewById(R.id.link_attachment_image);
        linkAttachmentTitle      = (TextView) findViewById(R.id.link_title);
        linkAttachmentSummary    = (TextView) findViewById(R.id.link_summary);
        linkAttachmentUrl        = (TextView) findViewById(R.id.link_url);

        // In Reference To Yapp
        yappSummaryContainer     = (View) findViewById(R.id.yapp_summary_container);
        yappSummaryAvatar        = (ImageView) yappSummaryContainer.findViewById(R.id.avatar_pic);
        yappSummaryName          = (TextView) yappSummaryContainer.findViewById(R.id.name);
        yappSummaryUsername      = (TextView) yappSummaryContainer.findViewById(R.id.username);
        yappSummaryVerifiedBadge = (View) yappSummaryContainer.findViewById(R.id.verified_badge);
        yappSummaryTeamIcon      = (ImageView) yappSummaryContainer.findViewById(R.id.yapp_team_icon);
        yappSummaryTeamName      = (TextView) yappSummaryContainer.findViewById(R.id.team_name);
        yappSummaryBody          = (TextView) yappSummaryContainer.findViewById(R.id.yapp_summary_body);
        yappSummaryThumbnail     = (ImageView) yappSummaryContainer.findViewById(R.id.yapp_summary_thumbnail);

        // HighFives
    	replyHighfiveLayout	    = (RelativeLayout) findViewById(R.id.reply_highfive_layout);
    	highfiveCount 			= (TextView) findViewById(R.id.highfive_count);
        highfivesLayout         = (LinearLayout) findViewById(R.id.highfives_layout);

        // Conversation next to divider
        repliedTo 		        = (LinearLayout) findViewById(R.id.replied_to_view);
        replies 				= (LinearLayout) findViewById(R.id.replies_view);
        conversationBar         = (TextView) findViewById(R.id.new_yapps_msg);
        scrollToDivider         = (LinearLayout) findViewById(R.id.scoll_to_divider);
        actionBar 				= (LinearLayout) findViewById(R.id.actions_layout);

        // Views that show load status
        loading 				= (RelativeLayout) findViewById(R.id.waiting_layout);
        loadingOverlay          = (LinearLayout) findViewById(R.id.loading_overlay);

        // Media Attachments
        mediaPlayBtn            = (ImageButton) findViewById(R.id.media_play_btn);
        mediaMuteBtn            = (ImageButton) findViewById(R.id.media_mute_btn);
        mediaWatermark          = (ImageView) findViewById(R.id.media_watermark);
        mediaProgressBar        = (ProgressBar) findViewById(R.id.media_progress_bar);

        //lets add the verified badge here
        verifiedBadge           = (ImageView) findViewById(R.id.verified_badge);
		privacyIndicator        = findViewById(R.id.yapp_privacy_indicator);

        loadingLayout           = findViewById(R.id.loading_layout);

        // Keeps the high-five row on one line. After each layout the children are measured left to
        // right, and any child whose width plus margins would pass the row's width is removed. For
        // example, a 300px row of children 46px wide with margins keeps six (276px) and drops the
        // rest.
        highfivesLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A measured width of zero means the row has not been laid out yet, so nothing is
                // trimmed. After removeView the next child moves into the removed index, which is
                // why i is decremented below.
                if (highfivesLayout.getMeasuredWidth() > 0) {
                    int totalWidth = 0;
                    for (int i = 0; i < highfivesLayout.getChildCount(); i++) {
                        View child = highfivesLayout.getChildAt(i);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                        if (totalWidth + childWidth > highfivesLayout.getMeasuredWidth()) {
                            highfivesLayout.removeView(child);
                            // If we remove an item, we have to adjust the iterator
                            i--;
                        } else {
                            totalWidth = totalWidth + childWidth;
                        }
                    }
                }
            }
        });
    }

    /**
     * Called before any data is shown. setupView and setYappText make these views visible again
     * once the attachment or the body is known.
     */
    private void hideUnloadedViews() {
    	// until Yapp is loaded from server, hide variety of views in Yapp which require final info from server
    	hideFollowBtn();
        mediaAttachmentContainer.setVisibility(View.GONE);
        linkAttachmentContainer.setVisibility(View.GONE);
    	actionBar.setVisibility(View.GONE);
    }

    /**
     * Fills every part of the post from the current yapp. The first block needs the poster and the
     * second needs the Yapp object. The timestamp, team and action bar section after them calls
     * yapp.getObject().getTopic() without a check, and both callers reach this method only once
     * the object is present.
     */
    private void setupView() {
        if (yapp.getObject() != null && activityPoster != null) {
            Picasso.with(this)
                    .load(activityPoster.getAvatar_url())
                    .transform(new CircleTransform())
                    .into(avatar);
            // The poster id is stored as the view tag so openProfile, which reads the tag of the
            // tapped view, can open that user's profile.
            avatar.setTag(activityPoster.getId());
            name.setTag(activityPoster.getId());
            usernameText.setTag(activityPoster.getId());

            //set the color bar at the top respectively
            try {
                int color;
                // Black for the no-topic id, then the topic's own color, and otherwise a lookup by
                // the topic's id. Any exception falls back to green.
                boolean topicNotNull = yapp.getObject() != null && yapp.getObject().getTopic() != null;
                if (topicNotNull && StreamConstants.NO_TOPIC_ID.equals(yapp.getObject().getTopic().getId())) {
                    color = getResources().getColor(android.R.color.black);
                } else if (topicNotNull && yapp.getObject().getTopic().getRgb_value() != null) {
                    color = SYDataUtils.colorFromSYItem(yapp.getObject().getTopic());
                } else {
                    color = SYDataUtils.colorFromSYItem(SYState.getSYItemByTopicId(yapp.getObject().getTopic().getId()));
                }

                ColorDrawable colDrawable = new ColorDrawable(color);
                getSupportActionBar().setBackgroundDrawable(colDrawable);
                tintManager.setStatusBarTintDrawable(colDrawable);
            } catch (Exception e) {
                // no method to check if actionBar exists, unless a null pointer is thrown
                e.printStackTrace();
                ColorDrawable colDrawable = new ColorDrawable(getResources().getColor(R.color.game_on_green));
                getSupportActionBar().setBackgroundDrawable(colDrawable);
                tintManager.setStatusBarTintDrawable(colDrawable);
            }
            invalidateOptionsMenu();

            User userMe = UserState.getUser(this);
            // Compares ids with the signed-in user from UserState, and is false when either user
            // is missing.
            isCurrentUser = (activityPoster != null && userMe != null && activityPoster.getId().equals(userMe.getId()));

            name.setText(activityPoster.getName());

            // The privacy marker shows only on the viewer's own Yapps that are sent to followers
            // only.
            privacyIndicator.setVisibility(isCurrentUser && "FOLLOWERS".equals(yapp.getObject().getRecipient_type()) ? View.VISIBLE : View.GONE);
            privacyIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SYUIUtils.popFrenchToast(YappDetailActivity.this, getLayoutInflater(), R.drawable.bezel_followers, getString(R.string.followers_only_msg), Toast.LENGTH_SHORT);
                }
            });

            updateVerifiedBadge();
        }

        if (yapp.getObject() != null) {

            // Set the body text
            if (yapp.getObject().getBody() != null) {
                // setYappText also reveals the action bar that hideUnloadedViews hid, so a Yapp
                // with a null body keeps the action bar hidden here.
                setYappText();
            }

            // Set highfive avatars
            loadHighFives();

            // set attached media
            if (yapp.getObject().getAttachments() != null && yapp.getObject().getAttachments().length > 0) {

                // Only the first attachment is shown. A LINK attachment fills the link card and
                // opens its URL in a browser. Every other type goes to the media container, whose
                // video view and overlay controls are reset first.
                final YappAttachment attachment = yapp.getObject().getAttachments()[0];
                if (attachment.getType() == YappAttachment.Type.LINK) {
                    linkAttachmentContainer.setVisibility(View.VISIBLE);
                    mediaAttachmentContainer.setVisibility(View.GONE);
                    linkAttachmentContainer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SYUtils.startBrowser(YappDetailActivity.this, attachment.getObject().getUrl());
                        }
                    });

                    // The link image shows only for a non-empty image URL; the title, summary and
                    // URL are copied as given.
                    if (attachment.getObject().getImage_url() != null && !attachment.getObject().getImage_url().isEmpty()) {
                        linkAttachmentImage.setVisibility(View.VISIBLE);
                        Picasso.with(this).load(attachment.getObject().getImage_url()).into(linkAttachmentImage);
                    } else {
                        linkAttachmentImage.setVisibility(View.GONE);
                    }

                    linkAttachmentTitle.setText(attachment.getObject().getTitle());
                    linkAttachmentSummary.setText(attachment.getObject().getSummary());
                    linkAttachmentUrl.setText(attachment.getObject().getUrl());
                }

                else {
                    mediaAttachmentContainer.setVisibility(View.VISIBLE);
                    linkAttachmentContainer.setVisibility(View.GONE);

                    // Leaves the video view stopped, empty, hidden and without a listener, with
                    // every overlay control hidden. The branches below then show only what their
                    // type needs.
                    if (videoAttachment.isPlaying()) videoAttachment.stop();
                    videoAttachment.reset();
                    videoAttachment.setVisibility(View.GONE);
                    videoAttachment.setListener(null);
                    mediaPlayBtn.setVisibility(View.GONE);
                    mediaMuteBtn.setVisibility(View.GONE);
                    mediaWatermark.setVisibility(View.GONE);
                    mediaProgressBar.setVisibility(View.GONE);

                    // Use most relevant thumbnail image if embeddable
                    if (attachment.getType().equals(YappAttachment.Type.PHOTO)) {
                        // Load the image
                        try {
                            // The photo is loaded in place from the small URL with true. The play
                            // button appears only for a GIF, judged by ".gif" in the large URL,
                            // and it opens the zoom overlay with the true and false small URLs as
                            // the start and full images.
                            Picasso.with(this)
                                    .load(attachment.getObject().getSmallUrl(true))
                                    .placeholder(R.drawable.bg_image_loading)
                                    .into(imageAttachment, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            loadingLayout.setVisibility(View.GONE);
                                            if (attachment.getObject().getLarge_url().contains(".gif")) {
                                                mediaPlayBtn.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });

                        } catch (IllegalArgumentException e) {
                            // Image Download failed for some reason
                        } // EO Image Download Try-Catch
                        // If it's a .GIF just make sure we have the tiny version is visible and click-able so we
                        // can show the full size version if user clicks
                        if (attachment.getObject().getLarge_url().contains(".gif")) {
                            mediaPlayBtn.setImageResource(R.drawable.btn_video_play_sy);
                            mediaPlayBtn.setVisibility(View.VISIBLE);
                            mediaPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Get the photo URLs from the attachment
                                    final String staticImage = attachment.getObject().getSmallUrl(true);
                                    final String fullImage = attachment.getObject().getSmallUrl(false);

                                    // We must have 2 URLs to complete zooming
                                    if (staticImage != null && fullImage != null)
                                        zoomImageFromThumb(YappDetailActivity.this, imageAttachment, staticImage, fullImage, attachment, yapp);
                                    else
                                        Crashlytics.log(Log.ERROR, TAG, "Couldn't zoom thumbnail (" + staticImage + ") from small (" + fullImage + ")");
                                }
                            });
                        }
                    }

                    // rollback to Vine/Instagram Attachment if not enough resolution or embeddable video
                    else if (attachment.isEmbeddableVideo()) {
                        // An embeddable video shows the provider's thumbnail with a play button. A
                        // tap on a YouTube video opens the zoom overlay, which plays it in a
                        // WebView. Vine, Instagram and isSyVideo attachments with a media URL play
                        // inline in videoAttachment, and any other embeddable video hides the
                        // container.
                        LogUtils.i(TAG, "EMBEDDABLE VIDEO! : " + attachment.getUrl());
                        Picasso.with(this)
                                .load(attachment.getObject().getThumbnail_url())
                                .placeholder(R.drawable.bg_image_loading)
                                .into(imageAttachment, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        loadingLayout.setVisibility(View.GONE);
                                        // After the thumbnail loads, the play button appears only
                                        // when there is something to play: a YouTube link or a
                                        // non-empty media URL.
                                        if (attachment.isYouTube() || !TextUtils.isEmpty(attachment.getMedia_url())) {
                                            mediaPlayBtn.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });

                        if (attachment.isYouTube()) {
                            mediaPlayBtn.setImageResource(R.drawable.btn_video_play_youtube);
                            mediaPlayBtn.setVisibility(View.VISIBLE);
                            mediaWatermark.setImageResource(R.drawable.img_youtube_watermark);
                            mediaWatermark.setVisibility(View.VISIBLE);
                            //Anchor it around an enlarged version for viewing higher resolution
                            mediaPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Get the photo URLs from the attachment
                                    final String staticImage = attachment.getObject().getOriginal_url();
                                    // Both zoom URLs are the attachment's original URL.
                                    // zoomImageFromThumb uses it for the placeholder image and
                                    // takes the video id from the attachment's own URL.
                                    final String fullImage = attachment.getObject().getOriginal_url();

                                    // We must have 2 URLs to complete zooming
                                    if (staticImage != null && fullImage != null)
                                        zoomImageFromThumb(YappDetailActivity.this, imageAttachment, staticImage, fullImage, attachment, yapp);
                                    else
                                        Crashlytics.log(Log.ERROR, TAG, "Couldn't zoom thumbnail (" + staticImage + ") from small (" + fullImage + ")");
                                }
                            });
                        }

                        // Do VINE video inline if url provided, otherwise only support YouTube
                        else if (!TextUtils.isEmpty(attachment.getMedia_url())) {
                            String playbackUrl = null;
                            if (attachment.isVine()) {
                                mediaPlayBtn.setImageResource(R.drawable.btn_video_play_vine);
                                mediaWatermark.setImageResource(R.drawable.img_vine_watermark);
                                mediaWatermark.setVisibility(View.VISIBLE);
                                playbackUrl = attachment.getMedia_url();
                            }
                            else if (attachment.isInstagram()) {
                                mediaPlayBtn.setImageResource(R.drawable.btn_video_play_instagram);
                                mediaWatermark.setImageResource(R.drawable.img_instagram_watermark);
                                mediaWatermark.setVisibility(View.VISIBLE);
                                playbackUrl = attachment.getMedia_url();
                            }
                            // If it's an SY Video, we need to adjust the video url
                            else if (attachment.isSyVideo()) {
                                mediaPlayBtn.setImageResource(R.drawable.btn_video_play_sy);
                                // isSyVideo attachments store a base media URL, and the suffix
                                // added here names the stream that is played; a media URL ending
                                // in /clip becomes /clip_h264_1080p.m3u8.
                                playbackUrl = attachment.getMedia_url() + "_h264_1080p.m3u8";
                            }
                            // Copied into a final local so the click listener below can capture
                            // it.
                            final String finalPlaybackUrl = playbackUrl;

                            // The first tap sets the data source and starts playback. It clears
                            // the play icon and shows the progress bar until onVideoPrepared
                            // reveals the video; onVideoEnd then puts up the restart icon. Later
                            // taps toggle pause and play, and a play from the stopped state logs
                            // another Played event.
                            mediaPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // If the data source is not yet set first set the data source, set video target view
                                    // start play back and mute options then reset UI as needed
                                    if (!videoAttachment.isDataSourceSet()) {
                                        mediaPlayBtn.setImageDrawable(null);
                                        // While an unmuted video plays the mute button stays
                                        // hidden; it shows only when the video is muted.
                                        if (!videoAttachment.isMuted()) mediaMuteBtn.setVisibility(View.GONE);
                                        mediaProgressBar.setVisibility(View.VISIBLE);
                                        videoAttachment.setListener(new VideoTextureView.MediaPlayerListener() {
                                            public void onVideoPrepared() {
                                                videoAttachment.setVisibility(View.VISIBLE);
                                                mediaProgressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onVideoEnd() {
                                                mediaPlayBtn.setImageResource(R.drawable.btn_video_restart);
                                                mediaPlayBtn.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        LogUtils.i(TAG, "Playing video at " + finalPlaybackUrl);
                                        videoAttachment.setDataSource(finalPlaybackUrl);
                                        videoAttachment.play();
                                        SYState.trackEvent(YappDetailActivity.this, "Video", "Played", yapp.getId());
                                    }

                                    // Otherwise, video is already set
                                    else {
                                        if (videoAttachment.isPlaying()) {
                                            videoAttachment.pause();
                                            mediaPlayBtn.setImageResource(R.drawable.btn_video_play);
                                        } else {
                                            if (videoAttachment.isStopped()) {
                                                SYState.trackEvent(YappDetailActivity.this, "Video", "Played", yapp.getId());
                                            }
                                            videoAttachment.play();
                                            mediaPlayBtn.setImageDrawable(null);
                                            if (!videoAttachment.isMuted()) mediaMuteBtn.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });

                            mediaMuteBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Toggling swaps the icon. After unmuting a video that is
                                    // playing, the button is hidden again, in line with the play
                                    // handler.
                                    if (videoAttachment.isMuted()) {
                                        videoAttachment.unmute();
                                        mediaMuteBtn.setImageResource(R.drawable.btn_video_unmuted);
                                        if (videoAttachment.isPlaying()) mediaMuteBtn.setVisibility(View.GONE);
                                    } else {
                                        videoAttachment.mute();
                                        mediaMuteBtn.setImageResource(R.drawable.btn_video_muted);
                                    }
                                }
                            });
                        }

                        // Otherwise hide media container
                        else {
                            mediaAttachmentContainer.setVisibility(View.GONE);
                        }
                    }

                    else {
                        // Attachments that are neither photos nor embeddable videos are not shown.
                        mediaAttachmentContainer.setVisibility(View.GONE);
                    }
                }
            }

            else {
                mediaAttachmentContainer.setVisibility(View.GONE);
                linkAttachmentContainer.setVisibility(View.GONE);
            }

            // Show in reference to Yapp if available
            if (yapp.getObject().getIn_ref_to_yapp() != null) {
                // The referenced Yapp appears as a summary card. Tapping it opens another detail
                // screen with a Yapp that holds only the id, and that screen's loadYapp fills in
                // the rest. The avatar, name and username are made non-clickable so taps on them
                // reach the card.
                final YappSummary yappSummary = yapp.getObject().getIn_ref_to_yapp();
                yappSummaryContainer.setVisibility(View.VISIBLE);
                yappSummaryContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Yapp yapp = new Yapp();
                        yapp.setId(yappSummary.getId());
                        Intent intent = new Intent(YappDetailActivity.this, YappDetailActivity.class);
                        intent.putExtra("sy_activity", yapp);
                        YappDetailActivity.this.startActivity(intent);
                    }
                });
                // Fill in the Yapp Summary
                Picasso.with(this).load(yappSummary.getUser().getAvatar_url()).transform(new CircleTransform()).into(yappSummaryAvatar);
                yappSummaryAvatar.setOnClickListener(null);
                yappSummaryAvatar.setClickable(false);
                yappSummaryName.setText(yappSummary.getUser().getName());
                yappSummaryName.setOnClickListener(null);
                yappSummaryName.setClickable(false);
                yappSummaryUsername.setText("@" + yappSummary.getUser().getUsername());
                yappSummaryUsername.setOnClickListener(null);
                yappSummaryUsername.setClickable(false);
                if (yappSummary.getUser().isIs_verified()) yappSummaryVerifiedBadge.setVisibility(View.VISIBLE);
                else yappSummaryVerifiedBadge.setVisibility(View.GONE);
                Picasso.with(this).load(yapp.getObject().getTopic().getImage_url()).transform(new CircleTransform()).into(yappSummaryTeamIcon);
                if (!yapp.getObject().getTopic().isNoTeamTopic()) {
                    yappSummaryTeamName.setText(yapp.getObject().getTopic().getShort_name());
                    yappSummaryTeamName.setVisibility(View.VISIBLE);
                }
                else
                    yappSummaryTeamName.setVisibility(View.GONE);
                // If we have a body handle regex and populate or hide
                if (!TextUtils.isEmpty(yappSummary.getBody())) {
                    yappSummaryBody.setVisibility(View.VISIBLE);
                    // Line breaks are removed from the summary body. Entities found by the
                    // Extractor become tappable links through YappHelper.initLinkNavigation, and
                    // with no entities the plain text set first stays.
                    String body = yappSummary.getBody().replace("\r", "").replace("\n", " ");
                    Extractor ex = new Extractor();
                    List<Extractor.Entity> entities = ex.extractEntitiesWithIndices(body);
                    yappSummaryBody.setText(body);
                    if(entities.size() > 0){
                        yappSummaryBody.setText(YappHelper.initLinkNavigation(this, entities, null, body, false));
                    }
                }
                else yappSummaryBody.setVisibility(View.GONE);
                // We have a Thumbnail?
                if (!TextUtils.isEmpty(yappSummary.getAttachment_thumb_url())) {
                    yappSummaryThumbnail.setVisibility(View.VISIBLE);
                    Picasso.with(this).load(yappSummary.getAttachment_thumb_url()).into(yappSummaryThumbnail);
                }
                else yappSummaryThumbnail.setVisibility(View.GONE);
            }
            else yappSummaryContainer.setVisibility(View.GONE);
        }

        //Set Timestamp
        timestamp.setText(YappHelpers.getTimeSince(yapp));

        // Show team icon and name
        Picasso.with(this).load(yapp.getObject().getTopic().getImage_url()).transform(new CircleTransform()).into(teamIcon);
        // The team name is hidden for the no-team topic. Otherwise tapping it returns to
        // MainActivity with that topic through doTeamNav.
        TextView teamName = (TextView) findViewById(R.id.team_name);
        if (!yapp.getObject().getTopic().isNoTeamTopic()) {
            teamName.setText(yapp.getObject().getTopic().getShort_name());
            teamName.setVisibility(View.VISIBLE);
            teamName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doTeamNav(view);
                }
            });
        }
        else
            teamName.setVisibility(View.GONE);
      
        //create the referenced actionBar in this case
        new YappActionBar(this, yapp, findViewById(R.id.actions_layout)).initButtons();

        // Hide conversation bar; tapping it scrolls to the top
        conversationBar.setVisibility(View.GONE);
        conversationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.smoothScrollTo(0, 0);
            }
        });

        // Set last so loadYapp knows the views already hold this Yapp and only redraws the body
        // text and the high fives.
        isViewSetup = true;
    }

    /**
     * Called from setupView with the partial poster and again from handleFullUserData once the
     * full user arrives, so the badge ends up matching the server copy.
     */
    private void updateVerifiedBadge() {
        if (activityPoster != null && verifiedBadge != null) {
            if (activityPoster.isIs_verified()) {
                verifiedBadge.setVisibility(View.VISIBLE);
            }
            else {
                verifiedBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Followers and the poster themselves get the raw body and everyone else the cleaned body from
     * YappHelpers. Line breaks become spaces. When the Extractor finds entities, the text is built
     * by YappHelper.initLinkNavigation and LinkMovementMethod is set so the links respond to taps.
     * An empty body hides the text view, and the action bar is revealed in every case.
     */
    private void setYappText() {
        final Yapp activity = yapp;
        actionBar.setVisibility(View.VISIBLE);
        String stringBody;
        if (isFollowing || isCurrentUser) {
            stringBody = YappHelpers.getBodyRaw(activity);
        } else {
            stringBody = YappHelpers.getBodyClean(activity);
        }
        if (TextUtils.isEmpty(stringBody)) {
            body.setVisibility(View.GONE);
        } else {
            body.setVisibility(View.VISIBLE);
            stringBody = stringBody.replace("\r", "").replace("\n", " ");

            SpannableStringBuilder activityBody = new SpannableStringBuilder(stringBody);
            Extractor ex = new Extractor();
            List<Extractor.Entity> entities = ex.extractEntitiesWithIndices(activityBody.toString());

            if (entities.size() > 0) {
                body.setText(YappHelper.initLinkNavigation(this, entities, activity, stringBody));
                body.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                body.setText(stringBody);
            }
        }
    }

    /**
     * Rebuilds the avatar row from the high-five list, adding at most MAX_HIGH_FIVES images, and
     * the layout listener in initViews may trim more to fit the width. A null or empty list leaves
     * the row as it is, and the count is updated either way.
     */
    private void loadHighFives() {
        // Set highfive avatars if they exist
        if (YappObjectHelpers.getHighfivesList(yapp.getObject()) != null && YappObjectHelpers.getHighfivesList(yapp.getObject()).size() > 0) {
            highfivesLayout.setVisibility(View.VISIBLE);
            highfivesLayout.removeAllViews();
            int index = 0;
            for (User highfive : YappObjectHelpers.getHighfivesList(yapp.getObject())) {
                highfivesLayout.addView(getHighFiveImg(highfive));
                ++index;
                if (index == MAX_HIGH_FIVES) break;
            }
        }
        updateHighFivesCount();
    }

    /**
     * With a positive count the plural string is picked by that count, so 1 and 3 get different
     * forms. The count and the avatar row both open HighFiveListActivity with the current Yapp. A
     * count of zero hides the row's container.
     */
    private void updateHighFivesCount() {
        // Now we want to set the high five count
        if (yapp.getObject().getHighfive_count() > 0) {
            replyHighfiveLayout.setVisibility(View.VISIBLE);
            highfiveCount.setVisibility(View.VISIBLE);
            highfiveCount.setText(getResources().getQuantityString(R.plurals.h5s, yapp.getObject().getHighfive_count(), yapp.getObject().getHighfive_count()));
            // Anchor to HighFives Activity
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start HighFives activity
                    Intent intent = new Intent(YappDetailActivity.this, HighFiveListActivity.class);
                    intent.putExtra("sy_activity", yapp);
                    startActivity(intent);
                }
            };
            highfiveCount.setOnClickListener(onClickListener);
            highfivesLayout.setOnClickListener(onClickListener);
        }

        // Otherwise hide the highFive Count TextView
        else {
            replyHighfiveLayout.setVisibility(View.GONE);
            highfiveCount.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the conversation and replies requests together. Each callback checks the other's
     * flag, so whichever finishes second does the scroll and clears the overlay. An id equal to
     * "Optimistic" starts neither request.
     */
    private void loadConversation() {
        if (!"Optimistic".equals(yapp.getId())) {
            loadConversation(yapp.getId());

            // Get all yapps below this
            loadReplies(yapp.getId());
        }
    }
    
    /**
     * Handles results of composing a reply or a new Yapp
     */
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry a Yapp with its object are handled. A reply to this
        // Yapp, from the reply request code, goes to the top of a copy of the current replies and
        // the rows are rebuilt by handleRepliesLoad; replies to other Yapps are ignored. A result
        // from the confirmation request code only shows the posted message.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Yapp yapp = (Yapp) data.getExtras().getSerializable("sy_activity");
            if (yapp != null && yapp.getObject() != null) {
                if (MainActivity.YAPPER_ACTIVITY_REQUEST_CODE == requestCode) { // We replied
                    if (this.yapp.getId().equals(yapp.getObject().getIn_reply_to_id())) {
                        // Get the current arraylist of reply Yapps, then add the new reply
                        ArrayList<Yapp> replyYapps;
                        // The old adapter's list is cloned, so the list handed to
                        // handleRepliesLoad, which builds a new adapter, is a separate list
                        // object.
                        if (repliesAdapter != null && repliesAdapter.searchArrayList != null)
                            replyYapps = (ArrayList<Yapp>) repliesAdapter.searchArrayList.clone();
                        else
                            replyYapps = new ArrayList<Yapp>();
                        replyYapps.add(0, yapp);
                        handleRepliesLoad(replyYapps);
                        LogUtils.i(TAG, "Added new Reply Yapp");
                        SYState.trackEvent(this, "Yapps", "YappAdded", "Yapp Detail");
                    }
                } else if (MainActivity.YAPP_WITH_CONFIRMATION == requestCode) { // We posted
                    SYUIUtils.popImprovingHangouts(this, getLayoutInflater(), R.drawable.bezel_yapp_posted, getString(R.string.yapp_sent_msg), android.R.color.white);
                }
            }
        }
    }

	/**
	 * The username text is set only from this full user, in handleFullUserData.
	 */
	private void loadFullUserData() {
        loadUser(activityPoster.getId());
    }

    private void handleFullUserData() {
		usernameText.setText("@" + activityPoster.getUsername());
        updateVerifiedBadge();
    }
    
    /**
     * Records the signed-in user's high five locally without a reload. The object's list and the
     * count text are updated first, then the avatar is appended. With MAX_HIGH_FIVES already
     * shown, the one at index 9 is removed and the new avatar is inserted first.
     */
    public void addMyHighFive() {
        final User me = UserState.getUser(this);

        // Add high five to list
        YappObjectHelpers.addHighfive(yapp.getObject(), me);

        updateHighFivesCount();

        // Add the high five image
        final ImageView myAvatar = getHighFiveImg(me);
        // If we have room for one more, just add to end of list
        if (highfivesLayout.getChildCount() < MAX_HIGH_FIVES)
            highfivesLayout.addView(myAvatar);
        // Else we have # of avatars max, so we want to remove last one and add new one at front
        else {
            highfivesLayout.removeViewAt(MAX_HIGH_FIVES-1);
            highfivesLayout.addView(myAvatar, 0);
        }
        highfivesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a square avatar at the thumbnail dimension with 3dp side margins. The width check in
     * initViews adds those margins to each child.
     */
    private ImageView getHighFiveImg(User user) {
        final ImageView imageView = new ImageView(this, null);

        int size = (int) getResources().getDimension(R.dimen.size_thumbnail_in_yapp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(SYUtils.Dp2Px(this, 3), 0, SYUtils.Dp2Px(this, 3), 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(lp);
        Picasso.with(this).load(user.getAvatar_url()).transform(new CircleTransform()).into(imageView);
        return imageView;
    }

    /**
     * A non-null user replaces activityPoster; a null body only counts as loaded.
     * justLoadedSomething cannot clear the overlay from here on its own. An exception while
     * updating the views goes to loadFailed(0).
     */
    private void loadUser(String userId) {
        RestClient.getApiService().getUserById(UserState.getAccessToken(), userId, new retrofit.Callback<User>() {
            @Override
            public void success(User respActivityPoster, Response response) {
                try {
                    if (respActivityPoster != null) {
                        activityPoster = respActivityPoster;
                        handleFullUserData();
                    }
                    justLoadedSomething();
                } catch (Exception e) {
                    loadFailed(0);
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                int code = RestResponseUtils.getStatusCode(error);
                loadFailed(code);
            }
        });
    }

    /**
     * The server copy replaces yapp. The old high-five count is read first so the avatar row is
     * rebuilt only when the count changes, for example from 3 to 4. If setupView has not run yet,
     * as after a deep link, the full setup happens here; otherwise only the body text is redrawn.
     */
    private void loadYapp(String activityId) {
        if (!"Optimistic".equals(activityId)) {
            RestClient.getApiService().getYapp(UserState.getAccessToken(), activityId, new retrofit.Callback<Yapp>() {
                @Override
                public void success(Yapp activity, Response response) {
                    try {
                        if (activity != null) {
                            int prevHighFives = 0;
                            if (yapp != null && yapp.getObject() != null && YappObjectHelpers.getHighfivesList(yapp.getObject()) != null) {
                                prevHighFives = YappObjectHelpers.getHighfivesList(yapp.getObject()).size();
                            }
                            yapp = activity;
                            if (!isViewSetup) {
                                activityPoster = yapp.getObject().getUser();
                                isFollowing = SYState.isFollowing(YappDetailActivity.this, activityPoster.getId());
                                isBlocking = UserBlocking.isBlocking(YappDetailActivity.this, activityPoster.getId());
                                // Set relevant views from activity poster & status data, then get full user details
                                setupView();
                                setupFollowBtn();
                                loadFullUserData();
                                loadConversation();
                            } else {
                                setYappText();
                            }
                            // If we've added some high fives
                            if (YappObjectHelpers.getHighfivesList(yapp.getObject()) != null && YappObjectHelpers.getHighfivesList(yapp.getObject()).size() != prevHighFives) {
                                loadHighFives();
                            }
                        }
                        justLoadedSomething();
                    } catch (Exception e) {
                        loadFailed(0);
                        Crashlytics.getInstance().core.logException(e);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    int code = RestResponseUtils.getStatusCode(error);
                    // 404 and 401 close the screen, each with its own message. Any other failure
                    // shows the one-time load toast and keeps the screen open.
                    if (code == 404) {
                        Toast.makeText(YappDetailActivity.this, "This Yapp no longer exists.", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (code == 401) {
                        Toast.makeText(YappDetailActivity.this, "This Yapp is private.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        loadFailed(code);
                    }
                }
            });
        }
    }

    /**
     * A non-empty reply list hides the background image, and the list then goes to
     * handleRepliesLoad, which sets repliesLoaded. On failure the flag is set here instead, so the
     * overlay can still clear.
     */
    private void loadReplies(String activityId) {
        RestClient.getApiService().getYappReplies(UserState.getAccessToken(), activityId, new retrofit.Callback<List<Yapp>>() {
            @Override
            public void success(List<Yapp> activities, Response response) {
                try {
                    // If we have replies, hide the background image
                    if (activities != null && activities.size() > 0) {
                        ImageView syBackgound = (ImageView) findViewById(R.id.sy_backgound);
                        if (syBackgound != null) {
                            syBackgound.setVisibility(View.GONE);
                        }
                    }
                    handleRepliesLoad(activities);
                } catch (Exception e) {
                    loadFailed(0);
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                int code = RestResponseUtils.getStatusCode(error);
                loadFailed(code);
                repliesLoaded = true;
                justLoadedSomething();
            }
        });
    }

    /**
     * The response is reversed so the original comment comes first, and each row is drawn from the
     * adapter into repliedTo with a tap that opens that Yapp. If replies have already loaded, the
     * scroll to the post happens here; otherwise handleRepliesLoad does it later using
     * haveConversation.
     */
    private void loadConversation(String activityId) {
        RestClient.getApiService().getYappConversation(UserState.getAccessToken(), activityId, new retrofit.Callback<List<Yapp>>() {
            @Override
            public void success(List<Yapp> activities, Response response) {
                try {
                    // Put the original comment first in the list
                    Collections.reverse(activities);
                    // Setup the conversation adapter
                    repliedTo.removeAllViews();
                    repliedAdapter = new YappArrayAdapter(YappDetailActivity.this, activities);
                    // Add all the Yapps to the adapter
                    for (int i = 0; i < repliedAdapter.getCount(); i++) {
                        View item = repliedAdapter.getView(i, null, null);
                        final Yapp current = (Yapp) repliedAdapter.getItem(i);
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent detailIntent = new Intent(YappDetailActivity.this, YappDetailActivity.class);
                                detailIntent.putExtra("sy_activity", current);
                                startActivity(detailIntent);
                            }
                        });
                        repliedTo.addView(item);
                    }
                    // Set variables for WaitingLayout
                    conversationLoaded = true;
                    // An empty list makes haveConversation false, so no conversation bar is shown
                    // for a Yapp that starts its own thread.
                    haveConversation = !(activities == null || activities.size() <= 0);
                    if (repliesLoaded) scrollToHideConversation(haveConversation);
                    else justLoadedSomething();
                } catch (Exception e) {
                    loadFailed(0);
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                int code = RestResponseUtils.getStatusCode(error);
                loadFailed(code);
                conversationLoaded = true;
                justLoadedSomething();
            }
        });
    }

    /**
     * Every reply row is drawn from the adapter and added to the replies layout, so all rows
     * scroll with the post. The count divider uses the singular string for exactly one reply and
     * the plural string otherwise, for example for 5, and an empty list leaves the divider
     * untouched.
     */
    private void handleRepliesLoad(List<Yapp> activities) {
        // Set replies count divider, use singular if only 1 reply Yapp
        if (activities.size() > 0) {
            // Reply count divider (handle plural / singular in HTML string)
            TextView repliesCountDiv = (TextView) findViewById(R.id.replies_count_divider);
            String countText = getString(activities.size() == 1
                    ? R.string.reply_count_div_singular
                    : R.string.reply_count_div_plural, activities.size());
            repliesCountDiv.setText(Html.fromHtml(countText));
            repliesCountDiv.setVisibility(View.VISIBLE);
        }
        // Setup the conversation adapter
        replies.removeAllViews();
        repliesAdapter = new YappArrayAdapter(this, activities);
        for (int i = 0; i < repliesAdapter.getCount(); i++) {
            View item = repliesAdapter.getView(i, null, null);
            final Yapp current = (Yapp) repliesAdapter.getItem(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailIntent = new Intent(YappDetailActivity.this, YappDetailActivity.class);
                    detailIntent.putExtra("sy_activity", current);
                    startActivity(detailIntent);
                }
            });
            replies.addView(item);
        }
        repliesLoaded = true;
        if (conversationLoaded) scrollToHideConversation(haveConversation);
        else justLoadedSomething();
    }
    
    /**
     * Shows the failure toast at most once per screen, however many requests fail. Code 500 adds a
     * server-error note; any other code, including 0 for caught exceptions, does not.
     */
    private void loadFailed(int code) {
        if (!loadFailedShown) {
            Toast.makeText(this, "Sorry, couldn't load entire Yapp at the moment. Please try again later" + (code == 500 ? " (server error)" : "") + ".", Toast.LENGTH_LONG).show();
            loadFailedShown = true;
        }
    }

    /**
     * The overlay hides only when both replies and conversation have loaded or failed; the user
     * load and the Yapp load call this too but cannot finish it alone.
     */
    private void justLoadedSomething() {
        if (repliesLoaded && conversationLoaded) {
            loading.setVisibility(View.GONE);
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is made visible as the fade starts, so it does not appear before the animation
     * begins.
     */
    private void showConversationBar() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                conversationBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        conversationBar.startAnimation(anim);
    }

    private void hideConversationBar() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scrollView.startAnimation(anim);
    }

    /**
     * Posted to the view queue so heights are laid out first. The container grows to at least the
     * scroll view's height plus the divider's bottom, so the scroll can reach that point even with
     * few replies; a 1000px scroll view and a divider bottom at 400px give at least 1400px. A
     * second post waits for the new height, scrolls the divider to the top so the conversation
     * sits above the view, and clears the overlay.
     */
    private void scrollToHideConversation(final boolean showConversationBar) {
        // Scroll to bottom of original Yapp
        repliedTo.post(new Runnable() {
            public void run() {
                int height = scrollToDivider.getBottom();
                RelativeLayout container = (RelativeLayout) findViewById(R.id.containorama);
                int newHeight = Math.max(container.getHeight(), scrollView.getHeight() + height);
                container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, newHeight));
                replies.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollToDivider.getBottom());
                        justLoadedSomething();
                    }
                });
                // If we have an original Yapp, A.K.A a conversation, show conversation bar
                if (showConversationBar)
                    showConversationBar();
            }
        });
    }

	/**
	 * The follow button shows only for other users whom the viewer does not follow yet.
	 */
	private void setupFollowBtn() {
		if (!isCurrentUser) {
            // isFollowing should of been set when activity was loaded, if not there will be lagStories
			btnFollow.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
		} else {
			hideFollowBtn();
		}
	}
	
	public void hideFollowBtn() {
		btnFollow.setVisibility(View.GONE);
	}
	
	/**
	 * Unfollows when isFollowing is set and follows otherwise.
	 */
	public void followUnfollow(View v) {
		if (isFollowing) {
			doUnfollow();
		} else {
			doFollow();
		}
	}

	/**
	 * Sets isFollowing before the request goes out with this Yapp's id. It then hides the button
	 * and, through updateFriendlyDetail, redraws the body in raw form.
	 */
	public void doFollow(View v) {
		isFollowing = true;
		String activityId = yapp != null ? yapp.getId() : null;
		//activityPoster already set as I'm interacting with avatar so no need to do load
		ua.followUser(new UserActions.FollowRequest(activityPoster).setActivityId(activityId));
		setupFollowBtn();
        updateFriendlyDetail();
	}
	private void doFollow() {
		doFollow(null);
	}
	
	/**
	 * Clears isFollowing and shows the button again; the body text is not redrawn here.
	 */
	private void doUnfollow() {
		isFollowing = false;
		String activityId = yapp != null ? yapp.getId() : null;
		ua.unfollowUser(activityPoster, activityId);
		setupFollowBtn();
	}
	
	/**
	 * Marks the poster as followed and redraws the body, which makes setYappText use the raw body.
	 */
	public void updateFriendlyDetail() {
        isFollowing = true;
		setYappText();
	}

	/**
	 * Reads the user id that setupView stored as the tag and opens that profile.
	 */
	public void openProfile(View v) {
		if (v != null) {
			String userId = (String) v.getTag();
			doProfileView(userId);
		}
	}
	/**
	 * Opens the profile with the whole poster object instead of an id.
	 */
	public void doProfileView(View v) {
		doProfileView(activityPoster);
	}

    private void doProfileView(String userId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

	
	public void doProfileView(User user) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * Returns to MainActivity with this Yapp's topic; REORDER_TO_FRONT brings an existing instance
	 * forward instead of stacking a new one.
	 */
	public void doTeamNav(@Deprecated View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("sy_item", yapp.getObject().getTopic());
		startActivity(intent);
	}

	/**
	 * Shows an attachment full screen over the activity. The static image goes into the
	 * placeholder and scales from the thumbnail's bounds to the container's, while a GIF or a
	 * YouTube video loads behind it. The overlay also carries reply and high-five buttons for
	 * currentActivity, and a tap on it runs the reverse animation. imageEnlarged and
	 * mCurrentAnimator are shared with reshrinkImage and onBackPressed.
	 */
	private void zoomImageFromThumb(final Context context, final View thumbView, final String origUrl, final String largeUrl, final YappAttachment yappAttachment, final Yapp currentActivity) {
		LogUtils.i(TAG,"EMBEDDABLE VIDEO: Zooming!");
		final ImageView expandedImageViewPlaceholder = (ImageView) ((Activity) context).findViewById(R.id.attachment_enlarged_placeholder);
		final AnimatedImageView expandedAnimatedImageView = (AnimatedImageView) ((Activity) context).findViewById(R.id.attachment_enlarged_animate);
		final ProgressBar expandedImageLoader = (ProgressBar) ((Activity) context).findViewById(R.id.attachment_enlarged_loading);
        final FrameLayout attachedContainer = (FrameLayout) ((Activity) context).findViewById(R.id.embiggened_attach_container);
        final WebView webView = (WebView) ((Activity) context).findViewById(R.id.webview);

		// A running zoom is cancelled so two animators never drive the placeholder at once.
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		imageEnlarged = true;

		Picasso.with(this).load(origUrl).into(expandedImageViewPlaceholder);
		//if gif, handle differently
		if(largeUrl.contains(".gif")) {
			// A GIF, judged by ".gif" in the URL, shows a loader until the animated view reports
			// ready; that callback then hides both the loader and the static placeholder.
			expandedImageLoader.setVisibility(View.VISIBLE);
			expandedAnimatedImageView.setReadyCallback(new OnTaskCompleted() {
				@Override
				public void onTaskCompleted(Object result) {
					expandedImageLoader.setVisibility(View.GONE);
					expandedImageViewPlaceholder.setVisibility(View.GONE);
				}
			});
			expandedAnimatedImageView.setMovieSource(largeUrl);
		} else if(yappAttachment!=null && yappAttachment.isEmbeddableVideo() && yappAttachment.isYouTube()) {
			LogUtils.i(TAG,"EMBEDDABLE VIDEO: attempting to load and play YOUTUBE video from url:"+yappAttachment.getUrl());
			expandedImageLoader.setVisibility(View.VISIBLE);
			// The screen size is converted to dp for the iframe, whose height is half the screen,
			// and the WebView is later sized back in pixels to match.
			int iFrameWidth = SYUIUtils.pxToDp(SYUIUtils.getScreenWidth((Activity)context),context);
			int iFrameHeight = SYUIUtils.pxToDp(SYUIUtils.getScreenHeight((Activity)context),context);
			String youTubeVideoId = null;
			// try to parse the video id several ways
			int startIndex = yappAttachment.getUrl().indexOf("?v=");
			// The video id is taken after "?v=", else after ".be/", else after ".com/"; a URL
			// ending in watch?v=abc123 gives abc123.
			int indexAdj = 3;
			if(startIndex<1) {
				startIndex = yappAttachment.getUrl().indexOf(".be/");
				indexAdj = 4;
				if(startIndex<1) {
					startIndex = yappAttachment.getUrl().indexOf(".com/");
					indexAdj = 4;
				}
			}
			youTubeVideoId = yappAttachment.getUrl().substring(startIndex+indexAdj);
			LogUtils.i(TAG,"EMBEDDABLE VIDEO: YOUTUBE video ID:"+youTubeVideoId);
			// Escape the id so it can't break out of the iframe attribute
			String embedHTML = "<HTML>\n" +
					"<BODY padding=\"0\">\n" +
					"<head>\n" +
					"<style>\n" +
					"html, body { background-color:black; padding: 0; margin: 0; align:center; }\n" +
					"</style>\n" +
					"</head>" +
					"\t<iframe width=\""+iFrameWidth+"\" height=\""+(iFrameHeight/2)+"\" src=\"http://www.youtube.com/embed/" + TextUtils.htmlEncode(youTubeVideoId) +
					"?autoplay=1&amp;loop=1&amp;hd=1&amp;controls=0&amp;showinfo=0&amp;modestbranding=1&amp;iv_load_policy=3&amp;rel=0&amp;playlist=E_IsY7uxlR8\" frameborder=\"0\" allowfullscreen=\"false\" autoplay=\"yes\"></iframe>\n" +
					"</BODY>\n" +
					"</HTML>";
			// JavaScript and a WebChromeClient are enabled for the embedded player, and on API 17
			// and later playback may start without a tap.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient());
			webView.getLayoutParams().height = SYUIUtils.dipToPx(context, iFrameHeight / 2);
			webView.getLayoutParams().width = SYUIUtils.dipToPx(context, iFrameWidth);
			// will allow to play back without user action
			if (Build.VERSION.SDK_INT >= 17)webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			// Fade in the web view once the page has loaded
			webView.setWebViewClient(new WebViewClient() {
				// Once the page loads, the loader hides and the WebView is made visible as its
				// fade-in starts.
				public void onPageFinished(WebView view, String url) {
					// Fade out the loading progress bar
					Animation fade = AnimationUtils.loadAnimation(context, R.anim.fadein);
					fade.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							expandedImageLoader.setVisibility(View.GONE);
							view.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationEnd(Animation animation) { }
						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					view.startAnimation(fade);
				}
			});
			webView.loadData(embedHTML, "text/html", "UTF-8");
		} else {
			//hacky - need to improve image load state
            expandedImageLoader.setVisibility(View.GONE);
		}
        attachedContainer.setVisibility(View.VISIBLE);

		// Both rects are shifted by the container's global offset so they are measured from the
		// container's top-left corner.
		Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		((Activity) context).findViewById(R.id.container)
				.getGlobalVisibleRect(finalBounds, globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// The start scale keeps the aspect ratio: the start rect is widened or made taller to the
		// final ratio and the scale is taken from the matching side. A 200x100 thumbnail and a
		// 1000x1600 container take the else branch: scale 200/1000 = 0.2, scaled height 0.2*1600 =
		// 320, so top and bottom each move out by (320-100)/2 = 110.
		float startScale;
		if ((float) finalBounds.width() / finalBounds.height()
				> (float) startBounds.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth2 = startScale * finalBounds.width();
			float deltaWidth = (startWidth2 - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight =  startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// The thumbnail is hidden during the zoom and shown again by the shrink animation. Pivots
		// at 0 make the scale grow from the top-left corner, which matches the X and Y animation.
		thumbView.setAlpha(0f);
        attachedContainer.setVisibility(View.VISIBLE);
		expandedImageViewPlaceholder.setPivotX(0f);
		expandedImageViewPlaceholder.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		set
				.play(ObjectAnimator.ofFloat(expandedImageViewPlaceholder, View.X,
						startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImageViewPlaceholder,
						View.Y, startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImageViewPlaceholder,
						View.SCALE_X, startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImageViewPlaceholder,
						View.SCALE_Y, startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		// When the zoom ends, a GIF's animated view is shown and started; otherwise the animated
		// view and the WebView are hidden. The action bar is then hidden, and a missing action bar
		// is ignored.
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
				if(largeUrl.contains(".gif")) {
					expandedAnimatedImageView.setVisibility(View.VISIBLE);
					expandedAnimatedImageView.iAmReady();
				} else {
					expandedAnimatedImageView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.GONE);
				}
				try {
					((YappDetailActivity) context).getSupportActionBar().hide();
				} catch(NullPointerException e) {
					//do nothing
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		// Stored so a later zoom or the shrink tap can cancel it.
		mCurrentAnimator = set;
		// Captured so the shrink animation returns to the same start scale.
		final float startScaleFinal = startScale;
        // Add Reply Button Handler
        attachedContainer.findViewById(R.id.reply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Composes a reply to the enlarged Yapp with its topic. The result returns to
                // onActivityResult under the reply request code, where the reply joins the list.
                Intent intent = new Intent(context, ComposeYappActivity.class);
                if(currentActivity != null){
                    intent.putExtra("sy_activity", currentActivity);
                    if (currentActivity.getObject() != null)
                        intent.putExtra("sy_item", currentActivity.getObject().getTopic());
                    intent.putExtra("in_reply_to_id", currentActivity.getId());
                }
                ((Activity) context).startActivityForResult(intent, MainActivity.YAPPER_ACTIVITY_REQUEST_CODE);
                //we track the replies posted
                SYState.trackEvent(context, "Yapps", "ReplyAdded", "Team Stream");
            }
        });

        // Add High-Five Button Handler
        final ImageButton highfiveBtn = (ImageButton) attachedContainer.findViewById(R.id.highfive_btn);
        // Disabled when the signed-in user has already high-fived. After a tap it stays disabled
        // until the overlay closes, and RESULT_YAPP_HIGH_FIVED becomes the activity result.
        highfiveBtn.setEnabled(!YappHelper.userHasHighfivedActivity(this, UserState.getUser(context), currentActivity));
        highfiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ua.highFiveYapp(currentActivity, false);
                highfiveBtn.setEnabled(false);
                setResult(RESULT_YAPP_HIGH_FIVED);
                SYState.trackEvent(context, "Yapps", "HighFiveAdded", "Team Stream");
            }
        });


		attachedContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}

				// Shrinking first cancels any zoom in progress, brings the static placeholder back
				// for GIFs and hides the animated view. The WebView client is removed before a
				// blank black page loads, so the fade-in handler does not show the WebView again
				// for that page.
				imageEnlarged = false;
				if(largeUrl.contains(".gif")) {
					expandedImageViewPlaceholder.setVisibility(View.VISIBLE);
				}
				expandedAnimatedImageView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.GONE);
				webView.setWebViewClient(null);
				webView.loadData("<HTML><head><style> body { background-color:black; }</style></head><BODY></BODY></HTML>", "text/html", "UTF-8");

				// Reverses the zoom to the thumbnail's bounds and start scale. Whether the
				// animation ends or is cancelled, the thumbnail is shown, the overlay hidden and
				// the high-five button enabled again; only a normal end shows the action bar.
				AnimatorSet set = new AnimatorSet();
				set.play(
						ObjectAnimator.ofFloat(expandedImageViewPlaceholder, View.X,
                                startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageViewPlaceholder, View.Y,
								startBounds.top))
						.with(ObjectAnimator
								.ofFloat(expandedImageViewPlaceholder, View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator
								.ofFloat(expandedImageViewPlaceholder, View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						attachedContainer.setVisibility(View.INVISIBLE);
						highfiveBtn.setEnabled(true);
						mCurrentAnimator = null;
						try {
							getSupportActionBar().show();
						} catch(NullPointerException e) {
							//do nothing
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						attachedContainer.setVisibility(View.INVISIBLE);
						highfiveBtn.setEnabled(true);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});
	}

	/**
	 * Shrinks through the overlay's own click handler, so back presses and taps take one path.
	 * Returns true only when an enlarged image was open.
	 */
	public boolean reshrinkImage(){
		boolean imageShrunk = false;
		if (imageEnlarged) {
            findViewById(R.id.embiggened_attach_container).performClick();
			imageShrunk = true;
		}
		return imageShrunk;
	}
}
