/*
 * Reads the body and the ETag header into a ResponseHolder, then parses the JSON "code" and "data"
 * fields. Gson turns "data" into T, which is taken from the subclass's generic argument. Code 200
 * or 20000 gives onSuccess with the ETag and the object, or null when "data" is missing or empty.
 * Other codes give onFailure with the data text. A subclass must directly name T, as in new
 * ObjectCallback<User>() {}. Otherwise the cast to ParameterizedType throws and the call ends in
 * onError.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class ObjectCallback<T> extends com.zhy.http.okhttp.callback.Callback<ResponseHolder> {

    @Override
    public final ResponseHolder parseNetworkResponse(Response response) {
        try {
            if (response != null) {
                ResponseHolder holder = new ResponseHolder();
                // This is null when the server sends no ETag header.
                holder.etag = response.headers().get("ETag");
                String bodyString = response.body().string();
                holder.body = bodyString;
                return holder;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached when response is null or the body cannot be read; onResponse reports
        // null as an error.
        return null;
    }

    @Override
    public final void onResponse(ResponseHolder holder) {
        if (holder == null) {
            onError(new UnsupportedEncodingException("Error response"));
            return;
        }
        int code = -1;
        String msg = null;
        T t = null;
        try {
            JSONObject json = new JSONObject(holder.body);
            // A missing code reads as 0, which falls to onFailure.
            code = json.optInt("code");
            // msg is null when "data" is absent or null; otherwise it holds the value as text.
            msg = json.isNull("data") ? null : json.optString("data", null);

            switch (code) {
                case 200:
                case 20000:
                    break;
                default:
                    onFailure(code, msg);
                    return;
            }
            if (!TextUtils.isEmpty(msg)) {
                // T is resolved from the subclass's generic type argument
                Type genType = getClass().getGenericSuperclass();
                Type[] params = ((ParameterizedType) genType).getActualTypeArguments();

                Gson gson = new Gson();
                // params[0] is T. For example, data {"id":1} with ObjectCallback<User> yields a
                // User whose id is 1.
                t = gson.fromJson(msg, params[0]);
            }
        } catch (Exception e) {
            onError(e);
        }
        // This also runs after onError. A JSON parse failure leaves code at -1, so no branch
        // fires. A Gson failure leaves t null, so only onError was reported.
        if (code == 200 || code == 20000) {
            if (TextUtils.isEmpty(msg)) {
                onSuccess(code, holder.etag, null);
            } else {
                if (t != null) {
                    onSuccess(code, holder.etag, t);
                }
            }
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }


    public abstract void onSuccess(int code, String etag, T t);

    public abstract void onFailure(int code, String msg);

    public abstract void onError(Exception e);


}
