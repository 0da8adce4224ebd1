/*
 * Lists the string keys under which the app stores and reads back account data, cached content,
 * settings and one-time guide flags. Stored data is found by the exact string, so renaming a
 * constant is harmless but editing its value loses whatever was saved under the old text. Values
 * mix lower-case, camelCase and upper-case styles and must be kept exactly as written.
 */
package com.priberex.common.constants;

public class PrefKeyConstants {
    /* acountID:用户id gender:用户性别 */
    public static final String ACCOUNT_ID = "accountId";
    public static final String GENDER = "gender";
    public static final String NATION = "nation";
    public static final String ACCOUNT_TOKEN = "accountToken";
    public static final String COMMENT_COUNT = "commentcount";
    public static final String NOTIFY_COUNT = "notifycount";
    public static final String ACCOUNT_SERVER_ID = "accountServerId";
    public static final String ACCOUNT_ICON = "accountIcon";
    /**
     * These two values end in a file-style suffix, unlike the plain keys around them, and whatever
     * reads them matches the full text, suffix included.
     */
    public static final String DISCOVERBODY = "discoverbody.json";
    public static final String DISCOVERHEAD = "discoverhead.hson";
    public static final String NOTIFI_CACHE = "notifiCache";
    public static final String RECOMMENDJSON = "recommend.json";
    public static final String NEWUSER = "newUser";
    public static final String LIKE_COUNT = "likecount";
    /**
     * The constant name and the stored key differ: NICK_NAME is saved under "name".
     */
    public static final String NICK_NAME = "name";
    public static final String FIRST_CONNECT = "first_connect";
    public static final String VIDEO_STICKER_ITEMS = "video_sticker_items";
    public static final String VIDEO_STICKER_CLASSIFY = "video_sticker_classify";
    public static final String PIC_STICKER_ITEMS = "pic_sticker_items";
    public static final String PIC_STICKER_CLASSIFY = "pic_sticker_classify";
    public static final String VERIFY_STATUS = "verifystatus";
    /**
     * Keeps its mixed case; string keys compare case-sensitively, so "isV" and "isv" would be
     * separate entries.
     */
    public static final String ISV = "isV";
    public static final String STICKER_CACHE = "sticker_cache";
    public static final String STICKER_CACHE_LIST = "sticker_cache_list";
    public static final String STICKER_CACHE_TOTAL = "sticker_cache_total";
    public static final String APP_CONFIG = "app_config";
    public static final String VIDEO_MUSIC_ITEMS = "video_music_items";
    public static final String VIDEO_MUSIC_CLASSIFY = "video_music_classify";
    /**
     * This key and the two guide keys after it use upper-case values, unlike most keys here; both
     * styles coexist, so do not normalise case when migrating stored data.
     */
    public static final String VE_DOWNLOAD_MUSIC_LIST = "VE_DOWNLOAD_MUSIC_LIST";
    public static final String OPERATION = "operation";
    public static final String VIDEO_EDIT_GUIDE_SHOW = "VIDEO_EDIT_GUIDE_SHOW";
    public static final String VIDEO_EDIT_BUTTON_GUIDE_SHOW = "VIDEO_EDIT_BUTTON_GUIDE_SHOW";

    /**
     * Each guide step and tip has its own distinct key, so each one is tracked independently of
     * the others.
     */
    public static final String APP_FIRST_LOADER_GUIDE = "app_first_loader_guide";
    public static final String APP_FUNCTION_GUIDE_STEP_1_2 = "app_function_guide_step_1_2";
    public static final String APP_FUNCTION_GUIDE_STEP_3 = "app_function_guide_step_3";
    public static final String ALREADY_TIPS_ENTER_ALBUM = "already_tips_enter_album";
    public static final String ALREADY_TIPS_SWITCH_MODEL = "already_tips_switch_model";
    public static final String ALREADY_TIPS_START_PIV = "already_tips_start_piv";
    public static final String ALREADY_INIT_TIME = "already_init_time";
    public static final String SMUGGLE_STATISTIC = "smuggle_statistic";
    public static final String SHARE_TEXT_COMMUNITY = "share_text_community";
    public static final String SHARE_TEXT_LOCAL = "share_text_local";

    public static final String APP_LAUNCH_VIDEO = "APP_LAUNCH_VIDEO";
    public static final String SWITCH_LANGUAGE_ENGLISH = "SWITCH_LANGUAGE_ENGLISH";
    public static final String HISTORY_TAGS = "history_tags";
    public static final String HOT_TAGS = "hot_tags";
    public static final String ALREADY_REMIND_UPGRADE = "already_remind_upgrade";// 已提示升级
    public static final String SHOW_SCROLL_TIP = "SHOW_SCROLL_TIP";
    // 备份视频或照片的文件路径
    public static final String VIDEO_PHOTO_PATH = "video_photo_path";

}
