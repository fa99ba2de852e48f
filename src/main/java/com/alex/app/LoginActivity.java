/*
 * Logs a user in, then syncs their trips into local storage before opening MainActivity. A login
 * click validates the two input fields and the permissions, starts the position service and posts
 * the login request. handleLoginResponse saves the returned user data and credentials and takes
 * the server's trip list. handleDownloadTrip walks that list one index at a time, deleting,
 * skipping or fetching each trip through getTripDetail, whose callback advances to the next index.
 * The progress dialog, tripList and currentDownloadIndex are shared by these steps. The walk ends
 * either by opening MainActivity or, on a request error, by dismissing the dialog and staying
 * here.
 */
package com.alex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.DatabaseHelper;
import com.alex.app.db.structure.Trip;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.EmulatorDetector;
import com.alex.app.models.Logger;
import com.alex.app.models.Permissions;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;
import com.androidnetworking.AndroidNetworking;
import com.bugfender.sdk.Bugfender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LoginActivity extends ParentActivity {

    @BindView(R.id.btnLogin)
    Button btnLogin;

    /**
     * Replaced by the login response's trips array, or by an empty array when that is missing, so
     * length() can be called at every step of the walk.
     */
    private SafeJSONArray tripList = new SafeJSONArray();

    /**
     * One progress dialog spans the login request and every trip download; each step updates its
     * message, and whichever step ends the flow dismisses it.
     */
    private ProgressDialog pdialog;
    /**
     * Index into tripList of the trip being processed; reset to 0 before each login and advanced
     * once per trip, whether that trip was deleted, skipped or fetched.
     */
    private int currentDownloadIndex = 0;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_login;
    }

    @Override
    protected void setValues() {
        Permissions.isLocationPermissionGranted(this);

        // HideReturnsTransformationMethod displays the characters as typed, so the user number
        // field is not masked.
        getEditText(R.id.txtUserNo).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // On an emulator or with debug logging enabled, both fields are prefilled so login can be
        // pressed directly.
        if (EmulatorDetector.isEmulator() || Logger.debug_enabled) {
            getEditText(R.id.txtUserNo).setText("0066");
            getEditText(R.id.txtUserCode).setText("0066");
        }

        // The label shows the server in use when the screen is set up; switchServer changes it
        // when the user toggles.
        if (URLs.isBaseURLTest()) {
            getTextView(R.id.txtUrl).setText("TEST SERVER");
        } else {
            getTextView(R.id.txtUrl).setText("PRODUCTION SERVER");
        }
    }

    @Override
    protected void setActions() {
    }

    @Override
    public void onClick(View view) {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @OnClick(R.id.btnLogin)
    void loginClick() {
        // Both fields must be non-empty; each check shows its own error and returns before any
        // permission or network work.
        if (getEditText(R.id.txtUserNo).getText().toString().length() <= 0) {
            UIUtils.showErrorMessage(this, getString(R.string.user_no_empty));
            return;
        }

        if (getEditText(R.id.txtUserCode).getText().toString().length() <= 0) {
            UIUtils.showErrorMessage(this, getString(R.string.code_empty));
            return;
        }

        // Media permission is checked before location; if either is not granted, nothing further
        // happens on this click.
        if (!Permissions.isMediaPermissionGranted(this))
            return;

        if (Permissions.isLocationPermissionGranted(this)) {
            // Cancels any pending AndroidNetworking request carrying the "login" tag that
            // requestLogin sets, then resets the download index so the walk starts at the first
            // trip.
            AndroidNetworking.cancel("login");
            new MyPosition(this).startService();
            currentDownloadIndex = 0;
            requestLogin();
        }

    }

    @OnClick(R.id.btnSwitch)
    void switchServer() {
        // The URL is read when the dialog opens and captured for the Switch handler; any stored
        // value other than URL_BASE, including URL_TEST, is switched back to URL_BASE.
        final String url = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
        String optionTitle = URLs.isBaseURLTest() ? "Switch to Production URL" : "Switch to Test URL";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(optionTitle);
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setPositiveButton("Switch", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                if (url.equalsIgnoreCase(URLs.URL_BASE)) {
                    UIUtils.setSharedPreferencesString(LoginActivity.this, UIUtils.SWITCHED_URL_KEY, URLs.URL_TEST);
                    getTextView(R.id.txtUrl).setText("TEST SERVER");
                } else {
                    UIUtils.setSharedPreferencesString(LoginActivity.this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
                    getTextView(R.id.txtUrl).setText("PRODUCTION SERVER");
                }
                // Local trip data is wiped on every switch, so trips synced from one server are
                // not kept while the other is in use.
                Trip.deleteEntireData();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void requestLogin() {
        // A new dialog is created on each login; the request's own dialog is turned off below, so
        // this one covers both the login and the trip downloads.
        pdialog = new ProgressDialog(this);
        pdialog.setMessage(getResources().getString(R.string.string_progress_msg));
        pdialog.setCanceledOnTouchOutside(false);
        pdialog.show();

        // The base URL comes from preferences, defaulting to URL_BASE, so a choice made in
        // switchServer applies to the next request.
        String url = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
        Request request = new Request(this, url + URLs.URL_LOGIN);
        request.setTag("login");
        request.showProgressDialog(false);
        request.setParams("user", getEditText(R.id.txtUserNo).getText().toString());
        request.setParams("code", getEditText(R.id.txtUserCode).getText().toString());
        request.setParams("android_token", UIUtils.getSharedPreferencesString(this, "token"));

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        float density = displaymetrics.density;
        int widthPixels = displaymetrics.widthPixels;
        int heightPixels = displaymetrics.heightPixels;
        // The schema version of the local database is read here and sent as mobile_db_version.
        int version = DatabaseHelper.getInstance(LoginActivity.this).getWritableDatabase().getVersion();

        request.setParams("device_name", Build.BRAND + " - " + Build.MODEL);
        request.setParams("device_width", String.valueOf(widthPixels));
        request.setParams("device_height", String.valueOf(heightPixels));
        request.setParams("device_density", String.valueOf(density));
        request.setParams("device_time_zone", TimeZone.getDefault().getID());
        request.setParams("device_os_version", Build.VERSION.RELEASE);
        request.setParams("app_versions", "2.2.0");
        request.setParams("mobile_db_version", String.valueOf(version));

        // A fresh random id is generated and saved on every login attempt before it is sent, so
        // the stored value matches the id in the latest request.
        String randomUserId = UIUtils.getRandomString();
        UIUtils.setSharedPreferencesString(this, UIUtils.RANDOM_USER_ID, randomUserId);

        request.setParams("random_user_id", randomUserId);
        request.setParams("build_date", BuildConfig.buildTime);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog dialog) {
                handleLoginResponse(result, dialog);
            }

            @Override
            public void onRequestError(int errorCode, String message, Dialog dialog) {
                // On failure both the request's dialog, if any, and the activity's dialog are
                // closed; the user stays on this screen and no message is shown from this
                // callback.
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (pdialog != null) {
                    pdialog.dismiss();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; when its first permission is granted the position
        // service starts, but the login is not resumed and needs another click.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MyPosition(LoginActivity.this).startService();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog on teardown keeps it from outliving the activity's window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pdialog != null) {
                    pdialog.dismiss();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch button and server label are visible only while URLs.isBaseURLTest() is true,
        // and this is rechecked each time the screen resumes.
        if (URLs.isBaseURLTest()) {
            findViewById(R.id.btnSwitch).setVisibility(View.VISIBLE);
            findViewById(R.id.txtUrl).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnSwitch).setVisibility(View.GONE);
            findViewById(R.id.txtUrl).setVisibility(View.GONE);
        }
    }

    private void handleLoginResponse(String result, Dialog dialog) {

        // The position service's counters restart for the new session; they are reset only on
        // Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MyPositionService.timeCounter = 0;
            MyPositionService.delayCounter = 0;
        }
        // Reset again so the walk below starts at the first trip of this response.
        currentDownloadIndex = 0;

        SafeJSONObject jSon = new SafeJSONObject(result);
        Logger.debug("jSon: " + jSon);

        SafeJSONObject data = jSon.getJSONObject("data");
        Logger.debug("data: " + data);

        // A missing data object skips saving the user record and debug flags, but credentials and
        // trips are still processed.
        if (data != null) {
            UIUtils.setSharedPreferencesString(LoginActivity.this, "user", data.toString());
            // debug_on counts as on only when it equals "1" ignoring case; on the test server both
            // debug flags are forced on whatever the response says.
            boolean debugOn = data.getString("debug_on").equalsIgnoreCase("1");
            if (URLs.isBaseURLTest()) {
                UIUtils.setSharedPreferencesBoolean(LoginActivity.this, UIUtils.SERVER_DEBUG_ON_OFF_KEY, true);
                UIUtils.setSharedPreferencesBoolean(LoginActivity.this, UIUtils.DEBUG_ON_OFF_KEY, true);
            } else
                UIUtils.setSharedPreferencesBoolean(LoginActivity.this, UIUtils.SERVER_DEBUG_ON_OFF_KEY, debugOn);
        }

        // Credentials must be saved before the walk starts, because getTripDetail reads user and
        // code back from these preferences.
        UIUtils.setSharedPreferencesString(LoginActivity.this, "userNo", getEditText(R.id.txtUserNo).getText().toString());
        UIUtils.setSharedPreferencesString(LoginActivity.this, "code", getEditText(R.id.txtUserCode).getText().toString());
        Bugfender.setDeviceString("code", getEditText(R.id.txtUserCode).getText().toString());

        // A missing trips array becomes empty, so handleDownloadTrip(0) goes straight to the
        // finish branch and opens MainActivity.
        tripList = jSon.getJSONArray("trips");
        if (tripList == null)
            tripList = new SafeJSONArray();

        handleDownloadTrip(currentDownloadIndex);
    }

    /**
     * Handles the trip at position, then continues to each following trip by calling itself or
     * through getTripDetail's callback, until the list is exhausted. It can run on a worker
     * thread, so dialog changes and navigation are posted with runOnUiThread. Each recursive call
     * passes currentDownloadIndex right after incrementing it, so position and the field stay
     * equal.
     */
    private synchronized void handleDownloadTrip(final int position) {
        Logger.debug(">>>> position: " + position);
        // Past the last trip: close the dialog, mark the user logged in and replace this screen
        // with MainActivity.
        if (position >= tripList.length()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pdialog != null) {
                        pdialog.dismiss();
                    }

                    UIUtils.setSharedPreferencesBoolean(LoginActivity.this, "isLoggedIN", true);
                    finishAndStartActivity(new Intent(LoginActivity.this, MainActivity.class));
                }
            });
        } else {

            // Progress is one-based; with three trips, position 0 shows the downloading string,
            // then 1, the of string, then 3.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pdialog != null)
                        pdialog.setMessage(getResources().getString(R.string.downloading) + " " +
                                (position + 1) + " " + getString(R.string.of) + " " + tripList.length());
                }
            });

            SafeJSONObject jsonObject = tripList.getJSONObject(position);
            final String tripNo = jsonObject.getString("tripNo");
            String updateAt = jsonObject.getString("updated_at");

            int dbStatus = jsonObject.getInt("status");

            // Status 30 removes the trip from local storage without any request and moves on to
            // the next index.
            if (dbStatus == 30) {
                Logger.debug("<<< trip(" + tripNo + ") status is = " + dbStatus);
                Trip.deleteTrip(tripNo);
                currentDownloadIndex++;
                handleDownloadTrip(currentDownloadIndex);
            } else {

                Logger.debug(">>> updateAT: " + updateAt);
                SafeJSONObject tripJson = Trip.getTripByNo(tripNo);
                // A trip not stored locally is always fetched; a stored one is fetched only if the
                // server's updated_at is later than the stored one.
                if (tripJson == null) {
                    getTripDetail(tripNo);
                } else {
                    String storedUpdateAt = tripJson.getString("updated_at");

                    // Both timestamps are parsed with the same pattern and the default time zone,
                    // so they compare consistently; a parse failure leaves one or both Dates null.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date storedTime = null;
                    Date serverTime = null;
                    try {
                        storedTime = sdf.parse(storedUpdateAt);
                        serverTime = sdf.parse(updateAt);
                        Logger.debug(">>> prevDate: " + storedTime);
                        Logger.debug(">>> updateDate: " + serverTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Refetch when either date could not be parsed or the server time is strictly
                    // later; equal or earlier times skip the trip. For example, a stored 10:00:00
                    // and a server 10:00:01 triggers a fetch, while both at 10:00:00 skips it.
                    if (storedTime == null || serverTime == null || serverTime.getTime() > storedTime.getTime()) {
                        Logger.debug("difference: > 1");
                        getTripDetail(tripNo);
                    } else {
                        currentDownloadIndex++;
                        handleDownloadTrip(currentDownloadIndex);
                    }
                }
            }
        }
    }

    /**
     * Requests the full details of one trip using the credentials saved by handleLoginResponse. On
     * success the walk continues from a new thread. On error only the dialog is dismissed, so the
     * walk stops here. The user stays on the login screen, and a new login restarts the walk from
     * index 0.
     */
    private synchronized void getTripDetail(final String tripNo) {
        Logger.debug("<<< getTripDetail request: " + tripNo);
        String url = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
        Request request = new Request(this, url + URLs.URL_TRIP_DETAIL);
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(this, "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(this, "code"));
        request.setParams("tripNo", tripNo);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(final String json, Dialog dialog) {
                // Parsing and Trip.handleTrip run on a new thread, and the next handleDownloadTrip
                // call continues on that same thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // currentDownloadIndex still points at the trip just fetched until
                                // the increment below, so the count shown matches that trip.
                                if (pdialog != null) {
                                    pdialog.setMessage(getResources().getString(R.string.downloading) + " " +
                                            (currentDownloadIndex + 1) + " " + getString(R.string.of) + " " + tripList.length());
                                }
                            }
                        });

                        SafeJSONObject  jSon = new SafeJSONObject(json);
                        SafeJSONArray tripsFromJson = jSon.getJSONArray("trips");

                        // Each object in the response's trips array is handed to Trip.handleTrip;
                        // an empty or missing array stores nothing but the walk still advances.
                        if (tripsFromJson != null && tripsFromJson.length() > 0) {

                            for (int i = 0; i < tripsFromJson.length(); i++) {

                                Logger.debug("<<< handleTrip before: " + tripNo);
                                SafeJSONObject jsonObject = tripsFromJson.getJSONObject(i);
                                Trip.handleTrip(LoginActivity.this, jsonObject);
                                Logger.debug("<<< handleTrip after: " + tripNo);
                            }
                        }
                        currentDownloadIndex++;
                        handleDownloadTrip(currentDownloadIndex);

                    }
                }).start();
            }

            @Override
            public void onRequestError(int errorCode, String message, Dialog dialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pdialog != null) {
                            pdialog.dismiss();
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void setViews() {

    }
}
