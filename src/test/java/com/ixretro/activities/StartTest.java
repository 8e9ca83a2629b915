/*
 * Checks where the launcher sends the app on start. Signed out, it goes to Landing, whose login
 * and sign-up buttons open LoginActivity and SignupActivity. Signed in, it opens the main screen
 * with the first tab selected. The signed-in case borrows AccountJobsTest.signedIn to create and
 * cache a user first.
 */
package com.ixretro.activities;

import android.app.Activity;
import android.content.Intent;

import android.support.design.widget.TabLayout;

import com.ixretro.Backend;
import com.ixretro.MainActivity;
import com.ixretro.Screens;
import com.ixretro.v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The start, signed out: the launcher shows the splash, then Landing, whose two choices open their screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Screens.settle runs after every test.
     */
    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void signedOutLaunchLandsOnLandingWhoseChoicesOpenLogInAndSignUp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER intent, as the home screen sends, so IxreTroActivity routes as it does
        // on a real start.
        Robolectric.buildActivity(IxreTroActivity.class, launch).setup();
        Intent next = Screens.nextStarted(10000);
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        Activity landing = Screens.open(next);

        landing.findViewById(R.id.landing_login_btn).performClick();
        Activity login = Screens.open(Screens.nextStarted(2000));
        assertEquals(LoginActivity.class, login.getClass());
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.user_or_email));

        // The same Landing screen is reused after the login screen opened, so its second button
        // has to work too.
        landing.findViewById(R.id.landing_signup_btn).performClick();
        Activity signup = Screens.open(Screens.nextStarted(2000));
        assertEquals(SignupActivity.class, signup.getClass());
        assertFalse(signup.isFinishing());
    }

    /** The start, signed in: with a cached user, launching opens the main screen on the Friends tab. */
    @Test
    public void signedInLaunchOpensMainOnTheFriendsTab() throws Exception {
        // Signing in leaves the user cached, so the fresh launch below finds a signed-in user.
        AccountJobsTest.signedIn(Backend.uniqueName("kim"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(IxreTroActivity.class, launch).setup();
        Intent next = Screens.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Screens.open(next);
        // Position 0 is the first tab, which the test name calls Friends.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tab_bar)).getSelectedTabPosition());
    }
}
