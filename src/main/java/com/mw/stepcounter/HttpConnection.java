/*
 * Sends HTTP requests to one configurable server through a single shared OkHttp client, held by an
 * eagerly created singleton. Callers set the host root with setHostUrl and then call
 * requestWebServerPost, which appends the given path to that root, optionally attaches a token
 * cookie, and queues the call asynchronously.
 */
package com.mw.stepcounter;

import android.util.Log;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpConnection {
    private static final String TAG = "HttpConnection";
    private static HttpConnection instance = new HttpConnection();
    private OkHttpClient okClient;
    /**
     * Default root, used until setHostUrl replaces it; every caller of the singleton shares it, so
     * the last value set applies to all later requests.
     */
    private String hostUrlRoot = "https://203.0.113.10:8480";

    private HttpConnection () {
        okClient = new OkHttpClient();
    }

    public static HttpConnection getInstance () {
        return instance;
    }

    public void setHostUrl(String hostUrl) {
        hostUrlRoot = hostUrl;
    }

    /**
     * isPost chooses POST with data as the body, or GET, which ignores data. An empty key sends no
     * Cookie header; any other key is sent as the mftoken cookie. key must not be null, because
     * compareTo is called on it. The callback runs on an OkHttp thread when the call ends.
     */
    public void requestWebServerPost (String uri, String key, RequestBody data, boolean isPost, Callback callback) {
        Log.d(TAG, "(Step Counter)requestWebServerPost - server : " + hostUrlRoot + uri);
        if (isPost) {
            if (key.compareTo("") == 0) {
                Request request = new Request.Builder()
                        .url(hostUrlRoot + uri)
                        .post(data)
                        .build();

                okClient.newCall(request).enqueue(callback);
            } else {
                Request request = new Request.Builder()
                        .url(hostUrlRoot + uri)
                        .addHeader("Cookie", "mftoken=" + key)
                        .post(data)
                        .build();

                okClient.newCall(request).enqueue(callback);
            }
        } else {
            if (key.compareTo("") == 0) {
                Request request = new Request.Builder()
                        .url(hostUrlRoot + uri)
                        .build();

                okClient.newCall(request).enqueue(callback);
            } else {
                Request request = new Request.Builder()
                        .url(hostUrlRoot + uri)
                        .addHeader("Cookie", "mftoken=" + key)
                        .build();

                okClient.newCall(request).enqueue(callback);
            }
        }
    }
}
