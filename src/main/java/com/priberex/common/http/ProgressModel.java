/*
 * A serializable progress snapshot holding the current size, the total size and a done flag, all
 * set by the constructor.
 */
package com.priberex.common.http;

import java.io.Serializable;

public class ProgressModel implements Serializable {
    public long curSize;
    public long allSize;
    public boolean done;

    public ProgressModel(long curSize, long allSize, boolean done) {
        this.curSize = curSize;
        this.allSize = allSize;
        this.done = done;
    }
}
