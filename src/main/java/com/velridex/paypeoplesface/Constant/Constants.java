package com.velridex.paypeoplesface.Constant;

public class Constants {
    /**
     * Not final, so code elsewhere can reassign it at runtime.
     */
    public static String DOMAIN = "https://app.example";

    /**
     * Where SyncService reaches S3 and Rekognition; AWS's own unless set to another server.
     */
    public static String S3_ENDPOINT = "https://s3.amazonaws.com";
    public static String REKOGNITION_ENDPOINT = "https://rekognition.us-east-1.amazonaws.com";
}
