package com.alex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import backend.BackendServer;

import com.alex.app.db.DatabaseHelper;
import com.alex.app.utilities.UIUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric against the backend stand-in, started in-process on a free port
 * for each test, with the app's preference switched_url_key pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String USER = "1001";
    public static final String CODE = "1234";

    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetDatabase();
        server = BackendServer.start(0, "stubs/backend/seed.json");
        UIUtils.setSharedPreferencesString(app, "switched_url_key", baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        idle();
        server.stop();
        DatabaseHelper.getInstance(app).close();
        forgetDatabase();
        // The file provider keeps each test's storage folders, which the next test no longer has.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /**
     * The helper is a process-wide singleton that keeps the context it was made with: each test
     * starts with none, also when a thread of the test before made one again.
     */
    private static void forgetDatabase() throws Exception {
        java.lang.reflect.Field helper = DatabaseHelper.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    public interface SeedChange {
        void apply(JSONObject seed) throws Exception;
    }

    /** Restarts the backend on a copy of the seed that the test changes first. */
    protected void restartServer(SeedChange change) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        change.apply(seed);
        File changed = File.createTempFile("seed", ".json");
        Files.write(changed.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = BackendServer.start(0, changed.getPath());
        UIUtils.setSharedPreferencesString(app, "switched_url_key", baseUrl());
    }

    protected String baseUrl() {
        return "http://127.0.0.1:" + server.port() + "/api/mobile/";
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets requests and background work finish, running the main thread, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the login screen, fills in the seed's driver and taps log in. */
    protected LoginActivity clickLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserNo)).setText(USER);
        ((EditText) login.findViewById(R.id.txtUserCode)).setText(CODE);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in through the login screen, and returns the MainActivity it opens. */
    protected MainActivity logIn() {
        LoginActivity login = clickLogIn();
        idle();
        waitUntil("MainActivity", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            next = shadowOf(login).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** A home launcher that takes badge counts, as ShortcutBadger looks for one. */
    protected void launcherWithBadges() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "test.launcher";
        launcher.activityInfo.name = "test.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    /** Whether this badge count was sent to the launcher. */
    protected boolean badgeWas(int count) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) && sent.getIntExtra("badge_count", -1) == count) return true;
        }
        return false;
    }

    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(type, next).setup().get();
    }
}
