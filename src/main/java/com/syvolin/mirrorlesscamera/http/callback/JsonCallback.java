/*
 * Reads an HTTP response body as text and routes on its code field: 200 or 20000 sends the data
 * field to onSuccess, any other code sends the data field to onFailure, and an empty body or
 * invalid JSON goes to onError.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import android.text.TextUtils;

import com.syvolin.util.Logger;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class JsonCallback extends Callback<String> {

    private static final String TAG = "JsonCallback";

    public abstract void onSuccess(String string);

    public abstract void onFailure(int code, String errMsg);

    public abstract void onError(Exception e);

    @Override
    public final String parseNetworkResponse(Response response) {
        String string = null;
        try {
            string = response.body().string();
            Logger.debug(TAG, "---Http response--" + string);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    @Override
    public final void onResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            onError(new UnsupportedEncodingException("Error decoding string"));
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(response);
            int code = responseJson.optInt("code");
            // A missing data field gives null, and a nested object or array arrives as its JSON
            // text; for example {"code":20000,"data":{"a":1}} calls onSuccess with {"a":1}, and
            // {"code":500} calls onFailure(500, null).
            String data = responseJson.optString("data", null);
            if (code == 200 || code == 20000) {
                onSuccess(data);
            } else {
                onFailure(code, data);
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }

}
