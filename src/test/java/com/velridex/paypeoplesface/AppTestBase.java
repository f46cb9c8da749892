package com.velridex.paypeoplesface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.velridex.paypeoplesface.Constant.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ServerStandIn;

/**
 * What the host does for the app in every test: the server stand-in, the session preferences that
 * the sign-in writes, and a camera app that answers ACTION_IMAGE_CAPTURE.
 */
public abstract class AppTestBase {

    static final File DATA = new File("stubs/server/data.json");
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    protected ServerStandIn server;
    protected JSONObject data;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new device: WorkManager's instance is static, so it is set anew for this
        // application, as the work-testing helper would (not served for 2.7.1).
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        server = ServerStandIn.start(DATA);
        Constants.DOMAIN = server.url();
        Constants.S3_ENDPOINT = server.url();
        Constants.REKOGNITION_ENDPOINT = server.url();
        data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        prefs().edit()
                .putString("empId", data.getString("empId"))
                .putString("token", data.getString("token"))
                .putString("companyId", data.getString("companyId"))
                .putString("projectList", data.getJSONArray("projects").toString())
                .commit();
        // On a device Pictures lies in external storage, where the FileProvider's external-path
        // points; each test is a new process, so FileProvider's static root cache starts empty.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("velridex", Context.MODE_PRIVATE);
    }

    /** A real JPEG of one colour: photos of different colours are different faces. */
    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    void answerCamera(Activity activity, byte[] photo) throws Exception {
        answerCamera(activity, activity, photo);
    }

    /**
     * The camera app's part: writes the photo to EXTRA_OUTPUT and answers RESULT_OK, to the screen
     * that asked or to the one recreated in its place while the camera ran.
     */
    void answerCamera(Activity asking, Activity activity, byte[] photo) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** Trains a face on the stand-in as TrainActivity's upload would. */
    void train(String empid, byte[] photo) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("pagename", "emptraining")
                .addFormDataPart("userid", data.getString("empId"))
                .addFormDataPart("token", data.getString("token"))
                .addFormDataPart("companyid", data.getString("companyId"))
                .addFormDataPart("EID", empid)
                .addFormDataPart("image", empid + ".jpg", RequestBody.create(MediaType.parse("image/*"), photo))
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/postdataprocessing.php").post(body).build()).execute().close();
    }

    /** A photo file as the camera leaves it in Pictures. */
    File photoFile(byte[] photo) throws Exception {
        File file = File.createTempFile("JPEG_", ".jpg", app.getCacheDir());
        Files.write(file.toPath(), photo);
        return file;
    }

    /** A pending entry as AttendanceActivity stores it. */
    JSONObject entry(String projectId, String btnType, String datetime, File photo) throws Exception {
        return new JSONObject()
                .put("userId", data.getString("empId"))
                .put("token", data.getString("token"))
                .put("companyId", data.getString("companyId"))
                .put("lat", "0").put("long", "0")
                .put("project_id", projectId)
                .put("timezone", "UTC")
                .put("btnType", btnType)
                .put("datetime", datetime)
                .put("image_path", photo.getAbsolutePath())
                .put("tag", "0");
    }

    void storeServerData(JSONObject... entries) {
        JSONArray array = new JSONArray();
        for (JSONObject entry : entries) {
            array.put(entry);
        }
        prefs().edit().putString("serverData", array.toString()).commit();
    }

    JSONArray stored(String key) throws Exception {
        String value = prefs().getString(key, null);
        return value == null ? new JSONArray() : new JSONArray(value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks answer on it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Each shown row as "type | tag | status | datetime | msg". */
    static List<String> rows(RecyclerView recyclerView) {
        layout(recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            rows.add(text(row, R.id.btntypeString) + " | " + text(row, R.id.userid) + " | " + text(row, R.id.status)
                    + " | " + text(row, R.id.datetime) + " | " + text(row, R.id.msg));
        }
        return rows;
    }

    /** Lays the list out tall enough for every row to be a child view. */
    static void layout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
