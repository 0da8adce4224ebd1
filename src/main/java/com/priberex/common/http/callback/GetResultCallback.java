/*
 * Turns a JSON response body into one of three outcomes, decided by its integer "code" field. The
 * body is read as a string and parsed into a JSONObject. Code 200 or 20000 goes to onSuccess with
 * the whole object. Any other code goes to onFailure with the JSON text, including a missing code,
 * which reads as 0. Empty bodies, parse errors and network errors all reach the single-argument
 * onError. The library methods are final, so subclasses implement only the three abstract hooks.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class GetResultCallback extends com.zhy.http.okhttp.callback.Callback<String> {

    private final static String TAG = "GetResultCallback";

    @Override
    public final String parseNetworkResponse(Response response) {
        String res = null;
        try {
            // If reading fails, null is returned, and onResponse then reports it as a decoding
            // error.
            res = response.body().string();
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
            // optInt yields 0 when "code" is absent or not numeric, which routes to onFailure.
            int code = jsonObject.optInt("code");
            switch (code) {
                case 200:
                case 20000:
                    onSuccess(jsonObject);
                    break;
                default:
                    onFailure(code, jsonObject.toString());
                    break;
            }
        } catch (Exception e) {
            // Exceptions thrown by a subclass's onSuccess or onFailure are also caught here and
            // delivered to onError.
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
