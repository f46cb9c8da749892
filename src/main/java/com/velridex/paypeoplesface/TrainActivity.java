/*
 * Lets a user photograph an employee and send the photo to the server as a training image for that
 * employee. The employee's name, code and id arrive as intent extras. The camera button creates a
 * file in the public Pictures folder and gives the camera app a FileProvider URI for it.
 * onActivityResult loads, rotates and shows the saved photo and enables sending, and the send
 * button runs AsyncTaskSendImage, which posts the photo with user, token and company values from
 * the "velridex" preferences and turns the server's status code into a toast. mAbsolutePath links
 * these steps and is kept when the activity is recreated.
 */
package com.velridex.paypeoplesface;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.velridex.paypeoplesface.Constant.Constants;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TrainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    private String mCurrentPhotoPath;
    private Bitmap mImageBitmap;
    /**
     * createImageFile sets it to the photo's name, and the send button then overwrites it with
     * emp_id, where it only guards against an empty id.
     */
    private String mFileName;
    private SharedPreferences  sharedPreferences;
    private String bucketName;
    private BasicAWSCredentials credentials;
    private AmazonRekognitionClient amazonRekognitionClient;
    private ACProgressFlower dialog;

    private ImageView imgView;
    private Button btnClick;
    private Button btnSend;
    private OkHttpClient okHttpClient;
    private MenuInflater inflater;
    private String emp_name;
    private String emp_code;
    private String emp_id;
    /**
     * Absolute path of the last created photo file; the camera writes there, and onActivityResult
     * and the upload read it.
     */
    private String  mAbsolutePath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);
        if (savedInstanceState != null) {
            // The camera may answer a screen recreated while it ran: the photo's path is kept.
            mAbsolutePath = savedInstanceState.getString("mAbsolutePath");
        }
        // Requests any missing permissions; once all are granted, onRequestPermissionsResult
        // recreates the activity, which repeats this check with nothing left to ask for.
        checkPermissions();
        btnSend=(Button) findViewById(R.id.btnSend);
        btnClick=(Button) findViewById(R.id.btnClick);
        // Thirty-second limits on connect, write and read: a stalled upload throws in
        // doInBackground, which returns "" and leads to the slow-network toast.
        okHttpClient = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        imgView=(ImageView)findViewById(R.id.imgView);
        // The activity expects extras holding emp_name, emp_code and emp_id; started without
        // extras, getExtras returns null and this method throws on the next line.
        final Bundle bundleData=getIntent().getExtras();
        emp_name=bundleData.getString("emp_name");
        emp_code=bundleData.getString("emp_code");
        emp_id=bundleData.getString("emp_id");
        sharedPreferences = getSharedPreferences("velridex", MODE_PRIVATE);
        bucketName = sharedPreferences.getString("companyId", null);
        TextView txtEmp=(TextView) findViewById(R.id.txtEmp);
        txtEmp.setText("Employee  : "+emp_name+" - "+emp_code);

        dialog = new ACProgressFlower.Builder(TrainActivity.this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        // Not cancelable, so the spinner stays until stopAnim runs in onPostExecute.
        dialog.setCancelable(false);


        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Create an intent to click images
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Check if there is a camera app that can handle our Intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // The file is created before the camera starts, so mAbsolutePath already
                        // holds its path when the result comes back; an IOException means the
                        // camera is not started at all.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {


                        // The camera app gets a content URI instead of a file path; the authority
                        // must match a provider declared for this app.
                        Uri imageUri= FileProvider.getUriForFile(
                                getApplicationContext(),
                                "com.velridex.paypeoplesface.provider",//This is the package name followed by `.provider` suffix
                                photoFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                imageUri);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

                    }
                }



            }
        });


        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the employee id is checked here. If no photo was ever taken, mAbsolutePath
                // is null, doInBackground throws on it and returns "", and the user sees the
                // slow-network toast.
                mFileName=emp_id;
                if(mFileName!=null && !mFileName.trim().equals("")) {

                    new AsyncTaskSendImage().execute("");
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No ecode selected", Toast.LENGTH_LONG).show();
                }


            }
        });
    }






    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    /**
     * Storage read and write for the photo file, the camera, and coarse and fine location, all
     * checked at start.
     */
    String[] permissions= new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,

    };



    public boolean checkFile(String filePath)
    {
        File file = new File(filePath);
        if(file.exists())
        {
            return  true;

        }
        else{
            return false;
        }
    }




    /**
     * Collects the permissions not yet granted. Below Android M none is checked at run time, so
     * the list stays empty and true is returned. Otherwise the missing ones are requested together
     * and false is returned; the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = ContextCompat.checkSelfPermission(getApplicationContext(),p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }

            }

        }



        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // Every permission must be granted. A refused one is asked for again only while the
                // system still shows its dialog: a permanent refusal, or an empty answer, ends here.
                boolean granted = grantResults.length > 0;
                boolean askAgain = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        askAgain = askAgain || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    }
                }
                if (granted) {
                    // permissions granted.
                    recreate();
                } else if (askAgain) {
                    checkPermissions();


                }
                return;
        }

    }


    /**
     * Creates a unique empty .jpg in the public Pictures folder for the camera to fill. The name
     * is "JPEG_", the time as yyyyMMdd_HHmmss and "_", followed by digits createTempFile chooses
     * and then ".jpg", so two shots in the same second still get different files. It records the
     * name and both path forms before returning.
     */
    private File createImageFile() throws IOException {



        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);


        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mFileName=image.getName();
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        mAbsolutePath=image.getAbsolutePath();


        if(new File(mAbsolutePath).exists())
        {
            Log.d("FilePresent","File exist");
        }
        else
        {
            Log.d("FilePresent","File Doexist");
        }
        Log.d("check path",mCurrentPhotoPath);
        return image;

    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved path is what onCreate restores, so a result arriving after recreation can
        // still find the photo.
        outState.putString("mAbsolutePath", mAbsolutePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled capture or any other request leaves the image view and send button
        // unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            try {

                Uri imageUri=Uri.fromFile(new File(mAbsolutePath));

                // decodeFile returns null for a missing or unreadable file; the rotation below
                // then throws and is caught, and the send button is not enabled.
                mImageBitmap= BitmapFactory.decodeFile(mAbsolutePath);
                try {
                    // rotate the bitmap upright according to its EXIF orientation
                    ExifInterface exif = new ExifInterface(mAbsolutePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    // Any orientation other than these three, mirrored ones included, leaves the
                    // matrix as identity and the image unrotated.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    } mImageBitmap = Bitmap.createBitmap(mImageBitmap, 0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight(), matrix, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                imgView.setImageBitmap(mImageBitmap);
                if(mImageBitmap!=null)
                {
                    btnSend.setEnabled(true);
                }

            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_train, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, with no action taken.
        item.getItemId();
        return true;
    }

    // SHOW ANIMATION
    void startAnim(){
        dialog.show();
    }

    // HIDE ANIMATION
    void stopAnim(){
        // hide rather than dismiss keeps the dialog for the next upload, so one instance serves
        // every send.
        dialog.hide();
    }



    /**
     * Uploads the current photo as a training image for the employee and reports the server's
     * answer in a toast; the spinner shows from onPreExecute until onPostExecute.
     */
    private class AsyncTaskSendImage extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Starts as "", so any failure, whether a non-2xx reply or an exception, returns ""
            // and onPostExecute shows the slow-network toast.
            String responseBody="";

            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();

                final Bundle bundleData=getIntent().getExtras();
                final File sourceFile=new File( mAbsolutePath);
                final MediaType MEDIA_TYPE = MediaType.parse("image/*");
                // The part's file name is the text after the last "/":
                // "/sdcard/Pictures/JPEG_x_123.jpg" gives "JPEG_x_123.jpg".
                String fileName = mAbsolutePath.substring( mAbsolutePath.lastIndexOf("/")+1);



                // userid, token and companyid come from stored preferences, EID is read again from
                // the intent extras, datetime is local time as yyyy-MM-dd HH:mm:ss, and timezone
                // is the device's default zone ID.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("pagename", "emptraining")
                        .addFormDataPart("userid", sharedPreferences.getString("empId", null))
                        .addFormDataPart("token", sharedPreferences.getString("token", null))
                        .addFormDataPart("image",fileName, RequestBody.create(MEDIA_TYPE, sourceFile))
                        .addFormDataPart("companyid", sharedPreferences.getString("companyId", null))
                        .addFormDataPart("EID",  bundleData.getString("emp_id"))
                        .addFormDataPart("timezone", TimeZone.getDefault().getID())
                        .addFormDataPart("datetime", dateFormat.format(date))

                        .build();



                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(Constants.DOMAIN + "/postdataprocessing.php");
                requestBuilder.post(requestBody);

                Request request = requestBuilder.build();
                Response response = okHttpClient.newCall(request).execute();

                if(response.isSuccessful()) {
                    responseBody = response.body().string();
                    Log.d("response",responseBody);

                }
                response.close();
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return responseBody;
        }






        @Override
        protected void onPreExecute() {
            startAnim();

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // The status code picks the toast: "3" appends the returned "ecode" when present,
                // so msg "M" with ecode "E7" shows "M for E7"; "1", "2" and "4" to "7" show msg
                // unchanged; any other code shows a generic error.
                if(result!=null && !result.equals(""))
                {
                    JSONObject json=new JSONObject(result);
                    // A reply without "status" or "msg", or one that is not JSON, throws and
                    // reaches the catch, which also shows the slow-network toast.
                    String status=json.getString("status");
                    String msg=json.getString("msg");

                    if(status.equals("1"))
                    {


                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }
                    else if(status.equals("2"))
                    {
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }
                    else if(status.equals("3"))
                    {
                        String ecodeValue="";
                        if(json.has("ecode")) {
                            ecodeValue = json.getString("ecode");
                        }
                        Toast.makeText(getApplicationContext(),msg+" for "+ecodeValue, Toast.LENGTH_LONG).show();


                    }

                    else if(status.equals("4"))
                    {
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }
                    else if(status.equals("5"))
                    {
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }
                    else if(status.equals("6"))
                    {
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }

                    else if(status.equals("7"))
                    {
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Something went wrong", Toast.LENGTH_LONG).show();
                    }
                    // Every branch, the catch included, hides the spinner so the screen can be
                    // used again.
                    stopAnim();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Network is too slow! Try again.", Toast.LENGTH_LONG).show();
                    stopAnim();
                }

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),"Network is too slow! Try again.", Toast.LENGTH_LONG).show();
                stopAnim();
                ex.printStackTrace();
            }


        }


    }
}
