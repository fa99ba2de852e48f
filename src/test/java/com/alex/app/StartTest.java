/*
 * Checks where SplashActivity leads by reading the intent it starts once three seconds of
 * main-looper time have passed. startFromSplash also asserts that nothing is started right after
 * setup. A back press followed by pause, stop and destroy must leave no start behind, and with
 * isLoggedIN and userNo preset the splash goes to MainActivity, whose container then holds
 * FragmentTasks.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alex.app.fragments.FragmentTasks;
import com.alex.app.utilities.UIUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1: the launcher screen opens the login screen, or the task of the day when logged in. */
public class StartTest extends AppTest {

    private Intent startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started at setup; the next screen only comes after the wait below.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void notLoggedInOpensLogin() {
        assertEquals(LoginActivity.class.getName(), startFromSplash().getComponent().getClassName());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The splash is torn down before the three seconds pass, and the null below shows the
        // delayed start does not happen after back.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void loggedInOpensTaskOfTheDay() {
        // These two preferences alone make the splash treat the user as logged in, with no server
        // login.
        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", true);
        UIUtils.setSharedPreferencesString(app, "userNo", "1001");
        Intent next = startFromSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentTasks);
    }
}
