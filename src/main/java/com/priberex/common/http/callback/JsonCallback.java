/*
 * Parses a response body into a JSONObject and passes it to onSuccess without checking any status
 * code, logging the raw body at debug level. An empty or unreadable body, a JSON parse error and
 * network failures all go to the single-argument onError. The library-facing methods are final, so
 * subclasses implement only the abstract hooks.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class JsonCallback extends com.zhy.http.okhttp.callback.Callback<String> {

    private final static String TAG = "JsonCallback";

    @Override
    public final String parseNetworkResponse(Response response) {
        String res = null;
        try {
            res = response.body().string();
            // The whole body is logged, so large or sensitive responses appear in full in debug
            // logs.
            Log.d(TAG, "---Http response--" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public final void onResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            onError(new UnsupportedEncodingException("Error decoding string"));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            onSuccess(jsonObject);
        } catch (Exception e) {
            // Exceptions thrown inside a subclass's onSuccess are caught here too and reported as
            // errors.
            onError(e);
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }


    public abstract void onSuccess(JSONObject jsonObject);

    public abstract void onFailure(int code, String msg);

    public abstract void onError(Exception e);

}
