/*
 * Hosts the app's main paged screen: a pager of stream, scoreboard, check-ins and notifications
 * pages owned by Pages, a header row showing the current game for the selected topic, a floating
 * Yapp button and a drop-down scoreboard filter. Launch intents, new intents, permalinks and app
 * events are routed into Pages and its team page, which hold the current stream topic. updateView
 * then marks that state, retitles the action bar, refreshes the header event and switches pages.
 * Child activities are started with request codes, and onActivityResult dispatches their results.
 * While the activity is resumed, one Handler polls alerts and check-in notifications, rescheduled
 * from listener callbacks and cancelled in onPause.
 */
package com.ixretro;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.AppEventsLogger;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.ixretro.activities.CheckInActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.InGameNotificationActivity;
import com.ixretro.activities.PendingFollowersActivity;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.SearchActivity;
import com.ixretro.activities.SettingsActivity;
import com.ixretro.activities.SportSelectionActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.PendingFollower;
import com.ixretro.api.models.SYHomeItem;
import com.ixretro.api.models.SYSettings;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.Topic;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.social.AddFriendsActivity;
import com.ixretro.components.stream.BroadcastReceivers;
import com.ixretro.components.stream.StreamConstants;
import com.ixretro.components.teams.Hierarchy;
import com.ixretro.components.teams.Recents;
import com.ixretro.components.user.Preferences;
import com.ixretro.controls.YappActionBar;
import com.ixretro.core.Alerts;
import com.ixretro.core.CheckInNotifications;
import com.ixretro.core.CheckIns;
import com.ixretro.core.EventListens;
import com.ixretro.core.ISYEventReceiver;
import com.ixretro.core.PendingFollowers;
import com.ixretro.core.SYAppEvent;
import com.ixretro.core.SYState;
import com.ixretro.core.TopicListenerCounts;
import com.ixretro.core.TopicListens;
import com.ixretro.core.UserState;
import com.ixretro.fragments.EventsListFragment;
import com.ixretro.fragments.ScoreboardFilterListFragment;
import com.ixretro.fragments.StreamModule;
import com.ixretro.fragments.TopicStreamFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFinishedCallback;
import com.ixretro.interfaces.OnLoadedCallback;
import com.ixretro.interfaces.StreamInterface;
import com.ixretro.interfaces.TopicInterface;
import com.ixretro.models.helpers.EventHelpers;
import com.ixretro.ui.Dialogs;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import org.apache.commons.lang3.StringUtils;
import com.ixretro.v2.BuildConfig;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the receiver, topic and stream callback interfaces so BroadcastReceivers, the pages
 * and their fragments can call back into this activity, and serves as the ISYEventReceiver that
 * onEventReceived handles.
 */
