/*
 * Drives the balance screens inside MainActivity against the seeded backend. Screens open with
 * changeFragment, taps go through ReceiptTest's click, and each list is read as one string per
 * laid-out row of visible texts. The first test edits the initial Euro pallet count and follows it
 * into the trip upload and the leave-on-trailer live stream. The others check an empty screen and
 * how finished lines add to the totals.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alex.app.ReceiptTest.click;
import static com.alex.app.ReceiptTest.current;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alex.app.fragments.BalanceFragment;
import com.alex.app.fragments.StopListMainFragment;
import com.alex.app.fragments.StopUnloadFragment;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J10: the balance per unit, the initial balance, and leaving the balance on the trailer. */
@Config(qualifiers = "h2000dp") // tall enough to lay out every row of the list
public class BalanceTest extends AppTest {

    /** The shown texts of each row of the list, joined by spaces. */
    private static List<String> rows(View screen) {
        // Only children the RecyclerView has laid out are read, so a row scrolled out of view
        // would be missing from the result.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // The leading space that texts adds is trimmed, so a row reads e.g. "Euro pallet 10".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view skips its whole subtree, so its children's texts never reach the row.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText extends TextView; excluding it keeps the values of input fields out of the row
        // text.
        if (v instanceof TextView && !(v instanceof EditText)) out.append(' ').append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the group header with this title. */
    private static void expand(View screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a heading view, such as unit lines, give null here and are skipped.
            TextView heading = list.getChildAt(i).findViewById(R.id.txtHeading);
            if (heading != null && heading.getText().toString().equals(title)) {
                click(list.getChildAt(i));
                return;
            }
        }
        // The message lists the visible rows, so a failure shows which headers were there.
        throw new AssertionError("no group " + title + " in " + rows(screen));
    }

    /** A receipt saved for the line's first unit, and its task finished, as saving the receipt leaves them. */
    private static void received(String tripNo, String taskId, String entryNo, String received, String delivered) {
        // Only the first unit of the line's package details is changed; an entry with no details
        // gives null here and fails at putString.
        SafeJSONObject detail = PackageLineDetail.getPackageDetail(entryNo).getJSONObject(0);
        detail.putString("receivedQuantity", received);
        detail.putString("deliveredQuantity", delivered);
        PackageLineDetail.updatePackageDetail(detail);
        Task.updateField(tripNo, taskId, "status", "25");
    }

    private static Fragment open(MainActivity main, Fragment screen, Bundle args, String tag) {
        screen.setArguments(args);
        // Kept on the back stack under the tag, without animation; idle() runs the commit so
        // getView() is ready.
        main.changeFragment(screen, false, true, tag);
        idle();
        return screen;
    }

