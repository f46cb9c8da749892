package com.velridex.paypeoplesface;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

/**
 * Posts JSON requests to the company server through one shared client. The handler gets the
 * answer on the calling thread's looper.
 */
public class AsyncHttpService {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void postHeader(Context context, String url, JSONObject params, JsonHttpResponseHandler responseHandler) {
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        client.post(context, url, entity, "application/json", responseHandler);
    }
}