public class MainActivity extends AppCompatActivity
		implements BroadcastReceivers.ReceiverCallbacks, TopicInterface, StreamInterface, ISYEventReceiver {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them. The two
	 * scoreboard and check-ins codes share one branch, which uses the code only to pick the
	 * tracking label. YappActionBar.YAPP_DETAIL_REQUEST is also accepted next to
	 * PROFILE_ACTIVITY_REQUEST_CODE, also when a stream fragment started the detail (the support
	 * library then adds the fragment's index above the low 16 bits).
	 */
	public static final int PICKER_ACTIVITY_REQUEST_CODE = 100;
	public static final int YAPPER_ACTIVITY_REQUEST_CODE = 200;
	public static final int CHECKIN_ACTIVITY_REQUEST_CODE = 300;
	public static final int SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE = 400;
	public static final int CHECKINS_CHECKIN_ACTIVITY_REQUEST_CODE = 410;
	public static final int PROFILE_ACTIVITY_REQUEST_CODE = 500;
	public static final int YAPP_WITH_CONFIRMATION = 600;
	public static final int YAPPIN_THE_GAME_CONFIRMATION = 610;
	public static final int FACEBOOK_LINK = 1110;
	public static final int TWITTER_LINK = 1111;

	public static final String GLOBAL_STREAM_TOPIC_NAME = "GlobalStream";
	/**
	 * doYapp compares the stream topic's name with this so the friends topic is never passed to
	 * the composer as sy_item.
	 */
	public static final String FRIENDS_STREAM_TOPIC_NAME = "FriendsStream";

	/* Required for ShareDialog calls on Android */
	private UiLifecycleHelper uiHelper;

	/**
	 * Created in onCreate before any other lifecycle callback runs, so the later callbacks
	 * dereference it without null checks.
	 */
	private Pages pages;
	/**
	 * Epoch millis of the last pending/following refresh in onResume; starting at 0 makes the
	 * first onResume always refresh.
	 */
	private long lastPendingUpdate = 0;
 	/**
 	 * 1000 * 60 * 15 = 900000 ms between pending/following refreshes.
 	 */
 	private static final int PENDING_UPDATE_WAIT_INTERVAL = 1000*60*15; // 15 minutes
	/**
	 * True from onCreate until the first onPostResume, so that first resume skips pages.reload()
	 * on pages that were just built.
	 */
	private boolean isCreatingActivity = false;
	/**
	 * One-shot callback run after a successful hierarchy fetch and then cleared;
	 * navigateToPermalink sets it when a friendly id arrives before the hierarchy is loaded.
	 */
	private OnFinishedCallback hierarchyLoadedListener;
	private Dialog hierarchyLoadingDialog;

	/* Runnables to refresh Alerts and CheckIn Notifications */
	private static final long REFRESH_INTERVAL = 30000; /* 30 seconds */
	/**
	 * Delay before re-polling after a failed refresh, shorter than the 30 s REFRESH_INTERVAL used
	 * after a success.
	 */
	private static final long RETRY_INTERVAL = 5000; /* 5 seconds */
	/**
	 * Created during construction on the main thread, so both poll runnables run there. Each
	 * reschedule calls removeCallbacks before postDelayed, keeping at most one pending run per
	 * runnable.
	 */
	private final Handler mRefreshHandler = new Handler();
	private Runnable mCheckInNotificationsRunnable;
	private CheckInNotifications.OnChangeListener mCheckInNotificationsListener;
	private Runnable mAlertsRunnable;
	private Alerts.OnChangeListener mAlertsListener;
	private PendingFollowers.OnChangeListener mPendingFollowersListener;

	private RelativeLayout yappBtn;
	private Button checkInBtn;
	private ImageButton eventListenBtn;
	private TextView gameStatusView;

	/**
	 * Game shown in the header row. It is always assigned through setEvent so the topic stream
	 * fragment sees the same value, and it is saved across recreation under "sy_event".
	 */
	private Event event;
	private RelativeLayout eventLayout;
	/**
	 * Time of the last back press that showed the exit toast; 0 until the first press.
	 */
	private long onBackPressedTime;
	private Dialog loadingMissingDataDialog;

	private ScoreboardFilterListFragment scoreboardFilterFragment;
	private FrameLayout scoreboardFilterLayout;

	private boolean yappedOnAmnesicStream = false;

	/**
	 * Kept from onCreateOptionsMenu so the hardware menu key can open the overflow item.
	 */
	private Menu menu;

	public Pages getPages() {
		return pages;
	}

	/**
	 * Builds the views, pages and receivers, applies the launching intent, then sets up the poll
	 * runnables and listeners that onResume registers.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The Facebook helper must receive every lifecycle call (create, resume, pause, result,
		// save, destroy) for its share dialogs to complete.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		isCreatingActivity = true;
		setContentView(R.layout.activity_main);

		if (savedInstanceState != null) {
			// This runs before pages is constructed, so setEvent's NullPointerException catch
			// leaves only the event field set.
			setEvent((Event) savedInstanceState.getSerializable("sy_event"));
		}

		UserState.getAccessToken(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		yappBtn = (RelativeLayout) findViewById(R.id.floating_button);
		checkInBtn = (Button) findViewById(R.id.checkInBtn);
		eventListenBtn = (ImageButton) findViewById(R.id.event_listen_btn);
		gameStatusView = (TextView) findViewById(R.id.game_status);

		eventLayout = (RelativeLayout) findViewById(R.id.event_layout);

		/* scoreboard drawer */

		scoreboardFilterFragment = (ScoreboardFilterListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.popdown_scoreboard_filter_fragment);
		if (scoreboardFilterFragment == null) {
			// A filter fragment restored with the activity is reused; otherwise a fresh one is
			// added into the drop-down container.
			scoreboardFilterFragment = new ScoreboardFilterListFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.popdown_scoreboard_filter_fragment, scoreboardFilterFragment)
					.commit();
		}

		// Visibility of this container is the drop-down's open/closed state for
		// isScoreboardFilterSelectorOpen and doToggleScoreboardFilter.
		scoreboardFilterLayout = (FrameLayout) findViewById(R.id.popdown_scoreboard_filter_fragment);

		/* end scoreboard drawer */

		/* Setup the Pages */
		pages = new Pages(this, (ViewPager) findViewById(R.id.stream_pager),
				SYState.getLastMetaStream(this) == 5,
				SYState.getLastTopic(this));
		// Pages starts on the global stream when the saved last meta stream is 5, the value
		// updateView(int) also maps to global; otherwise it starts on the saved last topic.
		pages.initPages();
		pages.getTeamPage().setHeader();

		/* Setup the view, listeners and initialize Stream */
		initializeView();
		// Receivers are registered after the initial view state exists, and before the launch
		// intent is applied, so callbacks find pages and the team page ready.
		BroadcastReceivers.register(this, this, pages);
		// Handles permalinks, app events and sy_item/sy_eventId extras from the launching intent;
		// onNewIntent covers later intents.
		initializeStreamFromIntent(getIntent());

		SYState.setTopicActivityLoaded(this, true);

		// Starts the hierarchy download if none is cached, which friendly-id permalinks depend on.
		fetchHierarchy();

		/* Set the Runnables and change listeners for Alerts and CheckInNotifications */
		mCheckInNotificationsRunnable = new Runnable(){
			public void run(){
				CheckInNotifications.refresh(MainActivity.this);
			}
		};
		mCheckInNotificationsListener = new CheckInNotifications.OnChangeListener(){
			public void onChange(@NonNull List<Yapp> newData) {
				/* continue polling at the REFRESH_INTERVAL upon success */
				mRefreshHandler.removeCallbacks(mCheckInNotificationsRunnable);
				mRefreshHandler.postDelayed(mCheckInNotificationsRunnable, REFRESH_INTERVAL);
			}
			public void onRefreshFailure() {
				/* retry after RETRY_INTERVAL upon failure */
				mRefreshHandler.removeCallbacks(mCheckInNotificationsRunnable);
				mRefreshHandler.postDelayed(mCheckInNotificationsRunnable, RETRY_INTERVAL);
			}
		};
		mAlertsRunnable = new Runnable(){
			public void run(){
				Alerts.refresh(MainActivity.this);
			}
		};
		mAlertsListener = new Alerts.OnChangeListener(){
			public void onChange(@NonNull List<Yapp> newData) {
				/* continue polling at the REFRESH_INTERVAL upon success */
				mRefreshHandler.removeCallbacks(mAlertsRunnable);
				mRefreshHandler.postDelayed(mAlertsRunnable, REFRESH_INTERVAL);
			}
			public void onRefreshFailure() {
				/* retry after RETRY_INTERVAL upon failure */
				mRefreshHandler.removeCallbacks(mAlertsRunnable);
				mRefreshHandler.postDelayed(mAlertsRunnable, RETRY_INTERVAL);
			}
		};

		mPendingFollowersListener = new PendingFollowers.OnChangeListener() {
			@Override
			public void onChange(@NonNull List<PendingFollower> newData) {
				invalidateOptionsMenu(); /* to make the pending followers menu item visible if it needs to be */
			}

			@Override
			public void onRefreshFailure() {
				// No op.
			}

		};

		/* call PendingFollowers.update only if we need to, let it handle the decision */
		UserState.getSettingsOrFetch(this, new OnLoadedCallback<SYSettings>() {
			@Override
			public void onSuccess(SYSettings result) {
				// Run only once settings are available; PendingFollowers.update decides whether a
				// fetch is needed.
				PendingFollowers.update(MainActivity.this);
			}

			@Override
			public void onFailure() {
			}
		});

		// Refreshes topic listens and listener counts once per creation, not per resume.
		TopicListens.refresh(this);
		TopicListenerCounts.refresh(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		uiHelper.onSaveInstanceState(savedInstanceState);

		// The Event must be Serializable; onCreate reads this key back through setEvent.
		savedInstanceState.putSerializable("sy_event", event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {

		super.onResume();
		uiHelper.onResume();
		try {
			// Logs app activation against the Facebook application id; a missing string resource
			// is only printed.
			AppEventsLogger.activateApp(this, this.getResources().getString(R.string.fb_applicationId));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		UserState.verifyUser(this);
		pages.resume(this);

		// Throttles the refreshes: with the last refresh at t, a resume at t + 10 min gives 600000
		// < 900000 and skips, while one at t + 15 min refreshes and moves lastPendingUpdate
		// forward.
		if ((System.currentTimeMillis() - lastPendingUpdate) >= PENDING_UPDATE_WAIT_INTERVAL) {

			SYState.refreshUserPending(this);
			SYState.refreshUserFollowing(this);

			lastPendingUpdate = System.currentTimeMillis();
		}

		/* start the CheckInNotifications and Alerts refresh */
		Alerts.addOnChangeListener(mAlertsListener);
		CheckInNotifications.addOnChangeListener(mCheckInNotificationsListener);
		PendingFollowers.addOnChangeListener(mPendingFollowersListener);
	}

	/**
	 * Refreshes the page fragments with a flag that is the inverse of the long-poll manager's
	 * going-yapping state, then reloads the header event.
	 */
	protected void onResumeFragments() {

		super.onResumeFragments();
		if (!pages.getLongPollManager().isGoingYapping()) {

			pages.refreshFragments(true);
		} else {

			pages.refreshFragments(false);
		}

		getHeaderEvent();
	}

	/**
	 * Chooses between clearing the going-yapping state and reloading pages, and applies any stream
	 * topic left pending by a new intent.
	 */
	protected void onPostResume() {

		super.onPostResume();
		LogUtils.i(TAG, "State onPostResume!!!! isCreate? " + isCreatingActivity);
		if (pages.getLongPollManager().isGoingYapping()) {

			// When going-yapping is set, this resume only clears it; the reload and the pending
			// newIntentItem wait for a later resume.
			pages.getLongPollManager().goYapping(false);
		} else {

			if (!isCreatingActivity) {

				LogUtils.i(TAG, "onPostResume reload! longpoll");
				pages.reload();
			}

			// newIntentItem stays set when handleNewIntent caught IllegalStateException; it is
			// applied here with meta stream 0 and then cleared.
			if (newIntentItem != null) {

				updateView(StreamConstants.TOPIC_META_STREAM, newIntentItem, newIntentFollowingOnly);
				newIntentItem = null;
			}
		}

		// From here on every resume reloads the pages unless going-yapping is set.
		isCreatingActivity = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {

		super.onPause();
		uiHelper.onPause();
		// Removing the pending runnables together with their listeners stops polling; onResume
		// re-registers only the listeners, so polling restarts after the next reported change.
		pages.pause();

		/* Stop the CheckInNotifications and Alerts refresh */
		mRefreshHandler.removeCallbacks(mAlertsRunnable);
		Alerts.removeOnChangeListener(mAlertsListener);
		mRefreshHandler.removeCallbacks(mCheckInNotificationsRunnable);
		CheckInNotifications.removeOnChangeListener(mCheckInNotificationsListener);
		PendingFollowers.removeOnChangeListener(mPendingFollowersListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		uiHelper.onDestroy();
		// Clears the loaded flag set in onCreate and unregisters the receivers registered there
		// before pages are torn down.
		SYState.setTopicActivityLoaded(this, false);
		BroadcastReceivers.unregister(this);
		pages.destroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A null anywhere here (a missing item, settings, or pages before onCreate finished) is
		// caught and logged; items not yet updated keep their previous visibility.
		try{
			MenuItem mi = menu.findItem(R.id.menu_pending_followers);
			SYSettings settings = UserState.getSettings(this);
			boolean showPending = false;

			List<PendingFollower> followers = PendingFollowers.get();
			// The pending-followers item appears only on the friends stream, when the account
			// approves followers or is private, and at least one pending follower is cached; a
			// public account with three pending followers still hides it.
			if (pages.isFriendsStream() && settings != null
				&& (settings.isApprove_followers() || settings.isPrivate_account())
				&& (followers != null && followers.size() > 0)){

					showPending = true;

			}
			mi.setVisible(showPending);
			// The crash item stays visible only in DEV_ENV builds.
			if(!BuildConfig.DEV_ENV){
				menu.findItem(R.id.menu_crash).setVisible(false);
			}
			menu.findItem(R.id.menu_add_friends).setVisible(pages.isFriendsStream());
			menu.findItem(R.id.menu_teams).setVisible(pages.isTopicStream());
			menu.findItem(R.id.menu_filter).setVisible(pages.isScoreboard());
		}catch(NullPointerException ne){
			LogUtils.e(TAG,"NullPointer, dawg");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		this.menu = menu;
		// Requests a new prepare pass so onPrepareOptionsMenu applies its visibility rules to the
		// freshly inflated items.
		invalidateOptionsMenu();
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onKeyUp(int keycode, @NonNull KeyEvent e) {
		// The hardware menu key opens the overflow item instead of the default menu panel; menu is
		// null until onCreateOptionsMenu has run.
		switch(keycode) {
			case KeyEvent.KEYCODE_MENU:
				if(menu != null){
					menu.performIdentifierAction(R.id.menu_overflow, 0);
				}
				break;
		}

		return super.onKeyUp(keycode, e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled ids return true; any other id falls through to the superclass and returns its
		// result.
		boolean success = true;
		switch (item.getItemId()) {
			case R.id.menu_teams:

				chooseTeam();
				break;

			case R.id.menu_filter:
				doToggleScoreboardFilter();
				break;
			case R.id.menu_pending_followers: {

				Intent intent = new Intent(this, PendingFollowersActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menu_add_friends: {

				startActivity(new Intent(this, AddFriendsActivity.class));
				break;
			}
			case R.id.menu_profile: {

				SYState.trackEvent(this, "Overflow Menu", "OverflowMenuNavigation", "User Profile");
				Intent intent = new Intent(this, ProfileActivity.class);
				User user = UserState.getUser(this);
				intent.putExtra("user", user);
				startActivity(intent);
				break;
			}
			case R.id.menu_search: {

				Intent i = new Intent(this, SearchActivity.class);
				// REORDER_TO_FRONT brings an existing search (or settings) activity forward
				// instead of stacking a new copy.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				break;
			}
			case R.id.menu_settings: {

				Intent i = new Intent(this, SettingsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);

				break;
			}

			case R.id.menu_crash:
				// Throws a deliberate crash through CrashlyticsCore; the item is hidden outside
				// DEV_ENV builds.
				CrashlyticsCore.getInstance().crash();
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
		}

		return success;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {

		// Back is consumed in this order: the open filter drop-down, then an enlarged image, and
		// only then the double-press exit.
		if (isScoreboardFilterSelectorOpen()) {

			// The drop-down closes only when the filter fragment's back() returns null; otherwise
			// it stays open.
			if (scoreboardFilterFragment.back() == null) {

				doToggleScoreboardFilter();
			}
		} else if (pages.imageEnlarged()) {

			pages.reshrinkImage();
		} else {

			// The first press at time t stores t and shows the toast; a second press at t + 1500
			// ms moves the task to the background without finishing the activity, while one at t +
			// 2500 ms restarts the window.
			if (onBackPressedTime > 0 && (new Date()).getTime() - onBackPressedTime < 2000) {

				moveTaskToBack(true);
			} else {

				onBackPressedTime = (new Date()).getTime();
				Toast.makeText(getApplicationContext(), "Press back again to leave IxreTro.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook helper must see every result so share dialogs tracked with
		// trackPendingDialogCall complete; its callbacks only log.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				LogUtils.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				LogUtils.i("Activity", "Success!");
			}
		});


		// Picker result: a chosen item that is a SYHomeItem switches to the global stream through
		// updateView(ALL_FANS_META_STREAM). Any other Team becomes the stream topic and is fed to
		// onNewIntent as a synthesized sy_item intent, as if the activity were relaunched, before
		// doTeamNav refreshes header and view.
		if (PICKER_ACTIVITY_REQUEST_CODE == requestCode) {
			if (data != null && data.getExtras() != null) {

				setEvent(null);
				eventLayout.setVisibility(View.GONE);
				Team selectedTeam = (Team) data.getExtras().getSerializable("sy_item_selected");
				if (selectedTeam instanceof SYHomeItem) {

					updateView(StreamConstants.ALL_FANS_META_STREAM);
				} else {

					pages.getTeamPage().setStreamTopic(selectedTeam, false);
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("sy_item", selectedTeam);
					onNewIntent(intent);
					doTeamNav();
				}
			}
		} else if (YAPPER_ACTIVITY_REQUEST_CODE == requestCode) {
			if (resultCode == RESULT_OK) {
				LogUtils.i(TAG, "yo yappa");
				if (data != null && data.getExtras() != null) {
					//pop up a thing, optimistic yappa and toast it!

					LogUtils.i(TAG, "still good yappa, optimisticking");

					Yapp yapp = (Yapp) data.getExtras().getSerializable("sy_activity");
					// A yapp with exactly one mention shows the sent popup instead of being
					// inserted optimistically into the stream.
					if (data.getExtras().getInt("number_of_mentions", 0) == 1) {
						SYUIUtils.popImprovingHangouts(this, getLayoutInflater(), R.drawable.bezel_yapp_posted, getString(R.string.yapp_sent_msg), android.R.color.white);
					} else {
						pages.optimisticYapp(yapp);
					}

					SYState.trackEvent(this, "Yapps", "YappAdded", "Team Stream");
				}

			} else {
				//called if resultCode (and/or data) isn't OK, likely due to
				//dismissal of the Yapper (or perhaps force-stop by OS)
				pages.releaseQueueHold();
			}
		} else if (CHECKIN_ACTIVITY_REQUEST_CODE == requestCode) {
			if (resultCode == RESULT_OK){

				if (data != null && data.getExtras() != null) {
					// A cross-post URL opens a Facebook share dialog, tracked by uiHelper so its
					// result returns through this method.
					String fb_crosspost_url = data.getStringExtra("facebookCrosspostUrl");
					if(fb_crosspost_url != null){

						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setLink(fb_crosspost_url).build();
						uiHelper.trackPendingDialogCall(shareDialog.present());
					}
					String eventId = data.getStringExtra("sy_eventId");
					executeBasicCheckInLogic(eventId);
				}
			} else if (resultCode == CheckInActivity.RESULT_ERROR) {

				Toast.makeText(this, "Sorry, we couldn't check you in right now. Please try again.", Toast.LENGTH_LONG).show();
			}
		} else if (SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE == requestCode ||
				CHECKINS_CHECKIN_ACTIVITY_REQUEST_CODE == requestCode) {

			try {
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {

					String eventId = data.getStringExtra("sy_eventId");
					Event selectedEvent = (Event) data.getSerializableExtra("sy_event");
					User user = UserState.getUser(this);
					if (user != null) {
						if (eventId != null) {
							try {

								// Marks the scoreboard row as checked in only while the scoreboard
								// fragment is attached.
								if(!pages.getScoreboard().isDetached()){
									pages.getScoreboard().doCheckinForEvent(eventId);
								}

							} catch (NullPointerException e) {

								// Fail silently; fragment may not be added to Activity yet
							}

							// The event passed back is updated and the header buttons refreshed
							// only when its id matches the returned eventId.
							if (selectedEvent != null && eventId.equals(selectedEvent.getId())) {

								selectedEvent.setChecked_in(true);

								try {

									populateMatchupSocialScroll();
								} catch (NullPointerException e) {

									// Fail silently. If we aren't in a topic stream,
									// checkInBtn will be null
								}
							}
						}
					}

					if (pages.getCheckIns() != null) {

						pages.getCheckIns().updateEvents();
					}

					// The label records the game phase and which of the two request codes started
					// the check-in.
					SYState.trackEvent(this, "CheckIns", selectedEvent.isPreGame() ? "PreGame" : "InGame",
							SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE == requestCode ? "Scoreboard" : "CheckIns");
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.e(TAG, "SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE FAIL:" + e.getMessage());
			}
		} else if (FACEBOOK_LINK == requestCode || TWITTER_LINK == requestCode) {
			if (resultCode == RESULT_OK) {
				// A successful link refreshes yapps only if the matching network reports itself
				// synced afterwards.
				if (FACEBOOK_LINK == requestCode) {
					if (SYState.isFacebookSynced(this)) {

						SYState.trackEvent(this, "Settings", "ConnectFacebook", "Enabled");
						pages.refreshYapps();
					} else {
						LogUtils.e(TAG, "Facebook wasn't synced!");
					}
				} else {
					if (SYState.isTwitterSynced(this)) {

						SYState.trackEvent(this, "Settings", "ConnectTwitter", "Enabled");
						pages.refreshYapps();
					} else {
						LogUtils.e(TAG, "Twitter wasn't synced!");
					}
				}
			}
		} else if (YappActionBar.YAPP_DETAIL_REQUEST == (requestCode & 0xffff) || PROFILE_ACTIVITY_REQUEST_CODE == requestCode){
			// Result 10999 carries "muted_user_id", whose yapps are removed from the loaded
			// streams; result 20000 makes the pages apply a high five from the detail screen.
			if (resultCode == UserActions.RESULT_MUTED_USER) {

				/* Simply remove all Yapps from the muted user */
				if(data != null && data.getExtras() != null && data.getExtras().containsKey("muted_user_id")){
					deleteYappsByUserId(data.getExtras().getString("muted_user_id"));
				} else{
					LogUtils.e(TAG, "Programmer error! Need the MUTED_USER_ID from the mute action.");
				}
			} else	if (resultCode == YappDetailActivity.RESULT_YAPP_HIGH_FIVED) {

				LogUtils.i(TAG, "activitieslist got back, got a high five!");
				pages.highFiveFromDetail();
			}
		} else if (YAPP_WITH_CONFIRMATION == requestCode || YAPPIN_THE_GAME_CONFIRMATION == requestCode) {
			if (resultCode == RESULT_OK) {
				SYUIUtils.popImprovingHangouts(this, getLayoutInflater(), R.drawable.bezel_yapp_posted, getString(YAPP_WITH_CONFIRMATION == requestCode ? R.string.yapp_sent_msg : R.string.yapp_posted_msg), android.R.color.white);
			}
		}
	}


	/**
	 * View-signature overload for layout click handlers.
	 */
	public void chooseTeam(View v) {

		chooseTeam();
	}

	private void chooseTeam() {

		Intent i = new Intent(this, SportSelectionActivity.class);
		// The extra tells the selector it is changing the stream; its result returns through the
		// PICKER_ACTIVITY_REQUEST_CODE branch.
		i.putExtra("sport_selector_changing_stream", true);
		startActivityForResult(i, PICKER_ACTIVITY_REQUEST_CODE);
	}

	public void updateStreamPage() {

		// Only topic streams take their title from the team page header; other pages keep the
		// current title.
		if (pages.isTopicStream()) {

			updateStreamPage(pages.getTeamPage().getHeader());
		}
	}

	public void updateStreamPage(String titleText) {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			// The friends stream shows the toolbar logo with no title; every other page shows the
			// given text and no logo.
			if (pages.isFriendsStream()) {

				actionBar.setTitle(null);
				actionBar.setLogo(R.drawable.sy_toolbar);
			} else {

				actionBar.setTitle(titleText);
				actionBar.setLogo(null);
			}
		}
		pages.getTeamPage().transitionHeader();
		invalidateOptionsMenu();
	}

	/**
	 * Called when the pager changes page; syncs title, header event, topic picker, badges and the
	 * Yapp button with the new page.
	 */
	public void pageChanged(String pageTitle) {

		updateStreamPage(pageTitle);
		getHeaderEvent();

		/* Re-check the header event shortly after the page change */
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (eventLayout.getVisibility() == View.VISIBLE) {
					getHeaderEvent();
				}
			}
		}, 200L);

		if (pages.isTopicStream()) {

			// Landing on the topic picker position opens the team selector immediately.
			if (pages.isTopicPicker()) {

				chooseTeam();
			}
		} else {

			pages.getTeamPage().transitionDefaultHeader();
		}

		if (!pages.isYappableStream()) {

			yappedOnAmnesicStream = false;
		}

		// The notifications badge on tab 4 is cleared when the notifications page is current or
		// the last screen position is 4; check-ins and tab 2 work the same way below.
		if (pages.isNotifications() || pages.getLastScreenPos() == Pages.NOTIFICATIONS_TAB) {
			updateNotificationsBadge(0);
		}

		if (pages.isCheckIns() || pages.getLastScreenPos() == Pages.CHECK_INS_TAB) {
			updateCheckInsBadge(0);
		}

		setYappButtonShown(pages.isYappableStream());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setYappButtonShown(boolean isVisible) {

		// yappBtn is null until onCreate has found it, so early callbacks do nothing.
		if (yappBtn != null) {

			yappBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteYapp(Yapp yapp) {

		pages.doDeleteYapp(yapp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeBasicCheckInLogic(String eventId) {

		// Check-ins are refreshed first, then the scoreboard row and the header are marked for the
		// given event; any exception in the rest is logged and dropped.
		pages.updateCheckIns();
		try {
			User user = UserState.getUser(this);
			if (user != null) {

				if (eventId != null) {
					try {

						pages.getScoreboard().doCheckinForEvent(eventId);
					} catch (NullPointerException e) {

						// Fail silently; fragment may not be added to Activity yet
					}

					// The header event is marked checked in and the button row rebuilt only when
					// it is the event just checked into.
					if (event != null && eventId.equals(event.getId())) {
						event.setChecked_in(true);
						try {

							populateMatchupSocialScroll();
						} catch (NullPointerException e) {

							// Fail silently. If we aren't in a topic stream, checkInBtn will be null
						}

						SYState.trackEvent(this, "CheckIns", event.isPreGame() ? "PreGame" : "InGame", "TopicStream");
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "CHECKIN ACTIVITY REQUEST CODE FAIL:" + e.getMessage());
		}
	}

	private void fetchHierarchy() {

		// Fetches only when no hierarchy is cached, so on later creations hierarchyLoadedListener
		// is not run by this method.
		if (Hierarchy.getHierarchy() == null) {

			setProgressBarIndeterminateVisibility(true);

			Hierarchy.fetchHierarchy(new OnLoadedCallback<List<Team>>() {

				@Override
				public void onSuccess(List<Team> result) {

					// Runs the pending permalink navigation once and clears it; on failure the
					// listener is dropped and its loading dialog dismissed.
					if (hierarchyLoadedListener != null) {
						hierarchyLoadedListener.onFinished();
						hierarchyLoadedListener = null;
					}
				}

				@Override
				public void onFailure() {

					if (hierarchyLoadingDialog != null && hierarchyLoadingDialog.isShowing()) {
						hierarchyLoadingDialog.dismiss();
					}
					hierarchyLoadingDialog = null;
					hierarchyLoadedListener = null;
				}
			});
		}
	}

	@Override
	public void commonSwitchStream(boolean toTopicStream) {

		// The header row is shown for topic streams and hidden for all others.
		int visibility = toTopicStream ? View.VISIBLE : View.GONE;
		eventLayout.setVisibility(visibility);
	}

	private void setActionBarColor(int color) {

		try {
			// A missing action bar throws NullPointerException, which is swallowed so the colour
			// is simply not applied.
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		} catch (NullPointerException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transitionHeader(int fromColor, String logoUrl, int duration) {

		setActionBarColor(fromColor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Context getContext() {

		return this;
	}

	public void doYapp(View v) {

		// Notifies the pages before the composer opens; the result returns through the
		// YAPPER_ACTIVITY_REQUEST_CODE branch.
		pages.doYapp();
		Intent intent = new Intent(this, ComposeYappActivity.class);
		// A topic is passed as sy_item only for a non-friends, non-global topic stream whose topic
		// name is not FRIENDS_STREAM_TOPIC_NAME.
		if (!pages.isFriendsStream()
				&& pages.getTeamPage().getStreamTopic() != null
				&& !FRIENDS_STREAM_TOPIC_NAME.equals(pages.getTeamPage().getStreamTopic().getName())
				&& !pages.getTeamPage().isGlobal()) {

			intent.putExtra("sy_item", pages.getTeamPage().getStreamTopic());
		}
		// Friends and global streams instead send both global flags, so the composer gets no
		// topic.
		if(pages.isFriendsStream() || pages.getTeamPage().isGlobal()){

			intent.putExtra("yapping_globally", true);
			intent.putExtra("yapping_globall_with_memories", true);
		}
		startActivityForResult(intent, YAPPER_ACTIVITY_REQUEST_CODE);
	}

	public void deleteYappsByUserId(String userId) {

		pages.doDeleteYappsByUserId(userId);
	}

	public void highFiveActivityAtIndex(int index) {

		pages.highFiveActivityAtIndex(index);
	}

	public void refreshActionBar() {

		invalidateOptionsMenu();
	}

	public void doScoreboardCheckin(Event event) {

		// The result returns through the SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE branch of
		// onActivityResult.
		Intent i = new Intent(this, CheckInActivity.class);
		i.putExtra("sy_event", event);
		startActivityForResult(i, SCOREBOARD_CHECKIN_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void forceEventsFilterUpdate() {

		pages.getScoreboard().setupEventFilterAdapter();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Event getEvent() {

		return event;
	}

	/**
	 * Returns null while the scoreboard page has not been created.
	 */
	@Nullable
	public List<Event> getChronologicalEvents() {
		EventsListFragment frag = pages.getScoreboard();
		return frag != null ? frag.getChronologicalEvents() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startLongPoll(String url, boolean shouldHighFive) {

		pages.getLongPollManager().startLongPoll(url, shouldHighFive);
	}

	@Override
	public boolean scoreboardFilterAtTop() {
		// Assumes the filter fragment exists, which onCreate guarantees.
		return scoreboardFilterFragment.isAtTop();
	}

	@Override
	public void setTopics(List<Topic> topics) {

		// The filter fragment may be absent during early callbacks, so topics are only passed when
		// it exists.
		if (scoreboardFilterFragment != null) {

			scoreboardFilterFragment.setTopics(topics);
		}
	}

	@Override
	public void changeList(List<Topic> subTopics) {

		scoreboardFilterFragment.changeList(subTopics, null);
	}

	@Override
	public void setSubFilters(List<Topic> subFilterParents) {

		pages.getScoreboard().setSubFilters(subFilterParents);
	}

	/**
	 * Looks up the event on the scoreboard; a found event is active unless its state is final or
	 * post-game, so an in-game event gives true and a final one false. An unknown id or a missing
	 * scoreboard returns defaultState unchanged.
	 */
	public boolean isGameActive(String eventId, boolean defaultState) {

		if (pages.getScoreboard() != null) {

			Event e = pages.getScoreboard().getEventById(eventId);
			if (e != null) {

				defaultState = !Event.GAMESTATE_FINAL.equals(e.getState())
						&& !Event.GAMESTATE_POSTGAME.equals(e.getState());
			}
		}
		return defaultState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeFilter(Topic selectedFilter, boolean fromDrawer) {

		// Applies the filter to the scoreboard, scrolls the drop-down to its top when the choice
		// came from the drawer, updates the breadcrumb, closes the drop-down if open, and tracks
		// the filter name. A null filter does nothing.
		if (selectedFilter != null) {

			EventsListFragment eventListFragment = pages.getScoreboard();
			eventListFragment.setFilterAndFilterData(selectedFilter);
			if (fromDrawer) {
				scoreboardFilterFragment.goToTop();
			}

			eventListFragment.updateBreadcrumb(selectedFilter);

			if (isScoreboardFilterSelectorOpen()) {

				doToggleScoreboardFilter();
			}
			SYState.trackEvent(this, "Scoreboard", "HeaderMenuItemTapped", selectedFilter.getName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doToggleScoreboardFilter() {

		Animation popAnim;
        if (scoreboardFilterLayout.getVisibility() == View.VISIBLE) {

			popAnim = AnimationUtils.loadAnimation(this, R.anim.popup);
			if (popAnim != null) {

				popAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						scoreboardFilterLayout.setVisibility(View.GONE);
						invalidateOptionsMenu();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}
		} else {

			scoreboardFilterLayout.setVisibility(View.VISIBLE);
			popAnim = AnimationUtils.loadAnimation(this, R.anim.popdown);
		}

		scoreboardFilterLayout.startAnimation(popAnim);
	}

	/**
	 * True while the drop-down container is visible, including during its closing animation.
	 */
	protected boolean isScoreboardFilterSelectorOpen() {

		return scoreboardFilterLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * The view's tag must be a Team; a null tag makes doScoreboardTeamNav do nothing.
	 */
	public void doSubSectionTeamNav(View v) {

		doScoreboardTeamNav((Team) v.getTag());
	}

	public void doReply() {

		pages.doReply();
	}

	/**
	 * The view's tag holds the user id; the profile result comes back on
	 * PROFILE_ACTIVITY_REQUEST_CODE.
	 */
	public void openProfile(View v) {

		if (v != null) {
			String userId = (String) v.getTag();
			if (userId != null) {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("user_id", userId);
				startActivityForResult(intent, PROFILE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	/**
	 * Routes a new intent in priority order: an app event, a check-in flag, a VIEW permalink, and
	 * otherwise sy_item/sy_eventId extras. getIntent() is not updated here, so later reads of it
	 * still return the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		yappedOnAmnesicStream = false;
		if (extras != null && extras.containsKey(SYAppEvent.SYAPPEVENT)) {
			SYAppEvent ev = (SYAppEvent) extras.get(SYAppEvent.SYAPPEVENT);
			if (ev != null) {
				onEventReceived(ev);
			}
		} else if (extras != null && extras.containsKey("check_in")) {

			pages.changeTo(Pages.CHECK_INS_TAB);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			navigateToPermalink(intent.getData().getPathSegments());
		} else {

			preHandleNewIntent(extras);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onEventReceived(SYAppEvent ev) {

		if (ev != null) {

			if (ev.getId() == SYAppEvent.SYAPPEVENT_NOTIFICATIONS_UPDATED) {
				if (pages.getNotifications() != null) {

					updateNotificationsBadge(pages.getNotifications().getNewNotificationsCount());
				}
			} else if (SYAppEvent.SYAPPEVENT_CHECK_INS_UPDATED == ev.getId()) {
				if (pages.getCheckIns() != null) {

					updateCheckInsBadge(pages.getCheckIns().getNewCheckInsCount());
				}
			} else if (SYAppEvent.SYAPPEVENT_USER_MODIFIED == ev.getId()) {

				UserState.resetLastUserUpdate();
			} else if (SYAppEvent.SYAPPEVENT_EVENTS_LOADED == ev.getId()) {
				LogUtils.i(TAG, "-EVENTS- Events Loaded Notification.");

				doGameHeaderProgress(false);
				getHeaderEvent();

				if (pages.getScoreboard() != null) {

					pages.getScoreboard().setupEventFilterAdapter();
				}
				if (pages.getCheckIns() != null) {

					pages.getCheckIns().updateEvents();
				}
			}
		}
	}

	/**
	 * Tab 4's custom view must contain tab_badge. A count of 0 hides the badge; 3 shows it with
	 * the text "3".
	 */
	private void updateNotificationsBadge(int newNotificationsCount) {

		RelativeLayout tabLayout = (RelativeLayout) pages.getTabLayout().getTabAt(Pages.NOTIFICATIONS_TAB).getCustomView();
		TextView notifBadge = (TextView) tabLayout.findViewById(R.id.tab_badge);
		if (newNotificationsCount == 0) {

			notifBadge.setVisibility(View.GONE);
		} else {

			notifBadge.setText(String.valueOf(newNotificationsCount));
			notifBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same as the notifications badge, but on tab 2 with the check-ins count.
	 */
	private void updateCheckInsBadge(int newCheckInsCount) {

		RelativeLayout tabLayout = (RelativeLayout) pages.getTabLayout().getTabAt(Pages.CHECK_INS_TAB).getCustomView();
		TextView notifBadge = (TextView) tabLayout.findViewById(R.id.tab_badge);
		if (newCheckInsCount == 0) {

			notifBadge.setVisibility(View.GONE);
		} else {

			notifBadge.setText(String.valueOf(newCheckInsCount));
			notifBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true hides the game status text, false shows it.
	 */
	private void doGameHeaderProgress(boolean doProgress) {

		if (doProgress) {

			gameStatusView.setVisibility(View.GONE);
		} else {

			gameStatusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Off topic streams the header is hidden. On a topic stream the current game for the stream
	 * topic's id is read from the scoreboard, which must already be added to supply events;
	 * otherwise the header is left unchanged.
	 */
	private void getHeaderEvent() {

		if (!pages.isTopicStream()) {

			eventLayout.setVisibility(View.GONE);
		} else {

			EventsListFragment eventListFragment = pages.getScoreboard();
			if (eventListFragment != null
					&& eventListFragment.isAdded()
					&& pages.getTeamPage().getStreamTopic() != null) {

				setEvent(eventListFragment.getCurrentGameForTopic(pages.getTeamPage().getStreamTopic().getId()));
				updateEventView();
			}
		}
	}

	/**
	 * Draws the header for event: a two-team matchup when it has at least two resources, otherwise
	 * a single-topic layout. Without an event, or off a topic stream, the header is hidden.
	 */
	private void updateEventView() {

		if (event != null && pages.getTeamPage().isTopicStream()) {

			RelativeLayout teamEvent = (RelativeLayout) findViewById(R.id.team_event_layout);

			RelativeLayout nonteamEvent = (RelativeLayout) findViewById(R.id.nonteam_event_layout);

			// LayoutTransition.enableTransitionType needs API 16; older devices keep the default
			// transition.
			if (Build.VERSION.SDK_INT >= 16) {
				LayoutTransition transition = eventLayout.getLayoutTransition();
				transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
			}

			if (event.getResources() != null && event.getResources().size() > 1) {

				TextView name1 = (TextView) findViewById(R.id.team1_score_layout_name);
				ImageView pic1 = (ImageView) findViewById(R.id.pic1);
				TextView rank1 = (TextView) findViewById(R.id.rank1);

				TextView name2 = (TextView) findViewById(R.id.team2_score_layout_name);
				ImageView pic2 = (ImageView) findViewById(R.id.pic2);
				TextView rank2 = (TextView) findViewById(R.id.rank2);

				TextView score1 = (TextView) findViewById(R.id.team1_score);
				TextView score2 = (TextView) findViewById(R.id.team2_score);
				TextView gameStatusView = (TextView) findViewById(R.id.game_status);

				// Resource 0 is drawn on the away side and 1 on the home side by default. When
				// resource 0 is home and SYUtils.isReversed is false, the sides swap so 0 is drawn
				// as home; in every other case the defaults stand.
				int away_team_index = 0;
				int home_team_index = 1;
				if (event.getResources().get(0).isIs_home()) {

					if (SYUtils.isReversed(event)) {

						home_team_index = 1;
						away_team_index = 0;
					} else {

						home_team_index = 0;
						away_team_index = 1;
					}
				}

				String statusText = EventHelpers.getLocaleEventStatus(event, this, true, false);
				// A non-empty stage replaces the status text when the event asks for its stage to
				// be displayed.
				if (event.shouldDisplayStage() && event.getStage() != null && !event.getStage().equals("")) {

					statusText = event.getStage();
				}

				gameStatusView.setText(statusText);
				try {

					name1.setText(event.getResources().get(away_team_index).getShort_name().toUpperCase());
				} catch (Exception e) {

					e.printStackTrace();
				}

				String tmpRank = event.getResources().get(away_team_index).getRank();
				// An empty rank or "0" leaves the rank blank; "12" shows as 12.
				if (tmpRank != null && tmpRank.length() > 0 && !tmpRank.equals("0")) {
					rank1.setText(tmpRank);
				} else {
					rank1.setText("");
				}

				try {

					name2.setText(event.getResources().get(home_team_index).getShort_name().toUpperCase());
				} catch (Exception e) {

					e.printStackTrace();
				}

				tmpRank = event.getResources().get(home_team_index).getRank();
				if (tmpRank != null && tmpRank.length() > 0 && !tmpRank.equals("0")) {
					rank2.setText(tmpRank);
				} else {
					rank2.setText("");
				}

				int color1 = SYDataUtils.colorFromRgb(event.getResources().get(away_team_index).getRgb_value());
				int color2 = SYDataUtils.colorFromRgb(event.getResources().get(home_team_index).getRgb_value());
				// Scores are shown only in the in-game, post-game and final states; every other
				// state shows "-" for both teams.
				if (!Event.GAMESTATE_INGAME.equals(event.getState())
						&& !Event.GAMESTATE_POSTGAME.equals(event.getState())
						&& !Event.GAMESTATE_FINAL.equals(event.getState())) {

					score1.setText("-");
					score2.setText("-");
				} else {

					score1.setText(event.getResources().get(away_team_index).getScore() + "");
					score2.setText(event.getResources().get(home_team_index).getScore() + "");
				}

				Picasso.with(this)
						.load(event.getResources().get(away_team_index).getImage_url(Team.IMAGE_SIZE_120))
						.transform(new CircleTransform(color1))
						.into(pic1);
				pic1.setOnTouchListener(new SYUIUtils.ImageTouchListener());
				// The tag holds the resource index that doTeamNav(View) reads to switch the stream
				// to that team.
				pic1.setTag(new Integer(away_team_index));

				Picasso.with(this)
						.load(event.getResources().get(home_team_index).getImage_url(Team.IMAGE_SIZE_120))
						.transform(new CircleTransform(color2))
						.into(pic2);
				pic2.setOnTouchListener(new SYUIUtils.ImageTouchListener());
				pic2.setTag(new Integer(home_team_index));

				nonteamEvent.setVisibility(View.GONE);
				teamEvent.setVisibility(View.VISIBLE);
				eventLayout.setVisibility(View.VISIBLE);
			} else {

				Team topic;
				// A single-resource event uses that resource; otherwise the event's topic supplies
				// name and colour.
				if (event.getResources() != null && event.getResources().size() == 1) {

					topic = event.getResources().get(0);
				} else {

					topic = event.getTopic();
				}

				// Colour falls back to the stream topic's colour when the topic has no RGB value,
				// and to 0 when there is no stream topic either.
				int color = 0;
				if (topic.getRgb_value() == null) {
					if (pages.getTeamPage().getStreamTopic() != null) {

						color = SYDataUtils.colorFromSYItem(pages.getTeamPage().getStreamTopic(), 3);
					}
				} else {

					color = SYDataUtils.colorFromSYItem(topic, 3);
				}

				ImageView eventPicture = (ImageView) findViewById(R.id.nonteam_pic);
				Picasso.with(this)
						.load(event.getTopic().getImage_url(Team.IMAGE_SIZE_120))
						.transform(new CircleTransform(color))
						.into(eventPicture);

				TextView eventName = (TextView) findViewById(R.id.nonteam_event_name);
				TextView eventSubtext = (TextView) findViewById(R.id.nonteam_event_subtext);
				eventName.setText(topic.getName());
				eventSubtext.setText(event.getVenue());
				teamEvent.setVisibility(View.GONE);
				nonteamEvent.setVisibility(View.VISIBLE);
				eventLayout.setVisibility(View.VISIBLE);
			}

			// Rebuilds the check-in and listen buttons for whichever layout was shown.
			populateMatchupSocialScroll();
		} else {

			eventLayout.setVisibility(View.GONE);
		}
	}

	private void promptCheckInYapp() {

		promptCheckInYapp(event);
	}

	/**
	 * Reads resources 0 and 1, so the event must have at least two.
	 */
	private void promptCheckInYapp(Event e) {
		Dialogs.createYappTeamPicker(this, "Now Yapp the Game!", e.getResources().get(0), e.getResources().get(1)).show();
	}

	/**
	 * Requires a non-null event and checkInBtn; callers outside updateEventView catch the
	 * NullPointerException otherwise.
	 */
	private void populateMatchupSocialScroll() {

		/* If we checked in elsewhere, update the event */
		User theUser = UserState.getUser(this);
		if(theUser != null){
			// If the user is recorded as checked in locally, in the event's check-in list, or by
			// its flag, the user's id is added to the event's check-ins.
			if (CheckIns.contains(this, event.getId()) || event.getCheckins().contains(theUser.getId()) || event.isChecked_in()) {
				event.addCheckin(theUser.getId());
			}
		}

		User currentUser = UserState.getUser(this);

		checkInBtn.setVisibility(View.VISIBLE);
		Button nonTeamCheckInBtn = (Button) findViewById(R.id.nonTeamCheckInBtn);
		nonTeamCheckInBtn.setVisibility(View.VISIBLE);
		ImageButton nonTeamEventListenBtn = (ImageButton) findViewById(R.id.non_team_event_listen_btn);
		// Check-in buttons are replaced by the listen buttons when the user is already checked in,
		// signed out, or the event disallows check-in.
		if (event.isChecked_in() || currentUser == null || !event.isCan_checkin() || CheckIns.contains(this, event.getId())) {
			//User is not allowed to check in
			//or User is already checked in
			checkInBtn.setVisibility(View.GONE);
			nonTeamCheckInBtn.setVisibility(View.GONE);
			checkInBtn.setOnClickListener(null);
			nonTeamCheckInBtn.setOnClickListener(null);

			/* Replace the Check in button with the EventListen button */
			eventListenBtn.setVisibility(View.VISIBLE);
			nonTeamEventListenBtn.setVisibility(View.VISIBLE);
			EventListen listen = EventListens.get(event.getId());
			eventListenBtn.setSelected(listen != null && listen.isOpt_in());
			nonTeamEventListenBtn.setSelected(listen != null && listen.isOpt_in());
			View.OnClickListener refreshEventListenOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), InGameNotificationActivity.class);
					intent.putExtra("sy_event", event);
					getContext().startActivity(intent);
				}
			};
			eventListenBtn.setOnClickListener(refreshEventListenOnClickListener);
			nonTeamEventListenBtn.setOnClickListener(refreshEventListenOnClickListener);

			SharedPreferences prefs = Preferences.getSharedPreferences(this);
			// The in-game notifications tip is shown once; the preference is set right after
			// showing it.
			if (!prefs.getBoolean("event_notifications_tip_shown", false)) {
				View titleView = getLayoutInflater().inflate(R.layout.alertdialog_icon_title, null);
				new AlertDialog.Builder(this)
						.setCustomTitle(titleView)
						.setMessage(R.string.in_game_notifications_popup)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				prefs.edit().putBoolean("event_notifications_tip_shown", true).apply();
			}
		} else {

			// Otherwise both check-in buttons open CheckInActivity and the listen buttons are
			// hidden.
			checkInBtn.setVisibility(View.VISIBLE);
			checkInBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					doCheckIn();
				}
			});
			nonTeamCheckInBtn.setVisibility(View.VISIBLE);
			nonTeamCheckInBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					doCheckIn();
				}
			});

			/* Replace the EventListen button with the Check in button */
			eventListenBtn.setVisibility(View.GONE);
			nonTeamEventListenBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The result returns through the CHECKIN_ACTIVITY_REQUEST_CODE branch; without a stream topic
	 * the topicId extra is simply omitted.
	 */
	public void doCheckIn() {

		//event is guaranteed to be not null, because the button is visible.
		Intent i = new Intent(this, CheckInActivity.class);
		i.putExtra("sy_event", event);
		try {

			i.putExtra("topicId", pages.getTeamPage().getStreamTopic().getId());
		} catch (NullPointerException nptr) {

			/* pass on the event as a last ditch effort to salvage a checkin */
		}
		startActivityForResult(i, CHECKIN_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Maps URL path segments to a page or stream. Segments ["_redirect", "event", "E1"] become
	 * ["event", "E1"] and resolve event E1. "checkins" and "alerts" jump to pages 2 and 4. Any
	 * other path with two or more segments uses its last segment as a friendly id; a single
	 * unknown segment does nothing.
	 */
	private void navigateToPermalink(List<String> pathSegments) {
		LogUtils.i(TAG, "Navigating to permalink");
		if (pathSegments != null && pathSegments.size() > 0) {
			if ("_redirect".equals(pathSegments.get(0))) {
				// Cut the redirect subfolders off - they will count as a folder below if we keep them
				pathSegments = new ArrayList<>(pathSegments);
				pathSegments.remove(0);
				if (pathSegments.size() == 0) {
					// Just $WEB_URL/_redirect -- no content to handle
					return;
				}
			}

			LogUtils.i(TAG, "Navigating to permalink: " + StringUtils.join(pathSegments, '/'));
			if (pathSegments.get(0).equals("checkins")) {
				pages.changeTo(Pages.CHECK_INS_TAB);
			} else if (pathSegments.get(0).equals("alerts")) {
				pages.changeTo(Pages.NOTIFICATIONS_TAB);
			} else if (pathSegments.size() >= 2) {
				if (pathSegments.get(0).equals("event")) {
					String eventId = pathSegments.get(1);

					if (eventId != null) {
						// No topic mapping fetches the event from the API; one topic navigates
						// straight to it; two or more show a picker for the first two; an empty
						// list does nothing.
						List<Team> topics = pages.getScoreboard() == null ? null : pages.getScoreboard().getTopicForEventId(eventId);

						if (topics == null) {
							fetchStreamDataFromEventId(eventId);
						} else if (topics.size() > 0) {
							if (topics.size() == 1) {
								Team newItem = topics.get(0);
								if (newItem == null) {
									// Something is wrong here... call web for help
									fetchStreamDataFromEventId(eventId);
								} else {
									navigateToStream(newItem);
								}
							} else {
								Dialogs.createTeamPicker(MainActivity.this, topics.get(0), topics.get(1)).show();
							}
						}
					}
				} else {
					final String id = pathSegments.get(pathSegments.size() - 1);
					// With the hierarchy loaded the id is resolved immediately; otherwise a
					// loading dialog waits for fetchHierarchy's success callback.
					if (SYState.hierarchyIsLoaded()) {

						navigateToStream(SYState.getSYItemByFriendlyId(id));
					} else {

						final Dialog dialog = SYUIUtils.newLoadingDialog(this, getString(R.string.getting_stream_info));
						dialog.show();
						hierarchyLoadingDialog = dialog;
						LogUtils.i(TAG, "hierarchy not ready! setting listener...");
						hierarchyLoadedListener = new OnFinishedCallback() {

							@Override
							public void onFinished() {

								dialog.dismiss();
								navigateToStream(SYState.getSYItemByFriendlyId(id));
							}
						};
					}
				}
			}
		}
	}

	/**
	 * Applies the launching intent during onCreate. Unlike preHandleNewIntent, it sets the stream
	 * topic directly without switching page. A check_in extra switches to page 2 and still
	 * continues with the sy_item and sy_eventId extras.
	 */
	private void initializeStreamFromIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			navigateToPermalink(intent.getData().getPathSegments());
		} else if (extras != null) {

			if (extras.containsKey(SYAppEvent.SYAPPEVENT)) {

				SYAppEvent ev = (SYAppEvent) extras.get(SYAppEvent.SYAPPEVENT);
				if (ev != null) {
					onEventReceived(ev);
				}
				return;
			}

			if (extras.containsKey("check_in")) {
				pages.changeTo(Pages.CHECK_INS_TAB);
			}

			Team item = (Team) extras.getSerializable("sy_item");
			boolean followingOnlyStream = extras.getBoolean("following_only", false);
			String eventId = extras.getString("sy_eventId");

			// The event id "all_fans" switches to the global stream through
			// updateView(ALL_FANS_META_STREAM).
			if ("all_fans".equals(eventId)) {
				updateView(StreamConstants.ALL_FANS_META_STREAM);
				return;
			}

			if (eventId != null) {

				List<Team> topics = null;
				if (pages.getScoreboard() != null) {

					topics = pages.getScoreboard().getTopicForEventId(eventId);
				}
				// Resolution mirrors navigateToPermalink: no mapping fetches the event, one topic
				// becomes the item, and two or more show a picker and stop.
				if (topics == null) {

					fetchStreamDataFromEventId(eventId);
				} else if (topics.size() > 0) {
					if (topics.size() == 1) {
						item = topics.get(0);
						if (item == null) {
							// Something is wrong here... call web for help
							fetchStreamDataFromEventId(eventId);
						}
					} else {
						Dialogs.createTeamPicker(this, topics.get(0), topics.get(1)).show();
						return;
					}
				}
			}

			if (item != null) {
				LogUtils.i(TAG, "YO we're setting stream!!");
				pages.getTeamPage().setStreamTopic(item, followingOnlyStream);
			}

			// The header is rebuilt whenever a topic or the global stream is set, including one
			// restored in the Pages constructor.
			if (pages.getTeamPage().getStreamTopic() != null || pages.getTeamPage().isGlobal()) {

				pages.getTeamPage().setHeader();
			}
		}
	}

	public void navigateToStream(Team newItem) {

		doScoreboardTeamNav(newItem);
	}

	/**
	 * Shows a loading dialog while the event is fetched. A result with fewer than two resources
	 * streams the event topic if it is a stream, else the stream that SYState maps a single
	 * resource to, else nothing. The result is then applied through handleNewIntent with the last
	 * intent's following-only flag; several resources show a team picker.
	 */
	private void fetchStreamDataFromEventId(String eventId) {

		loadingMissingDataDialog = SYUIUtils.newLoadingDialog(this, getString(R.string.getting_event));
		loadingMissingDataDialog.show();
		RestClient.getApiService().getEvent(UserState.getAccessToken(), eventId, new retrofit.Callback<Event>() {

			@Override
			public void success(Event result, Response response) {

				if (loadingMissingDataDialog != null && loadingMissingDataDialog.isShowing()) {
					loadingMissingDataDialog.dismiss();
				}
				List<Team> resources = result.getResources();
				if (resources == null || resources.size() < 2) {

					if (result.getTopic().isIs_stream()) {

						pages.getTeamPage().setStreamTopic(result.getTopic(), newIntentFollowingOnly);
					} else if (resources != null && resources.size() == 1) {

						pages.getTeamPage().setStreamTopic(SYState.getStreamByTopic(resources.get(0)), newIntentFollowingOnly);
					} else {
						return;
					}

					newIntentItem = pages.getTeamPage().getStreamTopic();
					handleNewIntent();
				} else {
					Dialogs.createTeamPicker(MainActivity.this, resources.get(0), resources.get(1)).show();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (loadingMissingDataDialog != null && loadingMissingDataDialog.isShowing()) {
					loadingMissingDataDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Mirrors the event into the topic stream fragment; before pages exists the
	 * NullPointerException is swallowed and only the field changes.
	 */
	private void setEvent(Event event) {

		this.event = event;
		try {

			StreamModule module = pages.getTopicPage();
			if (module != null && module instanceof TopicStreamFragment) {

				((TopicStreamFragment) module).setEvent(event);
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Stream topic and following-only flag from the latest new intent; consumed and cleared by
	 * handleNewIntent, or by onPostResume if handleNewIntent could not finish.
	 */
	private Team newIntentItem;
	private boolean newIntentFollowingOnly;

	/**
	 * Clears the header event, stores the intent's item and flag, and resolves an event id to a
	 * topic. Only a single resolved topic replaces newIntentItem and continues synchronously;
	 * several topics return after showing a team picker, and other outcomes return after starting
	 * one API fetch whose success callback finishes through handleNewIntent.
	 */
	private void preHandleNewIntent(Bundle extras) {

		setEvent(null);
		eventLayout.setVisibility(View.GONE);

		String eventId = null;
		if (extras != null) {

			newIntentItem = (Team) extras.getSerializable("sy_item");
			newIntentFollowingOnly = extras.getBoolean("following_only", false);
			eventId = extras.getString("sy_eventId");
		}

		if (eventId != null) {
			if ("all_fans".equals(eventId)) {
				updateView(StreamConstants.ALL_FANS_META_STREAM);
				return;
			} else {
				List<Team> topics = pages.getScoreboard() == null ? null : pages.getScoreboard().getTopicForEventId(eventId);
				Team item = null;
				if (topics == null) {
					fetchStreamDataFromEventId(eventId);
					return;
				} else if (topics.size() > 0) {
					if (topics.size() == 1) {
						item = topics.get(0);
						if (item == null) {
							// Something is wrong here... call web for help?
							fetchStreamDataFromEventId(eventId);
							return;
						}
					} else {
						Dialogs.createTeamPicker(this, topics.get(0), topics.get(1)).show();
						return;
					}
				}
				if (item == null) {
					fetchStreamDataFromEventId(eventId);
					return;
				}
				newIntentItem = item;
			}
		}
		handleNewIntent();
	}

	/**
	 * Sets the pending topic, rebuilds the header and switches to the stream. If updateView throws
	 * IllegalStateException, newIntentItem stays set and onPostResume applies it later.
	 */
	private void handleNewIntent() {

		if (newIntentItem != null) {

			pages.getTeamPage().setStreamTopic(newIntentItem, newIntentFollowingOnly);
			pages.getTeamPage().setHeader();
			setEvent(null);
			eventLayout.setVisibility(View.GONE);

			try {
				updateView(StreamConstants.TOPIC_META_STREAM, newIntentItem, newIntentFollowingOnly, false);
				newIntentItem = null;
				newIntentFollowingOnly = false;
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Passes init as true so the first view setup does not switch pages.
	 */
	private void initializeView() {

		updateView(pages.getTeamPage().isGlobal(), pages.getTeamPage().getStreamTopic(), false, true);
	}

	public void updateView(int metaStream) {

		updateView(metaStream, null, false);
	}

	public void updateView(int metaStream, Team newItem, boolean followingOnlyStream) {

		updateView(metaStream, newItem, followingOnlyStream, false);
	}

	/**
	 * Meta stream 5 selects the global stream; any other value, such as 0, selects a topic stream.
	 */
	public void updateView(int metaStream, Team newItem, boolean followingOnlyStream, boolean init) {

		updateView(metaStream == StreamConstants.ALL_FANS_META_STREAM, newItem, followingOnlyStream, init);
	}

	/**
	 * Adds the outgoing stream topic to Recents before markState replaces it, then retitles the
	 * bar and loads the header event only when a new topic item is given. Unless init is set, it
	 * then switches the pager through changeToUpdate(Pages.TOPIC_STREAM_TAB).
	 */
	private void updateView(boolean isGlobal, Team newItem, boolean followingOnlyStream, boolean init) {

		if (pages.getTeamPage().getStreamTopic() != null) {

			Recents.addRecent(this, pages.getTeamPage().getStreamTopic());
		}

		pages.getTeamPage().markState(isGlobal, newItem, followingOnlyStream);
		updateStreamPage();
		if (isGlobal) {
			LogUtils.i(TAG, "dawg switching to global stream");
			setEvent(null);
		} else {

			LogUtils.i(TAG, "dawg switching to topic stream");
			if (newItem != null) {

				LogUtils.i(TAG, "GET HEADER EVENT!!!!!");
				getHeaderEvent();
			}
		}

		if (!init) {

			pages.changeToUpdate(Pages.TOPIC_STREAM_TAB);
		}

		invalidateOptionsMenu();
	}

	/**
	 * Reads the team index from the tapped header picture's tag, falling back to 0 when the tag is
	 * missing or not an Integer.
	 */
	public void doTeamNav(View v) {

		int index = 0;
		try {

			index = ((Integer) v.getTag()).intValue();
		} catch (Exception e) {

			LogUtils.e(TAG, "Exception while retrieving teamIndex from v.tag(), Exception:" + e.getMessage());
			// nothing, leave teamIndex at default of 0
		}

		if (event != null && event.getResources() != null) {

			pages.getTeamPage().setStreamTopic(event.getResources().get(index), false);
			doTeamNav();
		}
	}

	/**
	 * Rebuilds the header and reapplies the team page's current topic, global and following-only
	 * state.
	 */
	public void doTeamNav() {

		pages.getTeamPage().setHeader();
		updateView(pages.getTeamPage().isGlobal(), pages.getTeamPage().getStreamTopic(), pages.getTeamPage().isFollowingOnly(), false);
	}

	public void doScoreboardTeamNav(View v) {

		doScoreboardTeamNav((Team) v.getTag());
	}

	/**
	 * Synthesizes a REORDER_TO_FRONT intent carrying sy_item and routes it through onNewIntent,
	 * which goes through preHandleNewIntent since only sy_item is set. The header row is then
	 * shown; a null item does nothing.
	 */
	public void doScoreboardTeamNav(Team item) {

		if (item != null) {

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("sy_item", item);
			onNewIntent(intent);
			commonSwitchStream(true);
		}
	}
}
