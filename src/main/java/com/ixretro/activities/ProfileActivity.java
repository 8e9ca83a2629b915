/*
 * Shows one user's profile: a header with the user's names, bio, avatar, a cycling venue
 * background and favourite team icons, above four paged lists (followers, following, yapps,
 * checkins) tied to a tab strip. onCreate finds the user from the intent's User extra, a deep link
 * path, a username-only user or a bare "user_id" extra, and starts background loads when full data
 * is missing. The user and moderation requests run in parallel, and finishedLoadingProfile, which
 * runs setupView again, is called only by whichever callback finishes second, as tracked by
 * userLoaded and moderationLoaded. Follow and unfollow actions update the button and counts
 * locally and keep a pending offset in adjustedFollowerCount, so a follow made before the load
 * finishes is folded into the loaded count. The static EventArrayAdapter.showFriendsCheckins flag
 * is cleared while this screen is in front and set back on pause and destroy.
 */
package com.ixretro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.ActivitySkin;
import com.ixretro.MainActivity;
import com.ixretro.adapters.EventArrayAdapter;
import com.ixretro.adapters.SpinnerMenuAdapter;
import com.ixretro.adapters.UserFragmentCollectionPagerAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.SYModeration;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.controls.YappActionBar;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.fragments.ProfileFragment;
import com.ixretro.fragments.SYBaseListFragment;
import com.ixretro.fragments.UserCheckinsFragment;
import com.ixretro.fragments.UsersListFragment;
import com.ixretro.fragments.YappsProfileFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.helpers.TeamActions;
import com.ixretro.helpers.UserActions;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends SYBaseActivity {
	
	/**
	 * Tag passed to LogUtils when the intent carries no usable user.
	 */
	private final String TAG = ProfileActivity.class.getSimpleName();

	/**
	 * LANDING_PAGE has the same value as YAPPS_PAGE. The page indices must match the order in
	 * which setupView adds fragments to mViewPager (followers, following, yapps, checkins),
	 * because switchView and the tab strip both index by them.
	 */
	public static final int LANDING_PAGE			= 2;
	public static final int FOLLOWERS_PAGE 			= 0;
	public static final int FOLLOWING_PAGE 			= 1;
	public static final int YAPPS_PAGE 				= 2;
	public static final int CHECKINS_PAGE 			= 3;
	/**
	 * Request codes that onActivityResult uses to tell which started activity has returned.
	 */
	public static final int CHECKIN_ACTIVITY_REQUEST_CODE 	= 300;
	public static final int EMBIGGEN_AVATAR_REQUEST = 301;
	
	public static final int YAPPS_PER_PAGE = 20;

	private ImageView headerBg;
	private ImageButton followBtn;
	private ImageButton moreBtn;
	private ImageButton editBtn;
	/**
	 * Count and label views inside the custom tab headers; they stay null until setupView's user
	 * branch assigns them, which is why selectTabTextColor skips null views.
	 */
	TextView followerCount;
	TextView followingCount;
	TextView yapps_count;
	TextView checkins_count;
	TextView friended_txt;
	TextView friend_txt;
	TextView yapps_txt;
	TextView checkins_txt;
	RelativeLayout followers;
	RelativeLayout following;
	RelativeLayout yappsTab;
	RelativeLayout checkinsTab;
	TabLayout profileTabs;
	
	/**
	 * Page fragments, rebuilt on every setupView run; yappsList is also reached from the delete
	 * receiver, onBackPressed and onActivityResult.
	 */
	UserCheckinsFragment checkinsList;
	UsersListFragment followingList;
	UsersListFragment followersList;
	YappsProfileFragment yappsList;
	private RelativeLayout loadingLayout;
	private Spinner moreActions;
	private View viewableProfileView;
	private View privateProfileView;
	private HorizontalScrollView teamIconsScrollView;
	private LinearLayout teamIconsLayout;

	private User user;
	/**
	 * Read from the "auto_follow" extra; when true, setupView starts a follow request as soon as
	 * it runs.
	 */
	private boolean autoFollow;
	/**
	 * True when the intent's User object was shown at once; loadFailed then only shows a toast
	 * instead of closing the screen.
	 */
	private boolean hasPartialUser;
	/**
	 * True when this profile's id equals the id of the signed-in user held by UserState; it is
	 * recomputed when the loaded user arrives.
	 */
	private boolean isCurrentUser;
	private UserActions ua;
	private TeamActions ta;

	private ViewPager mViewPager;
	private ViewPager mHeaderViewPager;
	/**
	 * Page to open first, taken from the "profileTab" extra; -1 means none given, and setupView
	 * then opens YAPPS_PAGE.
	 */
	private int selTab;
	/**
	 * Cursor into venueImageUrls that reanimateHeader advances on each call and wraps back to 0 at
	 * the list size.
	 */
	private int venueImageIndex;
	private List<String> venueImageUrls;
	/**
	 * Follows minus unfollows made here that are not yet in user's follower count.
	 * UserRequestListener adds it to the loaded count and resets it; e.g. one follow before the
	 * load, loaded count 10, gives a stored count of 11 and an offset of 0.
	 */
	private int adjustedFollowerCount = 0;
	/**
	 * Sum of every updateMyFollowingCount adjustment; it is never reset, so the shown following
	 * count is the user's count plus this total.
	 */
	private int adjustedFollowingCount = 0;
	private boolean isFriend;
	/**
	 * Starts true; loadUser clears it because it requests moderations itself, while username
	 * lookups leave it set so UserRequestListener can request moderations once the id is known.
	 */
	private boolean moderationNeedsToFire = true;
	/**
	 * Join flags for the two parallel requests: each callback sets its own flag and calls
	 * finishedLoadingProfile only if the other flag is already set.
	 */
	private boolean moderationLoaded = false;
	private boolean userLoaded = false;

	/**
	 * Built once with the default locale at class load, so counts get that locale's grouping, e.g.
	 * 12345 shown as "12,345" in an English locale.
	 */
	private static final NumberFormat NUMBER_FORMATTER = NumberFormat.getNumberInstance(Locale.getDefault());

	/**
	 * Registered in onCreate for the local "com.ixretro.v2.DeleteYappIntent" broadcast and
	 * unregistered in onDestroy; it removes the Yapp carried in the "sy_activity" extra from the
	 * yapps page.
	 */
	BroadcastReceiver deleteYappReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getExtras() != null) {
				yappsList.doDeleteYapp((Yapp) intent.getSerializableExtra("sy_activity"));
			}
		}
	};

	/**
	 * Keeps the pager, floating button and tab colours in step with one page index. When called
	 * from onPageSelected the pager is already on viewIndex, so only the visuals change. Any
	 * exception, such as a missing floating button view, is printed and swallowed.
	 */
	public void switchView(int viewIndex) {
		try {
			if (mViewPager != null && mViewPager.getCurrentItem() != viewIndex) {
				mViewPager.setCurrentItem(viewIndex);
			}

			Resources res = this.getResources();

			// The floating button shows only on another user's yapps page; on your own profile or
			// any other page it is hidden.
			findViewById(R.id.floating_button).setVisibility(isCurrentUser || viewIndex != YAPPS_PAGE ? View.GONE : View.VISIBLE);

			// Every tab is recoloured on each call, so exactly the tab matching viewIndex turns
			// white and the rest get the unselected colour.
			selectTab(res, FOLLOWING_PAGE, viewIndex == FOLLOWING_PAGE);

			selectTab(res, FOLLOWERS_PAGE, viewIndex == FOLLOWERS_PAGE);

			selectTab(res, YAPPS_PAGE, viewIndex == YAPPS_PAGE);

			selectTab(res, CHECKINS_PAGE, viewIndex == CHECKINS_PAGE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a page index to its count and label views; an index outside the four pages changes
	 * nothing.
	 */
	private void selectTab(Resources res, int index, boolean selected) {
		switch (index) {
			case FOLLOWERS_PAGE:
				selectTabTextColor(res, followerCount, selected);
				selectTabTextColor(res, friended_txt, selected);
				break;

			case FOLLOWING_PAGE:
				selectTabTextColor(res, followingCount, selected);
				selectTabTextColor(res, friend_txt, selected);
				break;

			case YAPPS_PAGE:
				selectTabTextColor(res, yapps_count, selected);
				selectTabTextColor(res, yapps_txt, selected);
				break;

			case CHECKINS_PAGE:
				selectTabTextColor(res, checkins_count, selected);
				selectTabTextColor(res, checkins_txt, selected);
				break;
		}
	}

	/**
	 * Null views are skipped: white marks the selected tab, and profile_tab_text_unselected marks
	 * the others.
	 */
	private void selectTabTextColor(Resources res, TextView txtView, boolean selected) {
		if (txtView != null) {
			if (selected) {
				txtView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			}
			else {
				txtView.setTextColor(ContextCompat.getColor(this, R.color.profile_tab_text_unselected));
			}
		}
	}

	/**
	 * Builds the screen from intent extras and decides between showing the user at once and
	 * loading it first. The receiver is registered before any load starts, so deletes that arrive
	 * during loading are still delivered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		ActivitySkin.defaultSystemBarTint(this);
		final ActionBar ab = getSupportActionBar();
	    if (ab != null) {
	    	ab.setTitle("Profile");
	    	ab.setDisplayHomeAsUpEnabled(true);
	    }
	    
		try {
			// A missing extras bundle throws here; it is caught and user stays null, so the later
			// branches fall back to the "user_id" extra.
			user = (User) getIntent().getExtras().getSerializable("user");
			autoFollow = getIntent().getExtras().getBoolean("auto_follow", false);
		} catch (NullPointerException npe) {
			user = null;
			LogUtils.e(TAG, "Programmer error: no SY_USER given!");
		}
		
		Bundle extras = getIntent().getExtras();
		// -1 is the "no tab requested" marker that setupView replaces with YAPPS_PAGE.
		selTab = extras != null ? extras.getInt("profileTab", -1) : -1;

		ua = new UserActions(this);
		ta = new TeamActions(this);

		
	    loadingLayout = (RelativeLayout) findViewById(R.id.loading_overlay);
		headerBg = (ImageView) findViewById(R.id.header_bg);

		viewableProfileView = findViewById(R.id.viewable_profile_content);
		privateProfileView = findViewById(R.id.private_profile_content);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(deleteYappReceiver, new IntentFilter("com.ixretro.v2.DeleteYappIntent"));
		
		Intent intent = getIntent();
		boolean needUsefulUserInfo = false;

		// If this was a deep link, look the user up by the username in the path
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			List<String> pathSegments = intent.getData().getPathSegments();

			// A deep link needs at least two path segments, and the last one is taken as the
			// username; e.g. the path "/x/alice" looks up "alice". The user request alone starts
			// here, and moderations follow once the id is known.
			if (pathSegments != null && pathSegments.size() > 1) {
				needUsefulUserInfo = true;
				loadUserByUsername(pathSegments.get(pathSegments.size() - 1));
			}
		}

		// A mention without a matching id carries a user with only the username: look it up by that
		if (!needUsefulUserInfo && user != null && user.getId() == null && user.getUsername() != null) {
			// Setting the flag keeps the next block from drawing a view with this id-less user.
			needUsefulUserInfo = true;
			loadUserByUsername(user.getUsername());
		}

		if (!needUsefulUserInfo) {
			if (user != null) {
				// Since we have the basic User object, just set it up, and if the user's
				// missing full data, we'll load the user profile under the covers
				isCurrentUser = UserState.getUser(this) != null
						       && UserState.getUser(this).getId().equals(user.getId());
				// The partial user is drawn immediately; when the full user loads,
				// finishedLoadingProfile runs setupView again over the same views.
				setupView();
				hasPartialUser = true;

				// An empty or null favourites list is taken as a sign that the object is only a
				// summary, so the overlay is shown and the full profile is fetched.
				if (user.getFavorites() == null || user.getFavorites().size() == 0) {
					loadingLayout.setVisibility(View.VISIBLE);
					loadUser(user.getId());
				}
			}
			else {
				loadingLayout.setVisibility(View.VISIBLE);
				// With no User object nothing can be drawn yet; hasPartialUser is false, so a
				// failed load closes the screen through a dialog.
				String partialUserId = getIntent().getExtras().getString("user_id");
				hasPartialUser = false;

				isCurrentUser = UserState.getUser(this) != null
						&& UserState.getUser(this).getId().equals(partialUserId);
				loadUser(partialUserId);
			}
		}
		
		// Cleared here and in onResume, and set back to true in onPause and onDestroy, so the flag
		// is false only while this screen is in front.
		EventArrayAdapter.showFriendsCheckins = false;
	}

	/**
	 * An enlarged yapp image takes the first back press and is shrunk; only when none is enlarged
	 * does back leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (yappsList != null && yappsList.isAdded() && yappsList.imageEnlarged()) {
			yappsList.reshrinkImage();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Fills the whole screen from user and can run twice, once with the partial user and once
	 * after the full load, creating new fragments and pager adapters each time. User must be
	 * non-null, since it is dereferenced before the null check further down.
	 */
	private void setupView() {
		if (autoFollow) {
			// Each setupView run with autoFollow set sends a follow request.
			doFollow(null);
		}
		
		// Lookup view for mViewPager and setup its adapter
		mViewPager 			= (ViewPager) findViewById(R.id.pager);
		// The header pager holds a single ProfileFragment, and the main pager holds the four list
		// pages.
		mHeaderViewPager 	= (ViewPager) findViewById(R.id.header_pager);
		
		// Referencing our three buttons on the screen
		followBtn 	= (ImageButton) findViewById(R.id.friend_btn);
		// Only one of the follow, more and edit buttons is shown, depending on isCurrentUser and
		// follow state further down.
		moreBtn 	= (ImageButton) findViewById(R.id.options_btn);
		editBtn 	= (ImageButton) findViewById(R.id.edit_profile_btn);
		
		// The "more" action, offers different "actions" (e.g. mute, report, etc.)
		moreActions = (Spinner) findViewById(R.id.more_spinner);
		// The spinner holds the menu and the button only opens it, so the spinner's listener in
		// initMoreActions carries out the choice.
		moreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//Open spin options
				moreActions.performClick();
			}
		});

		// The profile is hidden only if it is private, is not your own and you don't follow it;
		// e.g. a private account you follow shows its full content.
		boolean privatePageView = user.is_private() && !isCurrentUser && !SYState.isFollowing(this, user.getId());

		viewableProfileView.setVisibility(!privatePageView ? View.VISIBLE : View.GONE);
		mViewPager.setVisibility(!privatePageView ? View.VISIBLE : View.GONE);
		privateProfileView.setVisibility(privatePageView ? View.VISIBLE : View.GONE);
		
		String emptyYappsMessage;
		String emptyFollowingMessage;
		String emptyFollowersMessage;
		int emptyFollowersButton;
		// Your own profile gets first-person empty messages and an invite prompt; another user's
		// gets messages naming them and a friend prompt.
		if(isCurrentUser) {
			emptyYappsMessage = getString(R.string.profile_no_yapps_me);
			emptyFollowingMessage = getString(R.string.profile_no_following_me);
			emptyFollowersMessage = getString(R.string.profile_no_followers_me);
			emptyFollowersButton = UsersListFragment.CTA_INVITE;
		} else {
			emptyYappsMessage = getString(R.string.profile_no_yapps, user.getName());
			emptyFollowingMessage = getString(R.string.profile_no_following, user.getName());
			emptyFollowersMessage = getString(R.string.profile_no_followers, user.getName());
			emptyFollowersButton = UsersListFragment.CTA_FRIEND;
		}
		
		followingList = UsersListFragment.newInstance(UsersListFragment.FOLLOWING_TYPE, user.getId(), emptyFollowingMessage, emptyFollowersButton, true);
		followingList.setPageTitle("FRIENDS");

		followersList = UsersListFragment.newInstance(UsersListFragment.FOLLOWERS_TYPE, user.getId(), emptyFollowersMessage, emptyFollowersButton, true);
		followersList.setPageTitle(getString(R.string.tab_profile_followers));

		checkinsList = new UserCheckinsFragment(user);
		checkinsList.setPageTitle(getString(R.string.tab_profile_games));

		yappsList = YappsProfileFragment.newInstance("user_yapp_stream", null, user.getId(), emptyYappsMessage);
		yappsList.setPageTitle("YAPPS");
		yappsList.setActive(true);
		yappsList.overrideYappsAvatar(user.getAvatar_url());
		
		// Header pages sit in a separate pager from the list pages, so swiping the lists never
		// moves the header.
		List<SYBaseListFragment> headerFragments = new ArrayList<>();
		headerFragments.add(new ProfileFragment(user));
	    mHeaderViewPager.setAdapter(new UserFragmentCollectionPagerAdapter(getSupportFragmentManager(), headerFragments));
		
		// This add order fixes the page indices FOLLOWERS_PAGE 0, FOLLOWING_PAGE 1, YAPPS_PAGE 2
		// and CHECKINS_PAGE 3.
		List<SYBaseListFragment> fragments = new ArrayList<>();
		fragments.add(followersList);
		fragments.add(followingList);
		fragments.add(yappsList);
		fragments.add(checkinsList);

		// If setting the adapter throws IllegalStateException, setupView returns here, leaving the
		// header fields, tabs and more menu unset for this run.
		try {
			mViewPager.setAdapter(new UserFragmentCollectionPagerAdapter(getSupportFragmentManager(), fragments));
			
			// Swipes report the new page to switchView so the tab colours and floating button
			// follow the swipe.
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	
				@Override
				public void onPageSelected(int position) {
					switchView(position);
				}
	
				@Override
				public void onPageScrollStateChanged(int state) { }
			});
		}
		catch (IllegalStateException ise) {
			return;
		}

		TextView username = (TextView) findViewById(R.id.username);
		TextView fullname = (TextView) findViewById(R.id.fullname);
		TextView userbio = (TextView) findViewById(R.id.userbio);
		ImageView verifiedBadge = (ImageView) findViewById(R.id.verified_badge);
		ImageView avatar_pic = (ImageView) findViewById(R.id.avatar_img);
		avatar_pic.setOnTouchListener(new SYUIUtils.ImageTouchListener());

		if (user != null) {
			/* User Names at top of page */
			username.setText("@" + user.getUsername());
			fullname.setText(user.getName());
			/* User bio at top of page */
			userbio.setText(user.getBio());
			
			if (user.isIs_verified()) {
				verifiedBadge.setVisibility(View.VISIBLE);
			} else {
				verifiedBadge.setVisibility(View.GONE);
			}
			
			// The header image is oversized so the drift animation can move it without showing
			// edges; e.g. a 1080x1920 screen gives 1404 wide (1080 × 1.3) and 1129 high (1920 /
			// 1.7, truncated).
			int screenWidth = SYUIUtils.getScreenWidth(this);
	        int screenHeight = SYUIUtils.getScreenHeight(this);
	        
	        headerBg.getLayoutParams().width = new Double(screenWidth * 1.3).intValue();
	        headerBg.getLayoutParams().height = new Double(screenHeight/1.7).intValue();
	        /* Header Photo */
		
			venueImageUrls = new ArrayList<>();
			
			// Only non-empty cover venue URLs are kept. A null favourites list throws on
			// iteration, which is caught and leaves the list empty, so no header image loads.
			try {
				for (Team favTeam : user.getFavorites()) {
					String venueImageUrl = favTeam.getCoverVenue_image_url();
	
					if (venueImageUrl != null && !venueImageUrl.isEmpty()) {
						venueImageUrls.add(venueImageUrl);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Starts the header image cycle; it keeps going by itself through the animation and
			// Picasso callbacks.
			reanimateHeader();
	
			teamIconsScrollView = (HorizontalScrollView) findViewById(R.id.team_icons_scroll);
			teamIconsLayout = (LinearLayout) findViewById(R.id.team_icons_layout);
	
			addTeamIconsToScrollView();
			
			// setupWithViewPager makes one tab per pager page, so tab positions 0 to 3 line up
			// with the fragment order above, and each tab gets its own custom header view.
			profileTabs = (TabLayout) findViewById(R.id.viewable_profile_content);
			profileTabs.setupWithViewPager(mViewPager);
			
			followers = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_headers2, null);
			profileTabs.getTabAt(0).setCustomView(followers);
			
			following = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_headers3, null);
			profileTabs.getTabAt(1).setCustomView(following);
			
			yappsTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_headers4, null);
			profileTabs.getTabAt(2).setCustomView(yappsTab);
			
			checkinsTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_headers5, null);
			profileTabs.getTabAt(3).setCustomView(checkinsTab);
	        
			// Looked up only after the custom views are attached to the tabs, because the
			// activity's findViewById can reach them only once they are in the view hierarchy.
			followerCount = (TextView) findViewById(R.id.friended_count_txt);
	        followingCount = (TextView) findViewById(R.id.friends_count_txt);
			yapps_count = (TextView) findViewById(R.id.yapps_count_txt);
			checkins_count = (TextView) findViewById(R.id.checkins_count_txt);
			
			friended_txt = (TextView) findViewById(R.id.friended_txt);
			friend_txt = (TextView) findViewById(R.id.friends_txt);
			yapps_txt = (TextView) findViewById(R.id.yapps_txt);
			checkins_txt = (TextView) findViewById(R.id.checkins_txt);
			
			followers.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switchView(FOLLOWERS_PAGE);
				}
			});
			
			following.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switchView(FOLLOWING_PAGE);
				}
			});
			
			yappsTab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switchView(YAPPS_PAGE);
				}
			});
			
			checkinsTab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switchView(CHECKINS_PAGE);
				}
			});
	        
	        // Applies the requested starting page, or the yapps page when none was given, and sets
	        // the initial tab colours.
	        switchView(selTab == -1 ? YAPPS_PAGE : selTab);
			followerCount.setText(NUMBER_FORMATTER.format(user.getFollower_count()));
			// Your own following count comes from the UserState copy, which may be fresher than
			// the user passed in.
			followingCount.setText(NUMBER_FORMATTER.format(isCurrentUser ? UserState.getUser(this).getFollowing_count() : user.getFollowing_count()));
	        yapps_count.setText(NUMBER_FORMATTER.format(user.getYapp_count()));
	        checkins_count.setText(NUMBER_FORMATTER.format(user.getCheckin_count()));

			if (user.getAvatar_url() != null) {
				// The avatar is cropped to a circle with a grey ring sized by the 0.07 factor.
				Picasso.with(this).load(user.getAvatar_url())
						.transform(new CircleTransform(getResources().getColor(R.color.avatar_grey_ring), 0.07f))
						.into(avatar_pic);
			}

			// Your own profile shows only the edit button; REORDER_TO_FRONT brings an existing
			// settings screen forward rather than stacking a new one.
			if (isCurrentUser) {
				/* Edit is visible if this is your own profile */
				followBtn.setVisibility(View.GONE);
				moreBtn.setVisibility(View.GONE);
				editBtn.setVisibility(View.VISIBLE);
				editBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final Intent i = new Intent(ProfileActivity.this, SettingsProfileActivity.class);
						
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
					}
				});
	
			} else {
				editBtn.setVisibility(View.GONE);
				
				// isFriend comes from the locally stored follow list, and the more menu is hidden
				// while you follow the user.
				isFriend = SYState.isFollowing(this, user.getId());
				followBtn.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(isFriend ? View.GONE : View.VISIBLE);
				
				// While a request is pending only the pending icon is set and no click listener is
				// attached, so tapping the button does nothing.
				if (SYState.isPending(this, user.getId())) {
					doUserFacingPending();
				}
				else {
					followBtn.setSelected(isFriend);
					followBtn.setOnClickListener(new FriendFollowUnfollow());
				}
				
				// The follow button on the private placeholder asks to follow the private account.
				findViewById(R.id.private_friend_btn).setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						ua.followPrivateAccount(user);
					}
				});
			}
		}
		else {
			Toast.makeText(this, "Sorry, we couldn't get this user's information at the moment.", Toast.LENGTH_LONG).show();
			finish();
		}
		
		/* Menu Bar "More" Actions */
		initMoreActions();
	}
	
	/**
	 * Shows the next venue image and drifts it, forming a loop. Animation end calls this method
	 * again, and a failed image load skips at once to the next URL. With three URLs the index runs
	 * 0, 1, 2, reaches 3, equals the size and resets to 0. With no URLs the URL stays empty,
	 * nothing loads, and the loop stops.
	 */
	private void reanimateHeader() {
		/* ANIMATION for Header Photo  */
		final  Animation floatUp = AnimationUtils.loadAnimation(this, R.anim.profile_image_drift);
		floatUp.setAnimationListener(new AnimationListener() {

			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				reanimateHeader();
			}
		});

		try {
			String venueImageUrl = "";
			
			if (venueImageUrls != null && venueImageUrls.size() > 0) {
				// The index is reset before it is read, so get never sees an index equal to the
				// size.
				if (venueImageUrls.size() > 0 && venueImageIndex == venueImageUrls.size()) {
					venueImageIndex = 0;
				}

				venueImageUrl = venueImageUrls.get(venueImageIndex);
				venueImageIndex++;
			}

			if (venueImageUrl != null && !venueImageUrl.isEmpty()) {
				Picasso.with(this).load(venueImageUrl).into(headerBg, new Callback() {
					@Override
					public void onSuccess() {
						headerBg.setAnimation(floatUp);
						headerBg.animate();
					}

					@Override
					public void onError() {
						reanimateHeader();
					}
				});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears before re-adding, because addTeamIconsToScrollView only appends.
	 */
	private void refreshTeamIcons() {
		teamIconsLayout.removeAllViews();
		addTeamIconsToScrollView();
	}
	
	/**
	 * Appends one icon per favourite team in list order; a null favourites list adds nothing.
	 */
	private void addTeamIconsToScrollView() {
		if (user.getFavorites() != null) {
			// Add each team pick for each favorite
			for (Team topic : user.getFavorites()) {
				teamIconsLayout.addView(getTeamPic(topic));
			}	
		}
	}
	
	/**
	 * Builds one favourite tile: the team logo in a coloured ring, with the sport icon overlaid at
	 * its bottom right, inside a RelativeLayout with 3dp side margins. The logo is dim plus 3dp
	 * wide and dim high, and the container is dim wide and the container dimension high.
	 */
	private View getTeamPic(Team team) {
		ImageView teamPic = new ImageView(this, null);
		int dim = (int) getResources().getDimension(R.dimen.size_thumbnail_smaller);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dim + SYUtils.Dp2Px(this, 3), dim);
		teamPic.setLayoutParams(params);

		// The ring colour comes from the team's rgb value, or falls back to game_on_green when the
		// team has none.
		int color = team.getRgb_value() != null ? SYDataUtils.colorFromRgb(team.getRgb_value()) : ContextCompat.getColor(this, R.color.game_on_green);
		
		Picasso.with(this).load(team.getImage_url(Team.IMAGE_SIZE_120)).transform(new CircleTransform(color)).into(teamPic);
		// The Team is kept in the tag so doTeamNav and doTeamActions can get it back from the
		// tapped view.
		teamPic.setTag(team);
		
		teamPic.setOnTouchListener(new SYUIUtils.ImageTouchListener());
		teamPic.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { doTeamNav(v); }
		});

		// Long-press actions, including removal from favourites, are offered only on your own
		// profile.
		if (isCurrentUser) {
			teamPic.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					doTeamActions(v);
					return true;
				}
			});
		}
		
		// The id lets the sport icon align to the logo's right edge; each tile has its own
		// RelativeLayout, so reusing the id across tiles does not mix up the rules.
		teamPic.setId(R.id.pic1);
		int sizePx = (int) getResources().getDimension(R.dimen.sport_logo);
		ImageView sportIcon = new ImageView(this);
		RelativeLayout.LayoutParams sportIconParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
		sportIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sportIconParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.pic1);
		sportIconParams.rightMargin = SYUIUtils.dipToPx(this, 0);
		sportIcon.setLayoutParams(sportIconParams);
		
		if (team.getSport_icon_url() != null) {
			Picasso.with(this).load(team.getSport_icon_url()).into(sportIcon);
		}
		
		int dimContainer = (int) getResources().getDimension(R.dimen.size_thumbnail_smaller_container);
		LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(dim, dimContainer);
		paramsLayout.leftMargin = SYUtils.Dp2Px(this, 3);
		paramsLayout.rightMargin = SYUtils.Dp2Px(this, 3);
		RelativeLayout picLayout = new RelativeLayout(this);
		picLayout.setLayoutParams(paramsLayout);
		picLayout.addView(teamPic);
		picLayout.addView(sportIcon);
		return picLayout;
	}

	/**
	 * Fills the more menu. Position 0 is a placeholder that does nothing, which absorbs the
	 * selection callback fired when the adapter is set. After each action the selection goes back
	 * to 0, because a Spinner calls onItemSelected only when the selection changes and the same
	 * action could not otherwise be picked twice.
	 */
	private void initMoreActions() {
		List<String> actions = new ArrayList<>();
	    // Captured once when the menu is built, so the label ("Mute" or "Unmute") and the branch
	    // taken in case 1 reflect the blocking state at that moment.
	    final boolean isBlocking = UserBlocking.isBlocking(this, user.getId());
		
	    actions.add("dummy");
	    actions.add((isBlocking ? "Unm" : "M") + "ute this Yapper");
	    actions.add("Report this Yapper");
	    
		//Creating adapter for spinner
		SpinnerMenuAdapter dataAdapter = new SpinnerMenuAdapter(this,
														        android.R.layout.simple_spinner_item,
														        actions);

		// attaching data adapter to spinner
		moreActions.setAdapter(dataAdapter);
		moreActions.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				switch (position) {
				case 0: //dummy
					break;
				case 1: //Mute this Yapper
					if (isBlocking) {
						ua.unmuteUser(user, "Profile", null);
					}
					else {
						ua.muteUser(user, true, "Profile");
					}
					break;
				case 2: //Report this Yapper
					try {
						ua.reportUser(user, true, "Profile", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				
				moreActions.setSelection(0);
			}
			
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/**
	 * Sets the shared static flag back to true whenever this screen leaves the front.
	 */
	@Override
	protected void onPause() {
		EventArrayAdapter.showFriendsCheckins = true; // Undo flag
		super.onPause();
	}

	@Override
	protected void onResume() {
		EventArrayAdapter.showFriendsCheckins = false;
		super.onResume();
	}

	/**
	 * Unregistering here pairs with the registration in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventArrayAdapter.showFriendsCheckins = true;
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteYappReceiver);
	}
	
	/**
	 * Loads the user's moderations under the covers while the user's profile is also
	 * being loaded; the profile is set up once both requests have finished.
	 */
	private void loadUserModeration(String user_id) {
		// Fetches the user's moderations; success and failure both mark the request done, so a
		// failure here never blocks the profile from being set up. At least one moderation pops
		// the moderated dialog, unless the activity is finishing.
		RestClient.getApiService().getUserModerations(
			UserState.getAccessToken(), user_id, new retrofit.Callback<SYModeration[]>() {

				@Override
				public void success(SYModeration[] moderations, Response response) {
					moderationLoaded = true;
					
					if(userLoaded) {
						finishedLoadingProfile();
					}
					
					if (moderations != null && moderations.length > 0 && !ProfileActivity.this.isFinishing()) {
						Dialog d = createModeratedDialog();
						d.show();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					moderationLoaded = true;
					
					if(userLoaded) {
						finishedLoadingProfile();
					}
				}
			});
	}

	/**
	 * Starts the moderation and user requests together; clearing moderationNeedsToFire stops
	 * UserRequestListener from asking for moderations a second time.
	 */
	private void loadUser(String user_id) {
		moderationNeedsToFire = false;
		loadUserModeration(user_id);
		RestClient.getApiService().getUserById(UserState.getAccessToken(), user_id, new UserRequestListener());
    }
	
	/**
	 * Sends only the user request; moderations wait for the id in UserRequestListener because
	 * moderationNeedsToFire is still true.
	 */
	private void loadUserByUsername(String userName) {
		RestClient.getApiService().getUserByUsername(UserState.getAccessToken(), userName, new UserRequestListener());
    }

	/**
	 * Shared callback for lookups by id and by username. A null response sets userLoaded but
	 * changes nothing else, so the overlay stays up.
	 */
	private class UserRequestListener implements retrofit.Callback<User> {
		@Override
		public void success(User respUser, Response response) {
			userLoaded = true;

			if (respUser != null) {
				user = respUser;
				isCurrentUser = UserState.getUser(ProfileActivity.this) != null
						&& UserState.getUser(ProfileActivity.this).getId().equals(user.getId());
				
				// Make sure if we are the current user we update UserState
				if (isCurrentUser) {
					// Keeps the stored signed-in user in step with the fresh copy of your own
					// profile.
					UserState.setUser(ProfileActivity.this, user);
				}

				user.setFollower_count(user.getFollower_count() + adjustedFollowerCount); // apply follows made before the load finished
				adjustedFollowerCount = 0;

				if (moderationLoaded) {
					finishedLoadingProfile();
				}

				// Moderations haven't been requested yet when the user was looked up by username
				if (moderationNeedsToFire) {
					// Sends the moderation request that lookups by username put off until the id
					// was known.
					loadUserModeration(user.getId());
				}
			}
		}

		@Override
		public void failure(RetrofitError error) {
			// The HTTP status lets loadFailed tell a deleted user (404) from other failures.
			int status = RestResponseUtils.getStatusCode(error);
			loadFailed(status);
		}
	}
	
	/**
	 * Redraws with the full user and hides the overlay; an IllegalStateException from setupView
	 * skips hiding the overlay.
	 */
	private void finishedLoadingProfile() {
		try {
			setupView();
			loadingLayout.setVisibility(View.GONE);
		}
		catch (IllegalStateException ise) {
			// Quietly ignore
		}
	}
	
	/**
	 * Only a toast when a partial profile is already shown. Otherwise a dialog, "Deleted User" for
	 * 404 or a general error for the rest, closes the screen when dismissed. Nothing is shown if
	 * the activity is already finishing.
	 */
	private void loadFailed(int errorCode) {
		if (hasPartialUser) {
			Toast.makeText(this, "Failed to load entire profile.", Toast.LENGTH_LONG).show();
		}
		else if (!isFinishing()){
			if (errorCode == 404) {
				AlertDialog alert = SYUIUtils.newMessageDialog(this, "Deleted User",
					"This user no longer exists.", "OK", 0);

				alert.setOnDismissListener(new OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});

				alert.show();
			}
			else {
				AlertDialog alert = SYUIUtils.newMessageDialog(this, "Error",
					"Sorry, couldn't load profile at the moment. Please try again later.", "OK", 0);

				alert.setOnDismissListener(new OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});

				alert.show();
			}
		}
	}
	
	/**
	 * Builds a centred, title-less dialog from dialog_user_moderated that a tap anywhere on its
	 * content dismisses.
	 */
	private Dialog createModeratedDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = getLayoutInflater().inflate(R.layout.dialog_user_moderated, null);
		
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		dialog.setContentView(v);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * Opens the yapp composer with this user mentioned.
	 * 
	 * @param v tapped view
	 */
	public void doYapp(View v) {
		// Opens the composer with this user's username as a mention. The result arrives in
		// onActivityResult under YAPP_WITH_CONFIRMATION, where RESULT_OK shows the "Yapp Sent"
		// popup.
		final Intent intent = new Intent(this, ComposeYappActivity.class);
		intent.putExtra("mention_username", user.getUsername());
		intent.putExtra("yapping_globally", true);
		
		// Wait for the result, so we can give feedback
		startActivityForResult(intent, MainActivity.YAPP_WITH_CONFIRMATION);
	}

	public void openProfile(View v) {
	}
	
	public void doFollow(View v) {
		// Sends the follow with no callback, so the screen's button and counts are not updated
		// from this path.
		ua.followUser(new UserActions.FollowRequest(user));
	}
	
	/**
	 * Adds the adjustment to the running total and shows it only on your own profile; e.g. a
	 * stored count of 5 after adjustments of +1 and +1 shows 7.
	 */
	public void updateMyFollowingCount(int adjustment) {
		adjustedFollowingCount = adjustedFollowingCount + adjustment;
		
		if (isCurrentUser) {
			followingCount.setText(NUMBER_FORMATTER.format(user.getFollowing_count() + adjustedFollowingCount));
		}
	}
	
	public void doFirstFriendFollow() {
		// The outcome callbacks drive the screen: followed updates the counts and the fragments'
		// empty states, while a sent or still-pending request shows the pending icon.
		ua.followUser(new UserActions.FollowRequest(user).setPopToast(true).setOnFollowCallback(new OnFollowCallback() {
			@Override
			public void followed() {
				doUserFacingFollow();
				yappsList.didFirstFollow();
				followingList.didFirstFollow();
				isFriend = true; // Not set in doUserFacingFollow, which is also used elsewhere
			}

			@Override
			public void requestSent() {
				doUserFacingPending();
			}

			@Override
			public void requestPending() {
				doUserFacingPending();
			}

			@Override
			public void failed() {
			}
		}));
	}
	
	public void doUserFacingPending() {
		// Shows the pending icon only; the current click listener and selected state are left as
		// they are.
		followBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pending_friends));
	}

	/**
	 * Raises the local follower offset and adds the signed-in user to the followers list; e.g. a
	 * stored count of 10 with an offset of 1 shows 11. It also records the follow in SYState so
	 * other screens see it.
	 */
	public void doUserFacingFollow() {
		adjustedFollowerCount++;
		
		moreBtn.setVisibility(View.GONE);
		followBtn.setSelected(true);
		followersList.addUser(UserState.getUser(this));

		try {
			followerCount.setText(NUMBER_FORMATTER.format(user.getFollower_count() + adjustedFollowerCount));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		SYState.addUserToFollowing(this, user);
	}
	
	/**
	 * Unlike following, the unfollow request is sent at once and the screen updates without
	 * waiting for a result; the caller flips isFriend.
	 */
	public void doUnFollow() {
		moreBtn.setVisibility(View.VISIBLE);
		adjustedFollowerCount--;
		ua.unfollowUser(user);
		followBtn.setSelected(false);

		try {
			followerCount.setText(NUMBER_FORMATTER.format(user.getFollower_count() + adjustedFollowerCount));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		SYState.removeUserFromFollowing(this, user);
	}
	
	/**
	 * Opens the full-size avatar with a fade. The screen can return RESULT_FRIENDED, which
	 * onActivityResult turns into a follow.
	 */
	public void embiggenPic(View v) {
		Intent i = new Intent(this, ProfileImageActivity.class);
		i.putExtra("user", user);
		startActivityForResult(i, EMBIGGEN_AVATAR_REQUEST);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	public void doProfile(View v) {
		// The tapped view's tag must hold a user id String; a null view or tag opens nothing.
		if (v != null) {
			String uid = (String) v.getTag();
			if (uid != null) {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("user_id", uid);
				startActivity(intent);
			}
		}
	}

	public void doTeamNav(View v) {
		// The view's tag must be a Team, as set in getTeamPic.
		doTeamNav((Team) v.getTag());
	}
	
	private void doTeamNav(Team selectedTeam) {
		// Hands the team to MainActivity in "sy_item" and brings an existing instance forward
		// rather than stacking a new one.
		if (selectedTeam != null) {
			// Jump to stream
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("sy_item", selectedTeam);
			startActivity(intent);
		}
	}

	/**
	 * Long-press chooser titled with the team's short name: choice 0 opens the team's stream, and
	 * choice 1 sends the removal and at once drops the team from the shown icons.
	 */
	public void doTeamActions(View v) {
		final Team selectedTeam = (Team) v.getTag();
		if (selectedTeam != null) {
			String[] choices = { "Go to Stream", "Remove from Favorites" };
			
			DialogInterface.OnClickListener selector = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int choice) {
					switch (choice) {
						case 0:
							doTeamNav(selectedTeam);
							break;

						case 1:
							ta.removeFromFavorites(selectedTeam);
							removeTeamFromProfile(selectedTeam);
							break;
					}
				}
			};
			
			SYUIUtils.newChooserDialog(this, selectedTeam.getShort_name(), choices, selector).show();
		}
	}

	public void doScoreboardTeamNav(View v) {
		// Same navigation as doTeamNav, for views that hold a Team tag in the scoreboard.
		Team selectedTeam = (Team) v.getTag();
		
		if (selectedTeam != null) {
			// Jump to stream
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("sy_item", selectedTeam);
			startActivity(intent);
		}
	}
	
	public void doScoreboardCheckin(Event selectedEvent) {
		// The check-in result comes back under CHECKIN_ACTIVITY_REQUEST_CODE and is passed to the
		// checkins page.
		Intent intent = new Intent(this, CheckInActivity.class);
		intent.putExtra("sy_event", selectedEvent);
		startActivityForResult(intent, CHECKIN_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Removes the team from user's favourites by List.remove, which compares with equals, then
	 * rebuilds every icon.
	 */
	private void removeTeamFromProfile(Team team) {
		List<Team> favs = user.getFavorites();
		favs.remove(team);
		user.setFavorites(favs);
		refreshTeamIcons();
	}
	
	/**
	 * Routes each result by request code: check-ins update the checkins page, a friend action from
	 * the avatar screen starts a follow, a deleted yapp is removed from the yapps page, and a sent
	 * yapp shows a confirmation popup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (CHECKIN_ACTIVITY_REQUEST_CODE == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					String sy_eventId = data.getStringExtra("sy_eventId");
					checkinsList.doCheckIn(sy_eventId);
				}
			} else if (resultCode == CheckInActivity.RESULT_ERROR) {
				Toast.makeText(ProfileActivity.this, "Sorry, we couldn't check you in right now. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
		else if (EMBIGGEN_AVATAR_REQUEST == requestCode) {
			if (resultCode == ProfileImageActivity.RESULT_FRIENDED) {
				ua.followUser(new UserActions.FollowRequest(user).setOnFollowCallback(new OnFollowCallback() {
					@Override public void followed() { doUserFacingFollow(); isFriend = true; }
					@Override public void requestSent() { doUserFacingPending(); }
					@Override public void requestPending() { doUserFacingPending(); }
					@Override public void failed() { }
				}));
			}
		}
		else if (YappActionBar.YAPP_DETAIL_REQUEST == requestCode) {
			if (resultCode == YappActionBar.YAPP_DELETED_RESULT && data != null && data.getExtras() != null) {
				yappsList.doDeleteYapp((Yapp) data.getSerializableExtra("sy_activity"));
			}
		}
		else if (MainActivity.YAPP_WITH_CONFIRMATION == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				SYUIUtils.popImprovingHangouts(this, getLayoutInflater(), R.drawable.bezel_yapp_posted, "Yapp Sent", android.R.color.white);
			}
		}
	}
	
	/**
	 * Click handler for the follow button. A follow sets isFriend only in the success callback of
	 * doFirstFriendFollow, while an unfollow flips it at once.
	 */
	private class FriendFollowUnfollow implements View.OnClickListener {
		@Override public void onClick(View v) {
			if (user != null) {
				if (!isFriend) {
					doFirstFriendFollow();
				}
				else {
					doUnFollow();
					isFriend = !isFriend;
				}
			}
		}
	}
}
