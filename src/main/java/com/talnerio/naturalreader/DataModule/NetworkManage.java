/*
 * Sends GET requests through one Volley queue, created per instance, and hands each reply back as
 * a JSON object. makeHttpRequest appends the map entries as query parameters and tags the request,
 * so cancelRequest can drop every pending request with that tag. Each reply goes either to the
 * success handler with the parsed body, or to the failure handler after a transport error or an
 * unparseable body. Volley delivers both callbacks on the main thread.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManage {
private RequestQueue mVolleyQueue;
JsonObjectRequest jsonObjRequest;
private final String TAG_REQUEST = "MY_TAG";

public NetworkManage(Context context) {
    mVolleyQueue = Volley.newRequestQueue(context);
}

public void makeHttpRequest(String url, Map<String, String> params, final OnFailedHandle failedHandle, final OnSuccessHandle successHandle, String tag) {
    Uri.Builder builder = Uri.parse(url).buildUpon();
    for (Map.Entry<String, String> param : params.entrySet()) {
        builder.appendQueryParameter(param.getKey(), param.getValue());
    }

    StringRequest strRequest = new StringRequest(Request.Method.GET, builder.toString(),
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("response", response);
                try {
                    // A body that is not a JSON object, or a JSONException thrown by the handler,
                    // is logged and reported as a failure.
                    successHandle.requestSuccess(new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    failedHandle.requestFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // ClientError is tested before ServerError because in Volley ClientError is a
                // subclass of ServerError. The order only decides which label is logged, since
                // every branch ends in requestFailed.
                if (volleyError instanceof NetworkError) {
                    Log.d("response error", "NetworkError");
                } else if (volleyError instanceof ClientError) {
                    Log.d("response error", "ClientError");
                } else if (volleyError instanceof ServerError) {
                    Log.d("response error", "ServerError");
                } else if (volleyError instanceof AuthFailureError) {
                    Log.d("response error", "AuthFailureError");
                } else if (volleyError instanceof ParseError) {
                    Log.d("response error", "ParseError");
                } else if (volleyError instanceof NoConnectionError) {
                    Log.d("response error", "NoConnectionError");
                } else if (volleyError instanceof TimeoutError) {
                    Log.d("response error", "TimeoutError");
                } else {
                    Log.d("response error", volleyError.getMessage());
                }
                failedHandle.requestFailed();
            }
        });
    // With caching on, Volley may answer a repeated identical URL from its cache, subject to the
    // response's cache headers.
    strRequest.setShouldCache(true);
    strRequest.setTag(tag);
    mVolleyQueue.add(strRequest);
}

/**
 * Cancels every queued or in-flight request added with this tag; Volley then delivers neither
 * callback for those requests.
 */
public void cancelRequest(String tag) {
    mVolleyQueue.cancelAll(tag);
}


public static interface OnSuccessHandle {
    public void requestSuccess(JSONObject json) throws JSONException;
}

public static interface OnFailedHandle {

    public void requestFailed();
}

public static interface OnDownloadProcessHandle {

    public void downloadProgcess(float process);
}

public static interface OnUploadProcessHandle {

    public void uploadProgcess(float process);
}

}
