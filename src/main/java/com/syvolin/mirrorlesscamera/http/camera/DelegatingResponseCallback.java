/*
 * Wraps another Callback and forwards every hook to it when it is non-null, and also signals a
 * CompletionListener whenever a request ends with either a response or an error. The delegate and
 * the listener may each be null, and every call checks each one separately.
 */
package com.syvolin.mirrorlesscamera.http.camera;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DelegatingResponseCallback extends Callback {
    private final Callback delegate;
    private final CompletionListener completionListener;

    public DelegatingResponseCallback(Callback callback, CompletionListener listener) {
        delegate = callback;
        completionListener = listener;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        if (delegate != null) {
            return delegate.parseNetworkResponse(response);
        }
        // With no delegate there is no parser, so the parsed result is null.
        return null;
    }

    @Override
    public void onError(Call call, Exception e) {
        // The listener fires before the delegate, so completion is reported even if the delegate's
        // onError throws.
        if (completionListener != null) {
            completionListener.onComplete();
        }
        if (delegate != null) {
            delegate.onError(call, e);
        }
    }

    @Override
    public void onResponse(Object response) {
        if (completionListener != null) {
            completionListener.onComplete();
        }
        if (delegate != null) {
            delegate.onResponse(response);
        }
    }

    @Override
    public void onBefore(Request request) {
        if (delegate != null) {
            delegate.onBefore(request);
        }
    }

    @Override
    public void onAfter() {
        if (delegate != null) {
            delegate.onAfter();
        }
    }

    @Override
    public void inProgress(float progress) {
        if (delegate != null) {
            delegate.inProgress(progress);
        }
    }

    @Override
    public boolean validateReponse(Response response) {
        if (delegate != null) {
            return delegate.validateReponse(response);
        }
        // With no delegate, validation falls back to the base Callback's own check.
        return super.validateReponse(response);
    }

    /**
     * Called on both onError and onResponse, with no argument saying which one occurred.
     */
    public interface CompletionListener {
        void onComplete();
    }
}
