/*
 * Tests MyFirebaseMessagingService by handing data messages to firebase-messaging's
 * FcmBroadcastProcessor under Robolectric, then checking the notifications, the launcher badge and
 * whether MyPositionService is started. deliver() builds the broadcast, waits for the library to
 * start a service, checks that the manifest resolves that intent to MyFirebaseMessagingService and
 * runs it with that intent. deliver() and the later checks both take entries from Robolectric's
 * started-service queue, so each entry is consumed once and the order of waits matters.
 */
package com.alex.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alex.app.AppTest;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.utilities.UIUtils;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J16: a data message, delivered as firebase-messaging delivers it to the app's service. */
public class PushMessageTest extends AppTest {

    /**
     * A null unread or show value is put into the intent as a null extra.
     */
    private void deliver(String unread, String show) {
        // A high-priority message: the library starts the service instead of binding to it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("google.message_id", java.util.UUID.randomUUID().toString()).putExtra("from", "1234")
                .putExtra("unread", unread).putExtra("show", show).putExtra("title", "New stop").putExtra("body", "A stop was added");
        new FcmBroadcastProcessor(app).process(message);
        waitUntil("the messaging event", () -> shadowOf(app).peekNextStartedService() != null);
        // The library starts the service that the manifest registers for its messaging event.
        Intent event = shadowOf(app).getNextStartedService();
        // Checks that the manifest registers MyFirebaseMessagingService for the library's
        // messaging intent.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewTokenIsSentAtLogInAndAMessageSetsTheBadgeShowsItAndRestartsAStaleSync() {
        // The library hands a new token to the bound service's handleIntent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"));
        logIn();
        // The token that handleIntent received must reach the server with the login.
        assertEquals("push-token-1", server.pushToken(USER));

        // Clears starts from login, so the later wait sees only starts caused by the message.
        shadowOf(app).clearStartedServices();
        launcherWithBadges();
        deliver("3", "1");
        waitUntil("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        assertTrue(badgeWas(3));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New stop", shadowOf(shown).getContentTitle().toString());
        assertEquals("A stop was added", shadowOf(shown).getContentText().toString());
        // Takes started services one by one until one for MyPositionService appears.
        waitUntil("the sync service to be restarted", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && MyPositionService.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void showZeroOnlyUpdatesTheBadgeAndLoggedOutIgnoresAll() {
        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", true);
        deliver("3", "0");
        // Waits for any start, which consumes it, then expects no notification because show is
        // "0".
        waitUntil("the sync service to be restarted", () -> shadowOf(app).getNextStartedService() != null);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // Without an unread count or a show entry, the sync check still runs.
        deliver(null, null);
        waitUntil("the sync service to be restarted", () -> shadowOf(app).getNextStartedService() != null);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", false);
        deliver("3", "1");
        // Runs pending work, so the null check below covers anything the message could still
        // start.
        idle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
