/*
 * Runs as a sticky foreground service that drives background sync on a repeating timer once it has
 * been started. On each tick while the user is logged in, it refreshes the shared location and
 * raises the status of each running trip's first task to 24 when that task is close. It then posts
 * pending trips, signatures and live-stream rows, and every two minutes it queues a location row.
 * It polls the server for live changes, leaving a longer gap after each poll, applies the changes
 * to the local tables, confirms their ids back and broadcasts refresh intents. A watcher timer
 * recreates the upload timer when no successful answer has been recorded for three minutes, and an
 * inactivity counter logs the user out after about an hour when no trip is running. State is
 * shared through static fields and shared preferences, and only the instance whose identifier
 * matches MainActivity.serviceReference schedules uploads.
 */
package com.alex.app.backgroundservices.mypositions;

import com.alex.app.models.URLs;
import android.os.Environment;
import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.MyApplication;
import com.alex.app.R;
import com.alex.app.backgroundservices.LocationUpdate;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.db.structure.UploadSign;
import com.alex.app.fragments.SettingFragment;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Constants;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.MediaManager;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.PostRequest;
import com.alex.app.webservices.Request;
import com.bugfender.sdk.Bugfender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Much of the service's state lives in static fields, so the location source, counters and live-id
 * list are reached through the class rather than through one instance.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyPositionService extends Service {

    /**
     * Set to the running instance in onStartCommand and reset to null in onDestroy.
     */
    public static MyPositionService myPositionService = null;
    /**
     * Shared location source. It is null whenever updates are stopped, and that also ends the
     * connection wait in WaitForLocationTask.
     */
    public static LocationUpdate gps;
    /**
     * Every use in this class is behind a null check. While it is null, the tick skips the
     * location refresh, updateTaskStatus marks nothing and uploadLocationToLiveStream queues
     * nothing. Its old coordinates are the baseline for the movement test.
     */
    public static MyPositionData accurateLocation;
    /**
     * Pending count last reported by the server in pending_count. It is also carried in the
     * refresh broadcast.
     */
    public static int serverPending;
    /**
     * Upload timer period in milliseconds. It is read only when sendDataToServerCreate schedules,
     * so a new value takes effect at the next rescheduling. At 5000 ms, 720 ticks make one hour
     * and 24 ticks make two minutes.
     */
    public static int timeToUpload = 5000;
    /**
     * Live ids received from the server. The list is cleared when a poll returns no live data.
     */
    public static List<String> liveIds = new ArrayList<>();
    /**
     * Random tag of this instance. It is compared with MainActivity.serviceReference and sent as
     * the random-user-service header.
     */
    public String localIdentifier;
    /**
     * Runs the upload task. A new Timer is created each time, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    Timer timer;
    private TimerTask sendDataToServer;
    /**
     * Ticks since the last server poll, compared with delayCounter to space polls out.
     */
    public static int timeCounter = 0;
    /**
     * Gap in ticks between server polls. It grows by one per poll, is capped at 25 (or 6 without a
     * token), and is reset to 0 when the server has live data.
     */
    public static int delayCounter = 0;
    /**
     * Ticks since the last location upload. The upload runs once this reaches 24.
     */
    private int counterForLocation = 0;
    /**
     * Logged-in ticks since the last reset. Above 720 the inactivity logout is tried, and a tick
     * that throws also resets it.
     */
    public static int counterForAppActivity = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // A new random identifier is made per instance, so an instance created later takes over
        // the upload role from an earlier one.
        localIdentifier = UIUtils.getRandomString();
        // only the timer of the service holding this reference uploads
        MainActivity.serviceReference = localIdentifier;
        // On Android O and later the channel must exist before the notification is posted. Below O
        // the resource id is passed, but NotificationCompat does not use a channel there.
        String channelId = getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(channelId, "MyPositionService");
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        int NOTIFICATION_ID = 101;
        // startForeground needs a non-zero id. The ongoing, minimum-priority notification keeps
        // the service in the foreground state while it runs.
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        // restarts the upload timer when there was no successful sync for more than 3 minutes
        this.watcher.schedule(new TimerTask() {
            @Override
            public void run() {
                // lastSyncConnectivity is written only when a response has code 1. While no such
                // response arrives, this check stays above 180 s and restarts the timer every 3
                // minutes.
                long timeInSeconds = (System.currentTimeMillis() - UIUtils.getSharedPreferencesLong(MyPositionService.this, "lastSyncConnectivity", SettingFragment.NONE)) / 1000;
                // The first check runs 180 s after creation and then every 180 s. Example: a last
                // success 200 s ago gives 200 > 180, so the upload timer is cancelled and
                // recreated, with its first run one second later.
                if (timeInSeconds > 180) {
                    if (sendDataToServer != null)
                        sendDataToServer.cancel();
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Returns without scheduling when another instance now holds
                    // MainActivity.serviceReference, which leaves this instance with no upload
                    // timer.
                    sendDataToServerCreate();
                }
            }
        }, 180000, 180000);
    }

    /**
     * Created with the instance, before onCreate runs, so it is ready when onCreate schedules on
     * it. It is cancelled in onDestroy.
     */
    Timer watcher = new Timer();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("service: Start true");
        // Each start command, including a sticky restart, resets the poll counters so the first
        // tick polls the server at once. It also recreates both the upload timer and the location
        // source.
        myPositionService = this;
        timeCounter = 0;
        delayCounter = 0;
        sendDataToServerCreate();
        startUpdatingLocation();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops both timers and location updates so no tick outlives the service, then clears the
        // static instance.
        super.onDestroy();
        Logger.debug("service: OnDestroy true");
        if (watcher != null) {
            watcher.cancel();
        }
        if (sendDataToServer != null)
            sendDataToServer.cancel();
        if (timer != null) {
            timer.cancel();
        }
        stopUpdatingLocation();
        myPositionService = null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_NONE keeps the channel silent. The id is returned unchanged so onCreate can
        // hand it to the builder.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }


    public void startUpdatingLocation() {
        // Any previous source is stopped first, so the static field holds only the newly started
        // LocationUpdate.
        if (gps != null) {
            stopUpdatingLocation();
        }

        gps = new LocationUpdate(MyPositionService.this);

        gps.start();
        // Waiting for the connection happens on a background thread, so this call returns at once.
        new WaitForLocationTask().execute();
    }

    /**
     * Polls the connection state off the main thread, then starts location updates in
     * onPostExecute on the main thread.
     */
    private class WaitForLocationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Waits in one-second steps until its location source is connected, or location
            // was stopped in the meantime.
            do {
                try {
                    // Sleeps at least once before the first check, so updates never start less
                    // than a second after the call.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (gps!=null && !gps.isConnected());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // gps is null when stopUpdatingLocation ran during the wait, and then nothing is
            // started.
            if (gps == null)
                return;
            // From Android M, location permissions are granted at run time. If either permission
            // is missing, updates are not started and this task does not retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MyPositionService.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && MyPositionService.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gps.startUpdates();
                }
            } else
                gps.startUpdates();
        }
    }

    public void stopUpdatingLocation() {
        // Stops the updates before the source itself. With no source present, the method only
        // clears the field, and clearing it also ends a running connection wait.
        if (gps != null) {
            gps.stopUpdates();
            gps.stop();
        }
        gps = null;
    }

    public void sendDataToServerCreate() {
        // Only the instance whose identifier is the current MainActivity.serviceReference
        // schedules; any other returns with no timer.
        if (localIdentifier != MainActivity.serviceReference)
            return;

        // A previous timer is cancelled first, so at most one upload timer runs per instance.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // The first run comes one second after scheduling, then every timeToUpload milliseconds on
        // the Timer's single thread.
        timer.schedule(sendDataToServer = new TimerTask() {
            // Per-task flag cleared in finally. A task created by rescheduling starts with it
            // false.
            private boolean startProcess;

            @Override
            public void run() {
                Logger.debug("service startProcess: ");
                // Counted on every tick, logged in or not, and used for the poll spacing below.
                timeCounter++;
                if (UIUtils.getSharedPreferencesBoolean(MyPositionService.this, "isLoggedIN")) {
                    counterForAppActivity++;
                    // At the 5000 ms period, 721 logged-in ticks is just over an hour. The counter
                    // is reset before the attempt, so when a running trip blocks the logout, the
                    // next attempt is another hour away.
                    if (counterForAppActivity > 720) { // 1 hour
                        counterForAppActivity = 0;
                        logoutAfterOneHourOfInactivity();
                        return;
                    }
                    // skip this tick while the previous run is still in progress
                    if (startProcess) {
                        return;
                    }
                    startProcess = true;
                    try {
                        long millis = System.currentTimeMillis();
                        // lastSync records when a tick started. lastSyncConnectivity records when
                        // the server last answered with success.
                        UIUtils.setSharedPreferencesLong(MyPositionService.this, "lastSync", millis);
                        if (gps != null) {
                            if (gps.canGetLocation()) {
                                Location location = gps.getLocation();
                                if (location != null && accurateLocation != null)
                                    accurateLocation.setLocation(location); //for updating distance from
                            }
                        }
                        // Runs after the location refresh above and before the trips are read, so
                        // a status raised here is part of the same upload.
                        updateTaskStatus();
                        SafeJSONArray tripsForUpload = Trip.getTripsForUpload();

                        SafeJSONArray uploadSignatures = UploadSign.getUploadSignatures();

                        SafeJSONArray uploadLiveStream = LiveStream.getLiveStream("2");

                        Intent intent = new Intent(Constants.ACTION_SERVER_PENDING_UPLOAD_RECEIVER);
                        // Tells listeners the local pending counts. pending_from_server is sent as
                        // -1 because this path has no server figure.
                        sendBroadcast(intent.putExtra("trips", tripsForUpload == null ? 0 : tripsForUpload.length()).
                                putExtra("signs", uploadSignatures == null ? 0 : uploadSignatures.length()).
                                putExtra("streams", uploadLiveStream == null ? 0 : uploadLiveStream.length()).
                                putExtra("pending_from_server", -1));

                        String driverId = UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo");

                        Logger.debug("service uploadLocalDataToServer: "+timeCounter+" >= "+delayCounter+" , "+ false);
                        Bugfender.d("timer", "service uploadLocalDataToServer: " + timeCounter + " >= " + delayCounter + " , " + false + " driver: " + driverId);
                        // The three uploads only start requests. Each result is true when there
                        // was data to send, not when the server accepted it.
                        boolean uploadLocalDataToServerResult = uploadLocalDataToServer(tripsForUpload);

                        Logger.debug("service uploadSignatures: " + timeCounter + " >= " + delayCounter + " , " + uploadLocalDataToServerResult);
                        Bugfender.d("timer", "service uploadSignatures: " + timeCounter + " >= " + delayCounter + " , " + uploadLocalDataToServerResult + " driver: " + driverId);
                        boolean uploadSignaturesResult = uploadSignatures(uploadSignatures);

                        Logger.debug("service uploadLiveStream: " + timeCounter + " >= " + delayCounter + " , " + uploadSignaturesResult);
                        Bugfender.d("timer", "service uploadLiveStream: " + timeCounter + " >= " + delayCounter + " , " + uploadSignaturesResult + " driver: " + driverId);
                        boolean uploadLiveStreamResult = uploadLiveStream(uploadLiveStream);

                        Logger.debug("service counterForLocation else");
                        // Checked before the counter is reset at the end of the tick. Trace:
                        // counter values 0 to 23 pass on ticks 1 to 24 and the upload runs on tick
                        // 25. After the reset and increment the counter is 1, so later uploads
                        // come every 24 ticks, two minutes at 5000 ms.
                        if (counterForLocation >= 24) {
                            uploadLocationToLiveStream();
                        }

                        // Poll spacing: after a reset to 0 and 0, the first tick polls and sets
                        // delayCounter to 1. Polls then fall on ticks 1, 2, 4, 7, 11 and so on,
                        // each gap one tick longer than the last.
                        if (timeCounter >= delayCounter) {
                            delayCounter++;
                            timeCounter = 0;

                            Logger.debug("service postDelayed: "+timeCounter+" >= "+delayCounter);
                            Bugfender.d("timer", "service postDelayed: " + timeCounter + " >= " + delayCounter + " , " + uploadLiveStreamResult + " driver: " + driverId);
                            // An empty id list polls for pending live changes without confirming
                            // any.
                            uploadServerLiveStreamIds(new SafeJSONArray());
                        }

                        // Caps the gap at 25 ticks, 125 s at 5000 ms.
                        if (delayCounter > 25)
                            delayCounter = 25;

                        // Without a stored token the gap is held to 6 ticks, 30 s at 5000 ms.
                        if (UIUtils.getSharedPreferencesString(MyPositionService.this, "token").isEmpty() && delayCounter > 6) {
                            delayCounter = 6;
                        }

                        if (counterForLocation >= 24)
                            counterForLocation = 0;

                        // Incremented after the upload check, so a reset value of 0 becomes 1.
                        counterForLocation++;

                    } catch (Exception err) {
                        // A failure anywhere in the tick restarts both the location count and the
                        // inactivity count. The poll counters keep their values.
                        counterForLocation = 0;
                        counterForAppActivity = 0;
                    } finally {
                        // Always cleared, so one failed tick does not block later ones.
                        startProcess = false;
                    }
                }
            }
        }, 1000, timeToUpload);
    }

    /**
     * For each running trip, checks the first task returned for it and raises that task's status
     * to 24 when distanceFrom gives 999 or less to the task's coordinates. Example: a task at
     * status 20 and 500 away becomes 24; one already at 24 or higher is left as is.
     */
    private void updateTaskStatus() {
        SafeJSONArray tripList = Trip.getTrips(true);
        if (tripList != null) {
            for (int i = 0; i < tripList.length(); i++) {
                String tripNo = tripList.getJSONObject(i).getString("tripNo");
                // A null result means the trip has no matching task, and the trip is skipped.
                SafeJSONArray dataTask = Task.getTasksByTripNo(tripNo, true, "1");
                if (dataTask != null) {
                    SafeJSONObject taskObj = dataTask.getJSONObject(0);
                    String driverId = taskObj.getString("driverId");
                    String taskID = taskObj.getString("id");
                    double taskLat = taskObj.getDouble("lat");
                    double taskLong = taskObj.getDouble("lon");
                    if (accurateLocation != null && accurateLocation.distanceFrom(taskLat, taskLong) <= 999) {
                        int taskStatus = taskObj.getInt("status");
                        if (taskStatus < 24) {
                            Task.updateTaskStatus(driverId, tripNo, taskID, "24");
                        }
                    }
                }
            }
        }
    }

    private void logoutAfterOneHourOfInactivity() {
        // Does nothing while any trip is running or ongoing. The caller has already reset the
        // counter, so the next attempt is an hour later.
        if (!Trip.isAnyRunningTrip() && !Trip.isAnyOnGoingTrip()) {
            Bugfender.d("MyPositionService", "logoutAfterOneHourOfInactivity: " + UIUtils.getSharedPreferencesString(this, "userNo"));
            // Sent before the preferences are cleared, because the request reads userNo and code
            // from them.
            requestLogout();
            // The token is read before the clear and written back after it, so it is the one
            // preference that survives the logout.
            String token = UIUtils.getSharedPreferencesString(this, "token");
            // commit writes synchronously, so the cleared state is stored before the token is
            // restored and the local data deleted.
            getSharedPreferences(UIUtils.PREFS_NAME, 0).edit().clear().commit();
            UIUtils.setSharedPreferencesString(this, "token", token);
            Trip.deleteEntireData();
            Intent intent = new Intent(Constants.ACTION_FINISH_AFTER_ONE_HOUR_IN_ACTIVITY);
            sendBroadcast(intent);
            Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(loginIntent);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start commands.
        return null;
    }

    /**
     * Posts the queued live-stream rows as one JSON array and returns true when a request was
     * started, false when there was nothing to send. The reply confirms rows by id and may reset
     * the poll gap.
     */
    private boolean uploadLiveStream(SafeJSONArray liveStream) {
        if (liveStream != null) {
            PostRequest request = new PostRequest(MyPositionService.this, null) {
                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }

                @Override
                protected String getPostDataString(HashMap<String, String> params) {

                    // The post body is exactly the string stored under POST_KEY, here the
                    // serialized array.
                    return String.valueOf(params.get(PostRequest.POST_KEY));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    String driverId = UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo");
                    Bugfender.d("uploadLiveStream", "driver: " +driverId+", response: "+result);
                    // A null result is not handled. Any code other than 1, and any parse failure
                    // caught below, is also ignored.
                    if (result != null) {
                        try {
                            Bugfender.d("uploadLiveStream", "driver: " +driverId+", response: result != null");
                            SafeJSONObject jobj = new SafeJSONObject(result);
                            int code = jobj.getInt("code");
                            if (code == 1) {
                                Bugfender.d("uploadLiveStream", "driver: " +driverId+", response: (code) == 1");
                                UIUtils.setSharedPreferencesString(MyPositionService.this, "server_time", jobj.getString("curent_time"));
                                // Records a successful answer, which keeps the three-minute
                                // watcher from restarting the timer.
                                UIUtils.setSharedPreferencesLong(MyPositionService.this, "lastSyncConnectivity", System.currentTimeMillis());
                                SafeJSONArray data = jobj.getJSONArray("data");
                                if (data != null) {
                                    Bugfender.d("uploadLiveStream", "driver: " + driverId + ", response: data != null " + data);
                                    updateConfirmLiveStream(data);
                                }
                                int count = jobj.getInt("live_data_count");
                                // A positive live_data_count means the server has changes waiting,
                                // so the gap restarts and the next tick polls.
                                if (count > 0) {
                                    timeCounter = 0;
                                    delayCounter = 0;
                                }
                            }
                        } catch (Exception err) {

                        }
                    }
                }

                // data holds the ids the server accepted. Each one is marked confirmed locally,
                // and the returned index is only logged.
                private void updateConfirmLiveStream(SafeJSONArray data) {
                    for (int i = 0; i < data.length(); i++) {
                        String id = data.getString(i);
                        int index = LiveStream.updateLiveStreamConfirmId(id);
                        Logger.debug("confirm live stream --- " + index);
                        Bugfender.d("uploadLiveStream", "live id=" +id+", result= "+index);
                        Bugfender.d("uploadLiveStream", "confirm id=" + LiveStream.getLiveStreamById(id));
                    }
                }
            };

            HashMap<String, String> requestPostDataParams = new HashMap<>();
            requestPostDataParams.put(PostRequest.POST_KEY, liveStream.toString());
            request.setParams(requestPostDataParams);
            HashMap<String, String> requestHeadersParams = new HashMap<>();
            String randomUserID = UIUtils.getSharedPreferencesString(this, UIUtils.RANDOM_USER_ID);
            requestHeadersParams.put("random-user-id", randomUserID);
            requestHeadersParams.put("random-user-service", localIdentifier);
            // remaining-counter carries the local live-stream count at send time.
            String pending = String.valueOf(LiveStream.getLiveStreamCount());
            requestHeadersParams.put("remaining-counter", pending);
            requestHeadersParams.put("randomValue", UIUtils.getRandomString());
            request.setHeader(requestHeadersParams);
            // The base URL comes from the switched-URL preference, falling back to URLs.URL_BASE,
            // as in every request this class builds.
            String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
            String call = baseURL + URLs.UPLOAD_LIVE_STREAM;
            request.execute(call);
            Bugfender.d("uploadLiveStream", "driver: " + UIUtils.getSharedPreferencesString(this, "userNo") + ", call: " + call);
            return true;
        }
        return false;
    }


    /**
     * Queues a location_update row for the first task of every running trip. This happens only
     * when the user is logged in, a location is available and accurateLocation reports measurable
     * movement since its stored old coordinates.
     */
    private void uploadLocationToLiveStream() {
        Logger.debug("request: uploadLocation" + " " + localIdentifier );
        if (gps != null) {
            if (gps.canGetLocation()) {
                Logger.debug("request: uploadLocation gps");
                if (accurateLocation != null)
                {
                    Logger.debug("request: uploadLocation oldlat=" + accurateLocation.oldLatitude );
                    Logger.debug("request: uploadLocation oldlon=" + accurateLocation.oldLongitude );
                    Logger.debug("request: uploadLocation newlat=" + accurateLocation.getLatitude() );
                    Logger.debug("request: uploadLocation newlon=" + accurateLocation.getLongitude() );
                }
                // The fetched location is only checked for null here. The coordinates logged below
                // come from accurateLocation.
                Location location = gps.getLocation();
                if (!UIUtils.getSharedPreferencesBoolean(this, "isLoggedIN"))
                    return;
                if (location == null) {
                    return;
                }

                if (location != null) {
                    Logger.debug("request: uploadLocation location");
                    // Without measurable movement nothing is queued, so a stationary device adds
                    // no rows.
                    if (accurateLocation == null || !accurateLocation.isMeasureAbleMovement())
                        return;
                    SafeJSONArray tripList = Trip.getTrips(true);
                    if (tripList != null) {

                        for (int i = 0; i < tripList.length(); i++) {
                            String tripNo = tripList.getJSONObject(i).getString("tripNo");
                            SafeJSONArray dataTask = Task.getTasksByTripNo(tripNo, true, "1");
                            if (dataTask != null) {
                                accurateLocation.oldLatitude = accurateLocation.getLatitude(); //storing old value to compare if moving to upload data
                                accurateLocation.oldLongitude = accurateLocation.getLongitude(); //storing old value to compare if moving to upload data
                                SafeJSONObject taskObj = dataTask.getJSONObject(0);
                                String driverId = taskObj.getString("driverId");
                                String taskID = taskObj.getString("id");
                                String status = taskObj.getString("status");
                                String type = "location_update";
                                SafeJSONObject body = Task.getTaskForStream(tripNo, taskID);
                                // The row body comes from Task.getTaskForStream for this trip and
                                // task. The insert result is only logged.
                                long result = LiveStream.insert(driverId, tripNo, taskID, status, type, body);
                                Logger.debug("livestream: result=" + result + ", type=location_update, tripNo=" + tripNo + ", taskId=" + taskID +
                                         ", lat=" + accurateLocation.oldLatitude + " , long=" + accurateLocation.oldLongitude);
                            }
                        }

                    }
                }

            }
        }

    }

    /**
     * Posts the trips awaiting upload as one JSON array. On a code 1 answer it clears dirty flags
     * for the trips that have not changed since they were read. Returns true when a request was
     * started.
     */
    private Boolean uploadLocalDataToServer(
            final SafeJSONArray trips) {
        Logger.debug("service uploadingLocalData: " + timeCounter + " >= " + delayCounter);
        Logger.debug("request: uploadLocalDataToServer");
        if (trips != null) {
            Log.e("request:", "request: trip not null");
            PostRequest request = new PostRequest(MyPositionService.this, null) {
                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }

                @Override
                protected String getPostDataString(HashMap<String, String> params) {

                    return String.valueOf(params.get(PostRequest.POST_KEY));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    String driverId = UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo");
                    Bugfender.d("uploadLocalDataToServer", "driver: " +driverId+", response: "+result);
                    if (result != null) {
                        try {
                            SafeJSONObject jobj = new SafeJSONObject(result);
                            int code = jobj.getInt("code");
                            if (code == 1) {
                                UIUtils.setSharedPreferencesString(MyPositionService.this, "server_time", jobj.getString("curent_time"));
                                // Flags are cleared before the success time is stored. If clearing
                                // throws, the catch below skips the timestamp and the reset of the
                                // poll gap.
                                updateDirtyData();
                                UIUtils.setSharedPreferencesLong(MyPositionService.this, "lastSyncConnectivity", System.currentTimeMillis());
                                int count = jobj.getInt("live_data_count");
                                if (count > 0) {
                                    timeCounter = 0;
                                    delayCounter = 0;
                                }
                            }
                        } catch (Exception err) {

                        }
                    }
                }

                // Walks the uploaded snapshot and sets dirty to 0 on the trip and on each task,
                // shipment detail, goods line, package line and package detail it contains.
                private void updateDirtyData() {
                    for (int i = 0; i < trips.length(); i++) {
                        SafeJSONObject trip = trips.getJSONObject(i);
                        String tripNo = trip.getString("tripNo");
                        SafeJSONObject storedTrip = Trip.getTripByNo(tripNo);
                        // If mobile_update or status in the stored row differs from the uploaded
                        // snapshot, the trip was edited after it was read, so its flags are left
                        // set.
                        if (!trip.getString("mobile_update").equalsIgnoreCase(storedTrip.getString("mobile_update"))) {
                            Logger.debug("updateDirtyData sleeping ignoring " + trip.getString("mobile_update") + " = " + storedTrip.getString("mobile_update"));
                            continue;
                        }

                        if (!trip.getString("status").equalsIgnoreCase(storedTrip.getString("status"))) {
                            Logger.debug("updateDirtyData sleeping ignoring " + trip.getString("status") + " = " + storedTrip.getString("status"));
                            continue;
                        }
                        // The trip-level call takes the whole snapshot object, while the lower
                        // levels pass an explicit "0".
                        Trip.updateDirtyField(trip);
                        // Missing or null child arrays are skipped at each level.
                        if (!trip.getObject().isNull("tasks")) {
                            SafeJSONArray tasks = trip.getJSONArray("tasks");
                            for (int j = 0; j < tasks.length(); j++) {
                                SafeJSONObject task = tasks.getJSONObject(j);
                                String taskID = task.getString("id");
                                Task.updateDirtyField(tripNo, taskID, "0");
                                if (!task.getObject().isNull("details")) {
                                    SafeJSONArray details = task.getJSONArray("details");
                                    for (int k = 0; k < details.length(); k++) {
                                        SafeJSONObject detail = details.getJSONObject(k);
                                        String shipmentNo = detail.getString("shipmentNo");
                                        TaskDetail.updateDirtyField(tripNo, taskID, shipmentNo, "0");
                                        if (!detail.getObject().isNull("goods")) {
                                            SafeJSONArray goods = detail.getJSONArray("goods");
                                            for (int m = 0; m < goods.length(); m++) {
                                                SafeJSONObject goodObj = goods.getJSONObject(m);
                                                // Goods are matched by trip, task, shipment and unit
                                                // of measure.
                                                String unitOfMeasure = goodObj.getString("unitOfMeasure");
                                                Goods.updateDirtyData(tripNo, taskID, shipmentNo, unitOfMeasure, "0");
                                            }
                                        }
                                    }
                                }
                                if (!task.getObject().isNull("packages")) {
                                    SafeJSONArray packages = task.getJSONArray("packages");
                                    for (int k = 0; k < packages.length(); k++) {
                                        SafeJSONObject detail = packages.getJSONObject(k);
                                        // Package lines are matched by entryNo, and their details
                                        // again by unit of measure.
                                        String entryNo = detail.getString("entryNo");
                                        PackageLine.updateDirtyField(tripNo, taskID, entryNo, "0");
                                        if (!detail.getObject().isNull("details")) {
                                            SafeJSONArray details = detail.getJSONArray("details");
                                            for (int m = 0; m < details.length(); m++) {
                                                SafeJSONObject detailObj = details.getJSONObject(m);
                                                String unitOfMeasure = detailObj.getString("unitOfMeasure");
                                                PackageLineDetail.updateDirtyData(tripNo, taskID, entryNo, unitOfMeasure, "0");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };

            HashMap<String, String> requestPostDataParams = new HashMap<>();
            requestPostDataParams.put(PostRequest.POST_KEY, trips.toString());
            request.setParams(requestPostDataParams);
            HashMap<String, String> requestHeadersParams = new HashMap<>();
            String randomUserID = UIUtils.getSharedPreferencesString(this, UIUtils.RANDOM_USER_ID);
            requestHeadersParams.put("random-user-id", randomUserID);
            requestHeadersParams.put("random-user-service", localIdentifier);
            requestHeadersParams.put("randomValue", UIUtils.getRandomString());
            requestHeadersParams.put("driverId", UIUtils.getSharedPreferencesString(this, "userNo"));
            request.setHeader(requestHeadersParams);
            String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
            String call = baseURL + URLs.UPLOAD_TRIP;
            request.execute(call);
            Bugfender.d("uploadLocalDataToServer", "driver: " + UIUtils.getSharedPreferencesString(this, "userNo") + ", call: " + call);
            return true;
        }
        return false;
    }

    /**
     * Posts driverId and live_ids to the live-id endpoint. An empty list polls for pending data,
     * and a list of handled ids confirms them. The answer's live_data goes to
     * updateDataFromServer, which calls back here with the handled ids, so one poll can chain
     * several round trips until the server returns none.
     */
    private void uploadServerLiveStreamIds(final SafeJSONArray ids) {
        if (ids != null) {
            final SafeJSONObject obj = new SafeJSONObject();
            obj.putString("driverId", UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "userNo"));
            obj.putSafeJSONArray("live_ids", ids.getJSONArrayObject());
            PostRequest request = new PostRequest(MyPositionService.this, null) {
                @Override
                protected boolean needToPostJsonFormatString() {
                    return true;
                }

                @Override
                protected String getPostDataString(HashMap<String, String> params) {
                    // The body is the JSON object built above, logged before it is sent.
                    String confirmIds = String.valueOf(params.get(PostRequest.POST_KEY));
                    String driverId = UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo");
                    Logger.debug("uploadServerLiveStreamIds confirmIds: " + confirmIds);
                    Bugfender.d("uploadServerLiveStreamIds", "driver: " + driverId + ", confirmIds: " + confirmIds);
                    return confirmIds;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Logger.debug("send-live-id " + responseCode + " ---: " + result);
                    Logger.debug("uploadServerLiveStreamIds " + responseCode + " ---: " + result);
                    Bugfender.d("uploadServerLiveStreamIds", "driver: " + UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo") + ", response: " + result);
                    if (result != null) {
                        try {
                            SafeJSONObject jobj = new SafeJSONObject(result);
                            int code = jobj.getInt("code");
                            if (code == 1) {
                                UIUtils.setSharedPreferencesLong(MyPositionService.this, "lastSyncConnectivity", System.currentTimeMillis());
                                SafeJSONArray data = jobj.getJSONArray("live_data");
                                if (data != null) {
                                    // Non-empty live data restarts the gap, so polls resume on
                                    // every tick.
                                    if (data.length() > 0) {
                                        timeCounter = 0;
                                        delayCounter = 0;
                                    }
                                }
                                // Local pending counts are read again, so the broadcast reflects
                                // the state after this answer. trips and signs are sent as long
                                // extras here, while streams is cast to int.
                                long trips = Trip.getTripsForUploadCount();
                                long signatures = UploadSign.getUploadSignaturesCount();
                                long streams = LiveStream.getLiveStreamCount();
                                serverPending = jobj.getInt("pending_count");
                                UIUtils.setSharedPreferencesString(MyPositionService.this, "server_time", jobj.getString("curent_time"));
                                Intent intent = new Intent(Constants.ACTION_SERVER_PENDING_UPLOAD_RECEIVER);
                                String serverVersion = jobj.getString("version");
                                sendBroadcast(intent.putExtra("trips", trips).
                                        putExtra("signs", signatures).
                                        putExtra("streams", (int) streams).
                                        putExtra("pending_from_server", serverPending).
                                        putExtra("app_version", serverVersion));
                                // Applied after the broadcast. This may start the confirming
                                // request.
                                updateDataFromServer(data);
                            }
                        } catch (Exception err) {

                        }
                    }
                }
            };

            HashMap<String, String> requestPostDataParams = new HashMap<>();
            requestPostDataParams.put(PostRequest.POST_KEY, obj.toString());
            request.setParams(requestPostDataParams);
            HashMap<String, String> requestHeadersParams = new HashMap<>();
            String randomUserID = UIUtils.getSharedPreferencesString(this, UIUtils.RANDOM_USER_ID);
            requestHeadersParams.put("random-user-id", randomUserID);
            requestHeadersParams.put("random-user-service", localIdentifier);
            requestHeadersParams.put("randomValue", UIUtils.getRandomString());
            // The current poll counters are sent as headers with each poll.
            requestHeadersParams.put("timeCounter", String.valueOf(timeCounter));
            requestHeadersParams.put("delayCounter", String.valueOf(delayCounter));
            request.setHeader(requestHeadersParams);
            String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
            String call = baseURL + URLs.UPLOAD_SERVER_LIVE_STREAM_ID;
            request.execute(call);
            Bugfender.d("uploadServerLiveStreamIds", "driver: " + UIUtils.getSharedPreferencesString(this, "userNo") + ", call: " + call);

            Logger.debug("baseURL: request:" + baseURL);
        }
    }

    /**
     * Starts one multipart upload per queued signature row. It returns true whenever the queue
     * array is non-null, whatever the outcomes. Each upload sends the trip, task and entry numbers
     * with the signature image and an attachment file.
     */
    private boolean uploadSignatures(SafeJSONArray uploadSign) {
        Logger.debug("service uploadingSignatures: " + timeCounter + " >= " + delayCounter);
        if (uploadSign != null) {
            String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
            for (int i = 0; i < uploadSign.length(); i++) {
                String call = baseURL + URLs.UPLOAD_SIGNATURE;
                Bugfender.d("uploadSignatures", "driver: " + UIUtils.getSharedPreferencesString(this, "userNo") + ", call: " + call);
                // A separate Request is made per row, so each callback keeps its own tripNo,
                // taskId, entryNo and file names through the final locals.
                final Request request = new Request(this, call);
                request.setRequestType(Request.UPLOAD);
                request.showProgressDialog(false);
                SafeJSONObject uploadObj = uploadSign.getJSONObject(i);
                final String tripNo = uploadObj.getString("tripNo");
                final String taskId = uploadObj.getString("task_id");
                final String entryNo = uploadObj.getString("entryNo");
                final String imgName = uploadObj.getString("signature");
                final String imagePath = uploadObj.getString("attachments");

                request.setParams("tripNo", tripNo);
                request.setParams("task_id", taskId);
                request.setParams("entryNo", entryNo);
                // The signature image is read by file name from the Pictures/SignaturePad folder
                // the receipt screens save it in. The same path is used when deleting it after upload.
                request.setFile("signature", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + imgName);
                request.setFile("attachments", imagePath);
                request.executeString(new AsyncTaskCallBack() {
                    @Override
                    public void onRequestComplete(String result, Dialog progressDialog) {
                        String driverId = UIUtils.getSharedPreferencesString(MyPositionService.this, "userNo");
                        Bugfender.d("uploadSignatures", "driver: " + driverId + ", response: " + result);
                        // Any code other than 1 leaves the queue row in place for a later tick.
                        int code = new SafeJSONObject(result).getInt("code");
                        if (code == 1) {
                            // remove the uploaded entry from the local queue
                            long deleted = UploadSign.delete(tripNo, taskId, entryNo);
                            // Server paths are stored and local files removed only when the queue
                            // row was actually deleted. A second success for the same row deletes
                            // 0 rows and changes nothing.
                            if (deleted > 0) {
                                // store signature path
                                String signatureUrl = new SafeJSONObject(result).getString("signature_url");
                                // An empty signature_url leaves the stored signature field and the
                                // local image untouched.
                                if (!(signatureUrl.isEmpty())) {
                                    PackageLine.updateField(tripNo, taskId, entryNo, "signature", signatureUrl);
                                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + imgName;
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        // Removed through MediaManager with the application
                                        // content resolver rather than File.delete.
                                        MediaManager.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), file);
                                    }
                                }

                                // store attachments path
                                String attachments = new SafeJSONObject(result).getString("attachments");
                                if (!(attachments.isEmpty())) {
                                    PackageLine.updateField(tripNo, taskId, entryNo, "attachments", attachments);
                                }
                                // The attachment file is removed whenever a path was queued, even
                                // when the server returned no attachments value.
                                if (!(imagePath.isEmpty())) {
                                    File file = new File(imagePath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }

                    // Errors are ignored, so the row stays queued.
                    @Override
                    public void onRequestError(int code, String result, Dialog progressDialog) {

                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Applies each live record according to its stream_type, compared case-insensitively. It
     * collects every record's live_id whatever the outcome, then broadcasts trip and task
     * refreshes and confirms the ids. Records of an unknown type are still confirmed.
     */
    private void updateDataFromServer(SafeJSONArray liveData) {
        Logger.debug("LiveIdata: request: live_data " + liveData);
        if (liveData != null && liveData.length() > 0) {
            Logger.debug("LiveIdata: request: live_data length " + liveData.length());

            Logger.debug("LiveIdata: request: live_data true ");
            SafeJSONArray ids = new SafeJSONArray();
            // Holds only the last database result, which is used for logging.
            long result = 0;
            for (int i = 0; i < liveData.length(); i++) {
                SafeJSONObject data = liveData.getJSONObject(i);
                String id = data.getString("live_id");
                String streamData = data.getString("stream_data");
                // stream_data arrives as a JSON string and is parsed into an object.
                SafeJSONObject streamDataObj = new SafeJSONObject(streamData);
                String streamType = data.getString("stream_type");
                Logger.debug("LiveIdata: request: stream type " + streamType);
                if (streamType.equalsIgnoreCase("add trip")) {
                    // A new trip is fetched in full from the trip-detail endpoint rather than
                    // built from the stream data.
                    getTripDetail(streamDataObj.getString("tripNo"));
                } else if (streamType.equalsIgnoreCase("update trip")) {
                    // Status 30 removes the trip locally. Any other status refetches it, but only
                    // when the local trip status is non-zero and below 24. Example: a local 20
                    // refetches, while a local 24 or 0 does nothing.
                    if (streamDataObj.getInt("status") == 30) {
                        result = Trip.deleteTrip(streamDataObj.getString("tripNo"));
                        Logger.debug("LiveIdata: request: delete trip= " +result+", status= "+streamDataObj.getString("status"));
                    } else {
                        int status = Trip.getTripStatus(streamDataObj.getString("tripNo"));
                        if (status != 0 && status < 24)
                            getTripDetail(streamDataObj.getString("tripNo"));
                    }
                } else if (streamType.equalsIgnoreCase("delete trip")) {
                    result = Trip.deleteTrip(streamDataObj.getString("tripNo"));
                } else if (streamType.equalsIgnoreCase("add task")) {
                    result = Task.handleTask(MyPositionService.this, streamDataObj);
                } else if (streamType.equalsIgnoreCase("delete task")) {
                    String tripNo = streamDataObj.getString("tripNo");
                    result = Task.deleteTask(tripNo, streamDataObj.getString("id"));
                    // Only after a task was actually removed are its live-stream rows deleted and
                    // the trip status set to the value Task.getLowestTaskOfTrip returns.
                    if (result > 0) {
                        LiveStream.deleteLiveStream(tripNo, streamDataObj.getString("id"));
                        String statusNo = Task.getLowestTaskOfTrip(tripNo);
                        Trip.updateTripStatus(tripNo, statusNo);
                    }
                } else if (streamType.equalsIgnoreCase("update task")) {
                    // The status from the outer live record is copied into the task data before
                    // the update.
                    streamDataObj.putString("status", data.getString("status"));
                    int status = Task.getTaskStatus(streamDataObj.getString("tripNo"), streamDataObj.getString("id"));
                    // As with trips, the edit is applied only when the local task status is
                    // non-zero and below 24.
                    if (status != 0 && status < 24)
                        result = Task.updateEditableFields(streamDataObj);
                } else if (streamType.equalsIgnoreCase("Current balance trip")) {
                    // Here the trip number is read from the outer record, not from stream_data.
                    // The start balance is passed to PackageLine with "0" as the second argument.
                    String tripNo = data.getString("tripNo");
                    SafeJSONObject startBalanceObj = streamDataObj.getJSONObject("startBalance");
                    if (startBalanceObj != null)
                        PackageLine.handlePackageLine(tripNo, "0", startBalanceObj);
                }

                // liveIds keeps ids already handled across calls. An id the server repeats was not
                // confirmed there, so it is applied and confirmed again.
                ids.put(id);
                if (!liveIds.contains(id)) {
                    liveIds.add(id);
                }
            }

            Logger.debug("LiveIdata: request: sql result " + result);
            Logger.debug("LiveIdata: request: ids.length " + ids.length());

            // Screens are told to refresh only when at least one live id was handled.
            if (ids.length() > 0) {
                Intent intent = new Intent(Constants.ACTION_SERVER_TRIP_UPDATE_RECEIVER);
                sendBroadcast(intent);
                Intent taskIntent = new Intent(Constants.ACTION_SERVER_TASK_UPDATE_RECEIVER);
                sendBroadcast(taskIntent);
            }

            Logger.debug("LiveIdata: request: updatedatafrom server");
            if (ids.length() > 0)
                uploadServerLiveStreamIds(ids);
        } else if (liveData == null || liveData.length() == 0) {
            liveIds.clear();
        }
    }

    /**
     * Fetches one trip by number using the stored user and code, and stores every returned trip
     * through Trip.handleTrip. It broadcasts trip and task refreshes only when at least one trip
     * came back. Request errors are ignored.
     */
    private synchronized void getTripDetail(String tripNo) {
        String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
        Request request = new Request(this, baseURL + URLs.URL_TRIP_DETAIL);
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(this, "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(this, "code"));
        request.setParams("tripNo", tripNo);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {

                SafeJSONObject jsonObject = new SafeJSONObject(result);
                SafeJSONArray trips = jsonObject.getJSONArray("trips");

                if (trips != null && trips.length() > 0) {
                    for (int i = 0; i < trips.length(); i++) {
                        Logger.debug("MyPositionService, getTripDetail before " + i);
                        SafeJSONObject trip = trips.getJSONObject(i);
                        Trip.handleTrip(MyPositionService.this, trip);
                    }
                    Intent intent = new Intent(Constants.ACTION_SERVER_TRIP_UPDATE_RECEIVER);
                    sendBroadcast(intent);
                    Intent taskIntent = new Intent(Constants.ACTION_SERVER_TASK_UPDATE_RECEIVER);
                    sendBroadcast(taskIntent);
                }
            }

            @Override
            public void onRequestError(int code, String result, Dialog progressDialog) {

            }
        });
    }

    /**
     * Sends the stored user and code to the logout endpoint. The answer is not inspected, and a
     * progress dialog, if one is passed, is dismissed either way.
     */
    protected void requestLogout() {
        String baseURL = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
        Request request = new Request(this, baseURL + URLs.URL_LOGOUT);
        request.setTag("logout");
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(this, "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(this, "code"));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onRequestError(int code, String result, Dialog progressDialog) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

}
