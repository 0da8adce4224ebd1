/*
 * Holds app-wide static settings: one shared Gson instance, a locale that other code assigns, and
 * DCIM-relative folder paths for saved media.
 */
package com.syvolin.mirrorlesscamera.common;

import android.os.Environment;

import com.google.gson.Gson;

import java.util.Locale;

public class AppConfig {

    public static Gson gson = new Gson();

    public static Locale locale;

    public static final String cameraDir =  "/" + Environment.DIRECTORY_DCIM + "/MirrorlessCamera/";
    public static final String dcimDir = "/" + Environment.DIRECTORY_DCIM;
}
