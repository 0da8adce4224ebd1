/*
 * Plugs camera image URLs into Glide. build returns a loader that makes one CameraFetcher per
 * request. loadData runs a blocking OkHttp call on the shared client and returns the body stream,
 * cleanup closes the body once Glide has read it, and cancel aborts a call in progress.
 */
package com.priberex.common.imageloader;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide loader factory for GlideCameraUrl models: fetches the image bytes from the camera over the
 * shared OkHttp client, one connection per request ("Connection: close", as the camera commands do).
 */
public class CameraFactory implements ModelLoaderFactory<GlideCameraUrl, InputStream> {

    @Override
    public ModelLoader<GlideCameraUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
        return new ModelLoader<GlideCameraUrl, InputStream>() {
            @Override
            public DataFetcher<InputStream> getResourceFetcher(GlideCameraUrl model, int width, int height) {
                return new CameraFetcher(model);
            }
        };
    }

    @Override
    public void teardown() {
    }

    private static class CameraFetcher implements DataFetcher<InputStream> {
        private final GlideCameraUrl model;
        /**
         * Volatile because cancel can run on another thread while loadData is still executing.
         */
        private volatile Call call;
        private ResponseBody body;

        CameraFetcher(GlideCameraUrl model) {
            this.model = model;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            Request request = new Request.Builder()
                    .url(model.toStringUrl())
                    .addHeader("Connection", "close")
                    .build();
            call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
            Response response = call.execute();
            body = response.body();
            // Closes the response before throwing so the connection is released.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Camera image request failed: " + response.code());
            }
            // The stream stays open for Glide to read; cleanup closes the body afterwards.
            return body.byteStream();
        }

        @Override
        public void cleanup() {
            // body is null when loadData never got a response.
            if (body != null) {
                body.close();
            }
        }

        @Override
        public String getId() {
            // The URL is the cache key, matching GlideCameraUrl's equality.
            return model.toStringUrl();
        }

        @Override
        public void cancel() {
            // Reads the volatile field once so the null check and the cancel see the same call.
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }
}
