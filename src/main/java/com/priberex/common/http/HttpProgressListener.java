/*
 * Reports bytes read so far against total length, with a completion flag.
 */
package com.priberex.common.http;

public interface HttpProgressListener {
    void update(long bytesRead, long contentLength, boolean done) ;
}
