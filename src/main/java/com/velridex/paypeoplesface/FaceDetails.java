/*
 * Shows one stored attendance entry, lets the user choose which matched employee it belongs to,
 * and uploads it. Entries live as a JSON array string under the "serverData" preference key, and
 * the intent's "position" selects one entry; each method that reads or writes it parses that
 * string afresh and commits the whole array back. onResume shows either the single reshoot photo
 * or one tappable thumbnail per candidate in userDetails, and a tap writes that candidate into the
 * entry. Sync runs sendDataToServer on a worker thread; it posts a multipart form and passes the
 * reply to setResponseFromServer, which files the entry either into the "syncedData" list or back
 * into "serverData".
 */
package com.velridex.paypeoplesface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velridex.paypeoplesface.Constant.Constants;
import com.velridex.paypeoplesface.Models.Attendance;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetails extends AppCompatActivity {

    public Button btnReshoot, btnSync;
    public TextView btnTypeString, status, datetime;
    public LinearLayout imageViewHolder;
    private OkHttpClient okHttpClient;
    SharedPreferences sharedPreferences;
    Attendance attendanceData;
    int position;
    /**
     * Thumbnails built by setImageView or onResume; click handlers walk it to clear highlights. It
     * has three slots, and setImageView indexes it by candidate position.
     */
    ImageView[] image = new ImageView[3];
    String requestParam = "";
    /**
     * Candidate employees for this entry, read in onCreate from the entry's "userDetails" array;
     * it stays null when the entry has none or "serverData" is absent, and then setImageView adds
     * nothing.
     */
    private JSONArray userDetails;
    private JSONObject selectedUser;
    private ACProgressFlower dialog;
    /**
     * arrCheckServer is rebuilt from "syncedData" on every changeSharedPreference call.
     */
    private JSONArray arrsendServer, arrCheckServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_details);
        setTitle("Select Employee");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Attendance object feeds the labels and is forwarded to ReshootActivity; position
        // indexes the "serverData" array and defaults to 0.
        attendanceData = (Attendance) getIntent().getSerializableExtra("attendance");
        position = getIntent().getIntExtra("position", 0);

        // The same "velridex" preference file that ForegroundLocationService writes coordinates
        // into.
        sharedPreferences = getApplicationContext().getSharedPreferences("velridex", MODE_PRIVATE);


        // Views must be bound before the listeners below are attached, or the setOnClickListener
        // calls would hit null fields.
        initalizeComponent();

        btnReshoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the same position and attendance so the reshoot works on this entry;
                // onResume rebuilds the view on return.
                Intent intent = new Intent(FaceDetails.this, ReshootActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("attendance", attendanceData);
                startActivity(intent);
            }
        });

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The upload uses blocking network calls, so it runs through the AsyncTask instead
                // of on the main thread.
                new SendDataToServerAsync().execute();

            }
        });

        // Only sendDataToServer uses this client, and that runs after a Sync tap, once onCreate
        // has finished.
        okHttpClient = new OkHttpClient();

        try {
            // Any parse failure, such as a position past the end of the array, is only logged and
            // leaves userDetails null.
            String listdata = sharedPreferences.getString("serverData", null);
            if (listdata != null) {
                JSONArray input = new JSONArray(listdata);
                JSONObject obj = input.getJSONObject(position);

                if (obj.has("userDetails"))
                    userDetails = obj.getJSONArray("userDetails");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initalizeComponent() {

        btnTypeString = (TextView) findViewById(R.id.btntypeString);
        datetime = (TextView) findViewById(R.id.datetime);
        status = (TextView) findViewById(R.id.status);
        btnReshoot = (Button) findViewById(R.id.btnReshoot);
        btnSync = (Button) findViewById(R.id.btnSync);
        imageViewHolder = (LinearLayout) findViewById(R.id.imageViewHolder);

    }


    /**
     * Maps btnType to a label: "timein", "breakin" and "breakout" get their own text, and any
     * other value shows "Time Out". A null btnType throws, because equals is called on it.
     */
    public void setTextToComponent(Attendance attendance) {
        if (attendance.getBtnType().equals("timein")) {
            btnTypeString.setText("Time In");
        } else if (attendance.getBtnType().equals("breakin")) {
            btnTypeString.setText("Break In");
        } else if (attendance.getBtnType().equals("breakout")) {
            btnTypeString.setText("Break Out");
        } else {
            btnTypeString.setText("Time Out");
        }

        datetime.setText(attendance.getDatetime());
        status.setText(attendance.getStatus());
    }

    public void setImageView() {
        // One try wraps the whole loop, so a candidate that fails to parse stops all later
        // thumbnails from being added.
        try {
            if (userDetails != null) {


                for (int j = 0; j < userDetails.length(); j++) {
                    JSONObject obj = userDetails.getJSONObject(j);
                    image[j] = new ImageView(this);
                    image[j].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Each thumbnail gets a vertical wrapper with weight 1, so the candidates
                    // share the row's width equally.
                    LinearLayout l = new LinearLayout(this);
                    l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    l.setOrientation(LinearLayout.VERTICAL);
                    // The wrapper carries the candidate JSON, so the click handler recovers it
                    // from the tapped view's parent instead of capturing j.
                    l.setTag(obj);
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) l.getLayoutParams();
                    ll.weight = 1;
                    l.setLayoutParams(ll);

                    l.addView(image[j]);

                    String url = obj.getString("trained_image");
                    Log.d("imagee", url);
                    // Glide loads the candidate's trained_image, circle-cropped and sized to 170
                    // by 170 pixels.
                    Glide.with(this).load(url)
                            .apply(RequestOptions.circleCropTransform()
                                    .override(170, 170)).into(image[j]);


                    imageViewHolder.addView(l);

                    image[j].setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("ResourceAsColor")
                        @Override
                        public void onClick(View v) {
                            try {
                                ImageView img = (ImageView) v;
                                LinearLayout l = (LinearLayout) v.getParent();
                                // Rebuilds a JSONObject from the tag's string form, so
                                // selectedUser is a separate copy.
                                JSONObject obj = new JSONObject(l.getTag().toString());
                                selectedUser = obj;

                                Drawable highlight = getResources().getDrawable(R.drawable.facedetailshighlight);

                                // Clears the background of every thumbnail first, so only the
                                // tapped one stays highlighted.
                                for (int j = 0; j < userDetails.length(); j++) {
                                    if (image[j].getBackground() != null) {
                                        image[j].setBackground(null);
                                    }
                                }

                                img.setBackground(highlight);

                                // Stores the choice at once in "serverData", so it holds even if
                                // the user leaves without syncing.
                                setSelectedEmployee(selectedUser, position);

                                Log.d("selected Data", selectedUser.toString());

                            } catch (Exception exx) {
                                exx.printStackTrace();
                            }

                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads "serverData", sets the entry's "tag" to the candidate's EID and "image_url" to its
     * trained_image, and writes the entry back. sendDataToServer later sends these two fields as
     * the tag and image_url form parts. Any failure is logged and nothing is stored.
     */
    public void setSelectedEmployee(JSONObject selectedUser, int position) {
        try {

            String listdata = sharedPreferences.getString("serverData", null);

            JSONArray input = new JSONArray(listdata);
            JSONObject obj = input.getJSONObject(position);
            obj.put("tag", selectedUser.getString("EID"));
            obj.put("image_url", selectedUser.getString("trained_image"));
            requestIssuesChange(obj, position);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action-bar up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String listdata = sharedPreferences.getString("serverData", null);

        if (listdata != null) {
            try {
                // Clears the holder first, so returning from a reshoot does not stack a second set
                // of images.
                imageViewHolder.removeAllViews();
                JSONArray input = new JSONArray(listdata);
                JSONObject objReshoot = input.getJSONObject(position);

                // A "reshoot" value that is present and not "0" shows only the new photo at
                // image_path, with no candidates to pick from; otherwise the labels and candidate
                // thumbnails are shown.
                if (objReshoot.has("reshoot") && !objReshoot.get("reshoot").equals("0")) {

                    image[0] = new ImageView(this);
                    image[0].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    Glide.with(this).load(objReshoot.getString("image_path"))
                            .apply(RequestOptions.circleCropTransform()
                                    .override(170, 170)).into(image[0]);


                    imageViewHolder.addView(image[0]);
                    setTextToComponent(attendanceData);
                } else {

                    setTextToComponent(attendanceData);
                    setImageView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the entry at position and returns true on every path. A failure is only logged, so
     * the caller cannot tell an upload from a skip or an error.
     */
    public Boolean sendDataToServer() {
        try {
            String listdata = sharedPreferences.getString("serverData", null);
            String dataServer = sharedPreferences.getString("syncedData", null);
            ArrayList<String> alredySync = new ArrayList<>();
            JSONArray serverData = new JSONArray(listdata);
            // Collects the datetime of every synced entry; datetime acts as the key that stops an
            // entry from being uploaded twice.
            if (dataServer != null && !dataServer.equals("")) {
                JSONArray syncedArray = new JSONArray(dataServer);

                for (int i = 0; i < syncedArray.length(); i++) {
                    JSONObject syncedEntry = syncedArray.getJSONObject(i);
                    alredySync.add(syncedEntry.getString("datetime"));
                }
            }

            JSONObject obj = serverData.getJSONObject(position);
            if (alredySync.contains(obj.getString("datetime"))) {
                return true;
            }
            PackageInfo pInfo = null;
            try {
                pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Entries whose reshoot is "0" and statusCode is "9" are not sent again until a
            // reshoot changes them.
            if (obj.has("reshoot") && obj.getString("reshoot").equals("0") && obj.getString("statusCode").equals("9")) {
                return true;
            } else {
                // When the photo file is gone, a local reply with status "5" is recorded, which
                // setResponseFromServer stores as "Invalid Image" without any network call.
                File file = new File(obj.getString("image_path"));
                if (!file.exists())
                {
                    JSONObject res = new JSONObject();
                    res.put("msg", "No image ");
                    res.put("statusCode", "5");
                    res.put("status", "5");
                    setResponseFromServer(res, obj, position);
                    return true;
                }
                MediaType MEDIA_TYPE = MediaType.parse("image/*");
                String filename = obj.getString("image_path");
                // Keeps the text after the last slash: "/sdcard/pics/a1.jpg" gives "a1.jpg"; a
                // path with no slash is used whole, because lastIndexOf returns -1 and the
                // substring starts at 0.
                String file_name = filename.substring(filename.lastIndexOf("/") + 1);
                // Optional fields fall back to defaults when absent: tag "0", image_url and
                // islastlocation empty.
                String tag = "0";
                if (obj.has("tag")) {
                    tag = obj.getString("tag");
                }
                String image_url = "";
                if (obj.has("image_url")) {
                    image_url = obj.getString("image_url");
                }
                String isLocation = "";
                if (obj.has("isLastLocation")) {
                    isLocation = obj.getString("isLastLocation");
                }
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "add")
                        .addFormDataPart("pagename", "markAttendanceCommonAwsNew")
                        .addFormDataPart("userId", obj.getString("userId"))
                        .addFormDataPart("token", obj.getString("token"))
                        .addFormDataPart("image", file_name,
                                RequestBody.create(MEDIA_TYPE, file))
                        .addFormDataPart("companyid", obj.getString("companyId"))
                        .addFormDataPart("lat", obj.getString("lat"))
                        .addFormDataPart("long", obj.getString("long"))
                        .addFormDataPart("projectid", obj.getString("project_id"))
                        .addFormDataPart("timezone", obj.getString("timezone"))
                        .addFormDataPart("btntype", obj.getString("btnType"))
                        .addFormDataPart("tag", tag)
                        .addFormDataPart("image_url", image_url)
                        .addFormDataPart("datetime", obj.getString("datetime"))
                        .addFormDataPart("islastlocation", isLocation)
                        .addFormDataPart("versionrelease", pInfo.versionName)
                        .build();

                Request request = new Request.Builder()
                        .url(Constants.DOMAIN + "/postdataprocessing.php")
                        .post(requestBody)
                        .build();

                try {
                    // execute() blocks until the reply arrives, which is why this method runs only
                    // from doInBackground.
                    Response res = okHttpClient.newCall(request).execute();
                    if (res.isSuccessful()) {
                        // Reading the body as a string consumes it; the JSON is then applied to
                        // the entry.
                        String strRes = res.body().string();
                        JSONObject response = new JSONObject(strRes);
                        setResponseFromServer(response, obj, position);

                        Log.d("response", strRes);
                    } else {
                        // On a non-2xx reply the entry is left untouched, so a later Sync can
                        // retry it.
                        Log.d("response", res.toString());
                        res.close();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Marks the entry as no longer a reshoot, then stores it by the reply's status. "1" and "4"
     * take the candidate list and set tag from the first candidate's Ecode, and "7" and "8" set
     * their own status; all four are appended to "syncedData". "2", "3", "5", "6" and "9" write
     * the entry back into "serverData". For example, {"status":"3","msg":"..."} becomes "No Face"
     * at position. Any other status changes the object without storing it. A missing or empty
     * "userdetails" throws, is logged, and nothing is stored.
     */
    public JSONObject setResponseFromServer(JSONObject response, JSONObject obj, int position) {
        try {

            String status = response.getString("status");
            JSONArray arruserDetails = new JSONArray();
            obj.put("reshoot", "0");
            switch (status) {
                case "1":
                    arruserDetails = response.getJSONArray("userdetails");

                    obj.put("userDetails", arruserDetails);
                    obj.put("tag", arruserDetails.getJSONObject(0).getString("Ecode"));
                    obj.put("status", "Sync");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    changeSharedPreference(obj);
                    break;
                case "2":
                    // Multi Face keeps the candidates but sets no tag; the user picks one from the
                    // thumbnails, which writes the tag.
                    arruserDetails = response.getJSONArray("userdetails");

                    obj.put("userDetails", arruserDetails);
                    obj.put("status", "Multi Face");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    requestIssuesChange(obj, position);
                    break;

                case "3":
                    obj.put("status", "No Face");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    requestIssuesChange(obj, position);
                    break;

                case "4":
                    arruserDetails = response.getJSONArray("userdetails");

                    obj.put("userDetails", arruserDetails);
                    obj.put("tag", arruserDetails.getJSONObject(0).getString("Ecode"));
                    obj.put("status", "Sync");
                    obj.put("statusCode", response.getString("status"));
                    obj.put("msg", response.getString("msg"));

                    changeSharedPreference(obj);
                    break;

                case "5":
                    obj.put("status", "Invalid Image");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    requestIssuesChange(obj, position);
                    break;

                case "6":
                    obj.put("status", "Invalid Token");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    requestIssuesChange(obj, position);
                    break;

                case "7":
                    obj.put("status", "No Project");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));
                    changeSharedPreference(obj);
                    break;

                case "8":
                    obj.put("status", "Invalid Request");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));
                    changeSharedPreference(obj);
                    break;

                case "9":
                    arruserDetails = response.getJSONArray("userdetails");

                    obj.put("userDetails", arruserDetails);
                    obj.put("tag", arruserDetails.getJSONObject(0).getString("Ecode"));

                    obj.put("status", "Invalid Employee");
                    obj.put("msg", response.getString("msg"));
                    obj.put("statusCode", response.getString("status"));

                    requestIssuesChange(obj, position);
                    break;

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Loads the existing "syncedData" list, or starts an empty one when the key is absent or
     * empty, then appends the result and commits. No duplicate check is made here;
     * sendDataToServer avoids repeats by datetime.
     */
    public void changeSharedPreference(JSONObject result) {
        try {
            arrCheckServer = new JSONArray();

            if (arrCheckServer.length() == 0) {
                String dataServer = sharedPreferences.getString("syncedData", null);
                if (dataServer != null && !dataServer.equals("")) {
                    arrCheckServer = new JSONArray(dataServer);
                }
            }

            arrCheckServer.put(result);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("syncedData", arrCheckServer.toString());
            // commit() writes synchronously, so the next read of "syncedData" already includes
            // this entry.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the element at position in a freshly read "serverData" array and commits it.
     */
    public void requestIssuesChange(JSONObject obj, int position) {
        try {
            JSONArray arrNew = new JSONArray();

            if (arrNew.length() == 0) {
                String listdata = sharedPreferences.getString("serverData", null);

                if (listdata != null && !listdata.equals("")) {
                    arrNew = new JSONArray(listdata);
                }
            }
            // org.json pads with nulls when position is past the end: with length 2 and position
            // 4, indexes 2 and 3 become null.
            arrNew.put(position, obj);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("serverData", arrNew.toString());
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the upload: a progress dialog on the UI thread, the network call on a worker thread,
     * then cleanup back on the UI thread.
     */
    class SendDataToServerAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            dialog = new ACProgressFlower.Builder(FaceDetails.this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("")
                    .fadeColor(Color.DKGRAY).build();
            // The dialog cannot be dismissed by the user, which blocks taps until the upload ends.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            sendDataToServer();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The toast shows after every outcome, because sendDataToServer's result is discarded.
            Toast.makeText(FaceDetails.this, "All Data Synced", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            // Closes the screen once the sync attempt ends, whatever the outcome.
            finish();
        }
    }
}
