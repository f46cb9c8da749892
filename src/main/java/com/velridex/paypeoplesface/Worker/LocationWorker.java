/*
 * Takes one device position per run from Google Play services location APIs and records it in
 * shared preferences. doWork connects a GoogleApiClient, starts fused-provider updates and reads
 * the last known location when permissions allow. It then posts a delayed stop on the main looper
 * and returns success without waiting for a fix. Two update streams feed onLocationChanged: the
 * FusedLocationProviderClient callback, and the FusedLocationApi request made once the client
 * connects. Both share mGoogleApiClient. The first fix under 20 m ends both streams and
 * disconnects the client.
 */
package com.velridex.paypeoplesface.Worker;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker that stores the device position in the "velridex" preferences. "latitude" and
 * "longitude" hold the newest accepted fix as strings. A timestamped entry is added to
 * "locationData" only when it already holds a non-empty array and "btnType" is set to a value
 * other than "timeout".
 */
public class LocationWorker extends Worker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The context is kept for the Play services clients and for reading and writing the
        // "velridex" preferences.
        this.mContext = context;
    }

    /**
     * On API 23 and above, both of these must be granted at runtime before the fused client path
     * runs.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Built in startLocationUpdates and read by setFusedLocation, so it must be set before
     * setFusedLocation is called.
     */
    private LocationRequest mLocationRequest;



    Context mContext = null;

    @NonNull
    @Override
    public Result doWork() {
        try {
            // The client is created first because stopLocationUpdates and onLocationChanged use
            // mGoogleApiClient. connect returns at once, and onConnected runs later on the main
            // thread.
            initGoogleAPIClient();
            startLocationUpdates();
            // Without a fix finer than 20 m, the updates and the client end when the next run
            // starts its own.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            }, RUN_INTERVAL);
            Log.d("check location", "Location");

            // Success is returned at once. Fixes arrive later through callbacks, and a failure
            // result comes only when setup throws outside the own catch of startLocationUpdates.
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();

            return Result.failure();
        }
    }

    /**
     * Created anew on each run. stopLocationUpdates uses it without a null check, so
     * initGoogleAPIClient must run first.
     */
    private GoogleApiClient mGoogleApiClient;

    private void initGoogleAPIClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    protected void startLocationUpdates() {

        // Create the location request to start receiving updates
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // This stream asks for an update every 8000 ms and accepts them as often as every 5000
            // ms.
            mLocationRequest.setInterval(8000L);
            mLocationRequest.setFastestInterval(5000L);

            // Create LocationSettingsRequest object using location request
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            // Check whether location settings are satisfied
            SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
            settingsClient.checkLocationSettings(locationSettingsRequest);


            boolean isLocationPermissionEnabled;
            // On API 23 and above, one missing permission skips both the fused updates and the
            // last-location read. The GoogleApiClient stream is still tried in onConnected. Below
            // API 23, both calls run unconditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> remainingPermissions = new ArrayList<>();
                for (int j = 0; j < permissions.length; j++) {
                    String permission = permissions[j];
                    int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        remainingPermissions.add(permission);
                    }
                }
                if (remainingPermissions.isEmpty()) {
                    isLocationPermissionEnabled = true;
                } else {
                    isLocationPermissionEnabled = false;
                }
                if (isLocationPermissionEnabled) {
                    setFusedLocation();
                    getLastLocation();
                }
            } else {
                setFusedLocation();
                getLastLocation();
            }
        } catch (Exception e) {
            // Failures here are only logged, so doWork still schedules the stop and returns
            // success.
            e.printStackTrace();
        }
    }


    /** Hands the fused provider's fixes to onLocationChanged, on the main thread like the client's. */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public void setFusedLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        // Results are delivered on the main looper, the same thread as the GoogleApiClient
        // callbacks. That keeps the writes to the preferences on one thread.
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
    }

    /** Ends both update streams and the client's connection. */
    private void stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(locationCallback);
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    /**
     * Reads the cached fix once. Unlike onLocationChanged, it has no 20 m accuracy check and does
     * not end the update streams.
     */
    public void getLastLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.

                        SharedPreferences mPrefs = mContext.getSharedPreferences("velridex", Context.MODE_PRIVATE);
                        if (location != null) {
                            Log.d("Location Longitude", "" + location.getLongitude());
                            Log.d("Location Latitude", "" + location.getLatitude());
                            Log.d("Location Accuracy", "" + location.getAccuracy());

                            String oldLocationData = mPrefs.getString("locationData", null);

                            // Example: with "locationData" missing or "[]", only latitude and
                            // longitude are written. With a three-entry array and a "btnType"
                            // other than "timeout", the array grows to four entries.
                            if(oldLocationData != null && !oldLocationData.equals("[]")) {
                                try {
                                    JSONArray locJsonArray = new JSONArray(oldLocationData);
                                    JSONObject customLatLng = new JSONObject();
                                    // The pattern gives a 24-hour time in the device's default
                                    // time zone.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = new Date();
                                    String btnType = mPrefs.getString("btnType", null);
                                    if(btnType!= null && !btnType.equals("timeout")) {
                                        customLatLng.put("datetime", dateFormat.format(date));
                                        customLatLng.put("lat", location.getLatitude());
                                        customLatLng.put("long", location.getLongitude());
                                        locJsonArray.put(customLatLng);
                                        mPrefs.edit().putString("locationData", locJsonArray.toString()).apply();
                                    }
                                    // This edit runs whether or not an entry was appended, so
                                    // latitude and longitude track each non-null fix. apply writes
                                    // to disk in the background.
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putString("longitude", "" + location.getLongitude());
                                    editor.putString("latitude", "" + location.getLatitude());
                                    editor.apply();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else {
                                try {
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putString("longitude", "" + location.getLongitude());
                                    editor.putString("latitude", "" + location.getLatitude());
                                    editor.apply();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("LocationWorker", "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });

    }

    /**
     * Uses its own locationRequest, with 5000 ms for both intervals, and this class as listener.
     * It needs a connected client, so only onConnected calls it.
     */
    private void startLocationUpdatesNew() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    /* 5 secs */
    private static final long UPDATE_INTERVAL = 5000;
    /* 5 secs */
    private static final long FASTEST_INTERVAL = 5000;
    /* 15 mins, as Home schedules the runs */
    private static final long RUN_INTERVAL = 15 * 60 * 1000;
    private LocationRequest locationRequest;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // The returned location is not read. Fixes from this stream come only through
            // onLocationChanged.
            LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            startLocationUpdatesNew();
        } catch (SecurityException e) {
            // Thrown when location permission is missing: nothing can be tracked on this run.
            Log.e("LocationWorker", "Exception while requesting location updates", e);
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension ends tracking for this run instead of waiting for the client to reconnect.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // stopLocationUpdates checks isConnected before removing client updates, so it can run
        // here on a client that never connected.
        stopLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Strict less-than: an accuracy of 12.5 m is stored and ends the updates. 20.0 m or 35 m
        // is ignored, and updates continue.
        if (location.getAccuracy() < 20.0f) {
            SharedPreferences mPrefs = mContext.getSharedPreferences("velridex", Context.MODE_PRIVATE);
            String oldLocationData = mPrefs.getString("locationData", null);
            // Same preference logic as the last-location path in getLastLocation, applied only to
            // fixes that pass the accuracy check above.
            if(oldLocationData != null && !oldLocationData.equals("[]")) {
                try {
                    JSONArray locJsonArray = new JSONArray(oldLocationData);
                    JSONObject customLatLng = new JSONObject();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String btnType = mPrefs.getString("btnType", null);
                    if(btnType!= null && !btnType.equals("timeout")) {
                        customLatLng.put("datetime", dateFormat.format(date));
                        customLatLng.put("lat", location.getLatitude());
                        customLatLng.put("long", location.getLongitude());
                        locJsonArray.put(customLatLng);
                        mPrefs.edit().putString("locationData", locJsonArray.toString()).apply();
                    }
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("longitude", "" + location.getLongitude());
                    editor.putString("latitude", "" + location.getLatitude());
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("longitude", "" + location.getLongitude());
                    editor.putString("latitude", "" + location.getLatitude());
                    editor.apply();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The first accepted fix, from either stream, removes the updates of both and
            // disconnects the client, so a run stores at most one position.
            LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(locationCallback);
            // The guard covers a fix that arrives after the client is gone or already
            // disconnected, for example one from the fused client stream after onConnectionFailed.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }
    }


}
