/*
 * Shows the attendance records of one selected day, by default today, and lets the user pick
 * another day or start a new capture. The list is rebuilt from two JSON arrays in the "velridex"
 * preferences. Entries from "syncedData" are marked synced; entries from "serverData" are added
 * only if no listed synced entry has the same datetime string. Picking a date updates the label
 * and the midnight date string, which is kept both here and in Home, then calls refreshList.
 * refreshList clears and refills the list shared with AttendanceAdapter and notifies the adapter.
 * The host must be a Home and an AppCompatActivity, as it is cast to both.
 */
package com.velridex.paypeoplesface.Fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.velridex.paypeoplesface.Adapter.AttendanceAdapter;
import com.velridex.paypeoplesface.AttendanceActivity;
import com.velridex.paypeoplesface.Home;
import com.velridex.paypeoplesface.Models.Attendance;
import com.velridex.paypeoplesface.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    private RecyclerView recyclerView;
    private ArrayList<Attendance> attendanceList;
    private AttendanceAdapter mAdapter;
    private TextView current_date;
    /**
     * The selected day as "year-month-day 00:00:00"; refreshList reads only its date part to
     * filter entries.
     */
    private String currentDateString;
    private ACProgressFlower dialog;
    private SharedPreferences sharedPreferences;
    /**
     * Indexed by DatePicker's zero-based month, so index 0 is "Jan".
     */
    public static final String[] MONTHS = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Must be set before refreshList runs, because refreshList reads both arrays from it.
        sharedPreferences = getActivity().getSharedPreferences("velridex", Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        attendanceList = new ArrayList<>();

        // The adapter gets this very list, so refreshList changes what it shows by editing the
        // list in place.
        mAdapter = new AttendanceAdapter(attendanceList, getActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Passed to each DatePickerFragment as its callback. Unlike onDateSet below, it also sends
        // the new date string to Home.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The label reads the picker's own fields without padding: month index 2 and day 5
                // give "Mar 5, " then the year. The "MMM dd, yyyy" label set at start pads the day
                // instead.
                current_date.setText(MONTHS[view.getMonth()] + " " + view.getDayOfMonth() + ", " + view.getYear());
                // The month is shifted to one-based and nothing is zero-padded, so month index 2
                // and day 5 give "-3-5". SimpleDateFormat parsing accepts these unpadded fields,
                // so refreshList reads the same day as from the padded form.
                currentDateString = view.getYear() + "-" + (view.getMonth() + 1) + "-" + view.getDayOfMonth() + " 00:00:00";
                ((Home) getActivity()).setCurrentDateString(currentDateString);
                refreshList();
            }
        };

        current_date = (TextView) view.findViewById(R.id.current_date);
        // Each tap makes a new picker fragment and hands it dateSetListener before showing it, as
        // DatePickerFragment requires.
        current_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment date = new DatePickerFragment();

                date.setCallBack(dateSetListener);
                date.show(getFragmentManager(), "date picker");
            }
        });

        Date date = new Date();
        // Starts on today with the time fixed at midnight, in the same shape the date picker
        // writes.
        currentDateString = DateFormat.format("yyyy-MM-dd 00:00:00", date).toString();
        ((Home) getActivity()).setCurrentDateString(currentDateString);
        try {
            current_date.setText(DateFormat.format("MMM dd, yyyy", date).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FloatingActionButton btnCaptureAttendance = (FloatingActionButton) view.findViewById(R.id.floatingActionButton);
        btnCaptureAttendance.bringToFront();

        if (btnCaptureAttendance != null) {
            btnCaptureAttendance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AttendanceActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Runs after sharedPreferences, the adapter and currentDateString are all set, since
        // refreshList needs each of them.
        refreshList();

        dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.setCancelable(false);

        return view;
    }

    public void refreshList()
    {

        // Cleared first so that each call rebuilds the list rather than appending to it.
        attendanceList.clear();
        try {

            // Either key may be missing or empty, and then nothing from that array is listed.
            // Without a local array, the synced array is not read at all.
            String serverData = sharedPreferences.getString("serverData", null);
            String syncedData = sharedPreferences.getString("syncedData", null);
            // Parsing with this pattern reads only the leading date and ignores the rest. An entry
            // with any time of day therefore compares equal to the midnight date of its day.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date selectedDate = null;
            try {
                // If this parse fails, selectedDate stays null. Every comparison then throws and is
                // caught, so no entry is filtered out by date.
                selectedDate = dayFormat.parse(currentDateString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Holds the datetime strings of the synced entries listed for the day. A local entry
            // with one of these strings counts as already listed.
            List dateList = new ArrayList();

            if ( serverData != null && !serverData.equals("")) {
                JSONArray jsonarray = new JSONArray(serverData);
                if ( syncedData != null && !syncedData.equals("")) {
                    JSONArray jsonarraySynced = new JSONArray(syncedData);
                    for (int i = 0; i < jsonarraySynced.length(); i++) {
                        JSONObject jsonObject = jsonarraySynced.getJSONObject(i);
                        // Entries with project id "0" are never listed, in either array.
                        if(!jsonObject.getString("project_id").equals("0")) {
                            Date entryDate = null;
                            // An entry whose date can't be compared is still listed
                            try {
                                entryDate = dayFormat.parse(jsonObject.getString("datetime"));
                                // Entries from another day are skipped before anything is added.
                                if( !selectedDate.equals(entryDate))
                                    continue;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Attendance attendance = new Attendance();
                            attendance.setProject_id(jsonObject.getString("project_id"));
                            attendance.setBtnType(jsonObject.getString("btnType"));
                            // The adapter's tap handler finds a row by this datetime string in
                            // serverData, so a synced entry with no local copy opens nothing.
                            attendance.setDatetime(jsonObject.getString("datetime"));
                            attendance.setTag(jsonObject.getString("tag"));
                            attendance.setImageSrc(jsonObject.getString("image_path"));
                            // Synced entries take status, code and message only from their JSON
                            // and get no default status.
                            attendance.setSync(true);

                            if( jsonObject.has("statusCode") )
                                attendance.setStatusCode(jsonObject.getString("statusCode"));

                            if( jsonObject.has("msg") )
                                attendance.setResponse(jsonObject.getString("msg"));

                            if( jsonObject.has("status") )
                                attendance.setStatus(jsonObject.getString("status"));

                            dateList.add(jsonObject.getString("datetime"));
                            attendanceList.add(attendance);
                        }
                    }
                }

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                    // Same project and day filter as for the synced entries.
                    if(!jsonObject.getString("project_id").equals("0")) {
                        Date entryDate = null;
                        try {
                            entryDate = dayFormat.parse(jsonObject.getString("datetime"));
                            if (!selectedDate.equals(entryDate))
                                continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // When no synced entry was listed for the day, every local entry for the
                        // day is added. Otherwise only those whose datetime is not in dateList are
                        // added, so a record present in both arrays shows once, as its synced
                        // copy. Duplicates within one array are all kept.
                        if (dateList.size() == 0) {
                            Attendance attendance = new Attendance();
                            attendance.setProject_id(jsonObject.getString("project_id"));
                            attendance.setBtnType(jsonObject.getString("btnType"));
                            attendance.setDatetime(jsonObject.getString("datetime"));
                            attendance.setTag(jsonObject.getString("tag"));
                            attendance.setImageSrc(jsonObject.getString("image_path"));
                            attendance.setSync(false);

                            if( jsonObject.has("statusCode") )
                                attendance.setStatusCode(jsonObject.getString("statusCode"));

                            if( jsonObject.has("msg") )
                                attendance.setResponse(jsonObject.getString("msg"));

                            // A local entry without a status shows "Not Sync".
                            if( jsonObject.has("status") )
                                attendance.setStatus(jsonObject.getString("status"));
                            else
                                attendance.setStatus("Not Sync");


                            attendanceList.add(attendance);
                        } else {
                            if (!dateList.contains(jsonObject.getString("datetime"))) {
                                Attendance attendance = new Attendance();
                                attendance.setProject_id(jsonObject.getString("project_id"));
                                attendance.setBtnType(jsonObject.getString("btnType"));
                                attendance.setDatetime(jsonObject.getString("datetime"));
                                attendance.setTag(jsonObject.getString("tag"));
                                attendance.setImageSrc(jsonObject.getString("image_path"));
                                attendance.setSync(false);

                                if( jsonObject.has("statusCode") )
                                    attendance.setStatusCode(jsonObject.getString("statusCode"));

                                if( jsonObject.has("msg") )
                                    attendance.setResponse(jsonObject.getString("msg"));

                                if( jsonObject.has("status") )
                                    attendance.setStatus(jsonObject.getString("status"));
                                else
                                    attendance.setStatus("Not Sync");


                                attendanceList.add(attendance);
                            }
                        }
                    }
                }
            }

            // Synced entries were added first and local ones after, so reversing puts local
            // entries on top, the last stored first. For example, synced A, B and local C become
            // C, B, A.
            Collections.reverse(attendanceList);

            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            // A malformed array or a missing key ends the rebuild here. Entries added so far stay
            // in the list, and the adapter is told of the change, as the list was cleared.
            e.printStackTrace();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Workforce Attendence");
    }

    /**
     * Called only if this fragment itself is registered as a picker's callback. It updates the
     * label, the date string and the list as dateSetListener does, but does not pass the new date
     * to Home.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        current_date.setText(MONTHS[view.getMonth()] + " " + view.getDayOfMonth() + ", " + view.getYear());
        currentDateString = view.getYear() + "-" + (view.getMonth() + 1) + "-" + view.getDayOfMonth() + " 00:00:00";
        refreshList();
    }
}
