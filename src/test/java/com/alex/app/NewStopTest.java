/*
 * Robolectric tests that log in, open the first trip's stop list and add a stop through the
 * new-stop screen, either by marking an address in the address picker or by typing an address
 * number that is looked up. The private helpers are used in order: openNewStop reaches the
 * new-stop fragment, openPicker builds the picker from MainActivity's pending intent and waits for
 * its six addresses, and returnResult hands the picker's result back and waits for the dialog to
 * close. Each test then saves with btnStop and checks the created stop's screen, the stored Task
 * rows and the queued requests.
 */
package com.alex.app;

import static com.alex.app.TripsTest.click;
import static com.alex.app.TripsTest.list;
import static com.alex.app.TripsTest.page;
import static com.alex.app.TripsTest.queued;
import static com.alex.app.TripsTest.text;
import static com.alex.app.TripsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.fragments.AddNewStopFragment;
import com.alex.app.fragments.CreatedStopFragment;
import com.alex.app.fragments.StopListMainFragment;
import com.alex.app.models.SafeJSONArray;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: a new stop from the address picker or from a typed address number (looked up on Verify or when its field loses the focus). */
@Config(qualifiers = "h2000dp")
public class NewStopTest extends AppTest {

    /** Opens the first trip's stop list, started or not, and its new-stop screen. */
    private AddNewStopFragment openNewStop(MainActivity main, boolean start) {
        // With start set, the trip is started through TripsTest's helper; otherwise the first row
        // of the first page is tapped, which opens its stop list without starting the trip.
        if (start) {
            TripsTest.startFirstTrip(main);
        } else {
            click(list(page(top(main), 0)).getChildAt(0), R.id.layoutMain);
        }
        // The stop list's view is read once and used for both taps: the menu is opened first so
        // that its add-stop entry can be tapped.
        View stops = top(main).getView();
        click(stops, R.id.btnMenu);
        click(stops, R.id.btnAddStop);
        // The cast fails with a ClassCastException if the add-stop screen is not on top after the
        // tap.
        return (AddNewStopFragment) top(main);
    }

