package com.pd.module;

import android.os.Environment;

import com.syvolin.mirrorlesscamera.common.ConstantValue;

/**
 * Folders on external storage. Each ends with a separator, so a file name can be appended.
 */
public class Constant {

    /** The app's album folder: edited pictures are saved beside the camera's. */
    public static final String MEDIA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + ConstantValue.MEDIA_PATH;

    /** The app's own folder. */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/MirrorlessCamera/";

    /** Crash logs, inside APP_DIR. */
    public static final String LOG_DIR = APP_DIR + "log/";
}
