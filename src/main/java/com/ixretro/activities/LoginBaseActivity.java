package com.ixretro.activities;

import android.os.Bundle;

/**
 * Base of the sign-in screens. They run before anyone is signed in, so the auth check of
 * SYBaseActivity is switched off.
 */
public class LoginBaseActivity extends SYBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which checks it.
        requiresAuth = false;
        super.onCreate(savedInstanceState);
    }
}
