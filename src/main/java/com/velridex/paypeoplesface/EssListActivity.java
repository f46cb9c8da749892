package com.velridex.paypeoplesface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.velridex.paypeoplesface.Adapter.AttendanceAdapter;
import com.velridex.paypeoplesface.Models.Attendance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own attendance of today: the entries whose project_id is "0".
 */
public class EssListActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    private ArrayList<Attendance> attendanceList;
    private AttendanceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ess_list);
        setTitle("My Attendance");

        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        attendanceList = new ArrayList<>();
        mAdapter = new AttendanceAdapter(attendanceList, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Synced entries first, then the pending ones that no synced entry has the datetime of, newest
     * first, as HomeFragment lists a project's entries.
     */
    public void refreshList() {
        attendanceList.clear();
        String today = today();
        try {
            List<String> dateList = new ArrayList<>();
            String syncedData = sharedPreferences.getString("syncedData", null);
            if (syncedData != null && !syncedData.equals("")) {
                JSONArray synced = new JSONArray(syncedData);
                for (int i = 0; i < synced.length(); i++) {
                    if (addOwnEntry(synced.getJSONObject(i), today, true)) {
                        dateList.add(synced.getJSONObject(i).getString("datetime"));
                    }
                }
            }
            String serverData = sharedPreferences.getString("serverData", null);
            if (serverData != null && !serverData.equals("")) {
                JSONArray pending = new JSONArray(serverData);
                for (int i = 0; i < pending.length(); i++) {
                    if (!dateList.contains(pending.getJSONObject(i).getString("datetime"))) {
                        addOwnEntry(pending.getJSONObject(i), today, false);
                    }
                }
            }
            Collections.reverse(attendanceList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the entry when it is an own one (project_id "0") of the day today; tells whether it did.
     */
    private boolean addOwnEntry(JSONObject jsonObject, String today, boolean sync) throws JSONException {
        if (!jsonObject.getString("project_id").equals("0") || !jsonObject.getString("datetime").startsWith(today)) {
            return false;
        }
        Attendance attendance = new Attendance();
        attendance.setProject_id(jsonObject.getString("project_id"));
        attendance.setBtnType(jsonObject.getString("btnType"));
        attendance.setDatetime(jsonObject.getString("datetime"));
        attendance.setTag(jsonObject.getString("tag"));
        attendance.setImageSrc(jsonObject.getString("image_path"));
        attendance.setSync(sync);
        if (jsonObject.has("statusCode"))
            attendance.setStatusCode(jsonObject.getString("statusCode"));
        if (jsonObject.has("msg"))
            attendance.setResponse(jsonObject.getString("msg"));
        if (jsonObject.has("status"))
            attendance.setStatus(jsonObject.getString("status"));
        else if (!sync)
            attendance.setStatus("Not Sync");
        attendanceList.add(attendance);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ess_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mark_attendance:
                Intent intent = new Intent(this, AttendanceActivity.class);
                intent.putExtra("project_id", "0");
                startActivity(intent);
                return true;
            case R.id.action_sync:
                new AsyncSendAttendance(this, this, "1", today()).execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
