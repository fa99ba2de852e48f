/*
 * Tests MyPositionService under Robolectric by logging in or setting the login preferences
 * directly, priming the service's static fields, starting it through a ServiceController and then
 * waiting for its effects in the local database, the shared preferences and the server's record of
 * calls. Static fields such as timeToUpload, accurateLocation, delayCounter, counterForAppActivity
 * and liveIds are shared between test and service, so each test sets them before startService and
 * reads them after. Preferences and server seed must be in place before startService, because it
 * creates and starts the service at once. The @After method destroys whatever controller the test
 * built.
 */
package com.alex.app.backgroundservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.alex.app.AppTest;
import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.backgroundservices.mypositions.MyPositionData;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.db.structure.UploadSign;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.utilities.UIUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J15: the position and sync service. */
public class SyncServiceTest extends AppTest {
    /**
     * Controller of the service the current test started; it stays null if a test never calls
     * startService, which stopService checks.
     */
    private ServiceController<MyPositionService> service;

    private void startService() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS on the shadow location manager before the service is created, so the service
        // finds the provider enabled when it starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Set before each start because the field is static and the offline test changes it to
        // 60000.
        MyPositionService.timeToUpload = 300;
        // A fresh MyPositionData, so no fix left in the static field by an earlier test is reused.
        MyPositionService.accurateLocation = new MyPositionData();
        // Flags 0 and start id 1; the offline test sends a second start with id 2 to the same
        // controller.
        service = Robolectric.buildService(MyPositionService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        // Destroys the service of this test, so the next test starts a new instance.
        if (service != null) service.destroy();
    }

    /**
     * Feeds the running service one GPS fix at the given coordinates, with 5 m accuracy and the
     * current time.
     */
    private static void at(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The location manager comes from the static service instance, so at() works only after
        // startService has created the service.
        LocationManager locations = (LocationManager) MyPositionService.myPositionService.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
    }

    @Test
    public void uploadsTheWorkAndSignaturesAndMarksTheStopArrived() throws Exception {
        logIn();
        // Puts a 3-byte signature file where the upload queue row added below names it, under
        // Pictures/SignaturePad.
        File signatures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SignaturePad");
        signatures.mkdirs();
        Files.write(new File(signatures, "sign-E-4001.jpg").toPath(), new byte[]{1, 2, 3});
        // Queues that file for trip T-1001-1, task 2001 and package entry E-4001.
        UploadSign.addOrUpdate("T-1001-1", "2001", "E-4001", "sign-E-4001.jpg", "");
        startService();
        waitUntil("location updates", () -> MyPositionService.gps != null && MyPositionService.gps.isConnected());
        // The local live stream table must be empty and the server must hold at least one
        // livestream/add row.
        waitUntil("trip events confirmed", () -> LiveStream.getLiveStream(null) == null && !server.liveEvents().isEmpty());
        // Null from getTripsForUpload means no trip is left waiting for trip/update.
        waitUntil("trips uploaded", () -> Trip.getTripsForUpload() == null);
        waitUntil("signature uploaded", () -> UploadSign.getUploadSignatures() == null);
        // After the upload, the package line's signature is expected to end with the file name,
        // and the local file to be gone.
        String stored = PackageLine.getPackageLines("T-1001-1", "2001", "E-4001").getString("signature");
        assertTrue(stored.endsWith("sign-E-4001.jpg"));
        assertFalse(new File(signatures, "sign-E-4001.jpg").exists());
        at(52.0907, 5.1214);
        // The test expects status "24" on task 2001 once the fix has been reported.
        waitUntil("stop arrived", () -> "24".equals(Task.getTaskForStream("T-1001-1", "2001").getString("status")));
    }

    @Test
    public void pollingBacksOffAndIsHeldAtSixTicksWithoutAToken() {
        logIn();
        startService();
        // Waits until the backoff counter reaches 6.
        waitUntil("the backoff at its hold", () -> MyPositionService.delayCounter == 6);
        // After one further poll, the counter must still be 6 and the last route must be
        // livestream/update. This shows that polling goes on without the counter passing 6.
        int polls = server.calls().size();
        waitUntil("the next poll", () -> server.calls().size() > polls);
        assertEquals(6, MyPositionService.delayCounter);
        assertEquals("livestream/update", server.calls().get(server.calls().size() - 1));
    }

