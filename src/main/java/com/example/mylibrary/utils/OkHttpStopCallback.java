package com.example.mylibrary.utils;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

/** Result of OkHttpUtils.post, called on the main looper. */
public abstract class OkHttpStopCallback<T> {
    private static final String TAG = "OkHttpUtils";

    /** HTTP 2xx; data is the JSON body parsed into the requested class. */
    public abstract void onSuccess(Response response, T data);

    /** The request did not get an answer (no connection, timeout). */
    public void onFailure(Request request, Exception e) {
        Log.e(TAG, "onFailure " + (request == null ? "" : request.url()) + " " + e);
    }

    /** An answer came but is not usable: HTTP status not 2xx, or a body that is not the expected JSON. */
    public void onError(Response response, int code, Exception e) {
        Log.e(TAG, "onError " + (response == null ? "" : response.request().url()) + " " + code + " " + e);
    }
}
