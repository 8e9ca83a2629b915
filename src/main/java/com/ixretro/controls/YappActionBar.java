/*
 * Wires up the buttons on one Yapp's action bar (reply, high-five, share, follow, delete and more)
 * in either a list row backed by a YappArrayAdapter or a detail screen. The constructor finds the
 * buttons under a root view and caches whether the current user follows the poster. setIsProfile
 * and setRecentYapps must be called before initButtons, because initButtons reads those flags to
 * decide which buttons show. Whether an adapter was given selects the request code, the tracking
 * label and how changes show up: list rows notify the adapter, while the detail screen calls into
 * YappDetailActivity or finishes with a result. Follow, mute, report and delete go through
 * UserActions, and a confirmed follow runs initButtons again.
 */
package com.ixretro.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixretro.MainActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.ShareYappActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.UserActions;
import com.ixretro.helpers.YappHelper;
import com.ixretro.interfaces.OnConfirmCallback;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.models.helpers.YappObjectHelpers;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

public class YappActionBar {

	public static final int YAPP_DETAIL_REQUEST = 303;
	/**
	 * Result code set on the host activity when a Yapp is deleted from the detail screen; since it
	 * equals RESULT_FIRST_USER it cannot clash with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int YAPP_DELETED_RESULT = Activity.RESULT_FIRST_USER;

	private Activity context;
	private Yapp yapp;
	private boolean isProfile = false;
	/**
	 * Read once from SYState at construction and then changed only locally on follow or unfollow;
	 * it drives the friend button and the length of the more menu.
	 */
	private boolean isFollowingPoster;
	private ImageButton replyBtn, highfiveBtn, shareBtn, friendBtn,
			deleteBtn, moreBtn;
	/**
	 * When true, initButtons hides share, follow, delete and more, leaving only reply and
	 * high-five.
	 */
	private boolean mIsRecentYapps = false;
	private UserActions ua;
	private int rowIndex;
	/**
	 * Null means the bar sits on the detail screen; many branches below test this to choose
	 * between list and detail behaviour.
	 */
	private YappArrayAdapter mYappArrayAdapter;
	private String trackingLabel;

	private static final String TAG = YappActionBar.class.getSimpleName();

	public YappActionBar(Activity context, Yapp yapp, View actionBarRoot) {
		this(context, yapp, actionBarRoot, null, -1);
		// The delegated constructor has already set "Team Stream", so this assignment must come
		// after it to relabel detail-screen events.
		trackingLabel = "Yapp Detail";
	}

