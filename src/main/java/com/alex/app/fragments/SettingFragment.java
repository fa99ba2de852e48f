/*
 * Drives the settings screen, which shows build and sync ages, a list of options, a logout button,
 * a clear-and-redownload flow and a sync flow. The re-download logs in again with the stored
 * credentials, keeps the returned trips in mTripArray and walks them one at a time:
 * handleDownloadTrip picks the trip at currentDownloadIndex, getTripDetail fetches and stores it,
 * then moves the index on and calls back. The sync flow swaps live-stream ids with the server
 * through uploadServerLiveStreamIds and updateDataFromServer until no live data is left.
 * uploadRequests then pushes pending trips, signatures and live streams. Every request uses the
 * base URL stored under "switched_url_key", or URLs.URL_BASE when none is stored.
 */
package com.alex.app.fragments;

import android.os.Environment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.alex.app.BuildConfig;
import com.alex.app.LanguageActivity;
import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.MyApplication;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.adapter.RecyclerViewGeneralAdapter;
import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.db.DatabaseHelper;
import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.db.structure.UploadSign;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.Permissions;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.CacheStore;
import com.alex.app.utilities.MediaManager;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.PostRequest;
import com.alex.app.webservices.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SettingFragment extends ParentFragment {

    /**
     * ButterKnife fills these three fields from the views with matching ids in the inflated
     * layout_setting.
     */
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.btnLogOut)
    Button btnLogOut;
    /**
     * Holds whichever dialog was created last, by switchServer or by showFreightItems. The freight
     * dialog's close icon dismisses whatever this field holds when it is tapped.
     */
    AlertDialog optionDialog;
    /**
     * Adapter for the options list. onClick asks it for the holder of a tapped row, and the
     * holder's position chooses the action.
     */
    private RecyclerViewGeneralAdapter adapter;
    /**
     * Created in syncData as a non-cancelable dialog and dismissed on the UI thread at the end of
     * uploadRequests.
     */
    private ProgressDialog progress;
    /**
     * Progress dialog of the clear-data re-download. Its message changes per trip, and it is
     * dismissed when the trip list runs out or when any step fails.
     */
    private ProgressDialog redownloadPDialog;
    /**
     * Sum of pending signatures, live-stream rows and trips for upload, added up in
     * getSettingsOptions. Because it is added to rather than reset, each call on the same instance
     * raises it again. clearData and logoutClick use it to choose their warning text.
     */
    private int unSyncDataCount;
    /**
     * Trip list taken from the re-download login reply. It is never null once handleLoginResponse
     * has run, because a missing list is replaced by an empty one.
     */
    private SafeJSONArray mTripArray;
    /**
     * Index into mTripArray of the trip being fetched. handleLoginResponse resets it to 0, and it
     * is raised after each trip is stored or skipped.
     */
    private int currentDownloadIndex = 0;
    public static final String TEST_SERVER = "TEST SERVER";
    public static final String PRODUCTION_SERVER = "PRODUCTION SERVER";
    /**
     * Default for the "lastSyncConnectivity" preference, so setValues can tell that no
     * connectivity time has been stored.
     */
    public static int NONE = -991;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_setting;
    }

    @Override
    protected void setViews(View view) {

    }

    @Override
    protected void setValues(View view) {
        // Fills the title, the build/age line and the options list, and may start a quiet
        // connection refresh.
        txtTitle.setText(getResources().getString(R.string.setting));

        // One timestamp is taken so that every age shown on this screen is measured against the
        // same instant.
        long currentTime = System.currentTimeMillis();

        // showing last sync time of data;
        long lastSync = UIUtils.getSharedPreferencesLong(getActivity(), "lastSync", currentTime);
        // With currentTime as the default, a missing lastSync gives diff 0, which timeDifference
        // renders as "0 secs ago".
        long diff = currentTime - lastSync; // in milliseconds

        String time = timeDifference(diff);

        // showing last connectivity refresh time of app
        long lastSyncConnectivity = UIUtils.getSharedPreferencesLong(
                getActivity(), "lastSyncConnectivity", NONE);
        // The connectivity line is added only when a real time was stored. It also overwrites
        // diff, so the 180-second check below measures the connectivity age when there is one, and
        // the data-sync age otherwise.
        if (lastSyncConnectivity != NONE) {
            diff = currentTime - lastSyncConnectivity;
            // Example: a stored time 7,500,000 ms ago adds "\nConnectivity/2 hours ago", because
            // 7,500,000 ms is 2 h 5 min and only the largest unit is kept.
            time += "\nConnectivity/" + timeDifference(diff);
        }

        String serverTime = UIUtils.getSharedPreferencesString(
                getActivity(), "server_time", null);
        // The stored server time is appended exactly as saved, with no age calculated.
        if (serverTime != null)
            time += "\nServer/" + serverTime;

        // Example result: "Build: <buildTime>/5 mins ago\nConnectivity/2 hours
        // ago\nServer/<server_time>".
        String version = BuildConfig.buildTime + "/" + time;
        getTextView(R.id.txtVersion).setText("Build: " + version);

        setupRecyclerViewOptions(view);

        // diff is in milliseconds, so the threshold is 3 minutes. For example, diff 200,000 ms
        // gives 200 s, which is over 180 and triggers a refresh without the toast.
        if ((diff / 1000) > 180) {
            refreshConnection(false);
        }

    }

    @Override
    protected void setActions(View view) {
        // Only the logout button is wired here. Option rows get their listener through
        // adapter.setOnClickListener in setupRecyclerViewOptions.
        btnLogOut.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_option:
                // Maps the tapped row view back to its holder. Positions 3 to 6 exist only when
                // URLs.isServerDebugON() was true while the list was built. The last debug row,
                // the URL at position 7, has no case, so tapping it does nothing.
                AdapterViewHolder holder = (AdapterViewHolder) adapter.getViewHolder(view, R.id.layout_option);
                int position = holder.getAdapterPosition();
                switch (position) {
                    case 0:
                        startActivity(new Intent(getActivity(), LanguageActivity.class));
                        break;

                    case 1:
                        clearData();
                        break;

                    case 2:
                        refreshConnection(true);
                        break;

                    case 3:
                        switchServer();
                        break;

                    case 4:
                        showFreightItems();
                        break;

                    case 5:
                        exportDB();
                        break;

                    case 6:
                        // The holder is passed on so debugONOFF can relabel this same row without
                        // rebuilding the list.
                        debugONOFF(holder);
                        break;
                }
                break;
            case R.id.btnLogOut:
                logoutClick();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // LanguageActivity sets this static flag. It is cleared before the fragment is replaced so
        // the swap happens only once per change.
        Logger.debug("isLanguangeChanged: " + LanguageActivity.isLanguangeChanged);
        if (LanguageActivity.isLanguangeChanged) {
            LanguageActivity.isLanguangeChanged = false;
            // After 500 ms the screen is replaced with a new SettingFragment, which runs setValues
            // again and reads every string from resources anew.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getMainActivity(getActivity()).changeFragment(
                            new SettingFragment(), false, false, "setting");
                }
            }, 500);
        }
    }

    /**
     * To refresh the connection
     */
    private void refreshConnection(boolean showUI) {
        // The toast appears only for the manual menu action. The automatic refresh from setValues
        // stays silent.
        if (showUI) {
            Toast.makeText(getActivity(), R.string.refereshing_connection, Toast.LENGTH_LONG).show();
        }
        // Stops and then restarts MyPosition on a worker thread, so this work stays off the UI
        // thread.
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                myPosition.stopService();
                myPosition.startService();
            }
        }).start();

        if (showUI) {
            // After 3 s the build line is rewritten from lastSync alone. This shorter text leaves
            // out the Connectivity and Server parts that setValues adds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the 3-second delay. getActivity()
                    // then returns null and the update is skipped.
                    if (getActivity() != null) {
                        long currentTime = System.currentTimeMillis();

                        long lastSync = UIUtils.getSharedPreferencesLong(
                                getActivity(), "lastSync",currentTime);
                        long diff = currentTime - lastSync; // in milliseconds
                        String time = timeDifference(diff);
                        String version = BuildConfig.buildTime + "/" + time;
                        getTextView(R.id.txtVersion).setText("Build: " + version);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Upload local data to server & download from server
     */
    private void syncData() {
        // The dialog cannot be cancelled, both the indeterminate and cancelable arguments being
        // false, so only uploadRequests closes it.
        progress = ProgressDialog.show(getActivity(), null,
                getString(R.string.syncing), false, false);

        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                // MyPosition is stopped for the length of the sync. uploadRequests starts it again
                // after the uploads.
                MyPosition myPosition = new MyPosition(getActivity());
                myPosition.stopService();
                // Starts the live-stream exchange with an empty id list. Each reply that carries
                // live_data is applied, and its ids are sent back through this same method.
                uploadServerLiveStreamIds(new SafeJSONArray());
            }
        }).start();
    }

    /**
     * Setup data in recyclerview
     *
     * @param view
     */
    private void setupRecyclerViewOptions(View view) {
        // Binds each option string to txtOption and puts the click listener on the whole row.
        // onClick therefore receives the row view, whose id is expected to be layout_option.
        adapter = new RecyclerViewGeneralAdapter(getActivity(),
                R.layout.item_settings_option) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                         int position) {
                AdapterViewHolder adapterViewHolder = (AdapterViewHolder) holder;
                String s = (String) getItem(position);
                adapterViewHolder.getTextView(R.id.txtOption).setText(s);
                adapterViewHolder.itemView.setOnClickListener(mListener);
            }
        };
        // The order of this list fixes the positions that onClick switches on.
        adapter.setmList(getSettingsOptions());
        adapter.setOnClickListener(this);
        ((RecyclerView) view.findViewById(R.id.recyclerView_SetOption)).setAdapter(adapter);
        ((RecyclerView) view.findViewById(R.id.recyclerView_SetOption))
                .addItemDecoration(new DividerItemDecoration(
                        getActivity(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Get Setting Options of User
     */
    private List<String> getSettingsOptions() {
        // Builds the option labels in position order: 0 language, 1 clear data, 2 refresh
        // connection, and then the debug-only rows.
        List<String> list = new ArrayList<>();
        final String language = getString(R.string.language);
        list.add(language);
        SafeJSONArray tripsForUpload = Trip.getTripsForUpload();
        SafeJSONArray uploadSignatures = UploadSign.getUploadSignatures();
        SafeJSONArray liveStreams = LiveStream.getLiveStream(null);

        // The three pending counts are added together. For example, 2 signatures, 3 live-stream
        // rows and 1 trip give 6, which is inserted into the clear_data label.
        unSyncDataCount += uploadSignatures != null ? uploadSignatures.length() : 0;
        unSyncDataCount += liveStreams != null ? liveStreams.length() : 0;
        unSyncDataCount += tripsForUpload != null ? tripsForUpload.length() : 0;

        list.add(getString(R.string.clear_data, unSyncDataCount));

        list.add(getString(R.string.referesh_connection));

        // The debug rows are appended in this fixed order so that positions 3 to 6 line up with
        // switchServer, showFreightItems, exportDB and debugONOFF in onClick.
        if (URLs.isServerDebugON()) {
            list.add(getString(R.string.switch_server));
            list.add(getString(R.string.freight_list));
            list.add(getString(R.string.export_local_db));

            // The label names the action a tap will take, which is the opposite of the current
            // debug state.
            if (URLs.isDebugON()) {
                list.add(getString(R.string.debug_off));
            } else {
                list.add(getString(R.string.debug_on));
            }
            // The last row only displays the base URL in use, either the switched one or the
            // default.
            String url = UIUtils.getSharedPreferencesString(getActivity(),
                    "switched_url_key", URLs.URL_BASE);
            list.add(url);
        }
        return list;
    }

    /**
     * Logout user from app by deleting data from DB and removing
     * all shared preferences.
     */
    void logoutClick() {
        // When any data is still pending, the user must confirm with the count shown before logout
        // goes ahead. With nothing pending, logout runs at once.
        if (unSyncDataCount > 0) {
            String message = getString(R.string.clear_data_with_logout_unsync,
                    unSyncDataCount);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setMessage(message);
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    logout();
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        } else {
            logout();
        }
    }

    /**
     * Logs out and resets local state. The background work runs on a new thread: it stops
     * MyPosition, clears preferences, deletes local trip data and then opens LoginActivity.
     */
    void logout() {
        requestLogout(MainActivity.getMainActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                myPosition.stopService();

                // The token is read before the clear so it can be written back in the same edit.
                // SharedPreferences.Editor applies clear() before the puts, whatever order they
                // are called in, so the token survives.
                String token = UIUtils.getSharedPreferencesString(MainActivity.getMainActivity(),
                        "token");

                MainActivity.getMainActivity()
                        .getSharedPreferences(UIUtils.PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().clear()
                        .putString("token", token)
                        .apply();

                // Local data is deleted before the login screen opens.
                Trip.deleteEntireData();
                MainActivity.getMainActivity().startActivity(
                        new Intent(getActivity(), LoginActivity.class));
                // finishAffinity closes this activity and the ones below it in the task, so back
                // cannot return to the logged-in screens.
                MainActivity.getMainActivity().finishAffinity();
            }
        }).start();
    }

    /**
     * Clear the entire data from DB
     */
    void clearData() {
        String message;
        // The warning includes the pending count only when there is something unsynced.
        if (unSyncDataCount > 0) {
            message = getString(R.string.clear_data_with_unsync, unSyncDataCount);
        } else {
            message = getString(R.string.do_you_want_to_clear_data);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setMessage(message);
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog buttons close their dialog by themselves, so the data is deleted and
                // the re-download question follows straight away.
                Trip.deleteEntireData();
                redownloadAlert();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void redownloadAlert() {

        String message = getString(R.string.do_you_want_to_redownload_data);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setMessage(message);
        dialog.setNegativeButton(getString(R.string.no), null);
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows a non-cancelable progress dialog and stops MyPosition. After a 1 s delay
                // the login request for the re-download is sent. Choosing "no" leaves the data
                // cleared with nothing downloaded.
                redownloadPDialog = ProgressDialog.show(getActivity(),
                        null, getString(R.string.string_progress_msg), false, false);

                MyPosition myPosition = new MyPosition(getActivity());
                myPosition.stopService();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redownloadRequest();
                    }
                }, 1000);

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void redownloadRequest() {
        // Logs in again with the stored userNo, code and token to receive the trip list. The
        // device fields describe the screen, time zone, OS and local database version.
        String base = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                URLs.URL_BASE);
        Request request = new Request(getActivity(), base + "login");
        request.setTag("login");
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.setParams("android_token", UIUtils.getSharedPreferencesString(getActivity(), "token"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenDensity = metrics.density;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int mobile_db_version = DatabaseHelper.getInstance(getActivity()).getReadableDatabase().getVersion();
        request.setParams("device_name", Build.BRAND + " - " + Build.MODEL);
        request.setParams("device_width", String.valueOf(screenWidth));
        request.setParams("device_height", String.valueOf(screenHeight));
        request.setParams("device_density", String.valueOf(screenDensity));
        request.setParams("device_time_zone", TimeZone.getDefault().getID());
        request.setParams("device_os_version", Build.VERSION.RELEASE);
        // A fixed literal is sent as app_versions, separate from the BuildConfig build time sent
        // as build_date.
        request.setParams("app_versions", "2.2.0");
        request.setParams("mobile_db_version", String.valueOf(mobile_db_version));
        // A new random id is stored but not sent with this login. The later uploads send it in
        // their "random-user-id" header.
        String randomStr = UIUtils.getRandomString();
        UIUtils.setSharedPreferencesString(getActivity(), "random-user-id", randomStr);
        request.setParams("build_date", BuildConfig.buildTime);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String jSon, Dialog dialog) {
                handleLoginResponse(jSon, dialog);
            }

            @Override
            public void onRequestError(int error, String msg, Dialog dialog) {
                // On failure both possible dialogs are closed. MyPosition is started again only on
                // API 21 or higher, matching the RequiresApi guard used elsewhere.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (redownloadPDialog != null)
                    redownloadPDialog.dismiss();

                MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    myPosition.startService();
            }
        });
    }

    private void handleLoginResponse(String jSon, Dialog dialog) {

        // The index is reset before walking the new list, so a second re-download starts again
        // from the first trip.
        currentDownloadIndex = 0;

        // The raw reply is wrapped, and only its "trips" array is used.
        SafeJSONObject loginResponse = new SafeJSONObject(jSon);
        Logger.debug("jSon: " + loginResponse);

        mTripArray = loginResponse.getJSONArray("trips");
        // A reply without trips downloads none.
        if (mTripArray == null) mTripArray = new SafeJSONArray();
        // With an empty list, handleDownloadTrip(0) goes straight to its end branch: the dialog
        // closes, freight units are requested and MyPosition restarts.
        handleDownloadTrip(currentDownloadIndex);
    }

    /**
     * One step of the download chain. Callers always pass currentDownloadIndex, and the method is
     * synchronized so steps from different threads do not overlap.
     */
    private synchronized void handleDownloadTrip(final int position) {
        Logger.debug(">>>> position: " + position);
        // End of the list. The dialog and the freight request go through the UI thread, while
        // MyPosition is restarted on the current thread.
        if (position >= mTripArray.length()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (redownloadPDialog != null)
                        redownloadPDialog.dismiss();
                    // Clearing the data deleted the freight units too.
                    Freight.requestFromServer();
                }
            });

            MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                myPosition.startService();

            return;
        }

        // Example: at position 2 of 10 trips the message becomes "<downloading> 3 <of> 10".
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (redownloadPDialog != null)
                    redownloadPDialog.setMessage(getResources().getString(R.string.downloading) + " " +
                            (position + 1) + " " + getString(R.string.of) + " " + mTripArray.length());
            }
        });

        SafeJSONObject jsonObject = mTripArray.getJSONObject(position);
        final String tripNo = jsonObject.getString("tripNo");
        // updated_at is only logged and has no effect on the download.
        final String updateAt = jsonObject.getString("updated_at");
        final int status = jsonObject.getInt("status");

        // Trips with status 30 are skipped without a request. The next step is called directly on
        // the same stack, and the synchronized lock is re-entrant, so the nested call can enter.
        if (status == 30) {
            Logger.debug("<<< trip(" + tripNo + ") status is = " + status);
            currentDownloadIndex++;
            handleDownloadTrip(currentDownloadIndex);
            return;
        }

        Logger.debug(">>> updateAT: " + updateAt);

        // For any other status, getTripDetail stores the trip and then calls handleDownloadTrip
        // for the next index itself.
        getTripDetail(tripNo);
    }

    /**
     * Downloads the details of the given trip and stores them locally,
     * then continues with the next trip of the download list.
     */
    private synchronized void getTripDetail(final String tripNo) {
        Logger.debug("<<< getTripDetail request: " + tripNo);

        String base = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                URLs.URL_BASE);
        // Asks trip/detail for one trip by number, using the same stored user and code as the
        // login.
        Request request = new Request(getActivity(), base + "trip/detail");
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.setParams("tripNo", tripNo);

        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String response, final Dialog dialog) {

                // Parsing and Trip.handleTrip run on a new thread, so the database writes stay off
                // the callback's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Dialog messages are changed through runOnUiThread, because this code
                            // runs on a worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (redownloadPDialog != null)
                                        redownloadPDialog.setMessage(getResources().getString(R.string.downloading) + " " +
                                                (currentDownloadIndex + 1) + " " + getString(R.string.of) + " " + mTripArray.length());
                                }
                            });

                            SafeJSONObject jSonObject = new SafeJSONObject(response);
                            SafeJSONArray tripArray = jSonObject.getJSONArray("trips");
                            // A missing or empty "trips" array stores nothing, but the chain still
                            // moves on to the next index.
                            if (tripArray != null && tripArray.length() > 0) {

                                for (int i = 0; i < tripArray.length(); i++) {
                                    Logger.debug("<<< handleTrip before: " + tripNo);
                                    SafeJSONObject tripJson = tripArray.getJSONObject(i);
                                    // Each trip object in the reply is handed to Trip.handleTrip
                                    // for local storage.
                                    Trip.handleTrip(getActivity(), tripJson);
                                    Logger.debug("<<< handleTrip after: " + tripNo);
                                }
                            }

                            // The index is advanced only after every trip in this reply has been
                            // stored, and then the next step runs.
                            currentDownloadIndex++;
                            handleDownloadTrip(currentDownloadIndex);
                        } catch (Exception e) {
                            // Dialog.dismiss may be called from this thread.
                            if (redownloadPDialog != null)
                                redownloadPDialog.dismiss();
                            // An exception ends the chain at this trip. Trips already stored stay,
                            // and MyPosition is restarted on API 21 or higher.
                            MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                myPosition.startService();
                        }
                    }
                }).start();


            }

            @Override
            public void onRequestError(int error, String msg, Dialog dialog) {

                // A request error also ends the chain. The dialog is closed on the UI thread and
                // MyPosition is restarted on API 21 or higher.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (redownloadPDialog != null)
                            redownloadPDialog.dismiss();
                    }
                });

                MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    myPosition.startService();
            }
        });
    }

    /**
     * Method to switch server between production and test
     */
    void switchServer() {
        // The stored URL is compared with URLs.URL_BASE, ignoring case. A match means production
        // is in use, so the offer is to switch to test, and any other value offers production.
        String url = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                URLs.URL_BASE);

        String message;
        if (url.equalsIgnoreCase(URLs.URL_BASE))
            message = "Switch to Test URL";
        else
            message = "Switch to Production URL";
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setMessage(message);
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming logs out, like logout(), and also stores the other base URL before
                // LoginActivity opens.
                dialog.dismiss();
                requestLogout(MainActivity.getMainActivity());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                        myPosition.stopService();

                        String token = UIUtils.getSharedPreferencesString(MainActivity.getMainActivity(),
                                "token");

                        // As in logout, every preference except the token is wiped.
                        MainActivity.getMainActivity()
                                .getSharedPreferences(UIUtils.PREFS_NAME, Context.MODE_PRIVATE)
                                .edit().clear()
                                .putString("token", token)
                                .apply();

                        // The new URL is written after the clear so it is not wiped. This flips
                        // URL_BASE to URL_TEST, and any other value back to URL_BASE.
                        if (url.equalsIgnoreCase(URLs.URL_BASE))
                            UIUtils.setSharedPreferencesString(getActivity(), "switched_url_key",
                                    URLs.URL_TEST);
                        else
                            UIUtils.setSharedPreferencesString(getActivity(), "switched_url_key",
                                    URLs.URL_BASE);
                        Trip.deleteEntireData();
                        MainActivity.getMainActivity().startActivity(
                                new Intent(getActivity(), LoginActivity.class));
                        MainActivity.getMainActivity().finishAffinity();
                    }
                }).start();
            }
        });
        // The dialog is kept in optionDialog, the same field showFreightItems uses.
        optionDialog = dialog.create();
        optionDialog.show();
    }

    void exportDB() {
        // The database is exported only when the media permission is already granted. Otherwise
        // the tap does nothing here.
        if (Permissions.isMediaPermissionGranted(getActivity())) {
            CacheStore.exportDatabase(getActivity());
        }
    }

    void showFreightItems() {
        // Lists the freight units of measure read from the local database in a custom dialog, one
        // row per unit.
        SafeJSONArray freightUnitOfMeasures = Freight.getFreightUnitOfMeasures();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        View viewDialog = getLayoutInflater().inflate(R.layout.dailog_popup, null);
        // set up the list inside the custom view
        RecyclerView recyclerView = viewDialog.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), this,
                R.layout.item_new_stop_loaded) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                SafeJSONObject jsonObject = getItem(position);
                TextView textView = viewHolder.getTextView(R.id.txtTitle);
                viewHolder.getImageView(R.id.imgEdit).setVisibility(View.GONE);
                LinearLayout linearLayout = viewHolder.getLinearLayout(R.id.layoutMain);
                // Rows alternate in color: even positions such as 0, 2 and 4 use R.color.CEBEBEB,
                // and odd positions use white.
                if (position % 2 == 0) {
                    linearLayout.setBackgroundColor(
                            getResources().getColor(R.color.CEBEBEB));
                } else {
                    linearLayout.setBackgroundColor(Color.WHITE);
                }
                // Each row shows only the "code" field of its unit. The edit icon from the shared
                // row layout is hidden.
                textView.setText(jsonObject.getString("code"));
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setItemsData(freightUnitOfMeasures);

        ImageView imgCross = viewDialog.findViewById(R.id.imgCross);
        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the dialog closes.
                UIUtils.hideKeyboardInActivity(getActivity(), (ViewGroup) viewDialog);
                optionDialog.dismiss();
            }
        });

        dialog.setView(viewDialog);
        optionDialog = dialog.create();
        // The window background is made transparent so only the custom layout's own background is
        // drawn.
        optionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be closed with back or by touching outside it, so the close icon is
        // the only way out.
        optionDialog.setCancelable(false);
        optionDialog.setCanceledOnTouchOutside(false);
        optionDialog.show();
    }


    /**
     * Flips the "debug_on_off_key" preference from the state URLs.isDebugON() reports. It relabels
     * the tapped row with the next action and shows or hides MainActivity's update_server_info
     * view to match.
     */
    void debugONOFF(AdapterViewHolder holder) {
        if (URLs.isDebugON()) {
            UIUtils.setSharedPreferencesBoolean(getActivity(), "debug_on_off_key", false);
            holder.getTextView(R.id.txtOption).setText(getString(R.string.debug_on));
            MainActivity.getMainActivity().findViewById(R.id.update_server_info).setVisibility(View.GONE);
        } else {
            UIUtils.setSharedPreferencesBoolean(getActivity(), "debug_on_off_key", true);
            holder.getTextView(R.id.txtOption).setText(getString(R.string.debug_off));
            MainActivity.getMainActivity().findViewById(R.id.update_server_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Breaks a millisecond span into days, hours, minutes and seconds and returns only the largest
     * non-zero unit. For example, 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, which gives "1 days
     * ago", and 59,999 ms gives "59 secs ago".
     */
    String timeDifference(long diff) {
        long secondInMillis = 1000 * 1L;
        long minuteInMillis = 60 * secondInMillis;
        long hourInMillis = 60 * minuteInMillis;
        long dayInMillis = 24 * hourInMillis;
        // Each division keeps the whole units and each modulo passes the remainder on to the next
        // smaller unit.
        long elapsedDays = diff / dayInMillis;
        diff %= dayInMillis;
        long elapsedHours = diff / hourInMillis;
        diff %= hourInMillis;
        long elapsedMinutes = diff / minuteInMillis;
        diff %= minuteInMillis;
        long elapsedSeconds = diff / secondInMillis;
        diff %= secondInMillis;

        String time = "";
        if (elapsedDays > 0) {
            time = String.format("%d days ago", elapsedDays);
        } else {
            if (elapsedHours > 0) {
                time = String.format("%d hours ago", elapsedHours);
            } else {
                if (elapsedMinutes > 0) {
                    time = String.format("%d mins ago", elapsedMinutes);
                } else {
                    // A negative diff, when the stored time is in the future, truncates to zero or
                    // less in every unit. It falls through to the seconds branch and is clamped,
                    // so "0 secs ago" is shown.
                    if (elapsedSeconds < 0)
                        elapsedSeconds = 0;
                    time = String.format("%d secs ago", elapsedSeconds);
                }
            }
        }
        return time;
    }

    /**
     * Sends the live ids already handled to livestream/update together with the driver id. A null
     * list skips the request and goes straight to uploadRequests.
     */
    public void uploadServerLiveStreamIds(final SafeJSONArray live_ids) {
        if (live_ids != null) {
            SafeJSONObject jsonObject = new SafeJSONObject();
            jsonObject.putString("driverId", UIUtils.getSharedPreferencesString(
                    MyApplication.getAppContext(), "userNo"));
            jsonObject.putSafeJSONArray("live_ids", live_ids.getJSONArrayObject());

            // Overriding getPostDataString makes the request body the single "post_key" value,
            // which is the JSON text, rather than form fields.
            PostRequest liveIdsRequest = new PostRequest(getActivity(), null) {

                @Override
                protected String getPostDataString(HashMap<String, String> params) {
                    return String.valueOf(params.get("post_key"));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    Logger.debug("send-live-id " + responseCode + " ---: " + result);

                    // Only code 1 with a non-empty live_data goes on to updateDataFromServer.
                    // Every other case, including a null reply or a parse exception, moves on to
                    // uploadRequests, so the exchange always ends in the uploads.
                    if (result != null) {
                        try {
                            SafeJSONObject jsonObject = new SafeJSONObject(result);
                            int code = jsonObject.getInt("code");
                            if (code == 1) {
                                SafeJSONArray live_data = jsonObject.getJSONArray("live_data");
                                if (live_data != null && live_data.length() > 0) {
                                    updateDataFromServer(live_data);
                                } else {
                                    uploadRequests();
                                }
                            } else {
                                uploadRequests();
                            }
                        } catch (Exception e) {
                            uploadRequests();
                        }
                    } else {
                        uploadRequests();
                    }
                }

                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }
            };
            HashMap<String, String> map = new HashMap<>();
            map.put("post_key", jsonObject.toString());
            liveIdsRequest.setParams(map);

            HashMap<String, String> headerMap = new HashMap<>();
            String random_user_id = UIUtils.getSharedPreferencesString(getActivity(), "random-user-id");
            // The random-user-id header carries the value that redownloadRequest stored.
            headerMap.put("random-user-id", random_user_id);
            liveIdsRequest.setHeader(headerMap);

            String base = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                    URLs.URL_BASE);
            liveIdsRequest.execute(base + "livestream/update");

            Logger.debug("baseURL: syncing:" + base);
        } else {
            uploadRequests();
        }
    }

    /**
     * Runs the three uploads in order on one worker thread, then starts MyPosition again and
     * closes the sync dialog.
     */
    private void uploadRequests() {
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                uploadLocalDataToServer();
                uploadSignatures();
                uploadLiveStream();

                MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                myPosition.startService();

                // Dismissal is skipped if the fragment is no longer attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Applies a batch of live-stream changes on a worker thread and then sends back the ids it
     * went through.
     */
    public void updateDataFromServer(final SafeJSONArray live_data) {
        Logger.debug("LiveIds: request: live_data length " + live_data.length());
        Logger.debug("LiveIds: request: live_data true ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long sqlResult = 0;
                SafeJSONArray live_ids = new SafeJSONArray();

                for (int i = 0; i < live_data.length(); i++) {
                    // Each entry has a live_id, a stream_type, a status and stream_data holding a
                    // JSON string, which is parsed into its own object.
                    SafeJSONObject jsonObject = live_data.getJSONObject(i);
                    String live_id = jsonObject.getString("live_id");
                    String stream_data = jsonObject.getString("stream_data");

                    SafeJSONObject streamObject = new SafeJSONObject(stream_data);
                    String stream_type = jsonObject.getString("stream_type");
                    Logger.debug("LiveIds: request: stream type " + stream_type);
                    // getting trip data
                    if (stream_type.equalsIgnoreCase("add trip")) {
                        // Added trips are fetched through getTripDetail, the same request used by
                        // the re-download.
                        getTripDetail(streamObject.getString("tripNo"));
                    } else if (stream_type.equalsIgnoreCase("update trip")) {
                        // getting trip data
                        // updating old trip
                        int status = Trip.getTripStatus(streamObject.getString("tripNo"));
                        // A trip is fetched again only when it exists locally with a status from 1
                        // to 23. For example, status 20 is refreshed, while 0 or 24 and above are
                        // left as they are.
                        if (status != 0 && status < 24) {
                            getTripDetail(streamObject.getString("tripNo"));
                        }
                    } else if (stream_type.equalsIgnoreCase("delete trip")) {
                        // deleting trip
                        sqlResult = Trip.deleteTrip(streamObject.getString("tripNo"));
                    } else if (stream_type.equalsIgnoreCase("add task")) {
                        // adding task
                        sqlResult = Task.handleTask(getActivity(), streamObject);
                    }
                    else if (stream_type.equalsIgnoreCase("delete task")) {
                        // deleting task
                        String tripNo = streamObject.getString("tripNo");
                        // sqlResult only reaches the log after the loop, so it reflects only the
                        // last branch that set it.
                        sqlResult = Task.deleteTask(tripNo, streamObject.getString("id"));

                        // updating trip status after task deletion
                        if (sqlResult > 0) {
                            // getting the lowest status of any task within the trip
                            String status = Task.getLowestTaskOfTrip(tripNo);
                            if (status != null) {
                                // the trip gets status 25 instead of 30
                                status = status.replace("30", "25");
                                Trip.updateField(tripNo, "status", status);

                                // if trip status reaches initial phase, reset the is_started column
                                if (status.equals("25")) {
                                    Trip.updateField(tripNo, "is_started", "0");
                                }
                            }
                        }
                    }
                    else if (stream_type.equalsIgnoreCase("update task")) {
                        // updating task
                        streamObject.putString("status", jsonObject.getString("status"));
                        int status = Task.getTaskStatus(streamObject.getString("tripNo"),
                                streamObject.getString("id"));
                        if (status != 0 && status < 24) {
                            sqlResult = Task.updateEditableFields(streamObject);
                        }
                    }
                    else if (stream_type.equalsIgnoreCase("Current balance trip")) {
                        // For balance entries the trip number comes from the outer entry, not from
                        // stream_data. A missing startBalance stores nothing.
                        String tripNo = jsonObject.getString("tripNo");
                        SafeJSONObject balanceObject = streamObject.getJSONObject(
                                "startBalance");
                        if (balanceObject != null) {
                            PackageLine.handlePackageLine(tripNo, "0", balanceObject);
                        }
                    }
                    // Every live_id is recorded whatever the type, including types with no branch
                    // or branches that changed nothing.
                    live_ids.put(live_id);
                }
                Logger.debug("LiveIds: request: sql result " + sqlResult);

                // sending the processed live ids back to the server
                Logger.debug("LiveIds: request: updatedatafrom server");
                // Sending the ids back closes the loop. The next reply either carries more
                // live_data or leads on to uploadRequests.
                uploadServerLiveStreamIds(live_ids);
            }
        }).start();
    }

    /**
     * To upload the local data to server.
     * On success the uploaded rows are marked as not dirty.
     */
    private void uploadLocalDataToServer() {
        Logger.debug("syncing: uploadLocalDataToServer");
        // The trip snapshot is taken once, and the same array is both sent and used to clear dirty
        // flags. A null result skips the upload.
        final SafeJSONArray trips = Trip.getTripsForUpload();

        if (trips != null) {
            Log.e("syncing:", "request: trip not null");

            PostRequest postRequest = new PostRequest(getActivity(), null) {
                @Override
                protected String getPostDataString(HashMap<String, String> params) {
                    return String.valueOf(params.get("post_key"));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        try {
                            SafeJSONObject jsonObject = new SafeJSONObject(result);
                            int code = jsonObject.getInt("code");
                            if (code == 1) {
                                // Dirty flags are cleared only when the server replies with code
                                // 1. Any other code or exception leaves the rows marked dirty.
                                updateDirtyData();
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                // Walks the uploaded tree and clears the dirty flag at each level. Trips are keyed
                // by tripNo, tasks by id, task details by shipmentNo, goods by unitOfMeasure,
                // packages by entryNo and package details by unitOfMeasure.
                private void updateDirtyData() {
                    //Update tables whose data uploaded to server
                    for (int i = 0; i < trips.length(); i++) {
                        SafeJSONObject tripObject = trips.getJSONObject(i);
                        String tripNo = tripObject.getString("tripNo");
                        Trip.updateDirtyField(tripObject);

                        // The isNull checks skip keys that are missing or hold JSON null, so trips
                        // without tasks, or tasks without details or packages, are handled.
                        if (!tripObject.getObject().isNull("tasks")) {
                            SafeJSONArray tasks = tripObject.getJSONArray("tasks");

                            for (int j = 0; j < tasks.length(); j++) {
                                SafeJSONObject taskObject = tasks.getJSONObject(j);
                                String taskId = taskObject.getString("id");

                                Task.updateDirtyField(tripNo, taskId, "0");

                                if (!taskObject.getObject().isNull("details")) {
                                    SafeJSONArray details = taskObject.getJSONArray("details");

                                    for (int k = 0; k < details.length(); k++) {
                                        SafeJSONObject detailObject = details.getJSONObject(k);
                                        String shipmentNo = detailObject.getString("shipmentNo");

                                        TaskDetail.updateDirtyField(tripNo, taskId, shipmentNo, "0");

                                        if (!detailObject.getObject().isNull("goods")) {
                                            SafeJSONArray goods = detailObject.getJSONArray("goods");

                                            for (int l = 0; l < goods.length(); l++) {
                                                SafeJSONObject goodObject = goods.getJSONObject(l);
                                                String unitOfMeasure = goodObject.getString("unitOfMeasure");

                                                Goods.updateDirtyData(tripNo, taskId, shipmentNo, unitOfMeasure, "0");
                                            }
                                        }
                                    }
                                }

                                if (!taskObject.getObject().isNull("packages")) {
                                    SafeJSONArray packages = taskObject.getJSONArray("packages");

                                    for (int k = 0; k < packages.length(); k++) {
                                        SafeJSONObject packageObject = packages.getJSONObject(k);
                                        String entryNo = packageObject.getString("entryNo");

                                        PackageLine.updateDirtyField(tripNo, taskId, entryNo, "0");

                                        if (!packageObject.getObject().isNull("details")) {
                                            SafeJSONArray details = packageObject.getJSONArray("details");

                                            for (int l = 0; l < details.length(); l++) {
                                                SafeJSONObject detailObject = details.getJSONObject(l);
                                                String unitOfMeasure = detailObject.getString("unitOfMeasure");

                                                PackageLineDetail.updateDirtyData(tripNo, taskId, entryNo, unitOfMeasure, "0");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }
            };

            // Without an attached activity the request is built but never sent.
            if (getActivity() != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("post_key", trips.toString());
                postRequest.setParams(map);
                HashMap<String, String> headerMap = new HashMap<>();
                String random_user_id =
                        UIUtils.getSharedPreferencesString(getActivity(), "random-user-id");
                headerMap.put("random-user-id", random_user_id);
                postRequest.setHeader(headerMap);

                String base = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                        URLs.URL_BASE);
                postRequest.execute(base + "trip/update");
            }
        }
    }


    /**
     * To upload the local signatures taken from devices to server.
     * After a successful upload the local image is deleted.
     */
    private void uploadSignatures() {
        // Sends one upload request per pending signature row to signature/update.
        final SafeJSONArray uploadSignatures = UploadSign.getUploadSignatures();
        Logger.debug("uploadSignatures: syncing:" + uploadSignatures);
        if (uploadSignatures != null && getActivity() != null) {
            // The base URL is read once and reused for every signature in the loop.
            final String baseUrl = UIUtils.getSharedPreferencesString(getActivity(),
                    "switched_url_key", URLs.URL_BASE);
            for (int i = 0; i < uploadSignatures.length(); i++) {

                Request request = new Request(getActivity(), baseUrl + "signature/update");
                request.setRequestType(Request.UPLOAD);
                request.showProgressDialog(false);

                final SafeJSONObject jsonObject = uploadSignatures.getJSONObject(i);
                final String tripNo = jsonObject.getString("tripNo");
                final String task_id = jsonObject.getString("task_id");
                final String entryNo = jsonObject.getString("entryNo");
                final String signature = jsonObject.getString("signature");

                // The image is looked for under the public Pictures directory in SignaturePad,
                // named by the row's "signature" field.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + signature;
                // setFile's result only decides whether the tripNo, task_id and entryNo fields are
                // attached. executeString runs either way.
                if (request.setFile("signature", filePath)) {
                    request.setParams("tripNo", tripNo);
                    request.setParams("task_id", task_id);
                    request.setParams("entryNo", entryNo);
                }

                request.executeString(new AsyncTaskCallBack() {
                    @Override
                    public void onRequestComplete(String jSon, Dialog dialog) {
                        SafeJSONObject jsonObject = new SafeJSONObject(jSon);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            // On code 1 the pending row is removed. Only when a row was actually
                            // deleted is the server's signature_url saved to the package line and
                            // the local image removed.
                            long result = UploadSign.delete(tripNo, task_id, entryNo);
                            if (result > 0) {
                                String path = new SafeJSONObject(jSon).getString(
                                        "signature_url");
                                PackageLine.updateField(tripNo, task_id, entryNo,
                                        "signature", path);

                                // deleting image from the local storage
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + signature);
                                if (file.exists()) {
                                    // The image is removed through the MediaStore helper, and only
                                    // if it is still on disk.
                                    MediaManager.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), file);
                                }
                            }
                        }
                    }

                    // Failures are ignored, so the pending row stays in place.
                    @Override
                    public void onRequestError(int error, String msg, Dialog dialog) {

                    }
                });
            }

        }
    }

    /**
     * To upload the live stream data to server
     */
    public void uploadLiveStream() {
        // Posts the live-stream rows returned by LiveStream.getLiveStream("2") to livestream/add
        // as a raw JSON body.
        final SafeJSONArray liveStream = LiveStream.getLiveStream("2");
        Logger.debug("uploadLiveStream: syncing: " + liveStream);
        if (liveStream != null) {
            PostRequest postRequest = new PostRequest(getActivity(), null) {
                @Override
                protected String getPostDataString(HashMap<String, String> params) {
                    return String.valueOf(params.get("post_key"));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        try {
                            SafeJSONObject jsonObject = new SafeJSONObject(result);
                            int code = jsonObject.getInt("code");
                            // Only code 1 with a "data" array marks rows as confirmed. The array
                            // holds the ids the server accepted.
                            if (code == 1) {
                                SafeJSONArray data = jsonObject.getJSONArray("data");
                                if (data != null) {
                                    updateConfirmLiveStream(data);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                private void updateConfirmLiveStream(SafeJSONArray data) {
                    // marking the confirmed stream entries as uploaded
                    for (int si = 0; si < data.length(); si++) {
                        // Each confirmed id is updated separately, and the result is written to
                        // the debug log.
                        Logger.debug("confirm live stream --- " +
                                LiveStream.updateLiveStreamConfirmId(data.getString(si)));
                    }
                }

                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }
            };

            // As with the trip upload, the request is sent only while the fragment is attached.
            if (getActivity() != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("post_key", liveStream.toString());
                postRequest.setParams(map);
                HashMap<String, String> headerMap = new HashMap<>();
                String random_user_id =
                        UIUtils.getSharedPreferencesString(getActivity(), "random-user-id");
                headerMap.put("random-user-id", random_user_id);
                postRequest.setHeader(headerMap);

                String base = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key",
                        URLs.URL_BASE);
                postRequest.execute(base + "livestream/add");
            }
        }
    }
}
