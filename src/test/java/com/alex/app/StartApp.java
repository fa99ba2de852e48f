/*
 * Starts the app the way a user would under Robolectric and prints the visible text of each screen
 * it reaches to standard output. It grants location, camera and storage permissions, builds
 * SplashActivity, lets three seconds of main-looper time pass so the splash starts its next
 * activity, and builds that activity from the started intent. When that is LoginActivity and
 * -Duser is given, it types user and code, taps login, waits for the screen to finish and opens
 * the MainActivity intent it started. print walks the window's view tree depth first.
 */
package com.alex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alex.app.utilities.UIUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the app from its launcher activity and prints
 * the screen it reaches. -Dserver=URL sets pref switched_url_key; -Duser and -Dcode log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        // Written before any activity is built, so the app's first read of the preference already
        // sees it.
        if (server != null) UIUtils.setSharedPreferencesString(app, "switched_url_key", server);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        // Three seconds of looper time let the splash's delayed start fire; StartTest checks that
        // nothing starts before that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // classOf turns the intent's component name into a class so Robolectric can build
        // whichever screen the splash chose, with that intent.
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        if (screen instanceof LoginActivity && System.getProperty("user") != null) {
            print(screen);
            ((EditText) screen.findViewById(R.id.txtUserNo)).setText(System.getProperty("user"));
            ((EditText) screen.findViewById(R.id.txtUserCode)).setText(System.getProperty("code", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            Activity login = screen;
            AppTest.waitUntil("log in", login::isFinishing);
            next = shadowOf(login).getNextStartedActivity();
            // Login may start more than one activity; intents are taken until MainActivity's, and
            // if none is MainActivity's, next ends as null.
            while (next != null && !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                next = shadowOf(login).getNextStartedActivity();
            }
            screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        AppTest.idle();
        print(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The cast is unchecked, so nothing here verifies that the named class is an Activity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("== Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint in brackets instead; with no hint set this gives
            // "[null]".
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            // Newlines become spaces so each view prints as one indented line.
            if (text != null && text.length() > 0) out.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
