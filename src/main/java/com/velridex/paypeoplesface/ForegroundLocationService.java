/*
 * Runs a foreground service that gathers high-accuracy fused location updates through
 * GoogleApiClient and holds a partial wake lock while it runs. Each fix with accuracy under 65 is
 * stored as strings under "getLatitude" and "getLongitude" in the "velridex" preferences and
 * broadcast inside the app. onCreate builds the client and enters the foreground, the first
 * onStartCommand connects and takes the wake lock, onConnected requests updates, and onDestroy
 * undoes all of it. Binding is not supported.
 */
package com.velridex.paypeoplesface;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

public class ForegroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = ForegroundLocationService.class.getSimpleName();

    /**
     * The class name with "LocationBroadcast" appended directly, with no separator.
     */
    public static final String ACTION_LOCATION_BROADCAST = ForegroundLocationService.class.getName() + "LocationBroadcast";

    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    /**
     * Used only as the maximum wait time, so updates arriving every 5 seconds may be delivered in
     * batches of up to 8 seconds.
     */
    private static final int UPDATE_INTERVAL_IN_SECONDS = 8;
    public static final int GPS_NOTIFICATION = 1;

    /**
     * Guards onStartCommand, so repeated start requests do not reconnect or take the wake lock
     * again; wake locks are reference-counted by default, so a second acquire would need a second
     * release.
     */
    private boolean isForeground = false;
    private GoogleApiClient googleApiClient;
    private PowerManager.WakeLock wakeLock;
    private Location mCurrentLocation;

    @Override
    public void onCreate() {
        super.onCreate();

        // Build the Google API Client
        googleApiClient = new GoogleApiClient.Builder(ForegroundLocationService.this)
                .addConnectionCallbacks(ForegroundLocationService.this)
                .addOnConnectionFailedListener(ForegroundLocationService.this)
                .addApi(LocationServices.API)
                .build();

        // Start the service in the foreground
        startForeground(GPS_NOTIFICATION, notifyUserThatLocationServiceStarted());

        // Create a wake lock to prevent app from being suspend
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here; onStartCommand acquires it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isForeground) {
            Log.v(TAG, "Starting the " + this.getClass().getSimpleName());
            // Start the service in the foreground
            startForeground(GPS_NOTIFICATION, notifyUserThatLocationServiceStarted());
            // Set only on the first start; later start commands skip the connect and acquire.
            isForeground = true;
            googleApiClient.connect(); // start requesting location updates
            wakeLock.acquire(); // acquire the wake lock
        }

        // Recreate the service and redeliver the last intent if it was killed
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Stopping the " + this.getClass().getSimpleName());
        stopForeground(true); // remove the service from the foreground
        isForeground = false;
        googleApiClient.disconnect(); // stop requesting location updates
        // Released only when held, because releasing a lock that is not held throws, and onDestroy
        // can run before any onStartCommand.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks for updates every 5 seconds, and no more often, at the highest accuracy the fused
     * provider offers.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis(5));
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
        locationRequest.setMaxWaitTime(TimeUnit.SECONDS.toMillis(UPDATE_INTERVAL_IN_SECONDS));
        return locationRequest;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("com.kjtech.app.N1", "Channel One", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        return "com.kjtech.app.N1";
    }

    private Notification notifyUserThatLocationServiceStarted() {
        // Below Android O the channel id stays empty, and the system ignores it there.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // Tapping the notification opens NotificationActivity; FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent for it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());

        // Get a notification
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                notificationBuilder.getNotification() : notificationBuilder.build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Request location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    getLocationRequest(),
                    this);
            // Sends the last known fix at once, so listeners get a position before the first
            // update; getLastLocation can return null, and then nothing is sent.
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (mCurrentLocation != null) {
                    sendMessageToUI(String.valueOf(mCurrentLocation.getLatitude()),
                            String.valueOf(mCurrentLocation.getLongitude()));
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing. Updates then never start, so the
            // service stops, with its notification and wake lock; Home starts it again.
            Log.e(TAG, "Exception while requesting location updates", e);
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; nothing here reconnects after a suspension.
        Log.i(TAG, "Google API Client suspended.");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged. The isForeground flag is already true, so later start commands do not
        // retry, and no updates arrive until the service is recreated.
        Log.e(TAG, "Failed to connect to Google API Client.");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "onLocationChanged: " + location.toString());
        Log.e(TAG, "get accuracy: " + location.getAccuracy());
        if (location.getAccuracy() < 65) {
            SharedPreferences.Editor editor = this.getSharedPreferences
                    ("velridex", MODE_PRIVATE).edit();
            editor.putString("getLatitude", String.valueOf(location.getLatitude()));
            editor.putString("getLongitude", String.valueOf(location.getLongitude()));
            // commit() writes synchronously, so the coordinates are already in the preferences
            // when the broadcast arrives.
            editor.commit();
            sendMessageToUI(String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()));
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers in this app process that registered for
     * ACTION_LOCATION_BROADCAST get the coordinates, as strings.
     */
    private void sendMessageToUI(String lat, String lng) {
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, lat);
        intent.putExtra(EXTRA_LONGITUDE, lng);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
