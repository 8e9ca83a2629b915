/*
 * Shows a scrollable list of users fetched from the REST API in one of six modes chosen by a
 * list-type argument: search results, friends or fans checked into an event, a user's followers or
 * following, or blocked users. A factory method packs the mode and options into the arguments,
 * onCreate unpacks them into fields, and onActivityCreated binds the views, builds the adapter and
 * starts the first load. refresh picks the API call for the mode and hands it a
 * UsersRequestListener, whose success callback filters and appends users, decides whether more
 * pages exist and shows either the list or an empty layout. onScroll starts further loads when the
 * last row becomes visible, keyed either by a search offset or by the id of the last user shown.
 * The isLoadingMoreData and bottomedOut flags block repeated or needless requests.
 */
package com.ixretro.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixretro.activities.ProfileActivity;
import com.ixretro.adapters.SYUserArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.User;
import com.ixretro.components.social.AddFriendsActivity;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsersListFragment extends SYBaseListFragment implements AbsListView.OnScrollListener {

  public static final String TAG = UsersListFragment.class.getSimpleName();

  /**
   * List-type codes stored in listType; refresh compares against them to choose the API call, and
   * any other value falls through to the empty layout.
   */
  public static final int SEARCH_TYPE = 1;
  public static final int EVENT_FRIENDS_TYPE = 2;
  public static final int EVENT_FANS_TYPE = 3;
  public static final int FOLLOWING_TYPE = 4;
  public static final int FOLLOWERS_TYPE = 5;
  public static final int BLOCKING_TYPE = 6;
  /**
   * Values compared with activeFilter both when adding users in the success callback and when
   * choosing the empty-state text.
   */
  public static final String FILTER_FRIENDS = "friends_filter";
  public static final String FILTER_FANS = "fans_filter";

  /**
   * Bare factory: sets only the list type and button type 1, so userId, game, query and the
   * call-to-action stay unset.
   */
  public static UsersListFragment newInstance(final @ListType int type) {
    final UsersListFragment fragment = new UsersListFragment();
    final Bundle args = new Bundle();
    args.putInt(BUNDLE_LIST_TYPE, type);
    args.putInt(BUNDLE_BUTTON_TYPE, 1);
    fragment.setArguments(args);
    return fragment;
  }

  public static final int CTA_INVITE = 1;
  public static final int CTA_FRIEND = 2;

  /**
   * Factory for a user's followers or following list. It is the only factory that stores a paging
   * value and the profile-following flag, and the cta code later decides which empty-state button
   * appears.
   */
  public static UsersListFragment newInstance(final @ListType int listType, final String userId, final String customEmptyMessage, final @CallToAction int cta, boolean paging) {
    final UsersListFragment fragment = new UsersListFragment();
    final Bundle args = new Bundle();
    args.putInt(BUNDLE_LIST_TYPE, listType);
    args.putString(BUNDLE_USER_ID, userId);
    args.putInt(BUNDLE_BUTTON_TYPE, 1);
    args.putString(BUNDLE_CUSTOM_EMPTY_MESSAGE, customEmptyMessage);
    args.putInt(BUNDLE_CTA, cta);
    args.putBoolean(BUNDLE_PROFILE_FOLLOWING_FRAGMENT, true);
    args.putBoolean(BUNDLE_PAGING, paging);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Event factory whose row button type is chosen by the caller.
   */
  public static UsersListFragment newInstance(final @ListType int listType, final @SYUserArrayAdapter.ButtonType int buttonType, final Event game) {
    final UsersListFragment fragment = new UsersListFragment();
    final Bundle args = new Bundle();
    args.putInt(BUNDLE_LIST_TYPE, listType);
    args.putInt(BUNDLE_BUTTON_TYPE, buttonType);
    args.putSerializable(BUNDLE_EVENT, game);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Friends-at-event factory; it fixes the mode to EVENT_FRIENDS_TYPE and the row button type to
   * 3.
   */
  public static UsersListFragment newInstance(final Event game) {
    final UsersListFragment fragment = new UsersListFragment();
    final Bundle args = new Bundle();
    args.putInt(BUNDLE_LIST_TYPE, EVENT_FRIENDS_TYPE);
    args.putInt(BUNDLE_BUTTON_TYPE, 3);
    args.putSerializable(BUNDLE_EVENT, game);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    if (args != null) {
      // Bundle.getBoolean returns false for a missing key, so with the bare or event factories
      // paging ends up false here, overriding the field's initial true.
      listType = args.getInt(BUNDLE_LIST_TYPE);
      buttonType = args.getInt(BUNDLE_BUTTON_TYPE, -1);
      userId = args.getString(BUNDLE_USER_ID);
      customEmptyMessage = args.getString(BUNDLE_CUSTOM_EMPTY_MESSAGE);
      // -1 matches neither case, so without a cta neither the invite nor the friend button is
      // shown in the empty layout.
      final int cta = args.getInt(BUNDLE_CTA, -1);
      switch (cta) {
        case CTA_INVITE:
          showInviteBtn = true;
          break;
        case CTA_FRIEND:
          showFriendBtn = true;
          break;
      }
      isProfileFollowingFragment = args.getBoolean(BUNDLE_PROFILE_FOLLOWING_FRAGMENT);
      paging = args.getBoolean(BUNDLE_PAGING);
      game = (Event) args.getSerializable(BUNDLE_EVENT);
    }

    // At this point mAdapter has not been built yet, so this call does nothing; the first real
    // load starts from onActivityCreated.
    resetData();

  }

  /**
   * Page-size mark: a response with fewer users than this sets bottomedOut, so scrolling to the
   * end stops asking for more. For example, a page of 12 users ends paging.
   */
  private static final int USER_LOAD_THRESHOLD = 30;
  protected static final String BUNDLE_LIST_TYPE = "list_type";
  protected static final String BUNDLE_USER_ID = "user_id";
  protected static final String BUNDLE_BUTTON_TYPE = "button_type";
  protected static final String BUNDLE_EVENT = "event";
  protected static final String BUNDLE_CUSTOM_EMPTY_MESSAGE = "custom_empty_message";
  protected static final String BUNDLE_PAGING = "paging";
  protected static final String BUNDLE_CTA = "cta";
  protected static final String BUNDLE_PROFILE_FOLLOWING_FRAGMENT = "profile_following_fragment";

  /**
   * Cursor sent with follower and following requests; set to the last shown user's id on bottom
   * loads, or to "all" when paging is off.
   */
  protected String startId;
  protected String userId;
  protected boolean paging = true;

  public void setEmptyMessage(final String emptyMessage) {
    customEmptyMessage = emptyMessage;
  }

  public void setShowSelf(final boolean show) {
    showSelf = show;
  }

  /**
   * Appends one user directly and hides the empty-state views. It does nothing before
   * onActivityCreated has built the adapter, or when the user is null.
   */
  public void addUser(final User user) {
    if (mAdapter != null && user != null) {
      mAdapter.add(user);
      mAdapter.notifyDataSetChanged();
      backgroundLayout.setVisibility(View.GONE);
      sylogo.setVisibility(View.GONE);
      searchLogo.setVisibility(View.GONE);
    }
  }

  protected String query;

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    // Keeps the four settings that can change after creation, as onRestoreInstanceState reads
    // these keys back.
    savedInstanceState.putInt("buttonType", buttonType);
    savedInstanceState.putString("customEmptyMessage", customEmptyMessage);
    savedInstanceState.putBoolean("showFriendBtn", showFriendBtn);
    savedInstanceState.putBoolean("showInviteBtn", showInviteBtn);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Reads back the keys written by onSaveInstanceState. If a read throws, the exception is printed
   * and the fields not yet read keep their current values.
   */
  public void onRestoreInstanceState(final Bundle savedInstanceState) {
    try {
      buttonType = savedInstanceState.getInt("buttonType");
      customEmptyMessage = savedInstanceState.getString("customEmptyMessage");
      showFriendBtn = savedInstanceState.getBoolean("showFriendBtn");
      showInviteBtn = savedInstanceState.getBoolean("showInviteBtn");
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the shown users and requests them again. It needs the adapter, so it is a no-op until
   * onActivityCreated has run.
   */
  public void resetData() {
    if (mAdapter != null) {
      mAdapter.clear();
      mAdapter.notifyDataSetChanged();
      refresh();
    }
  }

  /**
   * The menu item is collapsed and released when the next response arrives.
   */
  public void refreshData(final MenuItem item) {
    // Both the success and failure callbacks release this item, so a later refresh without a menu
    // item leaves it null.
    delegateMenuItem = item;
    refresh();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_userlist, container, false);

    if (getArguments() != null) {
      // These keys only fill in query and game when the fields are still empty, so values already
      // set are kept.
      if (query == null) {
        query = getArguments().getString("search_query");
      }
      if (game == null) {
        game = (Event) getArguments().getSerializable("sy_event");
      }
    }

    // With paging off, follower and following requests start with the "all" cursor instead of a
    // null startId.
    if (!paging) {
      startId = "all";
    }

    return view;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Every view used by refresh, doEmptyLayout and the callbacks is bound here, so those methods
    // must not run before this point.
    loadingScreen = (RelativeLayout) getView().findViewById(R.id.progress_bar);
    sylogo = (ImageView) getView().findViewById(R.id.sylogo);
    searchLogo = (ImageView) getView().findViewById(R.id.empty_search_image);
    emptyMessage = (TextView) getView().findViewById(R.id.empty_message);
    backgroundLayout = (RelativeLayout) getView().findViewById(R.id.empty_bg);
    bgFriendBtn = (Button) getView().findViewById(R.id.friend_btn);
    inviteBtn = (Button) getView().findViewById(R.id.invite_button);
    bottomProgressBar = (ProgressBar) getView().findViewById(R.id.bottom_progress_bar);

    getListView().setOnScrollListener(this);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The tapped row's user is passed as the "user" extra to ProfileActivity.
        final User user = mAdapter.getItem(position);

        final Intent intent = new Intent(view.getContext(), ProfileActivity.class);
        intent.putExtra("user", user);
        getActivity().startActivity(intent);
      }
    });
    getListView().setCacheColorHint(0);
    getListView().setDivider(null);

    // The adapter starts empty and receives the button type, game and profile flag read in
    // onCreate; users arrive later through the request callbacks.
    mAdapter = new SYUserArrayAdapter(getActivity(), new ArrayList<User>());
    mAdapter.setButtonType(buttonType);
    mAdapter.setGame(game);
    mAdapter.setProfileFollowingFragment(isProfileFollowingFragment);

    setListAdapter(mAdapter);

    // A search with no query makes no request: only the spinner is hidden, and nothing else is
    // loaded or shown.
    if (SEARCH_TYPE == listType && query == null) {
      loadingScreen.setVisibility(View.GONE);
    } else {
      startLoadingAnimation();
      // Runs the real first load now that the adapter exists: it clears the list, and refresh
      // starts the loading animation again and fires the request.
      resetData();
    }
  }

  private RelativeLayout loadingScreen;
  private ImageView sylogo;
  private ImageView searchLogo;
  private TextView emptyMessage;
  private RelativeLayout backgroundLayout;
  private Button bgFriendBtn;
  private SYUserArrayAdapter mAdapter;
  private ProgressBar bottomProgressBar;
  private String textFilter;
  private Button inviteBtn;

  /**
   * Scales from 0 to full size over 350 ms. The pivot sits at 90% of the height and at 90% of the
   * width for the left variant, otherwise at 10% of the width.
   */
  private Animation getZoomAnimation(boolean left) {
    Animation zoom = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, left ? 0.9f : 0.1f, Animation.RELATIVE_TO_SELF, 0.9f);
    zoom.setDuration(350);
    return zoom;
  }

  /**
   * Runs a looping three-bubble loader. bubble1 grows in, then bubble2, then bubble3; each becomes
   * visible when its own set ends. Then all three fade out, and the end of bubble1's fade-out
   * hides them and restarts bubble1's set.
   */
  private void startLoadingAnimation() {
    loadingScreen.setVisibility(View.VISIBLE);

    // Hides the empty-state logos, message and background so they do not show behind the spinner.
    clearEmptyLayout();

    final Animation as1 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);
    final Animation as2 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);
    final Animation as3 = AnimationUtils.loadAnimation(getActivity(), R.anim.quickfadein);

    // This set passes false, so its fade and zoom keep their own interpolators; the sets for
    // bubble2 and bubble3 share one.
    final AnimationSet as1set = new AnimationSet(false);
    as1set.setFillEnabled(true);
    as1set.addAnimation(as1);
    as1set.addAnimation(getZoomAnimation(true));

    final ImageView bubble1 = (ImageView) loadingScreen.findViewById(R.id.bubble_1);
    final ImageView bubble2 = (ImageView) loadingScreen.findViewById(R.id.bubble_2);
    final ImageView bubble3 = (ImageView) loadingScreen.findViewById(R.id.bubble_3);

    // The bubbles start hidden; each is only made visible when its zoom-in ends.
    bubble1.setVisibility(View.INVISIBLE);
    bubble2.setVisibility(View.INVISIBLE);
    bubble3.setVisibility(View.INVISIBLE);

    bubble1.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
    bubble2.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);
    bubble3.setColorFilter(getResources().getColor(R.color.game_on_green), PorterDuff.Mode.MULTIPLY);

    final AnimationSet as3set = new AnimationSet(true);
    as3set.setFillEnabled(true);
    as3set.addAnimation(as3);
    as3set.addAnimation(getZoomAnimation(false));
    as3set.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation animation) {}

      @Override
      public void onAnimationEnd(final Animation animation) {
        bubble3.setVisibility(View.VISIBLE);
        // Any exception while loading or starting the fade-outs, for example once the fragment has
        // no activity, is printed, and the loop stops because bubble1's set is not restarted.
        try {
          final Animation as1fo = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
          final Animation as2fo = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
          final Animation as3fo = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
          // Only bubble1's fade-out has a listener, so this one callback restarts the whole cycle.
          as1fo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
              bubble1.setVisibility(View.INVISIBLE);
              bubble2.setVisibility(View.INVISIBLE);
              bubble3.setVisibility(View.INVISIBLE);
              bubble1.startAnimation(as1set);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
          });

          bubble1.startAnimation(as1fo);
          bubble2.startAnimation(as2fo);
          bubble3.startAnimation(as3fo);
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {}
    });

    final AnimationSet as2set = new AnimationSet(true);
    as2set.setFillEnabled(true);
    as2set.addAnimation(as2);
    as2set.addAnimation(getZoomAnimation(false));
    as2set.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation animation) {}

      @Override
      public void onAnimationEnd(final Animation animation) {
        bubble2.setVisibility(View.VISIBLE);
        bubble3.startAnimation(as3set);
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {}
    });

    as1set.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation animation) {}

      @Override
      public void onAnimationEnd(final Animation animation) {
        bubble1.setVisibility(View.VISIBLE);
        bubble2.startAnimation(as2set);
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {}
    });

    // Attaches the first set instead of calling startAnimation; the chain in the listeners above
    // then starts from it.
    bubble1.setAnimation(as1set);
  }

  private boolean isLoadingMoreData = false;
  /**
   * Set once a response shows no further page exists; after that onScroll requests nothing more.
   */
  private boolean bottomedOut = false;
  private int lastUserIdx = 0;
  /**
   * Offset sent with search requests; a bottom load sets it to the current row count, so 30 rows
   * shown gives a next request starting at 30.
   */
  private int searchStart = 0;
  private int filteredUserCount = 0;

  @Override
  public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

    // Only update the tracked position after a move of more than two items
    if (firstVisibleItem > scrollCounter + 2 || firstVisibleItem < scrollCounter - 2) {
      // For example, with the counter at 10, a first visible row of 12 leaves it alone, while 13
      // or 7 moves it to that row.
      scrollCounter = firstVisibleItem;
    }
    switch (view.getId()) {
      case android.R.id.list:
        // The last row is visible when the first visible index plus the visible count equals the
        // total; for example, rows 20 to 29 of 30 give 30.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (!bottomedOut && !isLoadingMoreData && lastItem == totalItemCount && totalItemCount > 0) {
          // Search pages by row offset, while the other paged lists page by the id of the last
          // user.
          if (SEARCH_TYPE == listType) {
            LogUtils.i(TAG, "Loading from Bottom StartCount:" + totalItemCount);
            // The flag makes refresh show only the bottom spinner instead of the full loading
            // animation, and it blocks further scroll triggers until a response arrives.
            isLoadingMoreData = true;
            bottomProgressBar.setVisibility(View.VISIBLE);
            if (query != null) {
              lastUserIdx = totalItemCount - 1;
              searchStart = totalItemCount;
              refresh();
            }
          } else if (!paging) {
            // Reads the current last row, so the next request starts from the last user shown.
            final User lastUser = mAdapter.getItem(totalItemCount - 1);
            if (lastUser != null) {

              LogUtils.i(TAG, "Loading from Bottom BeforeID:" + lastUser.getId());
              isLoadingMoreData = true;
              bottomProgressBar.setVisibility(View.VISIBLE);
              lastUserIdx = totalItemCount - 1;
              // When startId already equals this user's id, no request goes out, and the loading
              // flag and bottom spinner are cleared.
              if (startId != null && startId.equals(lastUser.getId())) {
                // Same start id as the previous request; don't load it again
                isLoadingMoreData = false;
                bottomProgressBar.setVisibility(View.GONE);
              } else {
                startId = lastUser.getId();
                refresh();
              }
            }
          }
        }
        break;
    }
  }

  private int scrollCounter;

  @Override
  public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
    // While flinging, the adapter is told so; once scrolling settles, the rows are redrawn with
    // the flag cleared.
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
      if (mAdapter != null) {
        mAdapter.setFlinging(true);
      }
    } else {
      if (mAdapter != null) {
        mAdapter.setFlinging(false);
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Marker annotation placed on list-type ints; it declares no members.
   */
  public @interface ListType {}

  /**
   * Marker annotation placed on call-to-action ints; it declares no members.
   */
  public @interface CallToAction {}

  private String activeFilter;
  @SYUserArrayAdapter.ButtonType private int buttonType;
  /**
   * When false, the current user is left out of unfiltered results.
   */
  private boolean showSelf = true;
  private Event game;

  /**
   * Appends rather than replaces: it never clears the adapter, so a full reload goes through
   * resetData. Each call creates a new listener for its response.
   */
  public void refresh() {
    // During a bottom load only the bottom spinner, already shown by onScroll, is visible;
    // otherwise the full loader and background are shown.
    if (!isLoadingMoreData) {
      startLoadingAnimation();
      backgroundLayout.setVisibility(View.VISIBLE);
    }

    // Search needs a query and the event modes need a game. When they are missing, or the mode is
    // not one of the six codes, the final branch shows the empty layout with no request.
    if (SEARCH_TYPE == listType && query != null) {
      RestClient.getApiService().getSearchUsers(UserState.getAccessToken(), query, searchStart, new UsersRequestListener());
    } else if (EVENT_FRIENDS_TYPE == listType && game != null) {
      RestClient.getApiService().getEventFriendCheckIns(UserState.getAccessToken(), game.getId(), new UsersRequestListener());
    } else if (EVENT_FANS_TYPE == listType && game != null) {
      RestClient.getApiService().getEventFanCheckIns(UserState.getAccessToken(), game.getId(), new UsersRequestListener());
    } else if (FOLLOWERS_TYPE == listType) {
      RestClient.getApiService().getUserFollowers(UserState.getAccessToken(), userId, startId, new UsersRequestListener());
    } else if (FOLLOWING_TYPE == listType) {
      RestClient.getApiService().getUserFollowing(UserState.getAccessToken(), userId, startId, new UsersRequestListener());
    } else if (BLOCKING_TYPE == listType) {
      RestClient.getApiService().getBlocking(UserState.getAccessToken(), new UsersRequestListener());
    } else {
      loadingScreen.setVisibility(View.GONE);
      bottomProgressBar.setVisibility(View.GONE);
      doEmptyLayout(UserState.getUser(getActivity()));
    }
  }

  /**
   * Passes the text to the adapter's filter; mAdapter is only built in onActivityCreated, so this
   * must not be called earlier.
   */
  public void filter(final String query) {
    mAdapter.getFilter().filter(query);
  }

  private void clearEmptyLayout() {
    sylogo.setVisibility(View.GONE);
    searchLogo.setVisibility(View.GONE);
    emptyMessage.setVisibility(View.GONE);
    backgroundLayout.setVisibility(View.GONE);
  }

  /**
   * Builds the empty state. The friend button, the invite button or neither is shown depending on
   * the cta flags, and the message text is chosen in order: custom, search, fans filter, friends
   * filter, then a default.
   */
  private void doEmptyLayout(final User currentUser) {
    backgroundLayout.setVisibility(View.VISIBLE);
    searchLogo.setVisibility(View.GONE);
    if (showFriendBtn) {
      sylogo.setVisibility(View.GONE);
      // The follow state is looked up in SYState by the current user's id; a null current user
      // counts as not following.
      boolean isFollowing = (currentUser != null && SYState.isFollowing(getActivity(), currentUser.getId()));
      if (getActivity() instanceof ProfileActivity && isFollowing) {
        bgFriendBtn.setVisibility(View.GONE);
        // This early return also skips setting the empty message text, so the message keeps
        // whatever it held before.
        return;
      }
      if (isFollowing) {
        bgFriendBtn.setSelected(true);
        bgFriendBtn.setVisibility(View.GONE);
      } else {
        bgFriendBtn.setSelected(false);
        bgFriendBtn.setVisibility(View.VISIBLE);
      }
      bgFriendBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
          // The selected state tracks following: a click on a selected button unfollows and shows
          // the button again, and otherwise it follows and hides the button. The ProfileActivity
          // calls only run when hosted there.
          if (bgFriendBtn.isSelected()) {
            if (getActivity() instanceof ProfileActivity) {
              ((ProfileActivity) getActivity()).doUnFollow();
            }
            bgFriendBtn.setSelected(false);
            bgFriendBtn.setVisibility(View.VISIBLE);
          } else {
            if (getActivity() instanceof ProfileActivity) {
              ((ProfileActivity) getActivity()).doFirstFriendFollow();
            }
            bgFriendBtn.setSelected(true);
            bgFriendBtn.setVisibility(View.GONE);
          }
        }
      });
      // Keeps the button hidden for a followed user and visible otherwise.
      bgFriendBtn.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
    } else if (showInviteBtn) {
      if (SEARCH_TYPE == listType) {
        searchLogo.setVisibility(View.VISIBLE);
      } else {
        sylogo.setVisibility(View.VISIBLE);
      }
      bgFriendBtn.setVisibility(View.GONE);
      inviteBtn.setVisibility(View.VISIBLE);
      // The invite button opens AddFriendsActivity from the host activity.
      inviteBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
          final Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
          getActivity().startActivity(intent);
        }
      });
    } else {
      if (SEARCH_TYPE == listType) {
        searchLogo.setVisibility(View.VISIBLE);
      } else {
        sylogo.setVisibility(View.VISIBLE);
      }
      bgFriendBtn.setVisibility(View.GONE);
    }
    emptyMessage.setVisibility(View.VISIBLE);
    if (customEmptyMessage != null) {
      LogUtils.i(TAG, "Users showing custom");
      emptyMessage.setText(customEmptyMessage);
    } else if (SEARCH_TYPE == listType) {
      LogUtils.i(TAG, "Users showing search");
      emptyMessage.setText(R.string.no_results);
    } else if (FILTER_FANS.equals(activeFilter)) {
      LogUtils.i(TAG, "Users showing fans");
      emptyMessage.setText("No other fans are currently checked into this game.");
    } else if (FILTER_FRIENDS.equals(activeFilter)) {
      LogUtils.i(TAG, "Users showing friends");
      emptyMessage.setText(getString(R.string.game_no_friend_checkins));
    } else {
      LogUtils.i(TAG, "Users showing else");
      emptyMessage.setText("No results.");
    }
  }

  private String customEmptyMessage;
  private boolean showFriendBtn;
  private boolean showInviteBtn;
  @ListType private int listType;
  private boolean isProfileFollowingFragment = false;
  private MenuItem delegateMenuItem;

  /**
   * Handles every API response for the list; each refresh uses its own instance, but all of them
   * write to the fragment's shared adapter and flags.
   */
  private class UsersRequestListener implements Callback<List<User>> {

    @Override
    public void success(final List<User> users, final Response response) {
      try {
        loadingScreen.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
        // The menu item is released before any parsing, so an exception later in this method still
        // leaves it collapsed.
        releaseDelegateMenuItem();
        final User currentUser = UserState.getUser(getActivity());

        // Users are only added when a current user exists, because the loop compares ids against
        // that user's id.
        if (currentUser != null && users != null && users.size() > 0) {
          // The server order is reversed before the users are appended.
          Collections.reverse(users);
          LogUtils.i(TAG, "UserList active filter: " + activeFilter);

          final String myUserId = UserState.getUser(getActivity()).getId();
          for (int i = 0; i < users.size(); i++) {

            final User aUser = users.get(i);
            // Friends filter: keeps followed users, plus the current user when showSelf is on.
            if (FILTER_FRIENDS.equals(activeFilter)) {
              if (!aUser.isFollowing()) {
                if (!showSelf || !myUserId.equals(aUser.getId())) {
                  continue;
                }
              }
              mAdapter.add(aUser);
              filteredUserCount++;

            } else if (FILTER_FANS.equals(activeFilter)) {
              if (aUser.isFollowing()) {
                continue;
              }
              if (myUserId.equals(aUser.getId())) {
                continue;
              }
              mAdapter.add(aUser);
              filteredUserCount++;
            } else {
              if (myUserId.equals(aUser.getId()) && !showSelf) {
                continue;
              }
              // The second argument tells the adapter whether this is a bottom load.
              mAdapter.add(aUser, isLoadingMoreData);
              filteredUserCount++;
            }
          }

          // In this branch the list is non-empty and mAdapter is set, so in practice any page
          // shorter than USER_LOAD_THRESHOLD marks the end of paging.
          if ((isLoadingMoreData && users.size() == 0) || (mAdapter != null && users.size() < USER_LOAD_THRESHOLD)) {
            bottomedOut = true;
          }

          mAdapter.notifyDataSetChanged();
          isLoadingMoreData = false;
        } else {
          // An empty or unusable response during a bottom load also ends paging.
          if (isLoadingMoreData) {
            bottomedOut = true;
          }
        }

        // The decision uses the adapter's total count, so a bottom load that adds nothing still
        // shows the earlier rows instead of the empty layout.
        if (mAdapter.getCount() == 0) {
          backgroundLayout.setVisibility(View.VISIBLE);
          doEmptyLayout(currentUser);
        } else {
          backgroundLayout.setVisibility(View.GONE);
          sylogo.setVisibility(View.GONE);
          searchLogo.setVisibility(View.GONE);
        }
      } catch (final Exception e) {
        // Any exception while building the list is reported to Crashlytics instead of crashing the
        // app.
        Crashlytics.getInstance().core.logException(e);
      }
    }

    @Override
    public void failure(final RetrofitError error) {
      loadingScreen.setVisibility(View.GONE);
      bottomProgressBar.setVisibility(View.GONE);
      // Clears the flag so a later scroll to the end can try again; bottomedOut is left unchanged.
      isLoadingMoreData = false;
      releaseDelegateMenuItem();
    }

    /**
     * Collapses the item and removes its action view, then nulls the field so later responses
     * leave it alone.
     */
    private void releaseDelegateMenuItem() {
      try {
        if (delegateMenuItem != null) {
          delegateMenuItem.collapseActionView();
          delegateMenuItem.setActionView(null);
          delegateMenuItem = null;
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Hides the empty-state friend button once the first follow has been made; it does nothing
   * before the views are bound.
   */
  public void didFirstFollow() {
    if (bgFriendBtn != null) {
      bgFriendBtn.setVisibility(View.GONE);
    }
  }
}
