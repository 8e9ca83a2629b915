/*
 * Shows a user's full-size avatar as a square the width of the screen, with their name and
 * username. The follow button appears only when someone is signed in, the viewed user is someone
 * else, and that user is not yet followed. Tapping it hides the button, sends a follow request and
 * sets RESULT_FRIENDED as the activity result.
 */
package com.ixretro.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.models.User;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.helpers.UserActions;
import com.ixretro.rest.RESTConstants;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

public class ProfileImageActivity extends SYBaseActivity {

    /**
     * Result code set after a follow tap so the caller can tell a follow was requested.
     */
    public static final int RESULT_FRIENDED = 1;

	User user;

    private final String TAG = ProfileImageActivity.class.getSimpleName();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_image);

		// The launching intent must carry extras; if it has no "user" entry, user is null, and
		// setupView then only logs the problem and fills in nothing.
		user = (User) getIntent().getExtras().getSerializable("user");
		
		setupView();
	}
	
	private void setupView(){
		ImageView avatar_pic = (ImageView) findViewById(R.id.avatar_img);
		TextView username = (TextView) findViewById(R.id.username);
		TextView fullname = (TextView) findViewById(R.id.fullname);
		
		ToggleButton follow_toggle = (ToggleButton) findViewById(R.id.image_follow_toggle);


        if(user == null) {
            Crashlytics.getInstance().core.log(Log.ERROR, TAG, "user was null when trying to embiggen the profile image.");
        } else {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(user.getName());
            }
            // The avatar is fetched by user id from the original-size avatar URI, and the memory
            // cache is skipped on lookup.
            Picasso.with(this).load(RESTConstants.URI_AVATAR_ORIGINAL + "?user_id=" + user.getId()).skipMemoryCache().into(avatar_pic);

            //Make the image screen width
            avatar_pic.getLayoutParams().width = SYUIUtils.getScreenWidth(this);
            // Height is copied from width, so a width of 1080 makes a 1080 by 1080 square.
            avatar_pic.getLayoutParams().height = avatar_pic.getLayoutParams().width;


            fullname.setText(user.getName());
            fullname.setTypeface(fullname.getTypeface(), Typeface.BOLD);
            username.setText("@" + user.getUsername());


            //Determine if we need to display a follow button.
            if (UserState.getUser(this) != null && UserState.getUser(this).getId().equals(user.getId())) {
                //Its your image.
                follow_toggle.setVisibility(View.GONE);
            } else if (!SYState.isFollowing(this, user.getId())) {
                //Do they need to be followed?
                follow_toggle.setVisibility(View.VISIBLE);

                // The activity is captured here because inside the listener, this refers to the
                // listener.
                final Context activity = this;

                follow_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (user != null) {
                            //Hide the button
                            view.setVisibility(View.GONE);

                            //Create a new user action
                            UserActions userActions = new UserActions(activity);
                            // The follow request is built from the full user object passed in the
                            // intent.
                            userActions.followUser(new UserActions.FollowRequest(user));

                            //Flag the result so that it can be reloaded.
                            setResult(RESULT_FRIENDED);

                        }
                    }
                });
            } else {
                // Already following
                follow_toggle.setVisibility(View.GONE);
            }
        }
	}
	
}
