/*
 * Runs the screen where a user writes and posts a Yapp. onCreate reads the intent extras (reply
 * target, mention, team id or team object, shared text, voice reply) to pick the team held in
 * stream_context and to prefill the text, then wires the followers-only switch, the cross-post
 * toggles, the camera button and the tag button. Media returned from the camera is uploaded at
 * once by uploadMedia, which keeps uploadingMedia, uploadedAttachmentUrl and uploadedAttachment as
 * shared state that doYapp reads later. doYapp checks the text and the team, applies the
 * duplicate-content check, and starts postYappRequest without waiting for its reply. It then
 * builds a local Yapp and hands it back to the caller in the result intent before finishing.
 */
package com.ixretro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.ActivitySkin;
import com.ixretro.adapters.UserTypeaheadAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Count;
import com.ixretro.api.models.ProgressiveTypedFile;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.UploadMediaResponse;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;
import com.ixretro.components.stream.StreamConstants;
import com.ixretro.components.teams.Recents;
import com.ixretro.components.user.Preferences;
import com.ixretro.controls.CheckableTintableImageButton;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.fragments.TopicListenersDialogFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.SYNotificationFactory;
import com.ixretro.interfaces.OnConfirmCallback;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.models.helpers.YappHelpers;
import com.ixretro.service.LongPollService;
import com.ixretro.ui.Dialogs;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ComposeYappActivity extends SYBaseActivity {

	/**
	 * Key of the RemoteInput result that getMessageText reads; its text prefills the editor unless
	 * a mentioned username is present.
	 */
	public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
	private final String TAG = ComposeYappActivity.class.getSimpleName(); 
	private static final Pattern MENTION_PATTERN = Pattern.compile("(^|\\s)(@[A-Za-z0-9]+|#[A-Za-z0-9]+)($|\\b)");
	/**
	 * The counter shows this limit minus the current length, so 310 typed characters display -10;
	 * the limit is not enforced when posting.
	 */
	public static final int LIMIT_YAPP_CHARS = 300;

	/**
	 * Request codes that onActivityResult switches on; each must stay distinct.
	 */
	private static final int REQUEST_CODE_SELECT_TEAM = 0;
	private static final int REQUEST_CODE_TWITTER_LINK = 1;
	private static final int REQUEST_CODE_FACEBOOK_LINK = 2;
	private static final int REQUEST_CODE_CAMERA = 3;
	private static final int REQUEST_CODE_TAG_FRIENDS = 4;
	
	private MultiAutoCompleteTextView yappText;
	private TextView mCharacterCount;
	private Handler mHandler;
	private Menu mMenu;
	/**
	 * Last count from requestListenerCount, passed to the listeners dialog; it stays 0 until that
	 * request succeeds.
	 */
	private int mTopicListenerCount;
	/** Set when the listener count came back before the menu was built; onCreateOptionsMenu runs it. */
	private Runnable mPendingListenerBadge;
	private SwitchCompat mFollowersOnlySwitch;

	private Yapp replyToActivity;
	private String inReplyToId;
	private String mentionedUsername;
	private String notificationReplyType;
	private View streamPicker;
	private ImageView pickerCaret;
	private ImageView streamLogo;
	private TextView streamName;
	private ImageButton mCameraBtn;

	private CheckableTintableImageButton checkTwitter;
	private CheckableTintableImageButton checkFb;
	private boolean openSpinnerOnStart;
	/**
	 * stream_context is the team the Yapp is posted to. orig_stream_context is the team the screen
	 * opened with, and it is set only when not yapping globally. doYapp compares the two to decide
	 * how to finish.
	 */
	private Team stream_context;
	private Team orig_stream_context;

	private View attachmentContainer;
	private ImageView attachmentPreviewImage;
	private ImageView attachmentPlayImage;
	private View attachmentProgressContainer;
	private ProgressBar attachmentProgressBar;
	private TextView attachmentProgressDescription;
	/**
	 * A self-reposting runnable that animates the video processing bar. It is removed on upload
	 * success, on failure, on removeAttachment and in onDestroy; otherwise it would keep reposting
	 * every 300 ms.
	 */
	private Runnable attachmentProcessingRunnable;

	private Button mTagBtn;
	/**
	 * User ids returned by TagFriendsActivity; null or empty means nobody is tagged.
	 */
	private String[] mTaggedUserIds;
	
	/**
	 * Non-null only while an upload is in flight. The upload callbacks compare their own file with
	 * it, so a result for a replaced or removed upload is dropped.
	 */
	private File uploadingMedia = null;
	private String uploadedAttachmentUrl;
	private ProgressDialog startingConnectProg;
	private Dialog requestingDialog;
	private CharSequence voiceYappText;
	private YappAttachment uploadedAttachment;
	/**
	 * Set when a post starts and cleared only in the post callback; doYapp returns at once while
	 * it is true, so repeated taps send one request.
	 */
	private boolean postingYapp;
	/**
	 * Holds the "yapp_now" extra. Both the end of onCreate and performTopicRequest's success
	 * callback check it, so an immediate post is also attempted once a fetched team arrives.
	 */
	private boolean yappASAP = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_compose_yapp);

		ActivitySkin.defaultSystemBarTint(this);
		mHandler = new Handler();
		
		final ImageView avatar = (ImageView) findViewById(R.id.avatar);
		
		User user = UserState.getUser(this);
		if (user != null) {
			Picasso.with(this)
				.load(user.getAvatar_url())
				.transform(new CircleTransform())
				.into(avatar);
		}
		else {
			avatar.setVisibility(View.GONE);
		}
			

		mCharacterCount = (TextView) findViewById(R.id.character_count);
		// Starts at the full limit; the text watcher added later keeps it updated.
		mCharacterCount.setText(String.valueOf(LIMIT_YAPP_CHARS));
		
		mFollowersOnlySwitch = (SwitchCompat) findViewById(R.id.followers_only);
		// The initial state comes from the saved preference; a later settings fetch for a private
		// account forces it on.
		mFollowersOnlySwitch.setChecked(Preferences.getSharedPreferences(this).getBoolean("yapp_writer_followers_only", false));
		mFollowersOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				
				// Only switching off is guarded. Each guard turns the switch back on, and that
				// re-entry arrives with isChecked true, so it passes through without further
				// action.
				if (!isChecked) {
					SYSettings settings = UserState.getSettings(ComposeYappActivity.this);
					if (settings != null) {
						boolean isPrivate = settings.isPrivate_account();		
						if (isPrivate) {
							Dialogs.confirmationDialog(ComposeYappActivity.this, "Private Account", 
									"Your account is set to Private, so you can only Yapp to your followers. You can change this in Settings.")
									.show();
							buttonView.setChecked(true);
						}
					}
					
					// A Yapp with the no-team placeholder can go only to followers, so switching
					// off is refused here as well.
					if (stream_context != null && stream_context.getId().equals(StreamConstants.NO_TOPIC_ID)) {
						new AlertDialog.Builder(ComposeYappActivity.this)
						.setTitle("No Team Added")
						.setMessage("Yapps that don't have a team can only be shared with your Followers.")
						.setPositiveButton(android.R.string.ok, null)
						.show();
						buttonView.setChecked(true);
					}
				}
			}
		});

		streamLogo = (ImageView) findViewById(R.id.stream_image);
		streamName = (TextView) findViewById(R.id.stream_name);
		streamPicker = findViewById(R.id.stream_picker);
		// Locked by default; it is unlocked below only for global yapping or a share intent.
		streamPicker.setEnabled(false);
		streamPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTeamNav(null);
			}
		});
		
		pickerCaret = (ImageView) findViewById(R.id.stream_picker_caret);
		pickerCaret.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		LogUtils.i(TAG, "Welcome! Extras? " + (extras != null));
		if (extras != null) {
			// A Yapp being replied to, a reply id and a username to mention; any of them may be
			// null.
			replyToActivity = (Yapp) extras.getSerializable("sy_activity");
			inReplyToId = extras.getString("in_reply_to_id");
			mentionedUsername = extras.getString("mention_username");
			notificationReplyType = extras.getString("reply_type");
			LogUtils.i(TAG, "GTAG Replying to activity: " + replyToActivity);
			LogUtils.i(TAG, "GTAG Replying to ID: " + inReplyToId);
			boolean yappingGlobally = extras.getBoolean("yapping_globally");
			boolean yappingGloballyWithMemories = extras.getBoolean("yapping_globall_with_memories", false);

			// An id-only Team built from "sy_item_id" takes precedence over a serialized
			// "sy_item". Because it has no short name, the block below resolves it.
			String teamID = extras.getString("sy_item_id");
			
			Team stream;
			if (teamID != null) {
				stream = new Team();
				stream.setId(teamID);
			} else {
				stream = (Team) extras.getSerializable("sy_item");
			}
				
			// the no-team placeholder topic
			if (stream != null && StreamConstants.NO_TOPIC_ID.equals(stream.getId())) {
				stream.setShort_name(getString(R.string.no_team));
				// assign green's color
				stream.setRgb_value("93,192,30");
				stream.setSecondary_color("93,192,30");
			}
			boolean startedTopicRequest = false;
			if (stream != null) {
				LogUtils.i(TAG, "GTAG StreamID:" + stream.getId() + " Stream Name:"+ stream.getShort_name());
				// A team without a name is resolved first from the SYState cache, then from the
				// network. performTopicRequest fills stream_context later, and startedTopicRequest
				// keeps the recents fallback below from replacing that pending result.
				if (stream.getShort_name() == null && stream.getId() != null) {
					String myTopicId = stream.getId();
					// the no-team topic is never requested
					if (!StreamConstants.NO_TOPIC_ID.equals(myTopicId)) {
						stream = SYState.getSYItemByTopicId(myTopicId);
						if (stream == null) {
							performTopicRequest(myTopicId, yappingGlobally);
							startedTopicRequest = true;
						} else {
							LogUtils.i(TAG, "Again, stream name:" + stream.getShort_name());						
						}
					}
				}
			}
			// Used when no team was given, or when the cache lookup also failed without starting a
			// request.
			if (!startedTopicRequest && (stream == null || stream.getShort_name() == null)) {
				LogUtils.i(TAG, "Stream is null, pulling from recent teams");
				stream = Recents.getMostRecentYappedTopic(this);
			}
			// With yappingGlobally alone the picker is unlocked and stream_context stays null, so
			// the user must choose a team. With memories the picker is unlocked and the team is
			// preset. With neither, the team is preset and the picker stays locked.
			if (yappingGlobally || yappingGloballyWithMemories) {
				streamPicker.setEnabled(true);
				pickerCaret.setVisibility(View.VISIBLE);
			}
			if (!yappingGlobally || yappingGloballyWithMemories) {
				stream_context = stream;
			}

			// The listener badge is requested only for a fresh Yapp to a real team, not for
			// mentions, replies or the no-team placeholder.
			if (!yappingGlobally) {
				// remember the initial stream
				orig_stream_context = stream_context;
				if(mentionedUsername == null && inReplyToId == null){
					if (stream_context != null && !StreamConstants.NO_TOPIC_ID.equals(stream_context.getId())) {
						requestListenerCount();
					}
				}
			}
		
			if (notificationReplyType != null) {
				// Clear the notification being replied to
				new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... voids)
					{
						// Maps the reply type to the notification id, clears the factory's list
						// for it and cancels the shown notification, all off the main thread.
						int notifType =  SYNotificationFactory.getIdByType(notificationReplyType);
						SYNotificationFactory.resetList(notifType);
						NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ComposeYappActivity.this);
						notificationManager.cancel(notifType);
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
			if(mentionedUsername != null || inReplyToId != null){
				// mentions and replies have a fixed audience
				mFollowersOnlySwitch.setVisibility(View.GONE);
			}
			
		} else {
			// setting recents stream as the initial one when opening Yapp dialog
			stream_context = Recents.getMostRecentYappedTopic(this);
		}

		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// The title becomes "Reply" when a reply id was given or when the replied-to Yapp has an
		// object user.
		if (inReplyToId != null || (replyToActivity != null && replyToActivity.getObject().getUser() != null)) {
			if(ab != null){				
				ab.setTitle("Reply");
			}
		} else {
			if(ab != null){				
				ab.setTitle("");
			}
		}

		checkFb = (CheckableTintableImageButton) findViewById(R.id.fb);
		checkTwitter = (CheckableTintableImageButton) findViewById(R.id.twitter);

		// Fills in the team picker's label, logo and color; if stream_context is null it shows the
		// add-team state.
		setupStreamView(stream_context);
		// The toggle starts from the saved preference. If the account is not linked, a tap opens
		// the login screen instead of posting.
		checkTwitter.setChecked(userWantsTwitterPost());
		if (!SYState.isTwitterSynced(this)) {
			checkTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ComposeYappActivity.this, LoginTwitterActivity.class);
					intent.putExtra("link_account", true);
					startActivityForResult(intent, REQUEST_CODE_TWITTER_LINK);
					// Forces the toggle off until onActivityResult confirms the link; the change
					// listener registered below saves that off state to the preference.
					checkTwitter.setChecked(false);
					startingConnectProg = SYUIUtils.newLoadingDialog(ComposeYappActivity.this, getString(R.string.pre_connect_twitter));
					startingConnectProg.show();
				}
			});
		}
		checkTwitter.setOnCheckedChangeListener(new CheckableTintableImageButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CheckableTintableImageButton v, final boolean isChecked) {
				// Persists each change so the next compose screen starts with the same cross-post
				// choice.
				Preferences.putPref(ComposeYappActivity.this, "yappTwitterCrosspostOnKey", isChecked);
			}
		});

		// Same linking flow as the other cross-post toggle, with its own request code and
		// preference key.
		checkFb.setChecked(userWantsFacebookPost());
		if (!SYState.isFacebookSynced(this)) {
			checkFb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ComposeYappActivity.this, LoginFacebookActivity.class);
					intent.putExtra("link_account", true);
					startActivityForResult(intent, REQUEST_CODE_FACEBOOK_LINK);
					checkFb.setChecked(false);
					startingConnectProg = SYUIUtils.newLoadingDialog(ComposeYappActivity.this, getString(R.string.pre_connect_facebook));
					startingConnectProg.show();
				}
			});
		}
		checkFb.setOnCheckedChangeListener(new CheckableTintableImageButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CheckableTintableImageButton v, final boolean isChecked) {
				Preferences.putPref(ComposeYappActivity.this, "yappFacebookCrosspostOnKey", isChecked);
			}
		});
		
		attachmentContainer = findViewById(R.id.attachment_container);
		attachmentPreviewImage = (ImageView) findViewById(R.id.attachment_preview);
		attachmentPlayImage = (ImageView) findViewById(R.id.attachment_play_img);
		attachmentProgressContainer = findViewById(R.id.attachment_progress_container);
		attachmentProgressBar = (ProgressBar) findViewById(R.id.attachment_progress_bar);
		attachmentProgressDescription = (TextView) findViewById(R.id.attachment_progress_description);
		
		mCameraBtn = (ImageButton) findViewById(R.id.camera_btn);
		mTagBtn = (Button) findViewById(R.id.tag_btn);
		
		ViewGroup.LayoutParams params = attachmentContainer.getLayoutParams();
		// Makes the attachment preview square: its height is set to the screen width.
		params.height = SYUIUtils.getScreenWidth(this);
		attachmentContainer.setLayoutParams(params);
	
		
		mCameraBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ComposeYappActivity.this, CameraActivity.class), REQUEST_CODE_CAMERA);
			}
		});
		
		mTagBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ComposeYappActivity.this, TagFriendsActivity.class);
				intent.putExtra("user_ids", mTaggedUserIds);
				startActivityForResult(intent, REQUEST_CODE_TAG_FRIENDS);
			}
		});

		yappText = (MultiAutoCompleteTextView) findViewById(R.id.yapp_text);
		yappText.setFocusable(true);
		yappText.setFocusableInTouchMode(true);
		// Multi-line text with sentence capitals and autocorrect, set as the raw input type on the
		// view.
		yappText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		initializeYappTypeahead();
		findViewById(R.id.keyboard_catcher).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				yappText.requestFocus();
				SYUIUtils.showSoftKeyboard(ComposeYappActivity.this, yappText);
			}
		});

		// A mention prefill takes precedence over voice text. Either way the cursor moves to the
		// end, and shared text below replaces both.
		voiceYappText = getMessageText(getIntent());
		if (mentionedUsername != null) {
			yappText.setText("@" + mentionedUsername + " ");
			Selection.setSelection(yappText.getText(), yappText.length());
		} else if (voiceYappText != null) {
			yappText.setText(voiceYappText);
			Selection.setSelection(yappText.getText(), yappText.length());
		}


		// Run once by hand because mTextEditorWatcher is attached only after the text has been
		// prefilled.
		formatBlue(yappText.getText());

		// from share
		Intent actionIntent = getIntent();
		String action = actionIntent.getAction();
		String type = actionIntent.getType();

		// Any typed ACTION_SEND unlocks the team picker; only text/plain supplies text, taken from
		// EXTRA_TEXT.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			streamPicker.setEnabled(true);
			pickerCaret.setVisibility(View.VISIBLE);
			if ("text/plain".equals(type)) {
				String sharedText = actionIntent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					yappText.setText(sharedText);
					Selection.setSelection(yappText.getText(), yappText.length());
				}
			}
		}

		// Attached after all prefilling, so later edits update the counter and the tag colors.
		yappText.addTextChangedListener(mTextEditorWatcher);
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// Prompt unverified accounts to verify; private accounts only Yapp to followers
		UserState.getSettingsOrFetch(this, new OnLoadedCallback<SYSettings>() {
			
			@Override
			public void onSuccess(SYSettings settings) {
				// showVerifyTip sets isShowingVerify, which blocks the immediate post below if
				// this callback has already run.
				if (!settings.isVerified_account()) {
					showVerifyTip();
				}
				
				// A private account can post only to followers, so the switch is forced on
				// regardless of the saved preference.
				if (settings.isPrivate_account()) {
					mFollowersOnlySwitch.setChecked(true);
				}
			}
			
			@Override
			public void onFailure() {
				
			}
		});
		
		yappASAP = getIntent().getBooleanExtra("yapp_now", false);
		
		// isShowingVerify becomes true only after onSuccess has run showVerifyTip. If the settings
		// callback has not run yet, this check passes and the post is attempted at once.
		if (!isShowingVerify && yappASAP) {
			doYapp(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so requestListenerCount's callback can find the listeners item and set its badge
		// icon.
		mMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compose_yapp_activity, menu);
		if (mPendingListenerBadge != null) {
			mPendingListenerBadge.run();
			mPendingListenerBadge = null;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {

		case R.id.menu_listeners:
			
			TopicListenersDialogFragment topicListenersDialogFragment = TopicListenersDialogFragment.newInstance(mTopicListenerCount, stream_context);
			topicListenersDialogFragment.show(getSupportFragmentManager(), null);
			break;

		case R.id.menu_yapp:
			// While an upload is still pending, the user is asked to confirm. Posting then goes
			// out without the attachment, because uploadMedia cleared uploadedAttachmentUrl when
			// it started.
			if (uploadingMedia == null) {
				doYapp();
			} else {
				SYUIUtils.newOkCancelDialog(this, getResources().getString(R.string.yapp_attachment_upload_not_finished_title),
						getString(R.string.yapp_attachment_upload_not_finished_prompt), 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doYapp();
							}
						}, null).show();
			}

			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	@Override
	public void onStart()
	{
		super.onStart();

		if (openSpinnerOnStart)
		{
			openSpinnerOnStart = false;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The long-poll service is stopped whenever the screen pauses without finishing, for
		// example when the camera or a login screen opens.
		if (!isFinishing()) {
			LogUtils.i(TAG, "Killing longpollservice!");
			stopService(new Intent(this, LongPollService.class));
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// After returning from the camera an upload is running, so the keyboard stays hidden;
		// otherwise it opens after a 100 ms delay.
		if (uploadingMedia == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					yappText.requestFocus();
					SYUIUtils.showSoftKeyboard(ComposeYappActivity.this, yappText);
				}
			}, 100);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the processing animation so it does not keep reposting to mHandler after the
		// activity is gone.
		if (attachmentProcessingRunnable != null) {
			mHandler.removeCallbacks(attachmentProcessingRunnable);
			attachmentProcessingRunnable = null;
		}
		// A topic request still running at destroy would otherwise dismiss a dead window later.
		if (requestingDialog != null) {
			requestingDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SELECT_TEAM:
			if (data != null) {
				Bundle extras = data.getExtras();
				if(extras != null){
					Team stream = (Team) extras.getSerializable("sy_item_selected");
					if (stream != null) {
						// Store the previous selection
						Team oldTeam = stream_context;
						Recents.addRecent(this, stream);
						changeStream(stream);
						// Handling the no team selection when is selected 
						if (stream.getId().equals(StreamConstants.NO_TOPIC_ID)) {
						
							mFollowersOnlySwitch.setChecked(true);
						} else if (oldTeam != null && oldTeam.getId().equals(StreamConstants.NO_TOPIC_ID)) {
						
							mFollowersOnlySwitch.setChecked(Preferences.getSharedPreferences(this).getBoolean("yapp_writer_followers_only", false));
						}
					}
				}

			}
			break;
		// Both link results dismiss the same loading dialog opened by the toggle's click listener.
		case REQUEST_CODE_FACEBOOK_LINK: // Intentional pass-through
		case REQUEST_CODE_TWITTER_LINK:
			if (startingConnectProg != null) {
				startingConnectProg.dismiss();
			}
			LogUtils.i(TAG, "Linking returned!!!!!!!!!!!!!!");
			// The sync state is checked again rather than relying on the result code alone.
			// Removing the click listener lets later taps simply toggle.
			if (requestCode == REQUEST_CODE_TWITTER_LINK && resultCode == RESULT_OK) {
				if (SYState.isTwitterSynced(this)) {
					checkTwitter.setChecked(true);
					checkTwitter.setOnClickListener(null);
				}
			} else if (requestCode == REQUEST_CODE_FACEBOOK_LINK && resultCode == RESULT_OK) {
				if (SYState.isFacebookSynced(this)) {
					checkFb.setChecked(true);
					checkFb.setOnClickListener(null);
				}
			}
			break;
		case REQUEST_CODE_CAMERA:
			if (data != null) {
				// "image_path" is uploaded as PHOTO and "video_path" as SY_VIDEO; a new capture
				// replaces any earlier attachment because uploadMedia resets the shared state.
				if (data.hasExtra("image_path")) {
					File imageFile = (File) data.getSerializableExtra("image_path");
					uploadMedia(imageFile, YappAttachment.Type.PHOTO);
				} else if (data.hasExtra("video_path")) {
					File videoFile = (File) data.getSerializableExtra("video_path");
					uploadMedia(videoFile, YappAttachment.Type.SY_VIDEO);
				}
			}
			break;
		case REQUEST_CODE_TAG_FRIENDS:
			// Cancelling without data clears any earlier tags.
			if (data != null) {
				mTaggedUserIds = data.getStringArrayExtra("user_ids");
			} else {
				mTaggedUserIds = null;
			}
			
			int padding;
			// With 3 tags the button is selected, shows "3" and gets 8dp left padding; with none
			// it is cleared and gets 16dp.
			if (mTaggedUserIds != null && mTaggedUserIds.length > 0) {
				mTagBtn.setSelected(true);
				mTagBtn.setText(String.valueOf(mTaggedUserIds.length));
				padding = SYUIUtils.dipToPx(this, 8);
			} else {
				mTagBtn.setSelected(false);
				mTagBtn.setText("");
				padding = SYUIUtils.dipToPx(this, 16);
			}
			mTagBtn.setPadding(padding, mTagBtn.getPaddingTop(), mTagBtn.getPaddingRight(), mTagBtn.getPaddingBottom());
			break;
		}
	}

	private boolean isShowingVerify = false;
	
	/**
	 * Shows the verify-email tip. Confirming fetches the settings again, and if the account is
	 * still unverified or the fetch fails the tip is shown again, so the loop ends only once
	 * verified. The second callback closes the screen.
	 */
	private void showVerifyTip() {
		isShowingVerify = true;
		
		Dialogs.showVerifyEmailTip(this, new OnConfirmCallback() {
			@Override
			public void onConfirm() {
				final Dialog checkingDialog = SYUIUtils.newLoadingDialog(ComposeYappActivity.this, "Checking...");
				checkingDialog.show();
				RestClient.getApiService().getUserSettings(UserState.getAccessToken(), new Callback<SYSettings>() {
					@Override
					public void success(SYSettings settings, Response response) {
						checkingDialog.dismiss();
						isShowingVerify = false;
						// Stores the fresh settings so later checks, such as yappToFollowersOnly,
						// see the current state.
						UserState.setSettings(ComposeYappActivity.this, settings);
						if (!settings.isVerified_account()) {
							Toast.makeText(ComposeYappActivity.this, "It doesn't look like you're verified. Please resend the email or try again.", Toast.LENGTH_SHORT).show();
							showVerifyTip();
						}
					}
					
					@Override
					public void failure(RetrofitError error) {
						checkingDialog.dismiss();
						isShowingVerify = false;
						Toast.makeText(ComposeYappActivity.this, "Sorry, we couldn't be sure you verified your account. Please try again.", Toast.LENGTH_SHORT).show();
						showVerifyTip();
					}
				});
			}
		}, new OnConfirmCallback() {
			@Override
			public void onConfirm() {
				finish();
			}
		});
	}
	
	private void initializeYappTypeahead() {
		// Suggestions come from every user the current user follows; with no stored user, no
		// typeahead is set up and a failed fetch leaves the field plain.
		final User me = UserState.getUser(this);
		if(me != null){
			RestClient.getApiService().getUserFollowing(UserState.getAccessToken(), me.getId(), "all",
					new Callback<List<User>>()
					{
						@Override
						public void success(List<User> respUsers, Response response)
						{
							try
							{
								UserTypeaheadAdapter adapter = new UserTypeaheadAdapter(ComposeYappActivity.this, respUsers);
								yappText.setAdapter(adapter);
								// Suggestions appear after one character of the token.
								yappText.setThreshold(1);
								// Tokens start at '@' and end at the next space
								yappText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

									@Override
									public CharSequence terminateToken(CharSequence text) {
										// Appends a single space after the chosen name. When the
										// text is Spanned its spans are copied across, so styling
										// on the completion survives.
										int i = text.length();

										while (i > 0 && text.charAt(i - 1) == ' ') {
											i--;
										}

										if (i > 0 && text.charAt(i - 1) == ' ') {
											return text;
										} else {
											if (text instanceof Spanned) {
												SpannableString sp = new SpannableString(text + " ");
												TextUtils.copySpansFrom((Spanned) text, 0,
														text.length(), Object.class, sp, 0);
												return sp;
											} else {
												return text + " ";
											}
										}
									}

									@Override
									public int findTokenStart(CharSequence text, int cursor) {
										// Scans back from the cursor to the nearest '@' and
										// returns the index just after it, or the cursor when
										// there is none. For "hi @jo" with the cursor at 6, the
										// scan stops at 4, so the token is "jo".
										int i = cursor;

										while (i > 0 && text.charAt(i - 1) != '@') {
											i--;
										}

										if(i < 1 || text.charAt(i - 1) != '@') {
											return cursor;
										}

										return i;
									}

									@Override
									public int findTokenEnd(CharSequence text, int cursor) {
										// The token ends at the first space at or after the
										// cursor, or at the end of the text.
										int i = cursor;
										int len = text.length();

										while (i < len) {
											if (text.charAt(i) == ' ') {
												return i;
											} else {
												i++;
											}
										}

										return len;
									}
								});
								// keep the dropdown under the line being typed
								yappText.addTextChangedListener(new TextWatcher() {
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {

									}

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
										// The offset is the bottom of the cursor's line plus 5dp,
										// minus the view height. For example, with a line bottom
										// of 120px, 5dp equal to 10px and a height of 400px, it is
										// -270, which lifts the dropdown up to sit under the typed
										// line.
										final Layout layout = yappText.getLayout();
										final int pos = yappText.getSelectionStart();
										final int line = layout.getLineForOffset(pos);
										final int baseline1 = layout.getLineBottom(line) + SYUIUtils.dipToPx(ComposeYappActivity.this, 5);
										final int baseLine2 = yappText.getHeight();
										final int offset = baseline1 - baseLine2;
										yappText.setDropDownVerticalOffset(offset);
									}

									@Override
									public void afterTextChanged(Editable s) {

									}

								});
							}
							catch (Exception ex)
							{
								// Any failure while setting up the adapter is only logged, leaving
								// the field without suggestions.
								Crashlytics.getInstance().core.logException(ex);
							}

						}
	
						@Override
						public void failure(RetrofitError retrofitError) {
	
						}
					});
		}
	}
	
		private boolean userWantsTwitterPost() {
			return Preferences.getPref(this, "yappTwitterCrosspostOnKey", false);
		}
	
		private boolean userWantsFacebookPost() {
			return Preferences.getPref(this, "yappFacebookCrosspostOnKey", false);
		}
	
		/**
		 * Also usable as a layout click handler, hence the View parameter. The picker hides the
		 * all-fans option and offers no-team, and its choice comes back under
		 * REQUEST_CODE_SELECT_TEAM.
		 */
		public void doTeamNav(View btn) {
			Intent intent = new Intent(this, SportSelectionActivity.class);
			intent.putExtra("hide_all_fans", true);
			intent.putExtra("sport_selector_show_no_team", true);
			startActivityForResult(intent, REQUEST_CODE_SELECT_TEAM);
		}
	
		private void doYapp() {
			doYapp(false);
		}
		
		/**
		 * startedNowYapping is true for the automatic "yapp_now" path; the toast below then
		 * confirms the post.
		 */
		private void doYapp(boolean startedNowYapping){
			if (postingYapp)
				return;
			
			String yappBody = "";
			// Whitespace-only text counts as empty unless an uploaded attachment URL exists.
			if((yappText.getText() == null || yappText.getText().toString().trim().isEmpty()) && uploadedAttachmentUrl == null){
				new AlertDialog.Builder(this).setMessage(R.string.yapp_empty_error).setPositiveButton(android.R.string.ok, null).show();
				return;
			} else {
	
				if (stream_context == null) {
					new AlertDialog.Builder(this).setMessage(R.string.yapp_no_team_error).setPositiveButton(android.R.string.ok, null).show();
					return;
				}
	
				if (yappText.getText() != null) {
					yappBody = yappText.getText().toString();
				}

				//abide by rate constraint
				if (allowYapp(yappBody)) {
					postingYapp = true;
					User user = UserState.getUser(ComposeYappActivity.this);
	
					if (user != null) {
						// post yapp
						postYappRequest(user.getId(),
								stream_context.getId(), checkFb.isChecked(), checkTwitter.isChecked(), yappBody,
								inReplyToId, mTaggedUserIds, uploadedAttachmentUrl, uploadedAttachment);
	
						if (!yappBody.isEmpty()) {
							SYState.setLastYappContent(this, yappBody);
						}
	
						// only add to top recent when not a reply
						if (inReplyToId == null) {
							// only when there was no initial stream or it was no team
							if (orig_stream_context == null || orig_stream_context.getId().equals(StreamConstants.NO_TOPIC_ID)) {
								Recents.addRecentYapped(ComposeYappActivity.this, stream_context);
							}
						}
	
						SYSettings settings = UserState.getSettings(this);
						// The preference is saved only when the user truly chose: the switch is
						// visible, the account is not private and the team is not no-team. Forced
						// states therefore never overwrite the saved choice.
						if (mFollowersOnlySwitch.getVisibility() == View.VISIBLE 
								&& (settings == null || !settings.isPrivate_account())
								&& !stream_context.getId().equals(StreamConstants.NO_TOPIC_ID)) {
							
							Preferences.getEditor(this).putBoolean("yapp_writer_followers_only", mFollowersOnlySwitch.isChecked()).apply();
						}
						
						try {
							SharedPreferences pref = this.getSharedPreferences("apprater", 0);
							
							SharedPreferences.Editor editor = pref.edit();
							// Counts posts in the "apprater" preferences; the broadcast below
							// tells listeners a post happened.
							long yappCount = pref.getLong("yapp_count", 0) + 1;
							editor.putLong("yapp_count", yappCount);
							editor.apply();
							
							LogUtils.i("AppRater", "YappCount:" + yappCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Notify the app rater that a Yapp was posted
						Intent i = new Intent();
						i.setAction("com.ixretro.v2.AppRaterIntent");
						LocalBroadcastManager.getInstance(ComposeYappActivity.this).sendBroadcast(i);
						
						// hiding keyboard asap
						InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(yappText.getWindowToken(), 0);
	
						if (startedNowYapping) {
							Toast.makeText(this, "Yapp posted!", Toast.LENGTH_SHORT).show();
						}
						
	
						// If the user moved to a different team than the one the screen opened
						// with, it finishes with RESULT_OK but without the new Yapp in the result.
						if (orig_stream_context != null) {
							if (!stream_context.getId().equals(orig_stream_context.getId())) {
								setResult(RESULT_OK);
								finish();
								return;
							}
						}
						
						// Uppercase values are used on the local Yapp, while postYappRequest sends
						// lowercase ones; both come from yappToFollowersOnly.
						String visibility = "PUBLIC";
						if (yappToFollowersOnly()) {
							visibility = "FOLLOWERS";
						}
	
						Yapp yapp = YappHelpers.createYapp(stream_context, user, yappText.getText().toString(), inReplyToId, 
								uploadedAttachment, replyToActivity, visibility);
	
						// hand the new yapp back to the caller
						Intent intent = getIntent();
			
						intent.putExtra("sy_activity", yapp);
						if (yappText.getText() != null && !TextUtils.isEmpty(yappText.getText().toString())) {
							// Counts mentions that sit at the start or after whitespace: "@a hi @b
							// x@c" gives 2.
							Pattern p = Pattern.compile("(^|\\s)@\\w+");
							Matcher m = p.matcher(yappText.getText().toString());
							int count = 0;
							while (m.find()) {
								count += 1;
							}
							intent.putExtra("number_of_mentions", count);
						}

						// For the no-team placeholder, the local Yapp's topic image URL is set to
						// the placeholder id.
						if(yapp.getObject().getTopic().getId().equals(StreamConstants.NO_TOPIC_ID)){
							yapp.getObject().getTopic().setImage_url(StreamConstants.NO_TOPIC_ID);
						}
	
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	
		// Blocks posting the same content again within 10 seconds
		private boolean allowYapp(String content){
			// Only repeated content is time-limited. The same text posted 8 seconds after the last
			// post is refused; after 12 seconds it is allowed. Different text always passes.
			String lastContent = Preferences.getPrefString(this, "lastYappContent");
			boolean differentContent = true;
	
			if (lastContent != null && lastContent.equals(content)) {
				differentContent = false;
			}
	
			if(!differentContent){
				long lastYappTime = Preferences.getPrefLong(this, "lastYappTimestamp");
				long currTime = (new Date()).getTime();
	
				if(currTime - lastYappTime > 10000L){
					differentContent = true;
				}
			}
			return differentContent;
		}
	
		/**
		 * Precedence: a private account or a mention means followers only; otherwise a reply is
		 * public; otherwise the switch decides.
		 */
		private boolean yappToFollowersOnly() {
			SYSettings settings = UserState.getSettings(this);
	
			boolean privateAccount = settings != null && settings.isPrivate_account();
			
			if (privateAccount || mentionedUsername != null) {
				return true;
			}
	
			if (inReplyToId != null) {
				return false;
			}
			
			return mFollowersOnlySwitch.isChecked();
		}
	
		private CharSequence getMessageText(Intent intent) {
			// Returns null when the intent carries no RemoteInput results, for example on a normal
			// launch.
			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			if (remoteInput != null) {
				return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
			}
			return null;
		}
	
		/**
		 * Clearing uploadingMedia makes any in-flight upload callback ignore its result, and the
		 * processing animation is cancelled.
		 */
		private void removeAttachment() {
			uploadingMedia = null;
			uploadedAttachmentUrl = null;
			uploadedAttachment = null;
	
			if (attachmentProcessingRunnable != null) {
				mHandler.removeCallbacks(attachmentProcessingRunnable);
				attachmentProcessingRunnable = null;
			}
	
			attachmentContainer.setVisibility(View.GONE);
			yappText.setHint(R.string.yapp_hint);
		}
		
		/**
		 * Overload with a View parameter so the method can be bound as a click handler.
		 */
		public void removeAttachment(View v) {
			removeAttachment();
		}
		
		private void uploadMedia(final File file, final YappAttachment.Type type) {
			if (file != null) {
				if (attachmentProcessingRunnable != null) {
					mHandler.removeCallbacks(attachmentProcessingRunnable);
					attachmentProcessingRunnable = null;
				}
				uploadingMedia = file;
				uploadedAttachmentUrl = null;
				uploadedAttachment = null;
	
				attachmentContainer.setVisibility(View.VISIBLE);
				attachmentProgressContainer.setVisibility(View.VISIBLE);
				// The bar measures bytes, using the file length cast to int.
				attachmentProgressBar.setMax((int) file.length());
				attachmentProgressBar.setProgress(0);
				attachmentProgressDescription.setText(R.string.yapp_attachment_uploading);
				attachmentPreviewImage.setImageDrawable(null);
				attachmentPlayImage.setVisibility(View.GONE);
				yappText.setHint(R.string.yapp_hint_with_attachment);
	
				ProgressiveTypedFile.ProgressListener progressListener = new ProgressiveTypedFile.ProgressListener() {
					@Override
					public void onProgress(final long current, final long max) {
						// Progress views are updated through runOnUiThread, because views may only
						// be touched on the main thread.
						runOnUiThread(new Runnable() {
							@Override public void run() {
								attachmentProgressBar.setProgress((int) current);
	
								// once a video is fully sent, show a timed progress while the server processes it
								if (type == YappAttachment.Type.SY_VIDEO && current >= max) {
									attachmentProgressBar.setProgress(0);
									attachmentProgressBar.setMax(5000);
									attachmentProgressDescription.setText(R.string.yapp_attachment_processing);
	
									final long startTime = System.currentTimeMillis();
									attachmentProcessingRunnable = new Runnable() {
										@Override public void run() {
											attachmentProgressBar.setProgress((int) (System.currentTimeMillis() - startTime));
											mHandler.postDelayed(this, 300);
										}
									};
									mHandler.post(attachmentProcessingRunnable);
								}
							}
						});
					}
				};
	
				if (type == YappAttachment.Type.PHOTO) {
					SYState.trackEvent(this, "Yapps", "PhotoAdded", "Yapp Writer");
					RestClient.getImageService().uploadPicture(new TypedString(UserState.getAccessToken()), new ProgressiveTypedFile("image/jpeg", file, progressListener), new Callback<String>() {
						@Override
						public void success(String imageUrl, Response response) {
							// Applies the result only if this file is still the current upload.
							if (file.equals(uploadingMedia)) {
								uploadingMedia = null;
								uploadedAttachmentUrl = imageUrl.trim();
								uploadedAttachment = YappHelpers.createPhotoAttachment(uploadedAttachmentUrl);
								LogUtils.i(TAG, uploadedAttachmentUrl);
								Picasso.with(ComposeYappActivity.this).load(uploadedAttachmentUrl).into(attachmentPreviewImage);
								attachmentProgressContainer.setVisibility(View.GONE);
								attachmentPreviewImage.setVisibility(View.VISIBLE);
							}
						}
	
						@Override
						public void failure(RetrofitError error) {
							if (file.equals(uploadingMedia)) {
								uploadingMedia = null;
								Toast.makeText(ComposeYappActivity.this, "Sorry, media upload failed. Please try again.", Toast.LENGTH_SHORT).show();
								LogUtils.e(TAG, "Error uploading (" + RestResponseUtils.getStatusCode(error) + "): " + error.getCause());
								removeAttachment();
							}
						}
					});
				} else if (type == YappAttachment.Type.SY_VIDEO) {
					SYState.trackEvent(this, "Yapps", "VideoAdded", "Yapp Writer");
					RestClient.getMediaService().uploadVideo(new TypedString(UserState.getAccessToken()), new ProgressiveTypedFile("video/mp4", file, progressListener), new Callback<UploadMediaResponse>() {
						@Override
						public void success(UploadMediaResponse uploadResponse, Response response) {
							if (file.equals(uploadingMedia)) {
								uploadingMedia = null;
	
								// The video response arrives after processing, so the timed
								// animation stops here before the preview is shown.
								mHandler.removeCallbacks(attachmentProcessingRunnable);
								attachmentProcessingRunnable = null;
	
								uploadedAttachmentUrl = uploadResponse.base_url.trim();
								uploadedAttachment = YappHelpers.createVideoAttachment(uploadResponse);
								LogUtils.i(TAG, uploadedAttachmentUrl);
								Picasso.with(ComposeYappActivity.this).load(uploadResponse.getThumbnailUrl()).into(attachmentPreviewImage);
								attachmentProgressContainer.setVisibility(View.GONE);
								attachmentPreviewImage.setVisibility(View.VISIBLE);
								attachmentPlayImage.setVisibility(View.VISIBLE);
							}
						}
	
						@Override
						public void failure(RetrofitError error) {
							if (file.equals(uploadingMedia)) {
								uploadingMedia = null;
	
								mHandler.removeCallbacks(attachmentProcessingRunnable);
								attachmentProcessingRunnable = null;
	
								Toast.makeText(ComposeYappActivity.this, "Sorry, media upload failed. Please try again.", Toast.LENGTH_SHORT).show();
								LogUtils.e(TAG, "Error uploading (" + RestResponseUtils.getStatusCode(error) + "): " + error.getCause());
								removeAttachment();
							}
						}
					});
				} else {
					// onActivityResult passes only PHOTO or SY_VIDEO, so reaching this branch
					// means a new type was added without an upload path.
					throw new IllegalArgumentException("attachmentType was not one of the supported types.");
				}
			} else {
				LogUtils.e(TAG, "file was null on submit attempt");
				removeAttachment();
			}
		}
	
		private final TextWatcher mTextEditorWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s != null)
				{					
					//Character count
					int count_chars = ComposeYappActivity.LIMIT_YAPP_CHARS - s.length();
					mCharacterCount.setText(String.valueOf(count_chars));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so tags are recolored as they are typed.
				formatBlue(s);
			}
		};
		
		private void formatBlue(Editable s)
		{
			Matcher m = MENTION_PATTERN.matcher(s);
			while (m.find())
			{
				ForegroundColorSpan spn = new ForegroundColorSpan(ContextCompat.getColor(ComposeYappActivity.this, R.color.text_link_blue));
				// SPAN_INCLUSIVE_EXCLUSIVE colors text inserted at a tag's start but not text
				// appended at its end.
				s.setSpan(spn, m.start(2), m.end(2), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	
		private void changeStream(Team stream) {
			if (stream != null) {
				// A null selection is ignored, so the current team stays.
				stream_context = stream;
				setupStreamView(stream_context);
			}
		}
	
		private void setupStreamView(Team stream) {
			// With no team, the picker shows the add-team label on a green background with no
			// logo.
			if (stream == null) {
				streamName.setText(R.string.add_team);
				streamLogo.setVisibility(View.GONE);
				streamPicker.setBackgroundColor(ContextCompat.getColor(ComposeYappActivity.this, R.color.game_on_green));
			} else {
				streamName.setText(stream.getShort_name());
				streamLogo.setVisibility(View.VISIBLE);
				if (stream.getId().equals(StreamConstants.NO_TOPIC_ID)) {
					Picasso.with(this)
					.load(R.drawable.ic_no_team)
					.transform(new CircleTransform())
					.into(streamLogo);
					streamPicker.setBackgroundColor(ContextCompat.getColor(ComposeYappActivity.this, R.color.game_on_green));
				} else {
					Picasso.with(this)
					.load(stream.getImage_url())
					.transform(new CircleTransform())
					.into(streamLogo);
					// The background color is derived from the team by SYDataUtils.
					streamPicker.setBackgroundColor(SYDataUtils.colorFromSYItem(stream, 1));
				}
			}
	
		}

	private void requestListenerCount() {
		// On success the listeners menu item gets a badge with the count; a count of 0 hides the
		// item, and a failure leaves it unchanged.
		RestClient.getApiService().getTopicListenerCount(UserState.getAccessToken(this), stream_context.getId(), new Callback<Count>() {
			@Override
			public void success(final Count count, final Response response) {
				if (mMenu == null) {
					mPendingListenerBadge = new Runnable() {
						@Override
						public void run() {
							success(count, response);
						}
					};
					return;
				}
				MenuItem menuItem = mMenu.findItem(R.id.menu_listeners);
				mTopicListenerCount = count.getCount();
				if (count.getCount() > 0) {
					// Get bitmap for notification icon
					Drawable drawable = ResourcesCompat.getDrawable(getResources(),
							R.drawable.ic_notifications_green, null);
					// Scale the size according to the actionbar icon size
					int size = (int) (Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) * 1.2f);
	
					float circleMarginRelation = 0.3f;
	
					float circleRadius = size * circleMarginRelation;
					float circleX = size - circleRadius;
					float circleY = circleRadius;
					int circleMargin = SYUtils.Dp2Px(ComposeYappActivity.this, 2);
					Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas();
					canvas.setBitmap(canvasBitmap);
					// The icon is drawn at the bottom-left of the larger canvas, so the badge
					// overlaps its top-right corner.
					drawable.setBounds(0, size - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth(), size);
					drawable.draw(canvas);
	
					// draw the bubble
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.FILL);
					// CLEAR first cuts a transparent circle 2dp wider than the badge, leaving a
					// gap ring around it; SRC then paints the red disc over the cut.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					canvas.drawCircle(circleX, circleY, circleRadius + circleMargin, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); //Porter duff is used to overwrite drawed elements
					paint.setColor(ContextCompat.getColor(ComposeYappActivity.this, android.R.color.holo_red_dark));
					canvas.drawCircle(circleX, circleY, circleRadius, paint);
					// draw text
					paint.setColor(ContextCompat.getColor(ComposeYappActivity.this, android.R.color.white));
					paint.setTextAlign(Paint.Align.CENTER);
					float textSize = 0;
	
					String text = String.valueOf(count.getCount());
	
					// Counts below 99 are drawn as digits at 12dp; 99 and above show "99+" at 8dp.
					// The baseline is shifted down by 0.35 times the text size to roughly centre
					// the text in the circle.
					if (count.getCount() < 99) {
						textSize = SYUtils.Dp2Px(ComposeYappActivity.this, 12);
					} else {
						text = "99+";
						textSize = SYUtils.Dp2Px(ComposeYappActivity.this, 8);
					}
	
					paint.setTextSize(textSize);
					canvas.drawText(text, circleX, circleY + (textSize * 0.35f), paint);
					Drawable d = new BitmapDrawable(getResources(), canvasBitmap);
					menuItem.setIcon(d);
					menuItem.setVisible(true);
				} else {
					menuItem.setVisible(false);
				}
			}
	
			@Override
			public void failure(RetrofitError error) {
	
			}
		});
	}

	/**
	 * Sends the post to the server. Only postingYapp is reset on success, and failures show toasts
	 * even if the activity has already finished.
	 */
	private void postYappRequest(String authorId,
										String streamId, boolean postFacebook, boolean postTwitter,
										String content, String reply_id, String[] taggedUserIds, String imageUrl,
										final YappAttachment attachment) {

		setProgressBarIndeterminateVisibility(true);
		String visibility = "public";

		if (yappToFollowersOnly())
			visibility = "followers";
		
		// Joins the tagged ids with commas: ["a","b"] becomes "a,b", and null becomes "".
		StringBuilder formattedTaggedUserIds = new StringBuilder();
		
		if (taggedUserIds != null) {
			for (String id : taggedUserIds) {
				if (formattedTaggedUserIds.length() > 0) {
					formattedTaggedUserIds.append(",");
				}
				
				formattedTaggedUserIds.append(id);
			}
		}
		
		YappAttachment.Type attachmentType = null;
		if (attachment != null) {
			attachmentType = attachment.getType();
		}
		
		RestClient.getApiService().postYapp(UserState.getAccessToken(), streamId, authorId, visibility,
				postFacebook, postTwitter, content, reply_id, null, null, formattedTaggedUserIds.toString(), imageUrl, attachmentType,
				new Callback<Yapp>() {
					@Override
					public void success(Yapp response, Response response2) {
						postingYapp = false;
					}

					@Override
					public void failure(RetrofitError error) {
						postingYapp = false;
						int code = RestResponseUtils.getStatusCode(error);
						// 401 forces a logout; 403 means the user is muted or banned; any other
						// failure shows the generic message.
						if (code == 401) { // Re-Auth
							SYState.forceLogoutAsync(ComposeYappActivity.this);
							SYUIUtils.popCinnamonToastCrunch(ComposeYappActivity.this, getLayoutInflater(), getString(R.string.yapp_post_failed));
						} else if (code == 403) {
							// Muted or permanently banned user can't post
							SYUIUtils.popCinnamonToastCrunch(ComposeYappActivity.this, getLayoutInflater(), getString(R.string.muted_or_banned_msg));
						} else {
							SYUIUtils.popCinnamonToastCrunch(ComposeYappActivity.this, getLayoutInflater(), getString(R.string.yapp_post_failed));
						}
					}
				});
	}

	/**
	 * Fetches a team known only by id. On success it sets stream_context and, when not yapping
	 * globally, the original team and the listener badge, then refreshes the picker and posts if
	 * yappASAP is set. A null topic leaves the state unchanged.
	 */
	private void performTopicRequest(String myTopicId, final boolean yappingGlobally) {
		requestingDialog = SYUIUtils.newLoadingDialog(this, getString(R.string.getting_stream_info));
		requestingDialog.show();
		RestClient.getApiService().getTopic(myTopicId, new Callback<Team>() {
			@Override
			public void success(Team topic, Response response) {
				try {
					requestingDialog.dismiss();
					if(topic != null) {
						stream_context = topic;
						if(!yappingGlobally){
							orig_stream_context = stream_context;
							requestListenerCount();
						}
						setupStreamView(stream_context);
					}
	
					if (yappASAP) {
						doYapp(true);
					}
				} catch (Exception ex) {
					// Exceptions in this callback, including those from the immediate post, are
					// logged rather than thrown.
					Crashlytics.getInstance().core.logException(ex);
				}
			}
	
			@Override
			public void failure(RetrofitError error) {
				requestingDialog.dismiss();
			}
		});
	}

}
