/*
 * Reads the HTTP body as text and checks its JSON "code". On 200 or 20000, Gson maps the whole
 * body, not just a data field, into T, which is passed to onSuccess. Other codes pass the full
 * body to onCodeError. Transport errors, empty bodies and failures while parsing, or inside
 * onCodeError, end in onException.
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

public abstract class ObjectCallback<T> extends com.zhy.http.okhttp.callback.Callback {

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
        T object = null;
        try {
            JSONObject json = new JSONObject(body);
            code = json.optInt("code");
            if (code == 200 || code == 20000) {
                // T comes from the direct subclass's declared type argument. A raw subclass makes
                // this cast throw, which goes to onException.
                ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
                Type[] params = type.getActualTypeArguments();
                Gson gson = new Gson();
                object = gson.fromJson(body, params[0]);
            } else {
                // Any exception thrown inside onCodeError is caught below and passed to
                // onException.
                onCodeError(code, body);
            }
        } catch (Exception e) {
            onException(e);
            return;
        }

        // Runs outside the try, so exceptions from onSuccess propagate. If parsing threw on a
        // success code, only onException fires.
        if (code == 200 || code == 20000) {
            onSuccess(object);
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
