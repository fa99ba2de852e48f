/*
 * Drives the settings screen of a logged-in MainActivity under Robolectric and checks what each
 * option row does. openSettings taps the settings button and returns whatever fragment then sits
 * in the container. option scrolls the options list to a position before taking that row's view
 * holder, and click taps the row that holds the label. answer and message always act on the latest
 * alert dialog, so each must follow the click that opened the dialog meant. Most tests set server
 * debug on so all eight rows show; without it only three do.
 */
package com.alex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: the settings and each of their options. */
public class SettingsTest extends AppTest {

    private Fragment openSettings(MainActivity main) {
        main.findViewById(R.id.btnSettings).performClick();
        // idle() runs before the lookup so that the fragment the click put in the container is the
        // one returned, not the screen before it.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView options(Fragment settings) {
        return settings.getView().findViewById(R.id.recyclerView_SetOption);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list is
     * scrolled to the position and idled first; a far row such as 7 would otherwise fail with a
     * NullPointerException.
     */
    private static TextView option(Fragment settings, int position) {
        options(settings).scrollToPosition(position);
        idle();
        return options(settings).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtOption);
    }

    private static String text(Fragment settings, int position) {
        return option(settings, position).getText().toString();
    }

    private static void click(Fragment settings, int position) {
        ((View) option(settings, position).getParent()).performClick();
        idle();
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants. Only the latest alert dialog is
     * answered, so a call must come after the click that opened the dialog it means.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs in as a driver the server has debug on for, so all the options show. */
    private MainActivity logInWithServerDebug() {
        MainActivity main = logIn();
        // Set after logIn and before openSettings builds its list; with it the list has eight
        // rows, without it three, as the second test checks.
        UIUtils.setSharedPreferencesBoolean(app, "server_debug_on_off_key", true);
        return main;
    }

    @Test
    public void eachOptionDoesWhatItSays() {
        MainActivity main = logInWithServerDebug();
        Fragment settings = openSettings(main);
        // Row order used below: 0 language, 1 clear data, 2 refresh, 3 switch server, 4 freight
        // units, 5 export database, 6 debug toggle, 7 base URL.
        assertEquals(8, options(settings).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.language), text(settings, 0));
        assertEquals(baseUrl(), text(settings, 7));
        // Only the build line shows here, unlike the three-line text checked when the sync times
        // are set.
        assertEquals("Build: " + BuildConfig.buildTime + "/0 secs ago", ((TextView) settings.getView().findViewById(R.id.txtVersion)).getText().toString());

        View debugLine = main.findViewById(R.id.update_server_info);
        assertEquals(View.GONE, debugLine.getVisibility());
        // The row label offers the opposite of the current state: with the debug line shown it
        // reads debug_off. Two taps restore the start state, so the line is gone again for the
        // steps after.
        click(settings, 6);
        assertEquals(app.getString(R.string.debug_off), text(settings, 6));
        assertEquals(View.VISIBLE, debugLine.getVisibility());
        click(settings, 6);
        assertEquals(app.getString(R.string.debug_on), text(settings, 6));
        assertEquals(View.GONE, debugLine.getVisibility());

        // The dialog lists the freight units loaded after log in, so the test waits for them
        // before opening it.
        waitUntil("the freight units", () -> Freight.getFreightUnitOfMeasures() != null);
        click(settings, 4);
        AlertDialog freight = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView units = freight.findViewById(R.id.recyclerView);
        String[] codes = new String[units.getAdapter().getItemCount()];
        // Each unit is read through its view holder, which needs all rows of the dialog list laid
        // out; three rows are expected.
        for (int i = 0; i < codes.length; i++) {
            codes[i] = ((TextView) units.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtTitle)).getText().toString();
        }
        assertArrayEquals(new String[] {"EUR", "BLOK", "CC"}, codes);
        freight.findViewById(R.id.imgCross).performClick();
        assertFalse(freight.isShowing());

