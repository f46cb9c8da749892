package com.velridex.paypeoplesface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.velridex.paypeoplesface.Models.Projects;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marks Time In, Break In, Break Out or Time Out with a camera photo. The entry is kept in the
 * "serverData" preference until a sync sends it. With the extra "project_id" (EssListActivity
 * gives "0") no project is picked.
 */
public class AttendanceActivity extends AppCompatActivity {

    static final int REQUEST_IMAGE_CAPTURE = 100;

    private SharedPreferences sharedPreferences;
    private MaterialSpinner spinner;
    private ArrayList<Projects> projectsArrayList;
    private String projectId;
    private String btnType;
    private String mAbsolutePath;
    private String latitude;
    private String longitude;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            latitude = intent.getStringExtra(ForegroundLocationService.EXTRA_LATITUDE);
            longitude = intent.getStringExtra(ForegroundLocationService.EXTRA_LONGITUDE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        setTitle("Mark Attendance");
        if (savedInstanceState != null) {
            // The camera may answer a screen recreated while it ran: what was asked for is kept.
            btnType = savedInstanceState.getString("btnType");
            mAbsolutePath = savedInstanceState.getString("mAbsolutePath");
        }

        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        // The last fix that ForegroundLocationService stored, until it broadcasts a newer one.
        latitude = sharedPreferences.getString("getLatitude", "0");
        longitude = sharedPreferences.getString("getLongitude", "0");
        projectId = getIntent().getStringExtra("project_id");

        spinner = (MaterialSpinner) findViewById(R.id.spinner);
        projectsArrayList = new ArrayList<>();
        if (projectId == null) {
            try {
                ArrayList<String> project_list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(sharedPreferences.getString("projectList", null));
                project_list.add("Select Project");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Projects projects = new Projects();
                    projects.setProject_id(jsonObject.getString("projectid"));
                    projects.setProject_name(jsonObject.getString("projectname"));
                    projectsArrayList.add(projects);
                    project_list.add(jsonObject.getString("projectname"));
                }
                spinner.setItems(project_list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            spinner.setVisibility(View.GONE);
        }

        setButton(R.id.btnTimeIn, "timein");
        setButton(R.id.btnBreakIn, "breakin");
        setButton(R.id.btnBreakOut, "breakout");
        setButton(R.id.btnTimeOut, "timeout");
    }

    private void setButton(int id, final String type) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (projectId == null && spinner.getSelectedIndex() == 0) {
                    Toast.makeText(getApplicationContext(), "Please select project", Toast.LENGTH_LONG).show();
                    return;
                }
                btnType = type;
                mAbsolutePath = openCamera(AttendanceActivity.this);
            }
        });
    }

    /**
     * Opens the camera app on a new JPEG in Pictures, shared through the FileProvider, as
     * TrainActivity does. Returns the file's absolute path, or null when nothing was started.
     */
    static String openCamera(Activity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            return null;
        }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
            Uri imageUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                    "com.velridex.paypeoplesface.provider", image);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            return image.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter(ForegroundLocationService.ACTION_LOCATION_BROADCAST));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("btnType", btnType);
        outState.putString("mAbsolutePath", mAbsolutePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != RESULT_OK) {
            return;
        }
        try {
            String project = projectId != null ? projectId
                    : projectsArrayList.get(spinner.getSelectedIndex() - 1).getProject_id();
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            JSONObject entry = new JSONObject();
            entry.put("userId", sharedPreferences.getString("empId", null));
            entry.put("token", sharedPreferences.getString("token", null));
            entry.put("companyId", sharedPreferences.getString("companyId", null));
            entry.put("lat", latitude);
            entry.put("long", longitude);
            entry.put("project_id", project);
            entry.put("timezone", TimeZone.getDefault().getID());
            entry.put("btnType", btnType);
            entry.put("datetime", datetime);
            entry.put("image_path", mAbsolutePath);
            entry.put("tag", "0");

            String serverData = sharedPreferences.getString("serverData", null);
            JSONArray entries = serverData == null || serverData.equals("") ? new JSONArray() : new JSONArray(serverData);
            entries.put(entry);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("serverData", entries.toString());
            editor.putString("btnType", btnType);
            // LocationWorker only appends to a non-empty track, so a Time In starts one.
            if (btnType.equals("timein")) {
                JSONObject location = new JSONObject();
                location.put("datetime", datetime);
                location.put("lat", latitude);
                location.put("long", longitude);
                editor.putString("locationData", new JSONArray().put(location).toString());
            }
            editor.commit();

            Toast.makeText(getApplicationContext(), "Attendance marked", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
