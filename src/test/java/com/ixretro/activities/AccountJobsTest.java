package com.ixretro.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixretro.Backend;
import com.ixretro.MainActivity;
import com.ixretro.Screens;
import com.ixretro.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account jobs A2–A5, A10–A12 and J8, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static Activity landing() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(IxreTroActivity.class, launch).setup();
        return Screens.open(Screens.nextStarted(10000));
    }

    private static Activity loginScreen() {
        Activity landing = landing();
        landing.findViewById(R.id.landing_login_btn).performClick();
        return Screens.open(Screens.nextStarted(2000));
    }

    @Test
    public void signInWithUsernameOpensTheMainScreen() throws Exception {
        String name = Backend.uniqueName("ann");
        Backend.verifiedUser(name, "secret1");
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.user_or_email)).setText(name.toUpperCase());
        ((EditText) login.findViewById(R.id.user_login_password)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();
        Intent next = Screens.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Screens.open(next);
        assertFalse(main.isFinishing());
    }
}
