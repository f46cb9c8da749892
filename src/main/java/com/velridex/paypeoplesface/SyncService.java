/*
 * Uploads queued attendance entries one at a time. For each entry it stores the photo in S3,
 * searches the company's Rekognition face collection with it, and posts any match to the server as
 * an attendance mark. The queue is the "serverData" JSON array in the "velridex" preferences;
 * entries the server accepted are appended to "syncedData" and matched by their "datetime" field.
 * onHandleIntent builds the AWS clients and calls sendDataToServer, which puts an unsent index
 * into fetchPosition and starts AsyncTaskAddFaces. That task's onPostExecute records the result,
 * resets fetchPosition and calls sendDataToServer again, so the chain runs until no entry is left
 * or a round stops it.
 */
package com.velridex.paypeoplesface;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.FaceMatch;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.S3Object;
import com.amazonaws.services.rekognition.model.SearchFacesByImageRequest;
import com.amazonaws.services.rekognition.model.SearchFacesByImageResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.velridex.paypeoplesface.Constant.Constants;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends IntentService {


    static String TAG="SyncService";
    SharedPreferences sharedPreferences;
    private String responseBody;
    /**
     * Parsed copy of the queue; onPreExecute reads the entry at fetchPosition from it, so it must
     * be filled before a task starts.
     */
    JSONArray arrsendServer = null;
    /**
     * Entries the server accepted, written back whole to "syncedData" after each success. It stays
     * null when sendDataToServer found earlier synced entries, and onPostExecute then loads it
     * from preferences.
     */
    JSONArray arrCheckServer = null;
    /**
     * Index of the entry to send next, or -1 for none; sendDataToServer starts a task only when it
     * is not -1, and onPostExecute sets it back to -1 before each new selection.
     */
    int fetchPosition = -1;
    private AmazonRekognitionClient amazonRekognitionClient;
    private BasicAWSCredentials credentials;
    /**
     * Holds the company id, which is used as the Rekognition collection id; the S3 bucket is fixed
     * to "paypeople".
     */
    private String bucketName;
    OkHttpClient okHttpClient;
    Context context;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    public SyncService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        context=getApplicationContext();
        okHttpClient = new OkHttpClient();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off; it is acquired
        // once the preferences are read and released after sendDataToServer returns.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        bucketName = sharedPreferences.getString("companyId", null);
        wakeLock.acquire();
        Log.e(TAG,"Inside Sync Service.");

        try {
            // The credentials and Rekognition client are set before sendDataToServer because
            // AsyncTaskAddFaces uses both fields and builds its S3 client from the same
            // credentials.
            credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY");
            amazonRekognitionClient = new AmazonRekognitionClient(credentials);
            amazonRekognitionClient.setEndpoint(Constants.REKOGNITION_ENDPOINT);


        }catch(Exception e){
            // Any setup failure is rethrown wrapped, which ends this intent before
            // sendDataToServer runs.
            throw new AmazonClientException(
                    "Cannot load the credentials from the credential profiles file. " +
                            "Please make sure that your credentials file is at the correct " +
                            "location (/Users/userid/.aws/credentials), and is in valid format.",
                    e);

        }

        // sendDataToServer only starts the first task and returns; the later entries are chained
        // from each task's onPostExecute.
        sendDataToServer();
        wakeLock.release();
        stopSelf();

    }


    /**
     * Chooses the next queue entry and starts a task for it. With no synced record, index 0 is
     * taken; otherwise it takes the last index whose datetime is absent from "syncedData".
     * Example: queue datetimes A, B, C with A synced gives fetchPosition 2 (C); after C succeeds
     * the next call gives 1 (B); once all three are synced it gives -1.
     */
    public void sendDataToServer() {

        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        String serverData = sharedPreferences.getString("serverData", null);
        String syncedData = sharedPreferences.getString("syncedData", null);
        // A missing or empty queue leaves fetchPosition untouched; it starts at -1 and
        // onPostExecute resets it before each call, so nothing starts.
        if (serverData == null || serverData.equals("[]")) {
            // nothing to sync
        } else {
            try {
                arrsendServer = new JSONArray(serverData);
                if (syncedData == null || syncedData.equals("[]")) {
                    fetchPosition = 0;
                    // An empty list here means the first success stores only that entry as
                    // "syncedData".
                    arrCheckServer = new JSONArray();
                } else {
                    ArrayList<String> syncedDateTimeList = new ArrayList<String>();

                    JSONArray serverEntries = new JSONArray(serverData);
                    if (syncedData != null && !syncedData.equals("")) {
                        final JSONArray syncedEntries = new JSONArray(syncedData);
                        for (int m = 0; m < syncedEntries.length(); m++) {
                            JSONObject syncedEntry = syncedEntries.getJSONObject(m);
                            syncedDateTimeList.add(syncedEntry.getString("datetime"));
                        }
                    }
                    // last entry whose datetime has not been synced yet
                    for (int k = 0; k < serverEntries.length(); k++) {
                        JSONObject obj = serverEntries.getJSONObject(k);
                        // Later matches overwrite earlier ones, so the highest unsynced index
                        // wins; when every datetime is already synced fetchPosition keeps its -1.
                        if(!syncedDateTimeList.contains(obj.getString("datetime")))
                        {
                            fetchPosition = k;
                        }
                    }
                }

            } catch (Exception e) {
                // A parse failure or an entry without "datetime" is swallowed, and fetchPosition
                // keeps whatever it held at that moment.
                e.getMessage();
            }

        }
        if (fetchPosition != -1) {
            new AsyncTaskAddFaces().execute();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();


        // Current milliseconds modulo 10000 give an id from 0 to 9999; a reading ending in 54567
        // gives 4567.
        int notificationId = (int) (System.currentTimeMillis() % 10000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a foreground notification needs a channel and a small icon.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("sync", "Sync", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "sync").setSmallIcon(R.drawable.ic_menu_share).build();
            // Below Android O no notification is posted and the service runs without foreground
            // state.
            startForeground(notificationId, notification);
        }


    }


    /**
     * One round for the entry at fetchPosition. onPreExecute takes the entry; doInBackground
     * uploads its photo, searches for the face and posts the mark; onPostExecute records a success
     * and starts the next round. Each round is a new instance, so imageJPG starts empty.
     */
    private class AsyncTaskAddFaces extends AsyncTask<String, String, String> {

        private String resp;
        ProgressDialog progressDialog;
        String mFileName = null;
        String imageJPG = "";
        JSONObject paramValue=null;

        @Override
        protected String doInBackground(String... params) {
            // Only this entry's answer counts: a failed post must not leave an earlier one here.
            responseBody = null;

            try {


                    // "image_path" names a local photo; if it is missing, the upload and search
                    // are skipped and the round ends with a null result.
                    String img = paramValue.getString("image_path");

                    File file = new File(img);
                    mFileName = file.getName();
                    if (file.exists()) {

                        AmazonS3Client s3 = new AmazonS3Client(credentials);
                        s3.setEndpoint(Constants.S3_ENDPOINT);
                    // The photo is stored privately under its bare file name, the same key the
                    // Image below and the "image_url" form field refer to.
                    PutObjectRequest por = new PutObjectRequest("paypeople", mFileName, new File(img));
                    por.setCannedAcl(CannedAccessControlList.Private);

                    s3.putObject(por);


                    Image image = new Image().withS3Object(new S3Object().withBucket("paypeople").withName(mFileName));


                        ObjectMapper objectMapper = new ObjectMapper();

                        // Searches the company's collection for the largest face in the stored
                        // photo, keeping at most one match with similarity of at least 85 percent.
                        SearchFacesByImageRequest searchFacesByImageRequest = new SearchFacesByImageRequest()
                                .withCollectionId(bucketName)
                                .withImage(image)
                                .withFaceMatchThreshold(85F)
                                .withMaxFaces(1);

                        SearchFacesByImageResult searchFacesByImageResult =
                                amazonRekognitionClient.searchFacesByImage(searchFacesByImageRequest);

                        System.out.println("Faces matching largest face in image from" + mFileName);

                        // With MaxFaces 1 the loop runs at most once, and the match's external
                        // image id becomes the tag; no match leaves imageJPG empty.
                        for (FaceMatch face : searchFacesByImageResult.getFaceMatches()) {
                            System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(face));
                            imageJPG = face.getFace().getExternalImageId();
                            System.out.println();
                        }
                    }else{
                        imageJPG = "";
                    }

                } catch (Exception ex) {

                }

                // Upload, search and read failures above are swallowed, so when imageJPG is still
                // empty no post is made and the result is null.
                if (!imageJPG.equals("")) {


                    try {
                        // The tag drops ".jpg": an external id "E102.jpg" gives "E102". It is also
                        // written into the entry, so the synced record carries it.
                        paramValue.put("tag", imageJPG.replace(".jpg", ""));


                        // The other fields come from the queued entry; a missing key makes
                        // getString throw, which is caught below and leaves responseBody null.
                        MultipartBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("action", "add")
                                .addFormDataPart("pagename", "markAttendanceCommonAws")
                                .addFormDataPart("userId", paramValue.getString("userId"))
                                .addFormDataPart("token", paramValue.getString("token"))
                                .addFormDataPart("tag", imageJPG.replace(".jpg", ""))
                                .addFormDataPart("companyId", paramValue.getString("companyId"))
                                .addFormDataPart("image_url", "https://s3.amazonaws.com/paypeople/" + mFileName)
                                .addFormDataPart("lat", paramValue.getString("lat"))
                                .addFormDataPart("long", paramValue.getString("long"))
                                .addFormDataPart("project_id", paramValue.getString("project_id"))
                                .addFormDataPart("timezone", paramValue.getString("timezone"))
                                .addFormDataPart("btnType", paramValue.getString("btnType"))
                                .addFormDataPart("datetime", paramValue.getString("datetime"))
                                .build();

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(Constants.DOMAIN + "/postdataprocessing.php");
                        requestBuilder.post(requestBody);

                        Request request = requestBuilder.build();


                        Response response = okHttpClient.newCall(request).execute();
                        // A non-2xx reply keeps responseBody null, which onPostExecute treats the
                        // same as no match.
                        if (response.isSuccessful()) {
                            responseBody = response.body().string();
                        }
                        response.close();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {

                    responseBody = null;
                }


            return responseBody;
        }


        @Override
        protected void onPostExecute(String result) {
            // A body whose "status" is "success" leads to deleting the photo, appending the entry
            // to the synced list and choosing the next entry. Any other status ends the chain here
            // and records nothing.
            if (responseBody != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("status").equals("success")) {
                        try {
                            File file = new File(paramValue.getString("image_path"));
                            if (file.exists()) {
                                if (file.delete()) {
                                    System.out.println("file Deleted :" + paramValue.getString("image_path"));
                                } else {
                                    System.out.println("file not Deleted :" + paramValue.getString("image_path"));
                                }
                            }
                            // When sendDataToServer found earlier synced entries it did not build
                            // arrCheckServer, so the stored list is loaded before the entry is
                            // appended.
                            if (arrCheckServer == null) {

                                String syncedData = sharedPreferences.getString("syncedData", null);


                                if (syncedData == null || syncedData.equals("")) {
                                } else {
                                    arrCheckServer = new JSONArray(syncedData);


                                }

                            }
                            arrCheckServer.put(paramValue);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("syncedData", arrCheckServer.toString());
                            editor.commit();
                            // Resetting first lets sendDataToServer answer -1 when nothing is
                            // left, instead of reusing this index.
                            fetchPosition=-1;
                            sendDataToServer();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {


                try {
                    ArrayList<String> syncedDateTimeList = new ArrayList<String>();
                    int entryCount = arrsendServer.length();

                    if (arrsendServer != null) {
                        for (int l = 0; l < entryCount; l++) {
                            syncedDateTimeList.add(arrsendServer.get(l).toString());
                        }
                    }
                    // Nothing was recorded, so sendDataToServer picks the same unsynced entry
                    // again and the round is retried.
                    fetchPosition=-1;
                    sendDataToServer();

                } catch (Exception ex1) {

                    ex1.printStackTrace();

                }

            }
        }

        @Override
        protected void onPreExecute() {

            try {
                // Runs on the thread that called execute, before doInBackground, so fetchPosition
                // must already point into arrsendServer; a bad index leaves paramValue null.
                paramValue=(JSONObject) arrsendServer.get(fetchPosition);

            }catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

    }


}
