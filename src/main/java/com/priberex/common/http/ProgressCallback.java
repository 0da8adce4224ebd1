/*
 * Provides no-op download hooks; subclasses override only the events they need.
 */
package com.priberex.common.http;

public class ProgressCallback {

    public void onProgress(float progress, long total) {

    }

    public void onError(Exception e) {

    }

    public void onSuccess() {

    }
}
