package com.syvolin.mirrorlesscamera.common;

public class CommonConstants {
    /**
     * Wrapped around text to underline it as a link in HTML-formatted strings.
     */
    public static final String HYPER_LINK_LEFT = "<u>";
    public static final String HYPER_LINK_RIGHT = "</u>";

    /**
     * | extra data constants
     */
    public static final String EXTRA_KEY_DATA_LIST = "dataList";
    public static final String EXTRA_KEY_SELECTED_LIST = "selectedList";
    public static final String EXTRA_KEY_SELECT_POSITION_LIST = "selectPositionList";
    public static final String EXTRA_KEY_CURRENT_ITEM = "currentItem";

    public static final String EXTRA_KEY_JUMP_TO_MAIN = "jump_to_main";
    public static final String EXTRA_KEY_JUMP_TO_CAM_MASTER = "jump_cam_master";// Camera master list
    public static final String EXTRA_KEY_JUMP_TO_CAMERA_STATUS = "jump_to_camera_status";
    public static final String EXTRA_KEY_JUMP_TO_HELP = "help_code";// Jump to help center
    public static final String EXTRA_KEY_DENIED_PMLIST = "DENIEDPMLIST";// Denied permissions list

    public static final String EXTRA_KEY_RETURN_FROM_FIRM_UPDATE = "return_from_firm_update";// Return from firmware update activity

    public static final String EXTRA_KEY_ALBUM_FILE = "albumFile";//Local album file

    /**
     * This key and RESPONSE_ML_LIST_PATH share the value "path" but are separate constants;
     * changing one does not change the other.
     */
    public static final String EXTRA_KEY_MASTER_LEARN_PATH = "path";// Master learn url path
    public static final String RESPONSE_ML_LIST_PATH = "path";
    public static final String RESPONSE_ML_DOWNLOAD_FILE_NAME = "downFileName";
    public static final String MASTER_LEARN_MAP_KEY_LOCKED = "isLock";// Master learn map key
    /**
     * The lock state is kept as the strings "true"/"false", not as a boolean, so compare it
     * against these constants.
     */
    public static final String MASTER_LEARN_MAP_VALUE_LOCKED = "true";// Master learn map value of locked
    public static final String MASTER_LEARN_MAP_VALUE_NOT_LOCKED = "false";// Master learn map value of not locked

    public static final String EXTRA_VALUE_DATA_FROM_LOCAL = "Local";// When jump to album means data from local

    /**
     * | response tags
     */
    public static final String RESPONSE_FAQ_TITLE = "title";
    public static final String RESPONSE_FAQ_ID = "id";

    public static final String RESPONSE_CAMEAR_STATUS_SURPLUS_PHOTO_COUNT = "SurplusPhotoCnts";// Surplus photo count
    public static final String RESPONSE_CAMEAR_STATUS_BATTERYLEVEL = "batteryLevel";

    /**
     * | locale constants
     */
    public final static String LOCALE_CN = "cn";
    public final static String LOCALE_EN = "en";

    /**
     * http header
     */
    public static final String HTTP_HEADER_KEY = "Connection";// http header key
    public static final String HTTP_HEADER_VALUE = "close";// http header value

    public static final String TEST_URL = "http://api.vendor.example/v2/app/config";//Test url
}
