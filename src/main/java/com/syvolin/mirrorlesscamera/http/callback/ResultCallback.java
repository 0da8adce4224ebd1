/*
 * Reads the HTTP body as text and checks its JSON "code". On 200 or 20000 it maps the "data" value
 * into T with Gson and passes it to onSuccess, or passes null when data is absent or empty. Other
 * codes go to onCodeError with the data text. Transport errors, empty bodies and failures while
 * parsing, or inside onCodeError, end in onException.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvolin.util.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 接口返回格式：{"code": 200, ... , "data": {}/[]/其它类型, ...}
 * 如果无data字段，onSuccess返回null
 */

public abstract class ResultCallback<T> extends com.zhy.http.okhttp.callback.Callback {

    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    @Override
    public Object parseNetworkResponse(Response response) {
        return readBody(response);
    }

    public final String readBody(Response response) {
        String body = null;
        try {
            body = response.body().string();
            Logger.debug("ObjectCallback", "---Http response--" + body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    public final void handleResponse(String body) {
        if (TextUtils.isEmpty(body)) {
            onException(new UnsupportedEncodingException("Error decoding string"));
            return;
        }

        int code = -1;
        String data = null;
        T object = null;
        try {
            JSONObject json = new JSONObject(body);
            code = json.optInt("code");
            // isNull is true both for a missing key and for an explicit JSON null. Both cases
            // leave data as null, so a success code yields onSuccess(null).
            data = json.isNull("data") ? null : json.optString("data", null);
            if (code == 200 || code == 20000) {
                if( !TextUtils.isEmpty(data) ) {
                    ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
                    Type[] params = type.getActualTypeArguments();
                    Gson gson = new Gson();
                    object = gson.fromJson(data, params[0]);
                }
            } else {
                onCodeError(code, data);
            }
        } catch (Exception e) {
            Logger.error("ObjectCallback", "Error decode response string:" + body);
            onException(e);
        }

        // For example, {"code":20000,"data":{"id":1}} maps that object into T and calls onSuccess.
        // {"code":200} calls onSuccess(null). If Gson throws, object stays null, so only
        // onException fires.
        if (code == 200 || code == 20000) {
            if( TextUtils.isEmpty(data) ) {
                onSuccess(null);
            } else if( object != null ) {
                onSuccess(object);
            }
        }
    }


    @Override
    public final void onError(Call call, Exception e) {
        onException(e);
    }

    public abstract void onSuccess(T object);

    public abstract void onCodeError(int code, String body);

    public abstract void onException(Exception exception);
}
