/*
 * Tests background sync through S3 and Rekognition. BackgroundService, started in the foreground,
 * starts SyncService 19 to 20 seconds later when a network is active. SyncService uploads each
 * pending photo, matches the face, sends the mark, moves the entry to syncedData and deletes the
 * photo. An entry whose mark fails stays pending and is retried without another start. Both
 * services must post a notification that newer Android accepts.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velridex.paypeoplesface.Constant.Constants;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** Background sync through S3 and Rekognition. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends AppTestBase {

    /** Android O and later refuse a foreground notification without a channel or a small icon. */
    private void assertForegroundNotificationIsAccepted(Service service) {
        // The notification's channel must exist in NotificationManager, and a small icon must be
        // set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.getSmallIcon());
    }

    /**
     * Nothing is started after 19 seconds but something is after 20, so the start falls in that
     * last second. Returns null if nothing started.
     */
    private Intent startBackgroundServiceAndWait() {
        assertForegroundNotificationIsAccepted(Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void withANetworkSyncServiceMatchesEachFaceAndMarksIt() throws Exception {
        byte[] asha = jpeg(0xAA3300);
        byte[] chen = jpeg(0x0033AA);
        train("E1", asha);
        train("E3", chen);
        File ashaPhoto = photoFile(asha);
        File chenPhoto = photoFile(chen);
        storeServerData(entry("P1", "timein", TODAY + " 08:00:00", ashaPhoto),
                entry("P2", "timein", TODAY + " 08:10:00", chenPhoto));

        Intent sync = startBackgroundServiceAndWait();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // handleIntent returns before the uploads finish, so the test waits until syncedData has
        // both entries.
        IntentServiceController<SyncService> controller = Robolectric.buildIntentService(SyncService.class, sync).create();
        assertForegroundNotificationIsAccepted(controller.get());
        controller.handleIntent();
        waitFor(() -> stored("syncedData").length() == 2);
        // The upload is stored with a private ACL.
        assertEquals("private", server.s3Acl(ashaPhoto.getName()));

        JSONArray synced = stored("syncedData");
        assertEquals("E1", synced.getJSONObject(0).getString("tag"));
        assertEquals("E3", synced.getJSONObject(1).getString("tag"));
        // Photos are deleted once their entries are synced.
        assertFalse(ashaPhoto.exists());
        assertFalse(chenPhoto.exists());
        assertEquals(2, server.marks().size());
    }

    @Test
    public void anEntryWhoseMarkFailsAfterAnotherWasMarkedStaysUnsynced() throws Exception {
        byte[] asha = jpeg(0xAA3300);
        byte[] chen = jpeg(0x0033AA);
        train("E1", asha);
        train("E3", chen);
        File chenPhoto = photoFile(chen);
        storeServerData(entry("P1", "timein", TODAY + " 08:00:00", photoFile(asha)),
                entry("P2", "timein", TODAY + " 08:10:00", chenPhoto));
        // Started directly, without BackgroundService or a network check.
        Robolectric.buildIntentService(SyncService.class, new Intent(app, SyncService.class)).create().handleIntent();
        // The first mark is in; the company server goes away before the second one is sent.
        for (long end = System.currentTimeMillis() + 20000; server.marks().isEmpty(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Port 0 gets a free port, and the socket closes at the end of the try, so DOMAIN then
        // points where nothing listens and the second mark fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.DOMAIN = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // Idles the main looper for two seconds so the failed request plays out. Only the first
        // entry is synced and the second photo is kept.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertEquals(1, stored("syncedData").length());
        assertTrue(chenPhoto.exists());

        // Once DOMAIN is restored, the second entry syncs with no further handleIntent call.
        Constants.DOMAIN = server.url();
        waitFor(() -> stored("syncedData").length() == 2);
        assertFalse(chenPhoto.exists());
        assertEquals(2, server.marks().size());
    }

    @Test
    public void withoutANetworkSyncServiceIsNotStarted() throws Exception {
        // With no active network, BackgroundService starts nothing within 20 seconds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(startBackgroundServiceAndWait());
    }
}
