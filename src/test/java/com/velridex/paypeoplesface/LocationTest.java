/*
 * Exercises location in the foreground and in the background. Home starts
 * ForegroundLocationService and BackgroundService and enqueues the unique "LocationWorker" work.
 * The service keeps and broadcasts a fix only while an AttendanceActivity exists, and that screen
 * copies the fix into the entry it saves. The worker is driven directly: it records each accepted
 * fix in prefs and appends it to locationData only while btnType is "timein". Fixes come from the
 * fix helper because nothing else delivers them.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.velridex.paypeoplesface.Worker.LocationWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Foreground and background location. Play services is absent: the test delivers fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestBase {

    /**
     * Accuracy is Location's radius in metres. The worker ignores 30 and accepts 5 below.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void homeStartsTheLocationServiceWhichStoresAndBroadcastsAccurateFixes() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        List<String> started = new ArrayList<>();
        Intent serviceIntent = null;
        // Drains every service Home started, keeping ForegroundLocationService's intent to build
        // the service from.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(ForegroundLocationService.class.getName())) {
                serviceIntent = intent;
            }
        }
        assertTrue(started.contains(ForegroundLocationService.class.getName()));
        assertTrue(started.contains(BackgroundService.class.getName()));

        // startCommand puts the service in the foreground. Its notification's content intent opens
        // NotificationActivity, which starts Home and finishes itself.
        ForegroundLocationService service = Robolectric.buildService(ForegroundLocationService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity notificationActivity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals(Home.class.getName(), shadowOf(notificationActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notificationActivity.isFinishing());

        final List<String> broadcast = new ArrayList<>();
        // A local receiver collects each broadcast as "latitude,longitude" strings.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra(ForegroundLocationService.EXTRA_LATITUDE) + ","
                        + intent.getStringExtra(ForegroundLocationService.EXTRA_LONGITUDE));
            }
        }, new IntentFilter(ForegroundLocationService.ACTION_LOCATION_BROADCAST));

        // No AttendanceActivity exists yet, so this fix is neither stored nor broadcast.
        service.onLocationChanged(fix(80.5, 90.25, 80));
        idle();
        assertNull(prefs().getString("getLatitude", null));
        assertEquals(Collections.emptyList(), broadcast);

        // A screen that marks attendance takes the fix that arrives while it shows.
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        // With the screen up, the fix is saved under getLatitude and getLongitude as the strings
        // "12.5" and "77.25" and broadcast once.
        service.onLocationChanged(fix(12.5, 77.25, 10));
        idle();
        assertEquals("12.5", prefs().getString("getLatitude", null));
        assertEquals("77.25", prefs().getString("getLongitude", null));
        assertEquals(Collections.singletonList("12.5,77.25"), broadcast);

        ((MaterialSpinner) attendance.findViewById(R.id.spinner)).setSelectedIndex(1);
        attendance.findViewById(R.id.btnTimeIn).performClick();
        answerCamera(attendance, jpeg(0x336699));
        JSONObject entry = stored("serverData").getJSONObject(0);
        assertEquals("12.5", entry.getString("lat"));
        assertEquals("77.25", entry.getString("long"));
    }

    @Test
    public void theWorkerIsScheduledAndTracksAccurateFixesWhileTimedIn() throws Exception {
        // Setting up Home enqueues exactly one unique work named "LocationWorker".
        Robolectric.buildActivity(Home.class).setup();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LocationWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The worker is built by hand, so doWork and onLocationChanged run directly on the test
        // thread.
        LocationWorker worker = new LocationWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Executors.newSingleThreadExecutor(), null, null, null, null));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());

        // After a Time In, as AttendanceActivity leaves it.
        prefs().edit().putString("btnType", "timein")
                .putString("locationData", "[{\"datetime\":\"" + TODAY + " 08:00:00\",\"lat\":\"1\",\"long\":\"2\"}]").commit();
        // Accuracy 30 is ignored: no latitude is written and the track keeps one point.
        worker.onLocationChanged(fix(30.5, 40.5, 30));
        assertNull(prefs().getString("latitude", null));
        assertEquals(1, stored("locationData").length());

        // Accuracy 5 is appended to the track as numbers and also saved as the string latitude
        // "10.5".
        worker.onLocationChanged(fix(10.5, 20.5, 5));
        JSONArray track = stored("locationData");
        assertEquals(2, track.length());
        assertEquals(10.5, track.getJSONObject(1).getDouble("lat"), 0);
        assertEquals(20.5, track.getJSONObject(1).getDouble("long"), 0);
        assertEquals("10.5", prefs().getString("latitude", null));

        // With btnType "timeout" the fix still updates latitude and longitude but the track stays
        // at two points.
        prefs().edit().putString("btnType", "timeout").commit();
        worker.onLocationChanged(fix(11.5, 21.5, 5));
        assertEquals(2, stored("locationData").length());
        assertEquals("11.5", prefs().getString("latitude", null));
        assertEquals("21.5", prefs().getString("longitude", null));
    }
}
