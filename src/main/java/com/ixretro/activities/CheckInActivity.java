/*
 * Shows a check-in screen for one event where the user picks whether to crosspost to Twitter and
 * Facebook, can edit the post text, and then checks in. The event and topic id come from Intent
 * extras; setupView wires each checkbox either to a linking screen, when that account is not
 * synced, or to a listener that stores the crosspost preference. Results from linking and from the
 * message editor come back through onActivityResult, keyed by the request-code constants.
 * doCheckIn sends the check-in, sets the result Intent and shows a confirmation dialog; a Handler
 * dismisses it after a delay, and that dismissal finishes the activity.
 */
package com.ixretro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.components.user.Preferences;
import com.ixretro.core.EventListens;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.FacebookPublisher;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity for selecting what sources to crosspost the user's checkin to after
 * success.
 */
public class CheckInActivity extends BaseEventDialogActivity {

	private static final String TAG = CheckInActivity.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so the three
	 * must stay distinct.
	 */
	private static final int FACEBOOK_LINK = 0;
	private static final int TWITTER_LINK = 1;
	private static final int CUSTOM_MESSAGE_ACTIVITY = 2;

	/**
	 * Milliseconds the confirmation dialog stays up before hideDialogRunnable dismisses it.
	 */
	private static final int CHECKED_IN_DISMISS_DELAY = 1200;

	public static final int RESULT_ERROR = 6;

	private Event mEvent;
	private String topicId;
	/**
	 * Crosspost text, left null until the user edits it or the default is built by doCheckIn or
	 * writeCustomMessage; once set, it is replaced only by an edit result.
	 */
	private String postMessage;

	/**
	 * The confirmation dialog and the Handler/Runnable pair below that dismisses it are all
	 * created in setupView.
	 */
	private Dialog postCheckin;
	private Handler hideDialogHandler;
	private Runnable hideDialogRunnable;

