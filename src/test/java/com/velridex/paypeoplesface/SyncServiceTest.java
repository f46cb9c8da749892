package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: background sync through S3 and Rekognition. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends AppTestBase {

    private Intent startBackgroundServiceAndWait() {
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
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
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        waitFor(() -> stored("syncedData").length() == 2);

        JSONArray synced = stored("syncedData");
        assertEquals("E1", synced.getJSONObject(0).getString("tag"));
        assertEquals("E3", synced.getJSONObject(1).getString("tag"));
        assertFalse(ashaPhoto.exists());
        assertFalse(chenPhoto.exists());
        assertEquals(2, server.marks().size());
    }

    @Test
    public void withoutANetworkSyncServiceIsNotStarted() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(startBackgroundServiceAndWait());
    }
}
