package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.utilities.UIUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2: logging in, and the checks before it. */
public class LoginTest extends AppTest {

    @Test
    public void logInDownloadsTheTripsAndOpensTheTaskOfTheDay() {
        MainActivity main = logIn();
        assertTrue(UIUtils.getSharedPreferencesBoolean(app, "isLoggedIN"));
        assertEquals(USER, UIUtils.getSharedPreferencesString(app, "userNo"));
        assertNotNull(Trip.getTripByNo("T-1001-1"));
        assertNotNull(Trip.getTripByNo("T-1001-2"));
        assertEquals(3, Task.getTasksByTripNo("T-1001-1").length());
        assertNotNull(main.findViewById(R.id.viewpager));
    }

    @Test
    public void logInStoresTasksWithoutGoodsDetailsOrPackagesAndTheLinesComment() throws Exception {
        restartServer(seed -> {
            JSONArray tasks = seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("trips").getJSONObject(0).getJSONArray("tasks");
            tasks.getJSONObject(0).getJSONArray("details").getJSONObject(0).remove("goods");
            tasks.getJSONObject(0).getJSONArray("packages").getJSONObject(0).put("comment", "Gate 4 is closed");
            tasks.getJSONObject(1).remove("details");
            tasks.getJSONObject(2).remove("packages");
        });
        logIn();
        assertNotNull(InstructionsDetail.getInstructionsDetail("T-1001-1", "2001", "S-3001"));
        assertEquals("Gate 4 is closed", PackageLine.getPackageLines("T-1001-1", "2001", "E-4001").getString("comment"));
        assertNotNull(PackageLine.getPackageLines("T-1001-1", "2002", "E-4002"));
        assertNotNull(Trip.getTripByNo("T-1001-2"));
    }

    @Test
    public void emptyUserOrCodeShowsItsErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.txtUserNo), code = login.findViewById(R.id.txtUserCode);
        user.setText("");
        code.setText(CODE);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.user_no_empty), ShadowToast.getTextOfLatestToast());
        AppTest.idle();
        user.setText(USER);
        code.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.code_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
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
