/*
 * Robolectric tests of the login screen's server switch, of the freight units MainActivity
 * downloads, and of how a second login reconciles stored trips with a changed server seed. Each
 * test logs in first so that trips and units are stored, then either drives LoginActivity's switch
 * dialog or restarts the server with an edited seed and logs in again.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 switch server, J17 freight units, and what logging in again downloads. */
public class ServerTest extends AppTest {

    @Test
    public void switchServerTogglesProductionAndTestAndDeletesTheTrips() {
        logIn();
        // The preference is set to production first so that the first switch goes to the test
        // server.
        UIUtils.setSharedPreferencesString(app, "switched_url_key", URLs.URL_BASE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSwitch).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After Yes the preference holds URL_TEST, the label reads TEST SERVER and the stored
        // trips are deleted.
        assertEquals(URLs.URL_TEST, UIUtils.getSharedPreferencesString(app, "switched_url_key"));
        assertEquals("TEST SERVER", ((TextView) login.findViewById(R.id.txtUrl)).getText().toString());
        assertNull(Trip.getTripByNo("T-1001-1"));

        // A second switch with Yes goes back to production.
        login.findViewById(R.id.btnSwitch).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(URLs.URL_BASE, UIUtils.getSharedPreferencesString(app, "switched_url_key"));
    }

    @Test
    public void mainActivityFillsTheFreightUnits() {
        logIn();
        // The seed has three freight units.
        waitUntil("freight units", () -> Freight.getFreightUnitOfMeasures() != null && Freight.getFreightUnitOfMeasures().length() == 3);
    }

    @Test
    public void loggingInAgainDeletesCancelledTripsAndDownloadsNewerOnes() throws Exception {
        logIn();
        restartServer(seed -> {
            JSONArray trips = seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips");
            // Trip 0 gets a newer updated_at and another vehicle; trip 1 gets status 30.
            trips.getJSONObject(0).put("updated_at", "2030-01-01 00:00:00").put("vehicleId", "V-99");
            trips.getJSONObject(1).put("status", 30);
        });

        logIn();
        // After the second login the trip with status 30 is deleted and the other is replaced by
        // its newer server copy.
        assertNull(Trip.getTripByNo("T-1001-2"));
        assertNotNull(Trip.getTripByNo("T-1001-1"));
        assertEquals("V-99", Trip.getTripByNo("T-1001-1").getString("vehicleId"));
        assertEquals("2030-01-01 00:00:00", Trip.getTripByNo("T-1001-1").getString("updated_at"));
    }
}
