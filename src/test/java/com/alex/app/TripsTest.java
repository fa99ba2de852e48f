/*
 * Tests the trip and stop screens and the status rules in Trip and Task against the data logIn
 * downloads: T-1001-1 with stops 2001, 2002 and 2003, and T-1001-2 with stop 2004 among others.
 * Helpers find the fragment in the container, a tab page by the tag its pager gives it, the page's
 * list, and click a view and then idle. queued scans the live-stream rows to see which status
 * updates wait there. The h2000dp qualifier gives a tall screen, so more list rows are laid out at
 * once and getChildAt can reach them.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.fragments.CreatedStopFragment;
import com.alex.app.fragments.FragmentTasks;
import com.alex.app.fragments.LoadingReceiptFragment;
import com.alex.app.fragments.ReceiptListFragment;
import com.alex.app.fragments.StopListMainFragment;
import com.alex.app.fragments.StopLoadFragment;
import com.alex.app.fragments.StopUnloadFragment;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J4 task of the day, J5 starting and finishing a trip, J6 working a stop; and the rules under them. */
@Config(qualifiers = "h2000dp")
public class TripsTest extends AppTest {

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The pager page at this position of a screen with tabs. */
    static Fragment page(Fragment screen, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id, a colon and
        // the position; the lookup gives null for a page not yet created.
        return screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recyclerView);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a live-stream row of this type, task (null: any) and status is queued. */
    static boolean queued(String type, String taskId, String status) {
        SafeJSONArray rows = LiveStream.getLiveStream(null);
        // rows may be null, which the loop condition covers by returning false.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            SafeJSONObject row = rows.getJSONObject(i);
            // A null taskId matches any row; an empty one matches only rows whose task_id is
            // empty, as the trip row checked in the status test.
            if (row.getString("stream_type").equals(type) && (taskId == null || row.getString("task_id").equals(taskId))
                    && row.getString("status").equals(status)) return true;
        }
        return false;
    }

    /** Starts the first trip of the New tab with its start button and the dialog's yes. */
    static StopListMainFragment startFirstTrip(MainActivity main) {
        // Taps start on the first row of the New tab, then yes in the dialog; the cast fails if
        // the container then holds anything but StopListMainFragment.
        click(list(page(top(main), 0)).getChildAt(0), R.id.btnStart);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);
        return (StopListMainFragment) top(main);
    }

    @Test
    public void taskOfTheDayShowsTheTripsTheMenuAndTheStopAllDialog() {
        MainActivity main = logIn();
        FragmentTasks tasks = (FragmentTasks) top(main);
        View view = tasks.getView();
        TabLayout tabs = view.findViewById(R.id.sliding_tabs);
        assertEquals("New", tabs.getTabAt(0).getText());
        assertEquals("Finished", tabs.getTabAt(1).getText());
        // The New tab lists both trips and Finished none.
        assertEquals(2, list(page(tasks, 0)).getAdapter().getItemCount());
        assertEquals("T-1001-1", text(list(page(tasks, 0)).getChildAt(0), R.id.taskID));
        assertEquals(0, list(page(tasks, 1)).getAdapter().getItemCount());

        // Each row's pencils edit its own trip, also when the rows are bound again while the
        // second trip's field has the focus (taken 200 ms after its pencil).
        RecyclerView trips = list(page(tasks, 0));
        click(trips.getChildAt(1), R.id.icon_editFlower);
        // 300 ms is past the 200 ms after which the second trip's field takes the focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((EditText) trips.getChildAt(1).findViewById(R.id.etFlowerNumber)).setText("V-99");
        click(trips.getChildAt(0), R.id.icon_editTrailer);
        ((EditText) trips.getChildAt(0).findViewById(R.id.etTrailer)).setText("TR-99");
        // Each edit landed in its own trip only: T-1001-1 keeps V-12 and gets TR-99, T-1001-2 gets
        // V-99 and keeps TR-8.
        assertEquals("V-12", Trip.getTripByNo("T-1001-1").getString("vehicleId"));
        assertEquals("TR-99", Trip.getTripByNo("T-1001-1").getString("trailerId"));
        assertEquals("V-99", Trip.getTripByNo("T-1001-2").getString("vehicleId"));
        assertEquals("TR-8", Trip.getTripByNo("T-1001-2").getString("trailerId"));

        // The menu button toggles the bottom layout between VISIBLE and INVISIBLE.
        click(view, R.id.btnMenu);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutBottom).getVisibility());
        click(view, R.id.btnMenu);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.layoutBottom).getVisibility());

        // No trip runs: the stop-all button opens nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        click(view, R.id.btnMenu);
        click(view, R.id.btnStopTask);
        // The latest dialog is the same object as before, so no dialog was created.
        assertSame(before, ShadowDialog.getLatestDialog());

        // A trip started through Trip gives the stop-all button something to stop.
        Trip.startTrip(USER, "T-1001-1");
        click(view, R.id.btnStopTask);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No closes the dialog and leaves the trip running.
        click(dialog.getWindow().getDecorView(), R.id.btnNo);
        assertFalse(dialog.isShowing());
        assertTrue(Trip.isAnyRunningTrip());

        click(view, R.id.btnStopTask);
        dialog = ShadowDialog.getLatestDialog();
        // yesKeepUsing stops the running trip but keeps both trips stored.
        click(dialog.getWindow().getDecorView(), R.id.yesKeepUsing);
        assertFalse(dialog.isShowing());
        assertFalse(Trip.isAnyRunningTrip());
        assertEquals(2, Trip.getTrips().length());

        Trip.startTrip(USER, "T-1001-1");
        click(view, R.id.btnMenu);
        click(view, R.id.btnStopTask);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.yesLogout);
        // The wait needs both the finish of the screen and the logout call on the server before
        // the checks on the wiped trips, the cleared flag and the started LoginActivity.
        waitUntil("log out", () -> main.isFinishing() && server.calls().contains("logout"));
        assertNull(Trip.getTrips());
        assertFalse(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startingATripOpensItsStopsAndFinishingMovesItToFinished() {
        MainActivity main = logIn();
        StopListMainFragment stops = startFirstTrip(main);
        assertEquals("T-1001-1", text(stops.getView(), R.id.txtTitle));
        TabLayout tabs = stops.getView().findViewById(R.id.sliding_tabs);
        assertEquals("Ongoing", tabs.getTabAt(0).getText());
        assertEquals("Finished", tabs.getTabAt(1).getText());
        // The Ongoing tab holds all three stops of the trip.
        assertEquals(3, list(page(stops, 0)).getAdapter().getItemCount());
        assertEquals(0, list(page(stops, 1)).getAdapter().getItemCount());
        SafeJSONObject trip = Trip.getTripByNo("T-1001-1");
        // Starting sets is_started to "1", moves the first stop 2001 to 23 and queues that change.
        assertEquals("1", trip.getString("is_started"));
        assertEquals("23", Task.getTask("T-1001-1", "2001").getString("status"));
        assertTrue(queued("task_status_update", "2001", "23"));

        // Every stop done: the last receipt leaves the trip at is_started 2, which shows Finish.
        Trip.updateField("T-1001-1", "is_started", "2");
        click(stops.getView(), R.id.imgBack);
        FragmentTasks tasks = (FragmentTasks) top(main);
        View row = list(page(tasks, 0)).getChildAt(0);
        // With is_started 2 the row hides its start button.
        assertEquals(View.GONE, row.findViewById(R.id.btnStart).getVisibility());
        // Finished while its trailer is being edited: the next trip, bound into this row, keeps
        // its trailer to itself.
        click(row, R.id.icon_editTrailer);
        click(row, R.id.btnFinish);
        trip = Trip.getTripByNo("T-1001-1");
        // The finished trip keeps its own trailer TR-7, gets status 25, an end time and a queued
        // trip update, and moves from New to Finished.
        assertEquals("TR-7", trip.getString("trailerId"));
        assertEquals("25", trip.getString("status"));
        assertTrue(trip.getString("end_trip_time").length() > 0);
        assertTrue(queued("trip_status_update", null, "25"));
        assertEquals(1, list(page(tasks, 0)).getAdapter().getItemCount());
        assertEquals(1, list(page(tasks, 1)).getAdapter().getItemCount());
        assertEquals("T-1001-1", text(list(page(tasks, 1)).getChildAt(0), R.id.taskID));
    }

    @Test
    public void aStopShowsItsDetailsOpensMapAndPdfAndLeadsToItsReceipts() throws Exception {
        MainActivity main = logIn();
        // Tapping the first stop of the trip opens its StopLoadFragment.
        click(list(page(startFirstTrip(main), 0)).getChildAt(0), R.id.layoutMain);
        StopLoadFragment stop = (StopLoadFragment) top(main);
        View view = stop.getView();
        assertEquals("C-100 Fresh Farms", text(view, R.id.stopName));
        assertEquals("Load at dock 3", text(view, R.id.txtComment));
        // The header shows quantity and unit joined, "6EUR", while each shipment row shows them
        // with a space, "6 EUR".
        assertEquals("6EUR", text(view, R.id.txt_cc));
        // One row a shipment, with its goods.
        RecyclerView shipments = view.findViewById(R.id.recyclerView);
        assertEquals(1, shipments.getAdapter().getItemCount());
        assertEquals(1, shipments.getChildCount());
        assertEquals("6 EUR", text(shipments.getChildAt(0), R.id.txtBalance));

        // In the balance dialog a pencil leaves the quantities as they are; typing sets its own unit,
        // also after the rows are bound again while another row's field has the focus.
        click(shipments.getChildAt(0), R.id.editBalance);
        View balance = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(balance, R.id.btnAddMore);
        RecyclerView units = balance.findViewById(R.id.recyclerView);
        // Pencils go to rows 1, 0 and 1 with 300 ms after each, so the focus moves between fields,
        // yet the first unit's quantity is still 6.
        click(units.getChildAt(1), R.id.imgEdit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(units.getChildAt(0), R.id.imgEdit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(units.getChildAt(1), R.id.imgEdit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("6", Goods.getFreightQuantities("T-1001-1", "2001", "S-3001").getJSONObject(0).getString("quantity"));
        ((EditText) units.getChildAt(1).findViewById(R.id.etLoad)).setText("2");
        click(units.getChildAt(1), R.id.imgSaveLoad);
        click(balance, R.id.imgCross);
        assertEquals("6 EUR, 2 BLOK", text(shipments.getChildAt(0), R.id.txtBalance));

        click(view, R.id.imgMap);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The neutral button opens a maps URL with the stop's coordinates 52.0907, 5.1214.
        assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.com/maps?q=loc:52.0907,5.1214"));

        // The PDF downloaded at log in is removed, so the tap downloads it again before showing it.
        File pdf = new File(Task.storeFile(app), "PDF_2001_.pdf");
        waitUntil("the PDF of log in", pdf::exists);
        assertTrue(pdf.delete());
        click(view, R.id.imgAttach);
        waitUntil("the PDF viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The started intent carries the viewing intent in EXTRA_INTENT; that inner intent is the
        // one checked.
        Intent shown = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("application/pdf", shown.getType());
        // The read grant lets the viewing app open the file.
        assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(pdf.length() > 0);

        click(view, R.id.btnNext);
        assertTrue(top(main) instanceof LoadingReceiptFragment);
        // With one package line, next goes straight to the loading receipt of entry E-4001.
        assertEquals("E-4001", top(main).getArguments().getString("entryNo"));

        // With more package lines, next lists the receipts instead.
        main.getSupportFragmentManager().popBackStackImmediate();
        JSONObject line = server.trips(USER).getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getJSONArray("packages").getJSONObject(0);
        line.remove("settlementAddress");
        // i from 9 to 48 adds 40 lines, E-4009 to E-4048, all without a settlement address; with
        // the first line that makes the 41 receipts counted below.
        for (int i = 9; i < 49; i++) {
            PackageLine.handlePackageLine("T-1001-1", "2001", new SafeJSONObject(line.put("entryNo", "E-" + (4000 + i)).toString()));
        }
        click(view, R.id.btnNext);
        assertTrue(top(main) instanceof ReceiptListFragment);
        assertEquals("C-100 Fresh Farms", text(top(main).getView(), R.id.txtTitle));
        RecyclerView receipts = list(top(main));
        assertEquals(41, receipts.getAdapter().getItemCount());
        // Only the first line has goods and an address: scrolled down, rows bound again show none.
        assertEquals("6 EUR, 2 BLOK", text(receipts.getChildAt(0), R.id.txtCC));
        assertEquals("C-100", text(receipts.getChildAt(0), R.id.txtNumber));
        // Scrolling 10000 px down binds rows again for later lines, which must show empty goods
        // and number rather than the first line's values.
        receipts.scrollBy(0, 10000);
        idle();
        for (int i = 0; i < receipts.getChildCount(); i++) {
            assertEquals("", text(receipts.getChildAt(i), R.id.txtCC) + text(receipts.getChildAt(i), R.id.txtNumber));
        }

        // A stop whose task is not there opens without its details.
        Bundle gone = new Bundle();
        // Type 3 with task id 9999, which the trip does not have.
        gone.putInt("type", 3);
        gone.putString("tripNo", "T-1001-1");
        gone.putString("task_id", "9999");
        CreatedStopFragment created = new CreatedStopFragment();
        created.setArguments(gone);
        main.changeFragment(created, false, true, "createdStop");
        idle();
        assertSame(created, top(main));
        assertEquals(View.GONE, created.getView().findViewById(R.id.imgAttach).getVisibility());
        click(created.getView(), R.id.btnGo);
        click(created.getView(), R.id.btnNext);
        // After go and next the same fragment is still on top: neither left the screen.
        assertSame(created, top(main));
    }

    @Test
    public void aStopWithoutShipmentsShowsNoGoodsInARowThatShowedSome() throws Exception {
        // The depot stop comes without shipments; when the unloading stop before it is done,
        // it is bound to the row that showed that stop's goods.
        restartServer(seed -> seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(0)
                .getJSONArray("tasks").getJSONObject(2).put("details", new JSONArray()));
        MainActivity main = logIn();
        RecyclerView ongoing = list(page(startFirstTrip(main), 0));
        // Row 1 shows stop 2002 with its goods before that stop is done.
        assertEquals("6EUR", text(ongoing.getChildAt(1), R.id.txtCC));
        Task.updateTaskStatus(USER, "T-1001-1", "2002", "25");
        // The broadcast makes the list load the stops again; stop 2002, now 25, leaves the row to
        // the depot stop, which must show no goods.
        app.sendBroadcast(new Intent("action_server_task_update_receiver"));
        idle();
        assertEquals("DEP-01 Depot North", text(ongoing.getChildAt(1), R.id.txtStopName));
        assertEquals("", text(ongoing.getChildAt(1), R.id.txtCC));
    }

    @Test
    public void tripsAndStopsLandInTheirTabsAndStopsOpenByTheirKind() {
        MainActivity main = logIn();
        // Status 30 moves trip T-1001-2 to Finished; the status test shows it is stored as 25.
        Trip.updateTripStatus("T-1001-2", "30");
        // Trips without a start time show their other time as it is, here none.
        Trip.updateField("T-1001-1", "start", "");
        Trip.updateField("T-1001-1", "created_at", "");
        Trip.updateField("T-1001-2", "start", "");
        Trip.updateField("T-1001-2", "updated_at", "");
        app.sendBroadcast(new Intent("action_server_trip_update_receiver"));
        idle();
        FragmentTasks tasks = (FragmentTasks) top(main);
        assertEquals(1, list(page(tasks, 0)).getAdapter().getItemCount());
        assertEquals(1, list(page(tasks, 1)).getAdapter().getItemCount());
        // With start and updated_at empty the finished trip's date reads "".
        assertEquals("", text(list(page(tasks, 1)).getChildAt(0), R.id.txtDate));
        click(list(page(tasks, 1)).getChildAt(0), R.id.layoutMain);
        StopListMainFragment finished = (StopListMainFragment) top(main);
        // Opening a finished trip selects its Finished tab, item 1.
        assertEquals(1, ((ViewPager) finished.getView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(2, list(page(finished, 0)).getAdapter().getItemCount());
        assertEquals(0, list(page(finished, 1)).getAdapter().getItemCount());
        click(finished.getView(), R.id.imgBack);

        // A done stop goes to Finished, a deleted one to neither tab.
        Task.updateTaskStatus(USER, "T-1001-1", "2001", "25");
        // Stop 2001 done and 2003 deleted leave one ongoing stop, 2002, and one finished.
        Task.updateField("T-1001-1", "2003", "is_deleted", "1");
        click(list(page((FragmentTasks) top(main), 0)).getChildAt(0), R.id.layoutMain);
        StopListMainFragment stops = (StopListMainFragment) top(main);
        assertEquals(1, list(page(stops, 0)).getAdapter().getItemCount());
        assertEquals(1, list(page(stops, 1)).getAdapter().getItemCount());
        assertEquals("C-200 City Market", text(list(page(stops, 0)).getChildAt(0), R.id.txtStopName));
        click(list(page(stops, 0)).getChildAt(0), R.id.layoutMain);
        // Stop 2002 opens a StopUnloadFragment, not the loading screen of stop 2001.
        assertTrue(top(main) instanceof StopUnloadFragment);
        assertEquals("Ring the bell at dock B", text(top(main).getView(), R.id.txtComment));
    }

    @Test
    public void statusRulesOfTripsAndTasks() {
        logIn();
        // Log in stored the server's 20 as 22 and queued it; the 22 of the second trip queued nothing.
        assertEquals(22, Trip.getTripStatus("T-1001-1"));
        // The trip row is queued with an empty task id.
        assertTrue(queued("trip_status_update", "", "22"));
        assertTrue(queued("task_status_update", "2001", "22"));
        // Stop 2004 of the second trip was not queued at 22.
        assertFalse(queued("task_status_update", "2004", "22"));
        // Only T-1001-1 is returned for upload.
        assertEquals(1, Trip.getTripsForUpload().length());

        // Done from 22: 24 is streamed first, and the next stop moves on to 23.
        Task.updateTaskStatus(USER, "T-1001-1", "2001", "25");
        assertTrue(queued("task_status_update", "2001", "24"));
        assertTrue(queued("task_status_update", "2001", "25"));
        assertEquals(23, Task.getTaskStatus("T-1001-1", "2002"));
        // The trip stays 22 while stop 2003 is at 22.
        assertEquals(22, Trip.getTripStatus("T-1001-1"));
        // The trip follows its lowest stop once that is above 22, and not to 25.
        Task.updateTaskStatus(USER, "T-1001-1", "2002", "25");
        assertEquals(23, Task.getTaskStatus("T-1001-1", "2003"));
        Task.updateTaskStatus(USER, "T-1001-1", "2003", "24");
        // Worked through: 2001 and 2002 at 25 and 2003 at 24 make 24 the lowest, so the trip is
        // 24, with the update queued under task 2003.
        assertEquals(24, Trip.getTripStatus("T-1001-1"));
        assertTrue(queued("trip_status_update", "2003", "24"));
        Task.updateTaskStatus(USER, "T-1001-1", "2003", "25");
        // With all stops at 25 the trip stays at 24.
        assertEquals(24, Trip.getTripStatus("T-1001-1"));

        // A cancelled trip is stored as finished and stops.
        Trip.startTrip(USER, "T-1001-2");
        // Starting the second trip moves its stop 2004 to 23.
        assertEquals(23, Task.getTaskStatus("T-1001-2", "2004"));
        Trip.updateTripStatus("T-1001-2", "30");
        assertEquals(25, Trip.getTripStatus("T-1001-2"));
        assertFalse(Trip.isAnyRunningTrip());
        assertTrue(Trip.isTripFinished("T-1001-2"));

        // A trip whose stops are all done comes from the server as ready to finish.
        SafeJSONObject done = new SafeJSONObject(server.trips(USER).optJSONObject(1).toString());
        SafeJSONArray stops = done.getJSONArray("tasks");
        for (int i = 0; i < stops.length(); i++) {
            stops.getJSONObject(i).putInt("status", 25);
            stops.getJSONObject(i).putString("task_file", "");
        }
        done.putInt("status", 23);
        Trip.handleTrip(app, done);
        assertEquals("2", Trip.getTripByNo("T-1001-2").getString("is_started"));
    }
}
