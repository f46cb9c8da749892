package com.velridex.paypeoplesface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retakes the photo of the "serverData" entry at the extra "position". The new photo replaces
 * image_path and "reshoot" becomes "1", so FaceDetails shows and sends it.
 */
public class ReshootActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    private ImageView imgView;
    private int position;
    private String mAbsolutePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reshoot);
        setTitle("Reshoot");
        if (savedInstanceState != null) {
            // The camera may answer a screen recreated while it ran: the photo's path is kept.
            mAbsolutePath = savedInstanceState.getString("mAbsolutePath");
        }

        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        position = getIntent().getIntExtra("position", 0);
        imgView = (ImageView) findViewById(R.id.imgView);
        try {
            JSONObject entry = new JSONArray(sharedPreferences.getString("serverData", null)).getJSONObject(position);
            imgView.setImageBitmap(BitmapFactory.decodeFile(entry.getString("image_path")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button btnClick = (Button) findViewById(R.id.btnClick);
        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAbsolutePath = AttendanceActivity.openCamera(ReshootActivity.this);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mAbsolutePath", mAbsolutePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AttendanceActivity.REQUEST_IMAGE_CAPTURE || resultCode != RESULT_OK) {
            return;
        }
        try {
            JSONArray entries = new JSONArray(sharedPreferences.getString("serverData", null));
            JSONObject entry = entries.getJSONObject(position);
            entry.put("image_path", mAbsolutePath);
            entry.put("reshoot", "1");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("serverData", entries.toString());
            editor.commit();

            Toast.makeText(getApplicationContext(), "Photo retaken", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
