/*
 * Reads an HTTP response body as text and checks its code field. On code 200 or 20000 it
 * deserializes the whole JSON body with Gson into the subclass's type argument T and calls
 * onSuccess. Any other code goes to onFailure, and an empty body or a parse error goes to onError.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvolin.util.Logger;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 转换FAQ服务器返回Json为指定对象
 */

public abstract class FaqObjectCallback<T> extends Callback<String> {

    private static final String TAG = "ObjectCallback";

    public abstract void onSuccess(T response);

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
        // A failed read returns null, which onResponse treats like an empty body.
        return string;
    }

    @Override
    public final void onResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            onError(new UnsupportedEncodingException("Error decoding string"));
            return;
        }
        int code = -1;
        T result = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            code = responseJson.optInt("code");
            if (code == 200 || code == 20000) {
                // T is read from the generic superclass, so the callback must be a direct subclass
                // with a concrete type, such as new FaqObjectCallback<Foo>(){}; otherwise the cast
                // throws and the exception goes to onError.
                Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                result = new Gson().fromJson(response, type);
            } else {
                // The raw body, not a message field, is passed as errMsg; a body with no code
                // field reads as 0 and also ends up here.
                onFailure(code, response);
            }
        } catch (Exception e) {
            onError(e);
            return;
        }
        // onSuccess runs outside the try, so an exception it throws propagates instead of reaching
        // onError.
        if (code == 200 || code == 20000) {
            onSuccess(result);
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }

}
