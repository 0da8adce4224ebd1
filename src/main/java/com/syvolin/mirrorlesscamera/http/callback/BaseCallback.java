/*
 * Subclasses handle failures through onError(Exception), because the final override that takes a
 * Call passes only the exception on and drops the Call.
 */
package com.syvolin.mirrorlesscamera.http.callback;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;

public abstract class BaseCallback<T> extends Callback<T> {

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }

    public abstract void onError(Exception e);


}
