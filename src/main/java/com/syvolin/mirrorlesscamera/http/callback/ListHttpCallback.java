/*
 * Reads the HTTP body as text and checks its JSON "code". On 200 or 20000 it converts each element
 * of the "data" array into T with Gson and hands the list to onListSuccess. Any other code goes to
 * onCodeError with the data's JSON text. Transport errors, empty bodies and any failure while
 * parsing, or inside onCodeError, end in onException.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syvolin.util.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 接口返回{"code": 200, ..., data:[{}]}等相似字段的返回，
 * 主要是data对应的字段是数组形式
 */

public abstract class ListHttpCallback<T> extends com.zhy.http.okhttp.callback.Callback {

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

        // Starting at -1 means a failure before the code is read can never pass the success check
        // after the try.
        int code = -1;
        List<T> objects = new ArrayList<>();
        try {
            Gson gson = new Gson();
            JSONObject json = new JSONObject(body);
            code = json.optInt("code");
            // Read before the code check. A missing or non-array data only fails on the success path.
            JsonElement data = new JsonParser().parse(body).getAsJsonObject().get("data");
            if (code == 200 || code == 20000) {
                JsonArray array = data.getAsJsonArray();
                // The direct subclass has to name a concrete type argument, as in an anonymous
                // ListHttpCallback<Item>. Otherwise this cast throws and the failure goes to
                // onException.
                ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
                Type[] params = type.getActualTypeArguments();

                for (int i = 0; i < array.size(); i++) {
                    JsonElement bean = array.get(i);
                    objects.add(gson.fromJson(bean, params[0]));
                }
            } else {
                // A missing data field reaches here as the text "null". For example, {"code":500}
                // calls onCodeError(500, "null").
                onCodeError(code, String.valueOf(data));
            }
        } catch (Exception e) {
            Logger.error("ObjectCallback", "Error decode response string:" + body);
            onException(e);
            return;
        }

        // An empty list is reported as null, so subclasses never receive an empty list. After an
        // exception, only onException fires.
        if (code == 200 || code == 20000) {
            if (objects.isEmpty()) {
                onListSuccess(null);
            } else {
                onListSuccess(objects);
            }
        }
    }


    @Override
    public final void onError(Call call, Exception e) {
        onException(e);
    }

    public abstract void onListSuccess(List<T> list);

    public abstract void onCodeError(int code, String body);

    public abstract void onException(Exception exception);


}
