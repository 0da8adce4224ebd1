/*
 * Sends GET requests through the shared OkHttpUtils client and hands each response to the given
 * JsonCallback; one lazily created instance serves all callers.
 */
package com.priberex.common.http.request;

import com.priberex.common.http.callback.JsonCallback;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain GET requests that answer JSON (the sticker server's lists).
 */
public class RequestClient {
    private static RequestClient instance;

    /**
     * Synchronized so that two threads calling it at once for the first time do not create two
     * instances.
     */
    public static synchronized RequestClient getInstance() {
        if (instance == null) {
            instance = new RequestClient();
        }
        return instance;
    }

    private RequestClient() {
    }

    public void request(String url, JsonCallback callback) {
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /** GET url?categoryId=catId. */
    public void requestWithParam(String url, String catId, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("categoryId", catId);
        OkHttpUtils.get().url(url).params(params).build().execute(callback);
    }
}