    @Test
    public void balanceShowsTotalsTakesTheInitialBalanceAndIsLeftOnTheTrailer() {
        MainActivity main = logIn();
        Bundle b = new Bundle();
        b.putString("tripNo", "T-1001-1");
        b.putString("driverId", USER);
        open(main, new StopListMainFragment(), b, "onGoingMainFragment");
        click(main.findViewById(R.id.btnBalance));
        // v stays the balance screen's view and is read again after the initial balance screen
        // returns to it.
        View v = current(main).getView();
        expand(v, "Initial balance");
        assertEquals(Arrays.asList("Total balance", "Unit Balance", "Euro pallet 10", "Block pallet 4",
                "Initial balance", "Unit Initial balance", "Euro pallet 10", "Block pallet 4"), rows(v));

        click(v.findViewById(R.id.btnMenu));
        click(v.findViewById(R.id.btnInitialBalance));
        View initial = current(main).getView();
        // This screen lists unit codes, where the balance shows translated names for the same two
        // units.
        assertEquals(Arrays.asList("EUR 10", "BLOK 4"), rows(initial));
        RecyclerView list = initial.findViewById(R.id.recyclerView);
        // Edit opens the row's load field; the save icon keeps the typed 12, and the screen's
        // button then returns to the balance.
        click(list.getChildAt(0).findViewById(R.id.imgEdit));
        ((EditText) list.getChildAt(0).findViewById(R.id.etLoad)).setText("12");
        click(list.getChildAt(0).findViewById(R.id.imgSaveLoad));
        click(initial.findViewById(R.id.btnInitialBalance));

        assertTrue(current(main) instanceof BalanceFragment);
        // Index 2 is the first unit row after the Total balance and column headers: 10 became 12.
        assertEquals("Euro pallet 12", rows(v).get(2));
        // The START line goes up with the trip.
        SafeJSONObject trip = Trip.getTripsForUpload().getJSONObject(0);
        assertEquals("T-1001-1", trip.getString("tripNo"));
        // The edited count shows up as the first detail's receivedQuantity in the trip's balance,
        // in the data queued for upload.
        assertEquals("12", trip.getJSONObject("balance").getJSONArray("details").getJSONObject(0).getString("receivedQuantity"));

        click(v.findViewById(R.id.btnMenu));
        click(v.findViewById(R.id.btnLeaveBalance));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yesKeepUsing));
        SafeJSONArray rows = LiveStream.getLiveStream(null);
        // The test takes the last live-stream row as the one that leaving the balance just added.
        SafeJSONObject left = rows.getJSONObject(rows.length() - 1);
        assertEquals("leave_balance_on_trailer", left.getString("stream_type"));
        assertEquals("T-1001-1", left.getString("tripNo"));
        String totals = left.getJSONArray("stream_data").toString();
        // Exactly two totals, one per unit: the edited Euro pallet 12 and the unchanged Block
        // pallet 4; the totals text serves as the failure message.
        assertEquals(totals, 2, left.getJSONArray("stream_data").length());
        assertTrue(totals, totals.contains("{\"translatedCode\":\"Euro pallet\",\"total\":\"12\"}"));
        assertTrue(totals, totals.contains("{\"translatedCode\":\"Block pallet\",\"total\":\"4\"}"));
    }

    @Test
    public void withoutATripNumberTheBalanceOpensEmpty() {
        MainActivity main = logIn();
        Bundle b = new Bundle();
        // An empty task id and no tripNo leave the screen with no trip, so it shows no rows, not
        // even headers.
        b.putString("task_id", "");
        View v = open(main, new BalanceFragment(), b, "balanceFragment").getView();
        assertTrue(current(main) instanceof BalanceFragment);
        assertEquals(0, rows(v).size());
    }

    @Test
    public void totalsAddTheFinishedLinesReceivedLessDeliveredToTheInitialBalance() {
        MainActivity main = logIn();
        // Loads 5 on E-4001, then unloads 3 and 4 on the next two lines of the first trip part.
        received("T-1001-1", "2001", "E-4001", "5", "0");
        received("T-1001-1", "2002", "E-4002", "0", "3");
        received("T-1001-1", "2003", "E-4003", "0", "4");
        // The trip's second part has no initial balance: its lines are listed but not in the total.
        received("T-1001-2", "2004", "E-4004", "2", "0");
        Bundle b = new Bundle();
        b.putString("task_id", "");
        // Opened on T-1001-2, the screen lists the lines of both trip parts but totals only those
        // of the part that has an initial balance.
        b.putString("tripNo", "T-1001-2");
        View v = open(main, new BalanceFragment(), b, "balanceFragment").getView();
        // Each customer group is tapped open so its column header and unit rows appear in the
        // order expected below.
        for (String group : new String[] {"C-100 Fresh Farms", "C-200 City Market", "DEP-01 Depot North", "C-300 Green Grocer"}) {
            expand(v, group);
        }
        // Euro pallet 10 + 5 - 3; Block pallet 4 - 4 = 0 is left out.
        assertEquals(Arrays.asList("Total balance", "Unit Balance", "Euro pallet 12", "Initial balance",
                "C-100 Fresh Farms", "Unit Loaded Unloaded", "Euro pallet 5 0",
                "C-200 City Market", "Unit Loaded Unloaded", "Euro pallet 0 3",
                "DEP-01 Depot North External", "Unit Loaded Unloaded", "Block pallet 0 4",
                "C-300 Green Grocer", "Unit Loaded Unloaded", "Euro pallet 2 0"), rows(v));

        // A receipt's "use balance" delivers what the trailer holds of each unit: the same 12.
        View receipt = ReceiptTest.next(main, new StopUnloadFragment(), 2, "2002", "taskLoadSender").getView();
        // Use balance is reached through the receipt's menu and fills the unloaded column of its
        // rows.
        click(receipt.findViewById(R.id.btnMenu));
        click(receipt.findViewById(R.id.btnUseBalance));
        RecyclerView list = receipt.findViewById(R.id.recyclerView);
        // The first row's unloaded value equals the trailer's Euro pallet total of 12 found above.
        assertEquals("12", ((TextView) list.getChildAt(0).findViewById(R.id.txtUnLoaded)).getText().toString());
    }
}
