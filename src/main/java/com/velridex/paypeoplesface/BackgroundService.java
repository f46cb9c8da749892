/*
 * A foreground-capable service that, each time it is started, schedules one delayed check and
 * starts SyncService if a network connection is active at that moment. onCreate promotes it to the
 * foreground on Android O and later. onStartCommand returns START_STICKY, so the system may
 * recreate the service after killing it.
 */
package com.velridex.paypeoplesface;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class BackgroundService extends Service {
    SharedPreferences sharedPreferences;
    Context context;
    String TAG = "BackgroundService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The notification ID comes from the clock rather than a constant; for example, a time
        // ending in 123456 gives 3456.
        int notifyID = (int) (System.currentTimeMillis() % 10000);

        // From Android O onward, a started background service must move to the foreground or the
        // system stops it, with a notification that has a channel and a small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("sync", "Sync", NotificationManager.IMPORTANCE_LOW));
            Notification.Builder builder = new Notification.Builder(this, "sync").setSmallIcon(R.drawable.ic_menu_share);
            Notification notification = builder.build();
            startForeground(notifyID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // Each start schedules its own delayed run, so several starts within 20 seconds lead
            // to several SyncService starts.
            repeatTask();
        }
        catch (Exception e) {

        }
        // Exceptions from scheduling are ignored and START_STICKY is still returned.
        return START_STICKY;
    }

    public void repeatTask() {
        // runs once, 20 seconds after being scheduled
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Log.e(TAG,"Inside Background Service.");
                if (isNetworkAvailable()) {
                    startService(new Intent(context, SyncService.class));
                }
                getSharedPreferences("velridex", MODE_PRIVATE);
            }
        }, 20000);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as no
        // connection.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
