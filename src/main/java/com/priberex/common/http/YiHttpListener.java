/*
 * Receives either a result of type T or an error message.
 */
package com.priberex.common.http;

public interface YiHttpListener<T> {
    public void onSuccess(T obj);
    public void onFail(String error);
}
