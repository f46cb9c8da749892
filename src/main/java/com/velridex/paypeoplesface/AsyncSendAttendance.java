/*
 * Uploads queued attendance captures, each a JSON object in the "serverData" preference, and
 * records every server reply back into preferences. A screen creates the task with a filter day
 * and a flag, then runs it. onPreExecute shows a spinner, doInBackground prunes the "syncedData"
 * list and calls sendDataToServer, and onPostExecute hides the spinner and refreshes the screen.
 * Each eligible entry is posted as a multipart form, and setResponseFromServer either appends it
 * to "syncedData" or rewrites it in place inside "serverData". Both lists use the "datetime" field
 * as the key that marks an entry as already synced.
 */
package com.velridex.paypeoplesface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.amazonaws.services.rekognition.model.FaceMatch;
import com.velridex.paypeoplesface.Constant.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String arguments given to execute are never read, no progress is published, and the result
 * is always null.
 */
public class AsyncSendAttendance extends AsyncTask<String, String, String> {
    SharedPreferences sharedPreferences;
    /**
     * Snapshot of "serverData" taken at construction; it only decides whether anything is sent,
     * and sendDataToServer parses a fresh copy.
     */
    String requestParam = "";
    String syncedData = "";
    /**
     * "1" selects entries whose project_id is "0"; any other value selects only entries with a
     * different project_id.
     */
    String isEmployee = "0";
    String filterDateString = "";
    Context mContext;
    private JSONArray arrCheckServer;
    private JSONArray arrsendServer;
    List<FaceMatch> fetchMultipleFaces;
    JSONObject jsonToSend;
    private final OkHttpClient okHttpClient;
    private ACProgressFlower dialog;
    String bucketName;
    /**
     * Exactly one of these two is set, depending on which constructor ran; onPostExecute relies on
     * the other being null.
     */
    Home home;
    EssListActivity userHome;

    public AsyncSendAttendance(Context context, Home home,String isReported,String filterData) {
        mContext = context;
        // Both preference reads return null when the key has never been written, and later code
        // checks for that before parsing.
        sharedPreferences = mContext.getSharedPreferences("velridex", Context.MODE_PRIVATE);
        requestParam = sharedPreferences.getString("serverData", null);
        syncedData = sharedPreferences.getString("syncedData", null);
        okHttpClient = new OkHttpClient();
        bucketName = sharedPreferences.getString("companyId", null);
        isEmployee = isReported;
        filterDateString = filterData;
        dialog = new ACProgressFlower.Builder(home)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        // Prevents the back button from dismissing the spinner while uploads run.
        dialog.setCancelable(false);
        this.home = home;
    }

    /**
     * Same setup as the Home variant, but it sets userHome and leaves home null, so only
     * refreshList runs at the end.
     */
    public AsyncSendAttendance(Context context, EssListActivity home,String isReported,String filterData) {
        mContext = context;
        sharedPreferences = mContext.getSharedPreferences("velridex", Context.MODE_PRIVATE);
        requestParam = sharedPreferences.getString("serverData", null);
        syncedData = sharedPreferences.getString("syncedData", null);
        okHttpClient = new OkHttpClient();
        bucketName = sharedPreferences.getString("companyId", null);
        this.userHome = home;
        isEmployee = isReported;
        filterDateString = filterData;
        dialog = new ACProgressFlower.Builder(home)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.setCancelable(false);

    }

