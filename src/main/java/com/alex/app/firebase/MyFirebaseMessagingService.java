/*
 * Handles incoming push messages, but only while the "isLoggedIN" shared preference is true. For
 * each data message it logs the payload, sets the launcher badge from "unread", and may post a
 * notification. It also zeroes two static counters on MyPositionService. It then restarts the
 * position service on a worker thread when the stored "lastSync" time is over 180 seconds old or
 * no service instance is set. New push tokens are only stored in preferences under "token".
 */
package com.alex.app.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.models.Logger;
import com.alex.app.utilities.UIUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages that arrive while this flag is false are dropped entirely, including badge
        // updates and the sync check.
        if (UIUtils.getSharedPreferencesBoolean(this, "isLoggedIN")) {
            // A message with an empty data map falls through here and does nothing.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                Logger.debug("body: " + remoteMessage.getData().toString());
                Logger.debug("body: " + remoteMessage.getData().get("unread"));
                // The launcher badge is set from the "unread" entry, read as a decimal integer; a
                // missing or non-numeric entry leaves the badge as it is.
                try {
                    ShortcutBadger.applyCount(this, Integer.parseInt(remoteMessage.getData().get("unread")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Logger.debug("body: " + remoteMessage.getData().get("body"));
                // Only a "show" value of exactly "1", ignoring surrounding whitespace, posts a
                // visible notification; any other value, or none, still updates the badge and
                // sync check silently.
                if (remoteMessage.getData().get("show") != null && remoteMessage.getData().get("show").trim().equals("1")) {
                    sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
                }
                // The runtime check is still needed despite the @RequiresApi annotation, because
                // that annotation is only a lint hint and does not stop the method running on
                // older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    MyPositionService.timeCounter = 0;
                    MyPositionService.delayCounter = 0;
                }
                long currentTime = System.currentTimeMillis();
                // When no "lastSync" is stored, the default is the current time, so the age is 0
                // seconds and only a null service instance can trigger a restart.
                long lastSync = UIUtils.getSharedPreferencesLong(MyFirebaseMessagingService.this, "lastSync", currentTime);
                // For example, a lastSync 200,000 ms before now gives 200 seconds, which exceeds
                // 180, so the connection is refreshed.
                long secondsSinceLastSync = (currentTime - lastSync) / 1000;
                if (secondsSinceLastSync > 180 || MyPositionService.myPositionService == null) {
                    refreshConnection();
                }
            }
        }

    }

    /**
     * Called with each new push token. Log in sends it to the server as android_token.
     */
    @Override
    public void onNewToken(String token) {
        // Any earlier token stored under the same key is overwritten.
        UIUtils.setSharedPreferencesString(this, "token", token);
    }

    /**
     * The stop and start of the position service run on a new thread, so the message callback
     * returns without waiting for them. Each call starts its own thread, and overlapping calls are
     * not coordinated.
     */
    private void refreshConnection() {

        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                MyPosition position = new MyPosition(MyFirebaseMessagingService.this);
                position.stopService();
                position.startService();
            }
        });
        thread.start();

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code comes from the current time truncated to an int. Giving each
        // PendingIntent a different code keeps the system from matching it to an earlier one-shot
        // intent.
        final int unique = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), unique, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.mipmap.icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.icon))
                        .setTicker(getApplicationContext().getResources().getString(R.string.app_name))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis());

        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so IDs fall between 1000 and 9998. Random IDs let
        // notifications stack rather than replace each other, though two can still collide.
        int notificationId = random.nextInt(9999 - 1000) + 1000;

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, a notification is shown only through a registered channel. The channel
        // is therefore registered under the configured id, with the message title as its name,
        // before notifying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId(channelId);
            mChannel.enableLights(true);
            mChannel.setDescription(messageBody);
        }
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

}
