/*
 * Signed-out hub, opened by the splash when no user is cached and by a push opened while signed
 * out. It offers two choices: log in with an existing account, or sign up for a new one.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixretro.ActivitySkin;
import com.ixretro.v2.R;

public class LandingActivity extends SYBaseActivity {

    public static final String TAG = LandingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class does not send a signed-out user back to
        // the splash.
        requiresAuth = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        ActivitySkin.fullBleedSystemBar(this);

        findViewById(R.id.landing_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, LoginActivity.class));
            }
        });

        findViewById(R.id.landing_signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, SignupActivity.class));
            }
        });
    }
}
