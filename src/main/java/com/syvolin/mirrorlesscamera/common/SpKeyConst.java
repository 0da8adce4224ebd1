/*
 * Gathers the string keys used for shared preferences, covering the user, the bound camera,
 * settings, update-check times and the intro version. It also holds two int constants that are
 * values rather than keys, and the class contains nothing but constants.
 */
package com.syvolin.mirrorlesscamera.common;

/**
 * | preference key
 */
public final class SpKeyConst {

    /**
     * This key's value is lowercase, unlike every other key here, whose value repeats its own
     * constant name.
     */
    public static final String SETTING_DISPLAY_LANGUAGE = "display_language";

    /**
     * | Shared preference key constants
     */
    public static final String USER_ID = "USER_ID";

    public static final String USER_INFO = "USER_INFO";

    public static final String FIRST_BIND = "FIRST_BIND";

    public static final String CAMERA_NAME = "CAMERA_NAME";

    public static final String CAMERA_REF_ID = "CAMERA_REF_ID";

    public static final String CAMERA_MAC = "CAMERA_MAC";

    public static final String CAMERA_TOKEN = "CAMERA_TOKEN";

    public static final String CAMERA_PROTOCOL = "CAMERA_PROTOCOL";

    public static final String BIND_TIME = "BIND_TIME";

    public static final String BLE_LAST_SYNC_TIME = "BLE_LAST_SYNC_TIME";

    public static final String CAMERA_SSID = "CAMERA_SSID";

    public static final String CAMERA_WIFI_PWD = "CAMERA_WIFI_PWD";

    public static final String CAMERA_FIRMWARE = "CAMERA_FIRMWARE";

    public static final String SETTING_NETWORK = "SETTING_NETWORK";

    public static final String SETTING_RESOLUTION = "SETTING_RESOLUTION";

    public static final String SETTING_IS_INTERNATIONAL = "SETTING_IS_INTERNATIONAL";

    /**
     * Unlike the keys around them, these two are int values, and they must stay distinct from each
     * other.
     */
    public static final int SETTING_RESOLUTION_ORIGIN = 1;

    public static final int SETTING_RESOLUTION_MEDIUM = 2;

    public static final String SAVED_FIRMWARE_INFO = "SAVED_FIRMWARE_INFO";

    /**
     * These are separate keys, so the times stored under them never overwrite each other.
     */
    public static final String LAST_CHECK_TIME = "LAST_CHECK_TIME";

    public static final String FIRM_LAST_CHECK_TIME = "FIRM_LAST_CHECK_TIME";

    //default intro version
    public static final int INTRO_DEFAULT_VERSION = 0;

    //user intro version
    public static final String INTRO_VERSION = "INTRO_VERSION";
}
