/*
 * Tests LoginActivity against the local test server. A good log-in stores the session flags and
 * downloads trips and their tasks into the database. Tasks lacking parts of their data are still
 * stored. A missing camera permission is asked for first. Empty fields, a wrong code and a
 * non-JSON answer leave the user on the screen. restartServer takes a callback that edits the seed
 * JSON, so a single test can vary the server data.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.utilities.UIUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: logging in, and the checks before it. */
public class LoginTest extends AppTest {

    @Test
    public void logInDownloadsTheTripsAndOpensTheTaskOfTheDay() {
        // The seeded driver has trips T-1001-1 and T-1001-2, and the first carries three tasks.
        MainActivity main = logIn();
        assertTrue(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        assertEquals(USER, UIUtils.getSharedPreferencesString(app, "userNo"));
        assertNotNull(Trip.getTripByNo("T-1001-1"));
        assertNotNull(Trip.getTripByNo("T-1001-2"));
        assertEquals(3, Task.getTasksByTripNo("T-1001-1").length());
        // The view pager shows the main screen has opened.
        assertNotNull(main.findViewById(R.id.viewpager));
    }

    @Test
    public void logInStoresTasksWithoutGoodsDetailsOrPackagesAndTheLinesComment() throws Exception {
        // Edits the first trip's three tasks. Task one loses its goods field and gains a package
        // comment, task two loses its details, and task three loses its packages.
        restartServer(seed -> {
            JSONArray tasks = seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(0).getJSONArray("tasks");
            tasks.getJSONObject(0).getJSONArray("details").getJSONObject(0).remove("goods");
            tasks.getJSONObject(0).getJSONArray("packages").getJSONObject(0).put("comment", "Gate 4 is closed");
            tasks.getJSONObject(1).remove("details");
            tasks.getJSONObject(2).remove("packages");
        });
        logIn();
        // The detail row is stored even without its goods field.
        assertNotNull(InstructionsDetail.getInstructionsDetail("T-1001-1", "2001", "S-3001"));
        // Lookups take trip, task and line numbers. The comment added to the seed reaches the
        // stored package line.
        assertEquals("Gate 4 is closed", PackageLine.getPackageLines("T-1001-1", "2001", "E-4001").getString("comment"));
        // The task without details still stores its package line, and the next trip is still
        // downloaded.
        assertNotNull(PackageLine.getPackageLines("T-1001-1", "2002", "E-4002"));
        assertNotNull(Trip.getTripByNo("T-1001-2"));
    }

    @Test
    public void aTripStampInAnotherFormatIsDownloadedAgainAtTheNextLogIn() throws Exception {
        // Gives the first trip an updated_at stamp in a different format from the seed's.
        restartServer(seed -> seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(0).put("updated_at", "2025-01-06T07:00:00Z"));
        logIn();
        logIn();
        // Three detail calls: both trips at the first log-in, then only the trip with the changed
        // stamp at the second.
        assertEquals(3, Collections.frequency(server.calls(), "trip/detail"));
    }

    @Test
    public void withoutTheCameraLogInAsksForItFirst() {
        // With the camera denied, pressing log-in must request it and leave the activity open.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        LoginActivity login = clickLogIn();
        assertNotNull(shadowOf(login).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anAnswerThatIsNotJsonEndsTheWaitAndOneWithoutTripsLogsIn() throws Exception {
        // A one-element array lets the handler read a body the test swaps later, since a lambda
        // may only capture effectively final variables.
        String[] answer = {"<html><body>502 Bad Gateway</body></html>"};
        // Port 0 takes any free port, read back below to build the base URL.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // Every request gets status 200, so only the body decides the outcome.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/mobile/");
            LoginActivity login = clickLogIn();
            // A non-JSON body must still close the progress dialog. Otherwise the screen would
            // stay blocked.
            waitUntil("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(login.isFinishing());

            // A success code with driver data but no trips is enough to log in.
            answer[0] = "{\"code\":1,\"data\":{\"driverId\":\"1001\",\"debug_on\":\"0\"}}";
            login.findViewById(R.id.btnLogin).performClick();
            waitUntil("MainActivity", () -> login.isFinishing());
            assertTrue(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        } finally {
            // stop(0) shuts the proxy at once, even after a failed assertion.
            proxy.stop(0);
        }
    }

    @Test
    public void emptyUserOrCodeShowsItsErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.txtUserNo), code = login.findViewById(R.id.txtUserCode);
        user.setText("");
        code.setText(CODE);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.user_no_empty), ShadowToast.getTextOfLatestToast());
        // Lets the first attempt's work settle so the next check reads the newer toast.
        AppTest.idle();
        user.setText(USER);
        code.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.code_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No activity start was recorded, so the empty field stopped the log-in before it went
        // further.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserNo)).setText(USER);
        ((EditText) login.findViewById(R.id.txtUserCode)).setText("9999");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil("the server's message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid user number or code", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
    }
}
