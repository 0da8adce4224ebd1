// Stand-in for Xiaomi's com.xiaomi.channel.commonutils.storage.StorageUtils (vendor jar, not served):
// whether external storage is mounted and writable.
package com.xiaomi.channel.commonutils.storage;

import android.os.Environment;

public class StorageUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
