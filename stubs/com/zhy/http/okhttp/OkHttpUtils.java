/*
 * Sends each request through okhttp3 and posts onBefore, onResponse and onError to the main
 * thread; unlike the library's OkHttpUtils, which hands onError no Response and calls onAfter once
 * a request ends, this stub passes the response to onError and has no onAfter.
 */
package com.zhy.http.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for OkHttpUtils (com.zhy.http.okhttp, not served by any registry here), handing every request on to
 * okhttp3. Requests run on OkHttp's threads; the callbacks run on the main thread. A response outside 200..299 is
 * an error that carries the response.
 */
public class OkHttpUtils {
    private static final OkHttpUtils instance = new OkHttpUtils();
    private OkHttpClient client = new OkHttpClient();
    private Handler mainHandler;
    private String debugTag;

    public static OkHttpUtils getInstance() {
        return instance;
    }

    public OkHttpUtils init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        return this;
    }

    /**
     * With debug on, each request and its outcome are logged under tag.
     */
    public OkHttpUtils debug(boolean debug, String tag) {
        debugTag = debug ? tag : null;
        return this;
    }

    public OkHttpUtils timeout(long ms) {
        client = client.newBuilder()
                .connectTimeout(ms, TimeUnit.MILLISECONDS)
                .readTimeout(ms, TimeUnit.MILLISECONDS)
                .writeTimeout(ms, TimeUnit.MILLISECONDS)
                .build();
        return this;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public <T> void execute(final Request request, final Callback<T> callback, final int id) {
        log(request.method() + " " + request.url());
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request, id);
            }
        });
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, null, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        sendError(call, response, new IOException("HTTP " + response.code()), callback, id);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    log(request.url() + " done");
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    sendError(call, response, e, callback, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private <T> void sendError(final Call call, final Response response, final Exception e, final Callback<T> callback, final int id) {
        log(call.request().url() + " failed: " + e);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e, id);
            }
        });
    }

    private void log(String text) {
        if (debugTag != null) {
            Log.d(debugTag, text);
        }
    }
}