	private CheckBox twitterCheck;
	private CheckBox facebookCheck;
	private TextView editPost;
	/**
	 * Loading dialog shown while a linking screen is open; onActivityResult dismisses it for
	 * either link request code.
	 */
	private ProgressDialog startingConnectProg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_in);

		initializeData();
		setupView();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any pending auto-dismiss so it does not run after the activity leaves the
		// foreground.
		hideDialogHandler.removeCallbacks(hideDialogRunnable);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes other than the two link codes are treated as message edits; only
        // CUSTOM_MESSAGE_ACTIVITY with a non-null Intent updates the text, so a result without
        // data keeps the previous message.
        if (requestCode != TWITTER_LINK && requestCode != FACEBOOK_LINK) {
        	if (requestCode == CUSTOM_MESSAGE_ACTIVITY && data != null) {
        		// This literal matches ExtraConstants.CROSSPOST_MESSAGE, the key
        		// CrosspostMessageComposeActivity writes.
        		postMessage = data.getStringExtra("crosspost_message");
        		editPost.setText(Html.fromHtml(getString(R.string.edited_message)));
        	}
        } else {
            if (startingConnectProg != null) {
                startingConnectProg.dismiss();
            }

            // The box is ticked only if the sync state confirms the link. The tick happens before
            // the preference listener is attached, so this automatic tick stores no preference.
            // The launch-on-click listener is then replaced, matching how setupView wires an
            // account that is already synced.
            if (requestCode == TWITTER_LINK && resultCode == RESULT_OK) {
                if (SYState.isTwitterSynced(this)) {
                   
                	twitterCheck.setChecked(true);
                	twitterCheck.setOnClickListener(null);
                	twitterCheck.setOnCheckedChangeListener(new ConnectedTwittercheckListener());
                }
            } else if (requestCode == FACEBOOK_LINK && resultCode == RESULT_OK) {
                if (SYState.isFacebookSynced(this)) {
                    facebookCheck.setChecked(true);
                    facebookCheck.setOnClickListener(null);
                    facebookCheck.setOnCheckedChangeListener(new ConnectedFacebookCheckListener());
                }
            } 
        }
    }

    /**
     * Public View overload used as a click target; it delegates to the private method.
     */
    public void doCheckIn(View v) {
        doCheckIn();
    }

	private void doCheckIn() {
		// Builds the default text if the editor was never opened, so the request always carries a
		// message.
		if (postMessage == null) {
			postMessage = getCustomMessage();
		}
		
		User currentUser = UserState.getUser(this);
        if (currentUser != null) {
        	SYState.trackEvent(this, "InGameNotifications", "Enabled", mEvent.getId());
        	// Only the Twitter choice goes to the server; the Facebook choice is returned to the
        	// caller as a URL extra below. On success a second request marks the user as listening
        	// to the event, and failures of either request are ignored.
        	RestClient.getApiService().checkIn(UserState.getAccessToken(), 
        			mEvent.getId(), 
        			currentUser.getId(), 
        			this.topicId,
        			this.twitterCheck.isChecked(),
        			this.postMessage,
        			new Callback<Void>() {
			
						@Override
						public void success(Void nothing, Response response) {
			                RestClient.getApiService().listenToEvent(UserState.getAccessToken(CheckInActivity.this), 
			                		mEvent.getId(), 
			                		true, 
			                		new Callback<Void>() {
											@Override
											public void success(Void t, Response response) {
												// Updates the cached listen entry for this event in
												// place, or adds a new opted-in entry, so local
												// listen state matches the server.
												EventListen eventListen = EventListens.get(mEvent.getId());
												if (eventListen != null) {
													eventListen.setOpt_in(true);
												}
												else {
													eventListen = new EventListen()
													.setEvent(mEvent)
													.setEvent_id(mEvent.getId())
													.setUser_id(UserState.getUserId(CheckInActivity.this))
													.setOpt_in(true);
													
													EventListens.add(eventListen);
													
												}
											}
							
											@Override
											public void failure(RetrofitError retrofitError) {
												
											}
										});
							}
			
						@Override
						public void failure(RetrofitError retrofitError) {}
					});
        	
        }
        
		// This runs only when a user was found above and mEvent is set.
		if (currentUser != null && mEvent != null) {
			mEvent.addCheckin(currentUser.getId()); // make sure that
															// checkin event
															// reflected in
															// Event already;
															// crucial for
															// preseving proper
															// check-in state
															// everywhere in app
		}

		// The result is set at once, without waiting for the network callbacks. The caller gets
		// the event, with the local check-in already added, plus a URL when Facebook was ticked.
		if (mEvent != null) {
			Intent data = new Intent();
			data.putExtra(ExtraConstants.SY_EVENT_ID, this.mEvent.getId());
			data.putExtra(ExtraConstants.SY_EVENT, this.mEvent);
			if (facebookCheck.isChecked()) {
                data.putExtra(ExtraConstants.FACEBOOK_XPOST_URL, getEventUrl(mEvent.getId()));
			}
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_OK);
		}
		
		invalidateOptionsMenu();
				
		SYState.trackEvent(this, "Events", "CheckInTwitter", this.twitterCheck.isChecked() ? "Enabled" : "Disabled");
		SYState.trackEvent(this, "Events", "CheckInFacebook", this.facebookCheck.isChecked() ? "Enabled" : "Disabled");
		
		// Shows the confirmation and schedules its dismissal, which triggers the OnDismissListener
		// that finishes the activity and delivers the result.
		postCheckin.show();
		hideDialogHandler.postDelayed(hideDialogRunnable, CHECKED_IN_DISMISS_DELAY);
	}
    
    /**
     * Opens the editor seeded with the current text, built first if still null; the edited text
     * returns under CUSTOM_MESSAGE_ACTIVITY.
     */
    public void writeCustomMessage(View v) {
    	Intent i = new Intent(this, CrosspostMessageComposeActivity.class);
    	if (postMessage == null) postMessage = getCustomMessage();
    	i.putExtra(ExtraConstants.CROSSPOST_MESSAGE, postMessage);
    	startActivityForResult(i, CUSTOM_MESSAGE_ACTIVITY);
    }

     /**
     * Constructs the custom, editable share message for the current event,
     * including the teams' or topic's hashtags where available.
     * 
     * @return the default crosspost message
     */
    private String getCustomMessage() {
    	
    	StringBuilder defaultMsg = new StringBuilder("I checked in to ");
    	
    	if (mEvent.getResources() != null && mEvent.getResources().size() > 1) {
    	    boolean isReversed = SYUtils.isReversed(mEvent);	//if the away team is assumed to be home, then reverse
            // By default index 0 is home and index 1 is away. Example: resources[0].isIs_home() is
            // false, resources[1].isIs_home() is true and isReversed is false, so the swap below
            // makes index 1 home.
            int awayTeamIdx = 1, homeTeamIdx = 0;
            
            // but sometimes the home team is actually away and came before
            if ((mEvent.getResources().get(0).isIs_home() && isReversed)
                 || (mEvent.getResources().get(1).isIs_home() && !isReversed) ) {
                awayTeamIdx = 0;
                homeTeamIdx = 1;
            }
            
            Team home = mEvent.getResources().get(homeTeamIdx);
            Team away = mEvent.getResources().get(awayTeamIdx);
            boolean activeGame = Event.GAMESTATE_INGAME.equals(mEvent.getState());
            if (away != null) {
            	defaultMsg.append(away.getShort_name());
                if (activeGame) defaultMsg.append(" ").append(away.getScore());
            }
            if (home != null) {
            	defaultMsg.append(" vs ").append(home.getShort_name());
                if (activeGame) {
                	defaultMsg.append(" ").append(home.getScore());
                    if (mEvent.getStage() != null && !mEvent.getStage().isEmpty()) {
                        defaultMsg.append(" (").append(mEvent.getStage()).append(")");
                    }
                }
            }
            
            // The tag line goes before the hashtags; each hashtag is appended with a leading " #"
            // only when it is non-empty.
            defaultMsg.append(getSYPlug(mEvent.getId()));
            
            if (away != null && !away.getHashtag().isEmpty()) { defaultMsg.append(" #").append(away.getHashtag()); }
            if (home != null && !home.getHashtag().isEmpty()) { defaultMsg.append(" #").append(home.getHashtag()); }
            
    	} else if (mEvent.getResources() != null && mEvent.getResources().size() == 1) {
    		defaultMsg.append(mEvent.getResources().get(0).getName()); //Should have single, full name, not having full name is absolutely unacceptable here
    		defaultMsg.append(getSYPlug(mEvent.getId()));
    		if (!mEvent.getResources().get(0).getHashtag().isEmpty()) { defaultMsg.append(" #").append(mEvent.getResources().get(0).getHashtag()); }
    	} else if (mEvent.getTopic() != null) {
    		defaultMsg.append(mEvent.getTopic().getName() + " at " + mEvent.getVenue());
    		defaultMsg.append(getSYPlug(mEvent.getId()));
    		if (!mEvent.getTopic().getHashtag().isEmpty()) { defaultMsg.append(" #").append(mEvent.getTopic().getHashtag()); }
    	} else {
    		defaultMsg.append("an event");
    	}
    	
    	return defaultMsg.toString();
    }
    
    /**
     * Return a tag line for this event
     */
    private String getSYPlug(String eventId) {
    	// A null id adds nothing; otherwise the result is a leading space, a mention and the event
    	// URL.
    	return eventId == null ? "" :  " on @GameChatter " + this.getEventUrl(eventId);
    }
    
	/**
	 * Gives the URL used in the tag line and in the FACEBOOK_XPOST_URL result extra.
	 */
	private String getEventUrl(@NonNull String eventId) {
        return "http://gamechatter.example/app";
    }

	
	private void initializeData() {
		
		//TODO: Probably need to do a little bit of null-checking here just in case
		if(getIntent().getExtras() != null) {
			mEvent = (Event) getIntent().getExtras().getSerializable(ExtraConstants.SY_EVENT);
			// TOPIC_ID may be absent, which leaves topicId null; it is sent as-is with the
			// check-in.
			topicId = getIntent().getStringExtra(ExtraConstants.TOPIC_ID);
		}
		else {
			finish();
		}
	}

	private void setupView() {

		twitterCheck = (CheckBox) findViewById(R.id.twitter_check);
		facebookCheck = (CheckBox) findViewById(R.id.fb_check);
		editPost = (TextView) findViewById(R.id.edit_post);

		// Twitter starts ticked only when the account is synced and the stored preference, which
		// defaults to true, is on.
		twitterCheck.setChecked(SYState.isTwitterSynced(this) && userWantsTwitterPost());
		
		//Twitter Checkbox listener
		if (!SYState.isTwitterSynced(this)) {
			// Clicking toggles the box before onClick runs, so the box is unticked here;
			// onActivityResult ticks it again only after a confirmed link.
			twitterCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(CheckInActivity.this,
                            LoginTwitterActivity.class);
                    i.putExtra(ExtraConstants.LINK_ACCOUNT, true);
                    startActivityForResult(i, TWITTER_LINK);
                    twitterCheck.setChecked(false);

                    startingConnectProg = SYUIUtils.newLoadingDialog(CheckInActivity.this,
                    		getString(R.string.pre_connect_twitter));
                    startingConnectProg.show();
                }
            });
		} else {
			twitterCheck.setOnCheckedChangeListener(new ConnectedTwittercheckListener());
		}
		
		//FB Checkbox listener
		facebookCheck.setChecked(
		        !SYState.isFacebookSynced(this) 
		                || !FacebookPublisher.alreadyHasPermission()
		                || !userWantsFacebookPost() ? 
		                        false : true);
		// The Facebook box starts ticked only with sync, publish permission and the preference all
		// true; the listener wiring below mirrors Twitter's.
		if (!SYState.isFacebookSynced(this)) {
            facebookCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(CheckInActivity.this,
                            LoginFacebookActivity.class);
                    i.putExtra(ExtraConstants.LINK_ACCOUNT, true);
                    startActivityForResult(i, FACEBOOK_LINK);
                    facebookCheck.setChecked(false);

                    startingConnectProg = SYUIUtils.newLoadingDialog(CheckInActivity.this,
                    		getString(R.string.pre_connect_facebook));
                    startingConnectProg.show();
                }
            });
        } else {
            facebookCheck.setOnCheckedChangeListener(new ConnectedFacebookCheckListener());
        }
		
		// Sets the initial visibility without animation; later changes go through
		// updateEditPostVisibility.
		editPost.setVisibility(twitterCheck.isChecked() || facebookCheck.isChecked() ? View.VISIBLE : View.GONE);

		// Dismissing the dialog, whether by timeout or by the user, finishes the activity.
		postCheckin = createPostCheckinDialog();
		postCheckin.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				CheckInActivity.this.finish();
			}
		});

		hideDialogHandler = new Handler();
		// isShowing guards against dismissing a dialog the user already closed.
		hideDialogRunnable = new Runnable() {

			@Override
			public void run() {
				if (postCheckin.isShowing()) {
					postCheckin.dismiss();
				}
			}
		};
	}

	/**
	 * Both crosspost preferences default to true, so crossposting stays on until the user unticks
	 * a box.
	 */
	private boolean userWantsTwitterPost() {

		return Preferences.getPref(CheckInActivity.this,
				"checkinTwitterCrosspostOnKey", true);
	}
	
	private boolean userWantsFacebookPost() {
	    return Preferences.getPref(CheckInActivity.this,
                                "checkinFacebookCrosspostOnKey", true);
	}
	
	private Dialog createPostCheckinDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(getLayoutInflater().inflate(
				R.layout.post_check_in_dialog, null));

		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();

		wlp.gravity = Gravity.CENTER;
		// Moves the centred window by 55dp converted for this screen's density; at density 2.0
		// that is 110px.
		wlp.y = SYUIUtils.dipToPx(this, 55);

		return dialog;
	}

	/**
	 * Attached only for a synced Twitter account; saves each toggle so the next check-in screen
	 * starts the same way.
	 */
	private class ConnectedTwittercheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			Preferences.putPref(CheckInActivity.this, "checkinTwitterCrosspostOnKey", isChecked);
			updateEditPostVisibility();
		}
	}
	
    private class ConnectedFacebookCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ticking without publish permission requests it instead of saving, so the stored
            // choice stays unchanged; unticking always saves.
            if (isChecked && !FacebookPublisher.alreadyHasPermission()) {
                LogUtils.i(TAG, "Facebook doesn't have permissions. Getting them...");
                FacebookPublisher.requestPublishPermission(CheckInActivity.this);
                
            } else {
                LogUtils.i(TAG, "Facebook already has publish permissions.");
                Preferences.putPref(CheckInActivity.this, "checkinFacebookCrosspostOnKey", isChecked);
            }
            
            updateEditPostVisibility();
        }
    }
	
	/**
	 * Fades the edit link in over 500 ms when either box is ticked and the link is hidden, or out
	 * when both are unticked and it is visible; any other state does nothing.
	 */
	private void updateEditPostVisibility() {
		LogUtils.i(TAG, "visisibility: " + editPost.getVisibility());
		if (facebookCheck.isChecked() || twitterCheck.isChecked()) {
			if (editPost.getVisibility() == View.VISIBLE) return;
			
			LogUtils.i(TAG, "make visible");
			AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
			a.setDuration(500);
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Made visible at the start so the fade-in is drawn.
					editPost.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					LogUtils.i(TAG, "done");
				}
			});
			editPost.startAnimation(a);
		} else {
			if (!facebookCheck.isChecked() && !twitterCheck.isChecked() && editPost.getVisibility() == View.VISIBLE) {
				LogUtils.i(TAG, "make innnnvisible");
				AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
				a.setDuration(500);
				a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only after the fade-out so the animation can be seen.
						editPost.setVisibility(View.GONE);
					}
				});
				editPost.startAnimation(a);
			}
		}
	}

	@Override
	@NonNull protected Event getEvent() {
		// Supplies the event read from the Intent extras to BaseEventDialogActivity.
		return mEvent;
	}
	
	
}
