/*
 * Starts the app as a device would and reports what Home shows. ServerStandIn is started from
 * stubs/server/data.json, and every endpoint constant points at its url. The session values are
 * written to the "velridex" prefs and WorkManager's start-up provider is set up before Home is
 * launched. The toolbar title, date, rows and a PNG of the screen are then printed and saved. It
 * does not extend AppTestBase, so all this setup is done here.
 */
package com.velridex.paypeoplesface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.velridex.paypeoplesface.Constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * Starts the app the way a device would, with Robolectric as the device: the server stand-in on
 * 127.0.0.1, the session that the sign-in leaves, the manifest's start-up provider, then the
 * launcher Home. Prints what Home shows and saves a picture of it as target/home.png.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // One file feeds both the server and the session written below.
        File dataFile = new File("stubs/server/data.json");
        ServerStandIn server = ServerStandIn.start(dataFile);
        // The static endpoint constants must point at the server before Home is built, or Home's
        // requests go elsewhere.
        Constants.DOMAIN = server.url();
        Constants.S3_ENDPOINT = server.url();
        Constants.REKOGNITION_ENDPOINT = server.url();

        // What the sign-in writes.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // commit writes synchronously, so Home sees the session when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("velridex", Context.MODE_PRIVATE).edit()
                .putString("empId", data.getString("empId"))
                .putString("token", data.getString("token"))
                .putString("companyId", data.getString("companyId"))
                .putString("projectList", data.getJSONArray("projects").toString())
                .commit();
        // The device creates the manifest's providers when the app starts: WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velridex.paypeoplesface.androidx-startup");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs posted main-thread work so the views hold their final text before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Server stand-in: " + server.url());
        System.out.println("Title: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Date: " + ((TextView) home.findViewById(R.id.current_date)).getText());
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        // The adapter count can exceed the laid-out children the loop prints.
        System.out.println("Rows: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.btntypeString)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.status)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.datetime)).getText());
        }

        // NATIVE graphics mode makes draw produce real pixels. createBitmap throws if the decor
        // view has zero width or height.
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        // Stops the server before the test ends.
        server.stop();
    }
}
