/*
 * Adds progress counts and a completion flag to the result callback.
 */
package com.priberex.common.http;

public interface YiHttpProgressListener<T> extends YiHttpListener<T> {
    public void onProgress(long progress, long total, boolean done);
}
