// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback.Callback, 2.x before 2.6: no request id).
// parseNetworkResponse runs on OkHttp's thread; the other methods on the main thread.
package com.zhy.http.okhttp.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /** Upload progress, 0 to 1. */
    public void inProgress(float progress) {
    }

    /** Whether the response should be parsed; otherwise onError gets the status. */
    public boolean validateReponse(Response response) {
        return response.isSuccessful();
    }

    public abstract T parseNetworkResponse(Response response) throws IOException;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
