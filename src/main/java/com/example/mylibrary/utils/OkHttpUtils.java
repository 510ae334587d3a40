/*
 * Sends form-encoded POST requests through one shared OkHttpClient and parses the JSON answer into
 * the caller's class with JsonUtil. The call runs on OkHttp's background thread, and each outcome
 * is posted to the main looper. There, exactly one of the OkHttpStopCallback's onFailure, onError
 * or onSuccess runs.
 */
package com.example.mylibrary.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Form POSTs with a JSON answer; callbacks run on the main looper. */
public class OkHttpUtils {
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public <T> void post(String url, Map<String, String> params, final Class<T> clazz,
                         final OkHttpStopCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field rather than dropped.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        final Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                final int code = response.code();
                T data = null;
                Exception error = null;
                try {
                    // The body is read before the status check, so an error answer's text ends up
                    // in the IOException message.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        error = new IOException("HTTP " + code + " " + body);
                    } else {
                        // An empty body parses to null, which reaches onSuccess as null data.
                        // Malformed JSON throws and is reported through onError.
                        data = clazz.cast(JsonUtil.toObject(body, clazz));
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    // The response is closed before the callback runs, so callbacks can read its
                    // code, headers and request but not its body.
                    response.close();
                }
                final T result = data;
                final Exception exception = error;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (exception != null) {
                            callback.onError(response, code, exception);
                        } else {
                            callback.onSuccess(response, result);
                        }
                    }
                });
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // A new Handler per call is enough, since it only posts to the main looper's queue.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