        click(settings, 5);
        assertEquals("DB Exported!", ShadowToast.getTextOfLatestToast());
        // Export files are named alex_, eight digits, an underscore, six digits and .db; the
        // filter skips any other file, and exactly one match is expected.
        File[] exported = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("alex_\\d{8}_\\d{6}\\.db"));
        assertEquals(1, exported.length);
        // The copy has the same length as the app's alex_android database file.
        assertEquals(app.getDatabasePath("alex_android").length(), exported[0].length());
        // The copy holds the data, also what was still in the write-ahead log.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(exported[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Two rows in trip match the two trips T-1001-1 and T-1001-2 that logIn downloads.
        assertEquals(2, DatabaseUtils.queryNumEntries(copy, "trip"));
        copy.close();

        click(settings, 0);
        assertEquals(LanguageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Services started during log in are cleared, so the peek below only sees a start caused
        // by the refresh row.
        shadowOf(app).clearStartedServices();
        click(settings, 2);
        assertEquals(app.getString(R.string.refereshing_connection), ShadowToast.getTextOfLatestToast());
        // The service starts after the toast, not at once, hence the wait before its class name is
        // checked.
        waitUntil("the position service", () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(shadowOf(app).peekNextStartedService().getComponent().getClassName().endsWith("MyPositionService"));
    }

    @Test
    public void theSyncLineTellsTheAgesAndAStaleConnectionIsRefreshed() {
        MainActivity main = logIn();
        long now = System.currentTimeMillis();
        // (2 * 60 + 5) minutes is 7,500,000 ms, which must show as "2 hours ago"; the connectivity
        // time, 4 min 5 s back, shows as "4 mins ago", and server_time is shown as stored.
        UIUtils.setSharedPreferencesLong(app, "lastSync", now - (2 * 60 + 5) * 60000L);
        UIUtils.setSharedPreferencesLong(app, "lastSyncConnectivity", now - 4 * 60000L - 5000);
        UIUtils.setSharedPreferencesString(app, "server_time", "2025-01-06 10:00:00");
        // Cleared so that the service seen at the wait below is one started when settings opened
        // with a connectivity time four minutes old.
        shadowOf(app).clearStartedServices();
        Fragment settings = openSettings(main);
        assertEquals("Build: " + BuildConfig.buildTime + "/2 hours ago\nConnectivity/4 mins ago\nServer/2025-01-06 10:00:00",
                ((TextView) settings.getView().findViewById(R.id.txtVersion)).getText().toString());
        waitUntil("the position service", () -> shadowOf(app).peekNextStartedService() != null);
        // Without server debug only language, clear data and refresh show.
        assertEquals(3, options(settings).getAdapter().getItemCount());
    }

    @Test
    public void clearDataAsksAndDownloadsTheTripsAgain() throws Exception {
        MainActivity main = logInWithServerDebug();
        Fragment settings = openSettings(main);
        waitUntil("the freight units", () -> Freight.getFreightUnitOfMeasures() != null);
        // The row 1 label carries the unsynced count; dropping every non-digit leaves that number,
        // so a label with 3 gives "3", which the dialog text must repeat through
        // clear_data_with_unsync.
        String unsynced = text(settings, 1).replaceAll("\\D", "");
        click(settings, 1);
        assertEquals(app.getString(R.string.clear_data_with_unsync, Integer.parseInt(unsynced)), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After yes the trips and freight units are gone, and a second dialog asks whether to
        // download again.
        assertNull(Trip.getTripByNo("T-1001-1"));
        assertNull(Freight.getFreightUnitOfMeasures());
        assertEquals(app.getString(R.string.do_you_want_to_redownload_data), message());
        // Cleared so the wait below passes only on the service start that follows the download.
        shadowOf(app).clearStartedServices();
        answer(DialogInterface.BUTTON_POSITIVE);
        // One second of main-looper time lets posted and delayed work of the download run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The position service starts again once the last trip is stored.
        waitUntil("the download", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(3, Task.getTasksByTripNo("T-1001-1").length());
        assertEquals(2, Task.getTasksByTripNo("T-1001-2").length());
        waitUntil("the freight units again", () -> Freight.getFreightUnitOfMeasures() != null);

        // A trip that cannot be stored ends the download, and its progress dialog with it.
        restartServer(seed -> seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(1)
                .put("tripNo", "T10012").remove("packageTripNo"));
        // Clear data again; the two yes answers go to the clear dialog and then the download
        // dialog, in that order.
        click(settings, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog here is the download's progress dialog, which must close although the
        // download stopped at the bad trip.
        waitUntil("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The first trip, stored before the bad one, is back with its 3 tasks.
        assertEquals(3, Task.getTasksByTripNo("T-1001-1").length());
    }

    @Test
    public void switchServerLogsOutAndPointsAtTheOtherServer() {
        MainActivity main = logInWithServerDebug();
        // Set before the switch so the check at the end shows the token outlives the logout the
        // switch makes.
        UIUtils.setSharedPreferencesString(app, "token", "push-token");
        Fragment settings = openSettings(main);
        click(settings, 3);
        // The stand-in is not the production server, so the switch goes to production.
        assertEquals("Switch to Production URL", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the login screen", () -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // switched_url_key now holds URLs.URL_BASE, the URL the app points at from here on.
        assertEquals(URLs.URL_BASE, UIUtils.getSharedPreferencesString(app, "switched_url_key"));
        // The switch logs out: the logged-in flag is cleared and the trips are wiped, while the
        // push token stays.
        assertFalse(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        assertEquals("push-token", UIUtils.getSharedPreferencesString(app, "token"));
        assertNull(Trip.getTripByNo("T-1001-1"));
    }

    @Test
    public void logOutAsksWhileChangesAreUnsyncedThenWipesAllButTheToken() {
        MainActivity main = logIn();
        UIUtils.setSharedPreferencesString(app, "token", "push-token");
        Fragment settings = openSettings(main);
        // Log out is a button of the fragment, not one of the option rows.
        settings.getView().findViewById(R.id.btnLogOut).performClick();
        idle();
        // The message starts with the unsynced count, which depends on the data, so only its fixed
        // end is compared.
        assertTrue(message().endsWith(" changes are not synced yet and will be lost. Log out anyway?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the login screen", () -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // userNo is emptied to "" while token keeps its value, and the trips are gone.
        assertEquals("", UIUtils.getSharedPreferencesString(app, "userNo"));
        assertEquals("push-token", UIUtils.getSharedPreferencesString(app, "token"));
        assertNull(Trip.getTripByNo("T-1001-2"));
    }
}
