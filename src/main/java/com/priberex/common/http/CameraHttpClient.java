/*
 * Keeps one lazily created OkHttp client for the app and builds GET calls for file downloads,
 * optionally resuming from a byte offset. updateClient replaces the shared client. On Android 6.0
 * and later with a non-null Network, its sockets are opened through that network's socket factory.
 * Calls built before a replacement stay on the old client.
 */
package com.priberex.common.http;

import android.net.Network;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CameraHttpClient {
    private static CameraHttpClient instance;
    public OkHttpClient client;

    /**
     * The class lock makes concurrent first calls create a single instance.
     */
    public static CameraHttpClient getInstance(){
        synchronized (CameraHttpClient.class){
            if (instance == null) {
                instance = new CameraHttpClient();
            }
            return instance;
        }
    }

    private CameraHttpClient() {
        updateClient(null);
    }

    public void updateClient(Network network) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // A pool allowing zero idle connections keeps none open for reuse after a call ends.
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES));
        //6.0以上采用network的socketfactory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && network != null) {
            builder.socketFactory(network.getSocketFactory());
        }
        client = builder.build();
    }

    /**
     * The header asks for everything from the offset to the end. For example, 1024 sends
     * "bytes=1024-". A server that ignores Range answers with the whole file.
     */
    public Call getDownloadFileCall(String baseurl, long currentLength) {
        Request request = new Request.Builder()
                .url(baseurl)
                .addHeader("Range", "bytes=" + currentLength + "-")
                .get()
                .build();
        // The call is only created here; the caller must execute or enqueue it.
        Call call = client.newCall(request);

        return call;
    }

    public Call getDownloadFileCall(String baseurl) {
        Request request = new Request.Builder()
                .url(baseurl)
                .get()
                .build();
        Call call = client.newCall(request);

        return call;
    }
}
