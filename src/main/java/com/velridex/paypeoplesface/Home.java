package com.velridex.paypeoplesface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.velridex.paypeoplesface.Fragment.HomeFragment;
import com.velridex.paypeoplesface.Fragment.TrainingFragment;
import com.velridex.paypeoplesface.Worker.LocationWorker;

import java.util.concurrent.TimeUnit;

/**
 * The launcher. Holds HomeFragment, which sets its own Toolbar, and starts the location and
 * background sync parts.
 */
public class Home extends AppCompatActivity {

    private String currentDateString;
    private HomeFragment homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        homeFragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, homeFragment).commit();

        startService(new Intent(this, ForegroundLocationService.class));
        startService(new Intent(this, BackgroundService.class));
        PeriodicWorkRequest locationRequest = new PeriodicWorkRequest.Builder(LocationWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("LocationWorker", ExistingPeriodicWorkPolicy.KEEP, locationRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new entry shows when AttendanceActivity closes.
        refreshListview();
    }

    public void setCurrentDateString(String currentDateString) {
        this.currentDateString = currentDateString;
    }

    public void refreshListview() {
        // The list exists only while HomeFragment's view does.
        if (homeFragment.getView() != null) {
            homeFragment.refreshList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_sync:
                new AsyncSendAttendance(this, this, "0", currentDateString).execute();
                return true;
            case R.id.action_training:
                showFragment(new TrainingFragment());
                return true;
            case R.id.action_face_enrollment:
                showFragment(new ESSTraning());
                return true;
            case R.id.action_my_attendance:
                startActivity(new Intent(this, EssListActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