    /** Opens the picker from the new-stop screen, with every address listed. */
    private SeletAddressActivity openPicker(MainActivity main, View newStop) {
        // Tapping the select field makes MainActivity start the picker for a result; Robolectric
        // does not launch it, so the test builds the activity from the peeked intent and leaves
        // that intent queued for returnResult.
        click(newStop, R.id.txtSelect);
        SeletAddressActivity picker = Robolectric.buildActivity(SeletAddressActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // The addresses load asynchronously, so the count is polled; six rows is the full list
        // that later searches narrow down.
        waitUntil("the addresses", () -> addresses(picker).getAdapter().getItemCount() == 6);
        return picker;
    }

    private static RecyclerView addresses(Activity picker) {
        return picker.findViewById(R.id.recyclerView);
    }

    /** Hands the picker's result back to the new-stop screen and waits for its tasks. */
    private void returnResult(MainActivity main, SeletAddressActivity picker) {
        // getNextStartedActivityForResult takes the intent that openPicker only peeked, so each
        // call pairs with one openPicker; the picker's code and intent reach MainActivity as if
        // the picker had finished.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // idle runs the result handling, and the latest dialog is then polled until it closes,
        // which the test takes as the new tasks being stored.
        idle();
        waitUntil("the new tasks", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedAddressBecomesAManualStopThatCanBeDeleted() {
        MainActivity main = logIn();
        // The freight units arrive after login; the freight rows used further down need them.
        waitUntil("the freight units", () -> Freight.getFreightUnitOfMeasures() != null);
        AddNewStopFragment newStop = openNewStop(main, true);
        SeletAddressActivity picker = openPicker(main, newStop.getView());
        ((EditText) picker.findViewById(R.id.editTextSearch)).setText("bakery");
        // Typing "bakery" filters the six addresses down to one; idle then lays out that row
        // before it is read.
        waitUntil("the search", () -> addresses(picker).getAdapter().getItemCount() == 1);
        idle();
        View row = addresses(picker).getChildAt(0);
        assertEquals("C-400", text(row, R.id.txtCode));
        assertEquals("Haarlem NL", text(row, R.id.txtCity));
        // The mark starts hidden and each tap toggles it: after two taps it is GONE again and
        // after the third it is VISIBLE, so the address ends up marked.
        row.performClick();
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.imgMark).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgMark).getVisibility());
        // Select finishes the picker with RESULT_OK and the marked address in its result.
        click(picker.getWindow().getDecorView(), R.id.btnSelect);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnResult(main, picker);
        // The returned address shows as the first row of severalAddresses, labelled with its
        // company name.
        assertEquals("Bakery Central", text(((RecyclerView) newStop.getView().findViewById(R.id.severalAddresses)).getChildAt(0), R.id.spinnerText));

        // A freight quantity stays with its own unit, also when the rows are bound again while
        // its field has the focus (taken 200 ms after its pencil).
        click(newStop.getView(), R.id.checkbox);
        RecyclerView freight = newStop.getView().findViewById(R.id.recyclerView);
        click(freight.getChildAt(1), R.id.imgEdit);
        // idleFor runs the main looper 300 ms forward, past the focus delay, so row 1's field has
        // the focus when "3" is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((EditText) freight.getChildAt(1).findViewById(R.id.etLoad)).setText("3");
        // Opening and saving row 0 binds the rows again while row 1's field still has the focus;
        // the "3BLOK" checked below shows the 3 kept row 1's unit.
        click(freight.getChildAt(0), R.id.imgEdit);
        click(freight.getChildAt(0), R.id.imgSaveLoad);

        // btnStop saves the stop; the test waits for CreatedStopFragment and then idles so its
        // view is bound before it is read.
        click(newStop.getView(), R.id.btnStop);
        waitUntil("the created stop", () -> top(main) instanceof CreatedStopFragment);
        idle();
        CreatedStopFragment created = (CreatedStopFragment) top(main);
        // The new task's id comes from the fragment's arguments and keys the Task, TaskDetail and
        // freight lookups that follow.
        String taskId = created.getArguments().getString("task_id");
        assertEquals("C-400 Bakery Central", text(created.getView(), R.id.stopName));
        assertEquals("3BLOK", text(created.getView(), R.id.txt_cc));
        assertEquals("MANUAL", Task.getTask("T-1001-1", taskId).getString("actionCode"));
        String shipmentNo = TaskDetail.getTaskDetails("T-1001-1", taskId).getJSONObject(0).getString("shipmentNo");
        // Freight quantities are stored per trip, task and shipment number, so the shipment number
        // is read from the first task detail first.
        assertEquals(3, Goods.getFreightQuantities("T-1001-1", taskId, shipmentNo).length());
        // A task_add_manual request for this task with "22" must be waiting in the queue.
        assertTrue(queued("task_add_manual", taskId, "22"));

        // Back in the stop list the new stop comes first; its delete action removes it.
        click(created.getView(), R.id.imgBack);
        StopListMainFragment stops = (StopListMainFragment) top(main);
        RecyclerView ongoing = list(page(stops, 0));
        // Four stops: the three the trip had plus the new one, which is listed first.
        assertEquals(4, ongoing.getAdapter().getItemCount());
        assertEquals("C-400 Bakery Central", text(ongoing.getChildAt(0), R.id.txtStopName));
        // The row's action deletes the stop: the count drops back to three, the Task row is gone
        // and a task_delete_manual request is queued.
        click(ongoing.getChildAt(0), R.id.layout_action);
        assertEquals(3, ongoing.getAdapter().getItemCount());
        assertNull(Task.getTask("T-1001-1", taskId));
        assertTrue(queued("task_delete_manual", taskId, "22"));
    }