	public YappActionBar(Activity context, Yapp yapp, View actionBarRoot,
			YappArrayAdapter adapter, int rowIndex) {
		this.yapp = yapp;
		this.context = context;
		this.ua = new UserActions(this.context);
		this.mYappArrayAdapter = adapter;
		// A negative index such as the -1 from the detail constructor is not stored, so the field
		// keeps its default of 0.
		if (rowIndex > -1)
			this.rowIndex = rowIndex;
		// The yapp, its object and its user are dereferenced here without checks, so all must be
		// non-null when the bar is built.
		isFollowingPoster = SYState.isFollowing(context, yapp.getObject()
				.getUser().getId());
		trackingLabel = "Team Stream";

		replyBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_reply_btn);
		highfiveBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_highfive_btn);
		shareBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_share_btn);
		friendBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_friend_btn);
		deleteBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_delete_btn);
		moreBtn = (ImageButton) actionBarRoot
				.findViewById(R.id.actionbar_more_btn);
	}

	public Yapp getYapp() {
		return yapp;
	}

	public void setIsProfile(boolean isProfile) {
		this.isProfile = isProfile;
	}

	public void setRecentYapps(boolean isRecentYapps) {
		mIsRecentYapps = isRecentYapps;
	}

	public void initButtons() {
		final User currentUser = UserState.getUser(context);
		boolean userIsPoster = false;
		// Stays false when no user is signed in or the user has no id, so such viewers get the
		// non-poster layout.
		if (currentUser != null && currentUser.getId() != null
				&& currentUser.getId().equals(
						yapp.getObject().getUser().getId()))
			userIsPoster = true;
		
		boolean tmpOptimisticYapp = false;
		if (yapp != null && "Optimistic".equals(yapp.getId())) {
			// this is an optimistic yapp (newly posted). this will cause issues
			// if the user presses any actionBar button before the activityId is
			// available
			tmpOptimisticYapp = true;
		}
		// Copied into a final local so the anonymous click listeners below can capture it.
		final boolean isOptimisticYapp = tmpOptimisticYapp;

		replyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOptimisticYapp) {
					Toast.makeText(
							context,
							context.getString(R.string.yapp_processing_toast),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent replyIntent = new Intent(context,
							ComposeYappActivity.class);
					// Reply to
					if (yapp != null) {
						replyIntent.putExtra("sy_activity", yapp);
						if (yapp.getObject() != null)
							replyIntent.putExtra("sy_item", yapp.getObject()
									.getTopic());
						replyIntent.putExtra("in_reply_to_id", yapp.getId());
					}
					
					if (context instanceof MainActivity) {
							((MainActivity) context).doReply();
					}
					
					// For example, a list row starts compose with YAPP_WITH_CONFIRMATION and
					// tracks "Team Stream", while the detail screen uses
					// YAPPER_ACTIVITY_REQUEST_CODE and "Yapp Detail".
					if(mYappArrayAdapter != null) {
						context.startActivityForResult(replyIntent, MainActivity.YAPP_WITH_CONFIRMATION);
						SYState.trackEvent(context, "Yapps", "ReplyAdded", "Team Stream");
					}
					else {
						context.startActivityForResult(replyIntent, MainActivity.YAPPER_ACTIVITY_REQUEST_CODE);
						SYState.trackEvent(context, "Yapps", "ReplyAdded", "Yapp Detail");
					}
				}
			}
		});
		// If user has already high-fived
		if (YappHelper.userHasHighfivedActivity(context, currentUser, yapp)) {
			highfiveBtn.setEnabled(false);
		} else {
			highfiveBtn.setEnabled(true);
			highfiveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isOptimisticYapp) {
						Toast.makeText(
								context,
								context.getString(R.string.yapp_processing_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						if (yapp != null && yapp.getId() != null) {
							// The button is disabled right after the request, so a second tap
							// before the view is rebound does nothing.
							if (highfiveBtn.isEnabled()) {
								ua.highFiveYapp(yapp, false);
								highfiveBtn.setEnabled(false);
								// The local model is updated at once, then refreshed either
								// through the adapter or through the detail activity's
								// addMyHighFive.
								YappObjectHelpers.addHighfive(yapp.getObject(), UserState.getUser(context));
								if (mYappArrayAdapter != null) {
									mYappArrayAdapter.notifyDataSetChanged();
									SYState.trackEvent(context, "Yapps", "HighFiveAdded", "Team Stream");
								} else {
									if (context instanceof YappDetailActivity) {
										((YappDetailActivity) context)
												.addMyHighFive();
										SYState.trackEvent(context, "Yapps", "HighFiveAdded", "Yapp Detail");
									}
								}
							}
						}
					}
				}

			});
		}

		if (!mIsRecentYapps) {
			shareBtn.setVisibility(View.VISIBLE);
			shareBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isOptimisticYapp) {
						Toast.makeText(
								context,
								context.getString(R.string.yapp_processing_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						launchSharer();
					}
				}
			});
		} else {
			shareBtn.setVisibility(View.GONE);
		}
		if (userIsPoster || mIsRecentYapps ) {
			// if the current user already posted, remove the Follow icon
			friendBtn.setVisibility(View.GONE);
		} else {
			friendBtn.setVisibility(View.VISIBLE);
			setButtonStateFriended(isFollowingPoster);
			friendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Follow goes through a confirmation dialog, but unfollow runs at once and
					// clears the cached flag before the request is made.
					boolean doFollow = !userIsFollowingPoster();

					if (doFollow) {
						doFollow();
					} else {
						if (ua != null) {
							isFollowingPoster = false;
							ua.unfollowUser(yapp.getObject().getUser());
							setButtonStateFriended(false);
						}
					}
				}
			});
		}

		// Delete is offered only to the poster on the detail screen, because deleting finishes
		// that activity with a result.
		if (userIsPoster && mYappArrayAdapter == null && !mIsRecentYapps) {
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteYapp();
				}
			});

		} else {
			deleteBtn.setVisibility(View.GONE);
		}

		if (!userIsPoster && !mIsRecentYapps) {
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String[] moreOptions;
					// Following the poster drops the mute entry; otherwise its label reflects
					// whether UserBlocking already blocks this user.
					if (isFollowingPoster) {
						moreOptions = new String[] { "Report Yapp" };
					} else {
						moreOptions = new String[] {
								UserBlocking.isBlocking(context,
										yapp.getObject().getUser().getId()) ? 
												"Unmute User" : "Mute User",
								"Report Yapp" };
					}
					
					new AlertDialog.Builder(context)
							.setItems(moreOptions, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// without the mute option, the only item is "Report Yapp"
									if (isFollowingPoster)
										which++;
									// For example, with both entries, tapping "Report Yapp" gives
									// which 1; with only the report entry, which 0 is shifted to
									// 1, so both reach the report case.
									switch (which) {
					                case 0: //mute/unmute
					                	// Only a confirmed mute removes that user's Yapps from
					                	// MainActivity; no callback is passed for unmute.
					                	muteUnmuteUser(new OnConfirmCallback(){

											@Override
											public void onConfirm() {
												if (context instanceof MainActivity)
													((MainActivity) context).deleteYappsByUserId(yapp.getObject().getUser().getId());
											}}, null);
					                    break;
					                case 1: //report
					                	if (yapp != null && yapp.getObject() != null && ua != null) {
						                	// The second argument is true on the detail screen and
						                	// false in a list row.
						                	ua.reportUser(yapp.getObject().getUser(), 
						                			mYappArrayAdapter == null, trackingLabel,
						                			yapp.getId());
										} else {
					                		Toast.makeText(context, context.getString(R.string.error_null_activity_report), 
					                				Toast.LENGTH_SHORT).show();
					                	}
					                    break;
									}
								}
							}).setNegativeButton(android.R.string.cancel, null)
							.show();
				}
			});
		} else {
			moreBtn.setVisibility(View.GONE);
		}
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public boolean userIsFollowingPoster() {
		return isFollowingPoster;
	}

	private void deleteYapp() {
		SYUIUtils.newYesNoDialog(context, "Delete Yapp",
				"Do you want to delete this Yapp?", 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						final Intent deletedYappIntent = new Intent();

						// When ua is null the toast shows, but on the detail screen the activity
						// below still finishes with YAPP_DELETED_RESULT and an intent with no
						// action or extras.
						if (ua != null) {
							ua.deleteYapp(yapp);

							// Broadcast that the Yapp was deleted
							deletedYappIntent
									.setAction("com.ixretro.v2.DeleteYappIntent");
							// The deleted Yapp travels under the same "sy_activity" key used by
							// the reply and share intents.
							deletedYappIntent.putExtra("sy_activity", yapp);
							LocalBroadcastManager.getInstance(context).sendBroadcast(deletedYappIntent);
						} else {
							Toast.makeText(context,
									"Couldn't delete yapp. Please try again.",
									Toast.LENGTH_SHORT).show();
						}
						// Prepare the result to be returned to the calling
						// activity
						if (mYappArrayAdapter == null) {
							try {
								context.setResult(YAPP_DELETED_RESULT,
										deletedYappIntent);
								context.finish();
							} catch (NullPointerException ne) {
								LogUtils.e("SYActivityActionBar",
										"context was null");
							}
						}
					}

				}, null)

		.show();
	}

	private void doFollow() {
		SYUIUtils.newCustomYesNoDialog(context, "Follow this user?",
				"Do you want to follow this user?", 0, "Follow",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Nothing is sent if any link is null, and the dialog then closes
						// silently.
						if (yapp != null && yapp.getObject() != null && ua != null) {
							ua.followUser(
									new UserActions.FollowRequest(yapp.getObject().getUser())
										.setActivityId(yapp.getId())
										.setPopToast(true)
										.setOnFollowCallback(new OnFollowCallback() {
											@Override
											public void followed() {
												isFollowingPoster = true;
												setButtonStateFriended(true);
												// setButtonStateFriended hides the friend button,
												// and initButtons then rebuilds every listener and
												// visibility with the new follow state.
												initButtons();
												// Only a confirmed follow refreshes the detail view;
												// unfollowing does not.
												if (context instanceof YappDetailActivity) {
													((YappDetailActivity) context).updateFriendlyDetail();
												}
											}
											@Override
											public void requestSent() {
												// Sent and pending requests both show the pending
												// icon; a failure leaves the button unchanged.
												doUserFacingPending();
											}
											@Override
											public void requestPending() {
												doUserFacingPending();
											}
											@Override
											public void failed() {
											}
										})
									);
						}
					}

				}, null).show();
	}

	public void doUserFacingPending() {
		friendBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_action_pending));
	}
	
	/**
	 * On a profile the friend button is always hidden. Elsewhere a followed poster hides it, and
	 * an unfollowed one shows it with the pending icon if SYState reports a pending request, or
	 * the add-friend icon if not. This overrides the visibility set just before in initButtons.
	 */
	private void setButtonStateFriended(boolean newState) {
		if (!isProfile) {
			if (newState) {
				friendBtn.setVisibility(View.GONE);
			} else {
				friendBtn.setVisibility(View.VISIBLE);
				if (SYState.isPending(context, yapp.getObject().getUser().getId())) {
					doUserFacingPending();
				} else {
					friendBtn.setImageResource(R.drawable.icon_action_add_friend);
				}
			}
		} else {
			friendBtn.setVisibility(View.GONE);
		}
	}

	private void launchSharer() {
		// The tap is tracked before the null checks, so failed share attempts are counted too.
		SYState.trackEvent(context, "Yapps", "ShareTapped", trackingLabel);
		if (yapp != null && yapp.getObject() != null && yapp.getObject().getUser() != null) {
			Intent intent = new Intent(context, ShareYappActivity.class);
			intent.putExtra("sy_activity", yapp);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, context.getString(R.string.error_try_again), 
					Toast.LENGTH_SHORT).show();
			// Each log line reports the next link in the yapp, object, user chain, which shows
			// exactly where the chain broke.
			LogUtils.e(TAG, "syActivity is there: "+(yapp != null));
			if (yapp != null) {
				LogUtils.e(TAG, "syActivity object is there: "+(yapp.getObject() != null));
				if (yapp.getObject() != null)
					LogUtils.e(TAG, "syActivity object user is there: "+(yapp.getObject().getUser() != null));
				
			}
		}
	}

	/**
	 * Unmutes if UserBlocking already blocks the poster and mutes otherwise, using the tracking
	 * label as the reason; nothing happens if ua, the yapp, its object or its user is null.
	 */
	private void muteUnmuteUser(OnConfirmCallback onMute, OnConfirmCallback onUnmute) {
		if (ua != null && yapp != null && yapp.getObject() != null && yapp.getObject().getUser() != null) {
			// If user is currently in mute user mode
			// revert the user
			if (UserBlocking.isBlocking(context, yapp.getObject().getUser().getId())) {
				ua.unmuteUser(yapp.getObject().getUser(), trackingLabel, yapp.getId(), onUnmute);
			} else {
				String reason = trackingLabel;
				ua.muteUser(yapp.getObject().getUser(), 
						mYappArrayAdapter == null, reason, null, yapp.getId(), onMute);
			}
		}
		
	}
}