    @Override
    protected String doInBackground(String... strings) {
        // drop entries still marked "Not Sync" from the synced list before sending
        List<Integer> removeArr = new ArrayList<>();
        try {
            // Runs on a worker thread; an entry without a "status" key throws here, which skips
            // the whole pruning step but still lets the upload run.
            if (syncedData != null && !syncedData.equals("[]")) {
                JSONArray syncedArray = new JSONArray(syncedData);
                // For statuses Sync, Not Sync, Not Sync, indices 1 and 2 are collected and then
                // removed as 2 and then 1.
                for (int i= 0;i<syncedArray.length();i++) {
                    if(syncedArray.getJSONObject(i).get("status").equals("Not Sync")) {
                        removeArr.add(i);
                    }
                }
                // remove from the end so earlier removals don't shift later indices
                for(int i=removeArr.size()-1;i>=0;i--){
                    syncedArray.remove(removeArr.get(i));
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("syncedData", syncedArray.toString());
                // commit writes synchronously, so sendDataToServer, which rereads "syncedData",
                // sees the pruned list.
                editor.commit();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        sendDataToServer();

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Called on the UI thread before doInBackground starts.
        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        dialog.hide();
        // Shown whenever the task ends, because doInBackground returns null in every case and
        // reports no per-entry outcome.
        Toast.makeText(mContext, "All Data Synced", Toast.LENGTH_LONG).show();
        if(home != null) {
            home.refreshListview();
        }
        if(userHome != null) {
            userHome.refreshList();
        }
        super.onPostExecute(s);
    }

    /**
     * Walks every queued entry once by index and sends only those not yet synced, matching the
     * screen's project filter, dated on the filter day, and not parked by an earlier status 9
     * reply.
     */
    public Boolean sendDataToServer() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        Date requiredDate = null;
        try {
            // DateFormat.parse reads from the start of the text and ignores anything after the
            // pattern, so only the day part of the filter is used.
            requiredDate = dateFormat.parse(filterDateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestParam != null && !requestParam.equals("[]")) {
            try {
                arrsendServer = new JSONArray(requestParam);
                // These locals shadow the fields and are read fresh, so the pruning committed in
                // doInBackground is taken into account.
                String requestParam = sharedPreferences.getString("serverData", null);
                String syncedData = sharedPreferences.getString("syncedData", null);
                List<String> requestValues = new ArrayList<>();
                JSONArray array = new JSONArray(requestParam);
                // Collects the datetime of every synced entry; a queued entry whose datetime is in
                // this list is skipped, including any duplicates that share that datetime.
                if (syncedData != null && !syncedData.equals("")) {
                    JSONArray syncedJsontemp = new JSONArray(syncedData);

                    for (int j = 0; j < syncedJsontemp.length(); j++) {
                        requestValues.add(syncedJsontemp.getJSONObject(j).getString("datetime"));
                    }
                }
                for (int k = 0; k < array.length(); k++) {
                    JSONObject entry = array.getJSONObject(k);
                    if (!requestValues.contains(entry.getString("datetime"))) {
                        try {
                            // With isEmployee "1", an entry with project_id "5" is skipped and one
                            // with "0" goes on; with any other flag the reverse happens.
                            if (isEmployee.equals("1")) {
                                if (!entry.getString("project_id").equals("0")) {
                                    continue;
                                }
                            } else if (entry.getString("project_id").equals("0")) {
                                continue;
                            }
                            Date selectedDate = null;
                            try {
                                // A datetime with a time part parses to midnight of its day, so it
                                // equals requiredDate whenever both fall on the same calendar day.
                                selectedDate = dateFormat.parse(entry.getString("datetime"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An entry is held back only when reshoot is "0" and statusCode is
                            // "9". With reshoot "0" and statusCode "3", the last test is true and
                            // it is sent again. An entry with reshoot "0" but no statusCode throws
                            // and ends the loop.
                            if (requiredDate.equals(selectedDate) && (!entry.has("reshoot")
                                    || !entry.getString("reshoot").equals("0")
                                    || !entry.getString("statusCode").equals("9"))) {
                                PackageInfo packageInfo = null;
                                try {
                                    packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // If the image file is gone, a local status 5 reply is built, so
                                // the entry is stored in place as "Invalid Image" without
                                // contacting the server.
                                File file = new File(entry.getString("image_path"));
                                if(!file.exists()) {
                                    JSONObject responseFromServer = new JSONObject();
                                    responseFromServer.put("msg","No image ");
                                    responseFromServer.put("statusCode","5");
                                    responseFromServer.put("status","5");
                                    setResponseFromServer(responseFromServer,entry,k);
                                    continue;
                                }
                                MediaType mediaType  = MediaType.parse("image/*");
                                // The part name is everything after the last slash, e.g.
                                // "a/b/c.jpg" gives "c.jpg"; a path with no slash gives
                                // lastIndexOf -1 + 1 = 0, the whole path.
                                String fileName = entry.getString("image_path").substring(entry.getString("image_path").lastIndexOf("/")+1);
                                String tag = "0";
                                String img_url = "";
                                String isLastLocation="";
                                // Optional keys fall back to tag "0" and empty image_url and
                                // islastlocation, so the form always carries every field.
                                if (entry.has("tag")) {
                                    tag = entry.getString("tag");
                                }
                                if (entry.has("image_url")) {
                                    img_url = entry.getString("image_url");
                                }
                                if (entry.has("isLastLocation")) {
                                    isLastLocation = entry.getString("isLastLocation");

                                }

                                RequestBody formBody = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("action","add")
                                        .addFormDataPart("pagename", "markAttendanceCommonAwsNew")
                                        .addFormDataPart("userId", entry.getString("userId"))
                                        .addFormDataPart("token", entry.getString("token"))
                                        .addFormDataPart("image", fileName,
                                                RequestBody.create(mediaType, file))
                                        .addFormDataPart("companyid", entry.getString("companyId"))
                                        .addFormDataPart("lat", entry.getString("lat"))
                                        .addFormDataPart("long", entry.getString("long"))
                                        .addFormDataPart("projectid", entry.getString("project_id"))
                                        .addFormDataPart("timezone", entry.getString("timezone"))
                                        .addFormDataPart("btntype", entry.getString("btnType"))
                                        .addFormDataPart("tag", tag)
                                        .addFormDataPart("image_url", img_url)
                                        .addFormDataPart("datetime", entry.getString("datetime"))
                                        .addFormDataPart("islastlocation", isLastLocation)
                                        .addFormDataPart("versionrelease", packageInfo.versionName)
                                        .build();


                                Request request = new Request.Builder()
                                        .url(Constants.DOMAIN + "/postdataprocessing.php")
                                        .post(formBody)
                                        .build();
                                // A blocking call is acceptable here because this runs inside
                                // doInBackground, off the UI thread.
                                Response response = okHttpClient.newCall(request).execute();
                                if (response.isSuccessful()) {
                                    String str = response.body().string();
                                    JSONObject responseObj = new JSONObject(str);
                                    // The reply must be a JSON object with a "status" field for
                                    // setResponseFromServer to record anything.
                                    setResponseFromServer(responseObj, entry, k);
                                    Log.d("response", str);
                                } else {
                                    Log.d("response", response.toString());
                                    response.close();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception, such as a missing JSON key or a network failure,
                            // stops the whole loop, so later entries wait for the next run.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Mutates objectToSend in place and returns that same object. Statuses 1, 4, 7 and 8 append it
     * to "syncedData", which keeps it from being sent again. Statuses 2, 3, 5, 6 and 9 overwrite
     * its slot in "serverData". Any other status changes only the in-memory object. A reply
     * without "status" throws before anything is changed.
     */
    public JSONObject setResponseFromServer(JSONObject response, JSONObject objectToSend, int index) {
        try {


            String status = response.getString("status");
            JSONArray userDetails = new JSONArray();
            // Set before the switch, so every recognised reply stores reshoot "0" together with
            // its statusCode, which the filter in sendDataToServer reads.
            objectToSend.put("reshoot", "0");
            switch (status) {
                case "1":
                    userDetails = response.getJSONArray("userdetails");
                    objectToSend.put("userDetails", userDetails);
                    // The first userdetails element's Ecode becomes the entry's tag; an empty
                    // userdetails array throws here, and the entry is stored nowhere.
                    objectToSend.put("tag", userDetails.getJSONObject(0).getString("Ecode"));
                    objectToSend.put("status", "Sync");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    changeSharedPreference(objectToSend);
                    break;
                case "2":
                    userDetails = response.getJSONArray("userdetails");
                    objectToSend.put("userDetails", userDetails);
                    objectToSend.put("status", "Multi Face");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    requestIssuesChange(objectToSend, index);
                    break;
                // Written back into "serverData" with reshoot "0" and statusCode "3", so the next
                // run sends it again.
                case "3":
                    objectToSend.put("status", "No Face");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    requestIssuesChange(objectToSend, index);
                    break;
                case "4":
                    userDetails = response.getJSONArray("userdetails");
                    objectToSend.put("userDetails", userDetails);
                    objectToSend.put("tag", userDetails.getJSONObject(0).getString("Ecode"));
                    objectToSend.put("status", "Sync");
                    objectToSend.put("statusCode", response.getString("status"));
                    objectToSend.put("msg", response.getString("msg"));
                    changeSharedPreference(objectToSend);
                    break;
                case "5":
                    objectToSend.put("status", "Invalid Image");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    requestIssuesChange(objectToSend, index);
                    break;
                case "6":
                    objectToSend.put("status", "Invalid Token");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    requestIssuesChange(objectToSend, index);
                    break;
                case "7":
                    objectToSend.put("status", "No Project");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    changeSharedPreference(objectToSend);
                    break;
                case "8":
                    objectToSend.put("status", "Invalid Request");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    changeSharedPreference(objectToSend);
                    break;
                // Stores reshoot "0" with statusCode "9", the one combination sendDataToServer
                // skips, so this entry stays queued but unsent until either value changes.
                case "9":
                    userDetails = response.getJSONArray("userdetails");
                    objectToSend.put("userDetails", userDetails);
                    objectToSend.put("tag", userDetails.getJSONObject(0).getString("Ecode"));
                    objectToSend.put("status", "Invalid Employee");
                    objectToSend.put("msg", response.getString("msg"));
                    objectToSend.put("statusCode", response.getString("status"));
                    requestIssuesChange(objectToSend, index);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectToSend;
    }

    /**
     * Reloads "syncedData" from preferences on every call, so entries appended earlier in the same
     * run are kept; a null or empty value starts a new array.
     */
    public void changeSharedPreference(JSONObject object) {
        try {
            arrCheckServer = new JSONArray();
            if (arrCheckServer.length() == 0) {
                String syncedData = sharedPreferences.getString("syncedData", null);
                if (syncedData != null && !syncedData.equals("")) {
                    arrCheckServer = new JSONArray(syncedData);
                }
            }
            arrCheckServer.put(object);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("syncedData", arrCheckServer.toString());
            // commit writes synchronously, so the next entry's call reads this append.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the element at index in a freshly loaded "serverData" array. The index comes from
     * the array parsed at the start of sendDataToServer, so it points at the same entry only while
     * the stored order is unchanged.
     */
    public void requestIssuesChange(JSONObject object, int index) {
        try {
            JSONArray sendArray = new JSONArray();
            if (sendArray.length() == 0) {
                String serverData = sharedPreferences.getString("serverData", null);
                if (serverData != null && !serverData.equals("")) {
                    sendArray = new JSONArray(serverData);
                }
            }
            // JSONArray.put(int, Object) replaces an existing element, or pads with nulls when
            // index is past the end.
            sendArray.put(index, object);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("serverData", sendArray.toString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
