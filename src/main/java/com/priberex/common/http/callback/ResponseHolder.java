package com.priberex.common.http.callback;

/**
 * What ObjectCallback keeps from a response: the ETag header value and the body text.
 */
public class ResponseHolder {
    public String etag;
    public String body;
}
