package com.syvolin.mirrorlesscamera.common;

import android.os.Environment;

import com.google.gson.Gson;

/***
 * | static constants
 */
public interface ConstantValue {

    // | data variables
    public static final Gson mGson = new Gson(); // google gson

    //Xiaomi Third-party Login
    public static final Long XIAOMI_APPID = 0L;
    public static final String XIAOMI_CALLBACK_URL = "http://www.vendor.example";
    public static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    //WIFI SSID&PWD may use when emulation
    public static final String EMULATOR_WIFI_SSID = "YiMCDev";
    public static final String EMULATOR_WIFI_PWD = "YOUR_EMULATOR_WIFI_PASSWORD";

    // feedback log prefix
    public static final String FEEDBACK_LOG_PREFIX = "MLC";

    // Feedback serial no. when not connect camera
    public static final String FEEDBACK_LOG_SERIAL_NUM = "mirrorless";

    /**
     * Starts and ends with "/", so it can be appended to a storage root and have a file name
     * appended after it.
     */
    public static final String MEDIA_PATH = "/" + Environment.DIRECTORY_DCIM + "/MirrorlessCamera/";// Images storage path
    /**
     * |  param - save as
     */

    public static final String SPLASH_PATH = "splash_image";

    // ruled app file name
    public static final String APP_FILENAME = "MirrorlessCamera.apk";// App file name

    //ruled firmware file name
    public static final String FIRMWARE_FILENAME = "firmware.bin";// Firmware file name

    //App update config
    public static final String SP_LAST_CHECK_UPDATE_TIME = "SP_LAST_CHECK_UPDATE_TIME";

    /**
     * | request actions
     */
    public static final int REQUEST_TURNON_BLUETOOH = 101;

    public static final int REQUEST_TURNON_WIFI = 102;

    /**
     * | error handle
     */
    public static final int SERVER_ERROR = -10003; //Server side error
    /**
     * These must match the codes the server returns in its responses; they are not local choices.
     */
    public static final int SERVER_PARAM_NOT_EXIST = 20401; //params are not exist on your request
    public static final int SERVER_RECORD_NOT_EXIST = 20200; //Record do not found in database

    //Error code defined by Camera device

    // General error
    public static final int CAMERA_GENERAL_ERROR = 1000;

    // Can no select photo
    public static final int CAMERA_SELECT_PIC_ERROR = 1500;

    // Fail to delete file
    public static final int CAMERA_ERASE_PIC_ERROR = 1501;

    // Fail to get file list
    public static final int CAMERA_GET_FILELIST_ERROR = 1502;

    // Fail to get battery
    public static final int CAMERA_GET_BATTERY_ERROR = 1503;

    // Battery low to do current operation
    public static final int CAMERA_BATTERY_LOW = 1504;

    // Fail to get number of file
    public static final int CAMERA_GET_FILE_NUM_ERROR = 1505;

    /**
     * Codes from 1500 upward are per-operation camera errors and 1000 is the general one; they
     * must match what the device sends.
     */
    public static final int CAMERA_NO_MORE_PIC = 1506;

    public static final int CAMERA_NO_SUCH_TYPE = 1507;

    //Fail to save file
    public static final int CAMERA_SAVE_FILE_ERROR = 1508;

    //Same file which is uploading
    public static final int CAMERA_SAME_FIRMWARE_FILE_ERROR = 1509;

    //Sdcard is out of space
    public static final int CAMERA_SPACE_OUT = 1510;

    public static final int CAMERA_TEMPLATE_DUPLICATION = 1511;

    // Specious topic category code in help center
    //Common question
    public static final String FAQ_COMMON_QUESTIONS = "52";

    //Basic settings
    public static final String FAQ_BASIC_SETTINGS = "53";

    //Operation of Camera
    public static final String FAQ_CAMERA_OPERATIONS = "54";

    //About SDCard
    public static final String FAQ_SDCARD = "55";

    //APP usage
    public static final String FAQ_APP_USAGE = "60";

    //Connect to camera
    public static final String FAQ_CAMERA_CONNECTION = "59";

    //Firmware Update
    public static final String FAQ_FIRMWARE_UPDATE = "5";

    //Services and Others
    public static final String FAQ_SERVICES_AND_OTHERS = "67";

    //Charging and Devices
    public static final String FAQ_CHARGING_AND_DEVICES = "63";

    //URL Selection Postfix
    public static final String FAQ_SELECTIONS_POSTFIX = "/?pid=4";

    //URL Separator
    public static final String URL_SEPARATOR = "/?data=";

    /**
     * Interface fields are implicitly public static final, so these are constants too. Together
     * with REQUEST_TURNON_* they take up 100–106, and each must stay distinct so that results can
     * be told apart.
     */
    int REQUEST_ACCESS_COARSE_LOCATION = 100;

    int REQUEST_PERMISSION_PROVIDER = 103;

    int REQUEST_PERMISSION_STORAGE = 104;

    int REQUEST_PERMISSION_PHONE_STATE = 105;

    int REQUEST_PERMISSION      = 106;
}