    @Test
    public void nothingMarkedOrAnAddressNotFoundAddsNoStop() {
        MainActivity main = logIn();
        // The trip is not started here, unlike the first test.
        AddNewStopFragment newStop = openNewStop(main, false);
        View view = newStop.getView();

        // Back from the picker returns nothing; select with nothing marked returns no address.
        SeletAddressActivity picker = openPicker(main, view);
        // Back finishes the picker with RESULT_CANCELED.
        click(picker.getWindow().getDecorView(), R.id.imgBack);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // The cancelled picker's intent is still queued from openPicker's peek; taking it here
        // keeps the next returnResult paired with the second picker's intent.
        shadowOf(main).getNextStartedActivityForResult();
        picker = openPicker(main, view);
        click(picker.getWindow().getDecorView(), R.id.btnSelect);
        // With nothing marked, the result's data extra is an empty JSON array, so no address row
        // appears and btnStop leaves the new-stop screen on top.
        assertEquals("[]", shadowOf(picker).getResultIntent().getStringExtra("data"));
        returnResult(main, picker);
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.severalAddresses)).getChildCount());
        click(view, R.id.btnStop);
        assertTrue(top(main) instanceof AddNewStopFragment);

        // A typed number the server does not know clears the address; saving then asks for it.
        click(view, R.id.btnRadioDifferent);
        EditText number = view.findViewById(R.id.etAddressNo), company = view.findViewById(R.id.etCompanyName);
        company.setText("Old name");
        // The lookup runs when the number field loses the focus, so focus is given to the number
        // first and then moved to the company field.
        number.requestFocus();
        number.setText("ZZZ-9");
        company.requestFocus();
        // The unknown number clears the company name typed before; saving then shows the
        // company_empty toast and the trip keeps its three tasks.
        waitUntil("the failed lookup", () -> company.getText().length() == 0);
        click(view, R.id.btnStop);
        assertEquals(app.getString(R.string.company_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Task.getTasksByTripNo("T-1001-1").length());

        // Verify with no number looks nothing up; with a known number it fills and locks the address.
        number.requestFocus();
        number.setText("");
        company.setText("Typed name");
        // The search calls are counted before Verify, so the check below proves the empty-number
        // Verify sent nothing and the C-500 Verify sent exactly one request.
        long lookups = server.calls().stream().filter("address/search"::equals).count();
        click(view, R.id.btnVerify);
        number.setText("C-500");
        click(view, R.id.btnVerify);
        waitUntil("the lookup", () -> company.getText().toString().equals("Harbour Foods"));
        // After a found lookup the focus stays on the number field, and the company and city
        // fields are disabled.
        assertTrue(number.hasFocus());
        assertFalse(company.isEnabled());
        assertFalse(view.findViewById(R.id.etCity).isEnabled());
        assertEquals(lookups + 1, server.calls().stream().filter("address/search"::equals).count());
        // A dialog shows while the found address's task is stored; btnStop is pressed only after
        // it closes.
        waitUntil("the new task", () -> !ShadowDialog.getLatestDialog().isShowing());
        click(view, R.id.btnStop);
        waitUntil("the created stop", () -> top(main) instanceof CreatedStopFragment);
        assertEquals("C-500 Harbour Foods", text(top(main).getView(), R.id.stopName));
        SafeJSONArray tasks = Task.getTasksByTripNo("T-1001-1");
        // Four tasks: the trip's three plus the stop just created.
        assertEquals(4, tasks.length());
    }

    @Test
    public void aNumberNotFoundAfterAFoundOneSavesTheTypedAddress() throws Exception {
        // The trip has an initial balance but no default package units.
        restartServer(seed -> seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(0).put("defaultWig", new JSONArray()));
        // Login downloads the trip from the restarted server with its emptied default package
        // units.
        MainActivity main = logIn();
        View view = openNewStop(main, false).getView();
        click(view, R.id.btnRadioDifferent);
        EditText number = view.findViewById(R.id.etAddressNo), company = view.findViewById(R.id.etCompanyName);
        number.requestFocus();
        // The first lookup finds C-500 and fills the company; after its dialog closes, the unknown
        // ZZZ-9 clears the fields again.
        number.setText("C-500");
        company.requestFocus();
        waitUntil("the lookup", () -> company.getText().toString().equals("Harbour Foods"));
        waitUntil("the new task", () -> !ShadowDialog.getLatestDialog().isShowing());
        number.requestFocus();
        number.setText("ZZZ-9");
        company.requestFocus();
        waitUntil("the failed lookup", () -> company.getText().length() == 0);
        // The address is typed by hand after the failed lookup, into fields the earlier found
        // address had filled.
        company.setText("Typed name");
        ((EditText) view.findViewById(R.id.etAddress)).setText("Canal 9");
        ((EditText) view.findViewById(R.id.etPostalCode)).setText("2611 AB");
        ((EditText) view.findViewById(R.id.etCity)).setText("Delft");
        ((EditText) view.findViewById(R.id.etCountry)).setText("NL");
        click(view, R.id.btnStop);
        waitUntil("the created stop", () -> top(main) instanceof CreatedStopFragment);
        // The saved stop is named by the typed number and company, not by the address found first.
        assertEquals("ZZZ-9 Typed name", text(top(main).getView(), R.id.stopName));
    }
}