    @Test
    public void offlineASecondStartLeavesOneTimerAtItsPace() throws Exception {
        // Sets the login preferences directly instead of calling logIn, so no request needs to
        // reach the server.
        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", true);
        UIUtils.setSharedPreferencesString(app, "userNo", USER);
        // Nothing answers there, so no sync succeeds.
        UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:1/api/mobile/");
        // Reset because the field is static and the assertion counts from zero within this test.
        MyPositionService.counterForAppActivity = 0;
        startService();
        // Raised after the first start and before the second start command, so the second start
        // sees a different interval.
        MyPositionService.timeToUpload = 60000;
        service.startCommand(0, 2);
        Thread.sleep(5000);
        // After five seconds of real time and two starts, the test expects the counter to have
        // moved from 0 to exactly 1.
        assertEquals(1, MyPositionService.counterForAppActivity);
    }

    /**
     * Builds one item of the driver's live_data queue: stream_type names the action, stream_data
     * holds its payload, and status is always 22.
     */
    private static JSONObject live(String id, String type, String tripNo, JSONObject data) throws JSONException {
        return new JSONObject().put("live_id", id).put("stream_type", type).put("status", 22).put("tripNo", tripNo).put("stream_data", data);
    }

    @Test
    public void appliesAndConfirmsEachLiveItem() throws Exception {
        logIn();
        restartServer(seed -> {
            JSONObject driver = seed.getJSONObject("drivers").getJSONObject(USER);
            JSONObject trip = driver.getJSONArray("trips").getJSONObject(0);
            // The added task is a copy of the trip's third task with id 2099. Its package entry
            // becomes E-4099 so that it differs from the entry of the task it was copied from.
            JSONObject added = new JSONObject(trip.getJSONArray("tasks").getJSONObject(2).toString()).put("id", "2099").put("tripNo", "T-1001-1");
            added.getJSONArray("packages").getJSONObject(0).put("entryNo", "E-4099");
            // A copy of the first task (2001) with sequence 9, sent as an update.
            JSONObject updated = new JSONObject(trip.getJSONArray("tasks").getJSONObject(0).toString()).put("tripNo", "T-1001-1").put("sequence", 9);
            JSONObject balance = trip.getJSONObject("startBalance");
            balance.getJSONArray("details").getJSONObject(0).put("receivedQuantity", 12);
            // The queue holds five items in order: add task 2099, delete task 2002, update task
            // 2001, new start balance, and delete trip T-1001-2.
            driver.put("live_data", new JSONArray()
                    .put(live("L-1", "add task", "T-1001-1", added))
                    .put(live("L-2", "delete task", "T-1001-1", new JSONObject().put("tripNo", "T-1001-1").put("id", "2002")))
                    .put(live("L-3", "update task", "T-1001-1", updated))
                    .put(live("L-4", "Current balance trip", "T-1001-1", new JSONObject().put("startBalance", balance)))
                    .put(live("L-5", "delete trip", "T-1001-2", new JSONObject().put("tripNo", "T-1001-2"))));
        });
        // L-1 was applied once before, and its confirmation was lost.
        MyPositionService.liveIds.add("L-1");
        startService();
        // An empty server queue means all five items were confirmed through livestream/update, L-1
        // included, although liveIds already held it.
        waitUntil("live items confirmed", () -> {
            try {
                return server.liveQueueLength(USER) == 0;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        // Waits for the last item, the trip deletion, to show in the local database before
        // checking the others.
        waitUntil("live items applied", () -> Trip.getTripByNo("T-1001-2") == null);
        assertNotNull(Task.getTask("T-1001-1", "2099"));
        // Task 2002, deleted by L-2, is expected to report status 0.
        assertEquals(0, Task.getTaskStatus("T-1001-1", "2002"));
        // The sequence from L-3 is read back as the string "9".
        assertEquals("9", Task.getTask("T-1001-1", "2001").getString("sequence"));
        SafeJSONArray start = PackageLineDetail.getInitialPackageDetail("T-1001-1", "E-4000");
        // Entry E-4000's initial package detail is expected to carry the receivedQuantity 12 sent
        // by L-4.
        assertEquals("12", start.getJSONObject(0).getString("receivedQuantity"));
    }

    @Test
    public void logsOutAfterAnHourWithoutUseWhenNoTripIsOpen() throws Exception {
        // Before login, the seed sets status 25 on every trip and on every task in it.
        restartServer(seed -> {
            JSONArray trips = seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                JSONArray tasks = trips.getJSONObject(i).put("status", 25).getJSONArray("tasks");
                for (int j = 0; j < tasks.length(); j++) tasks.getJSONObject(j).put("status", 25);
            }
        });
        MainActivity main = logIn();
        // Starts the idle counter at 720, the value this test treats as an hour without use.
        MyPositionService.counterForAppActivity = 720;
        startService();
        // The test expects the login flag cleared, MainActivity finishing, trip T-1001-1 removed
        // from the database and LoginActivity as the next started activity.
        waitUntil("log out", () -> !UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        waitUntil("login screen", () -> main.isFinishing());
        assertNull(Trip.getTripByNo("T-1001-1"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
