// Stand-in for Xiaomi push's com.xiaomi.push.log.LogCollector (vendor jar, not served): the push SDK's
// own log cache does not exist here, so there is nothing to collect and collect returns null.
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.util.Date;

class LogCollector {
    private int maxSize;

    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    File collect(Context context, Date startDate, Date endDate, File folder) {
        return null;
    }
}
