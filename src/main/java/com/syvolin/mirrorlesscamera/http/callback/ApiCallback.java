/*
 * Reads the HTTP body as text, parses its JSON envelope and dispatches on "code". Codes 200 and
 * 20000 go to onSuccess with the raw "data" text, and any other code goes to onCodeError.
 * Transport errors, empty bodies, parse failures and exceptions thrown by onSuccess or onCodeError
 * all end in onException.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import android.text.TextUtils;

import com.syvolin.util.Logger;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 解析接口返回body中的code和data字段.
 * 回调，解析数据，处理异常
 */

public abstract class ApiCallback extends com.zhy.http.okhttp.callback.Callback {
    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    @Override
    public Object parseNetworkResponse(Response response) {
        return readBody(response);
    }

    /**
     * Returns null when reading fails. handleResponse turns that null into onException.
     */
    public final String readBody(Response response) {
        String body = null;
        try {
            body = response.body().string();
            Logger.debug("JsonCallback", "---Http response--" + body);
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

        int code = 0;
        String data = null;
        try {
            JSONObject json = new JSONObject(body);
            // A missing code reads as 0. For example, {"data":"x"} leads to onCodeError(0, "x").
            code = json.optInt("code");
            // data可能是JSONObject或者其它类型，在使用的地方再对此进行解析
            data = json.optString("data", null);
            if (code == 200 || code == 20000) {
                onSuccess(data);
            } else {
                onCodeError(code, data);
            }
        } catch (Exception e) {
            onException(e);
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onException(e);
    }

    public abstract void onSuccess(String data);

    public abstract void onCodeError(int code, String data);

    public abstract void onException(Exception exception);
}
