/*
 * Holds string constants grouped under comment headings such as Home, Camera, Login and Share.
 * Other code refers to them by name instead of repeating literals. Every member is a public static
 * final String set from a literal, so each is a compile-time constant that Java copies into any
 * class using it, and changing a value here needs those classes rebuilt. Several names share one
 * value, for example ALBUM and CLICK_ALBUM, and because equal literals are interned they are the
 * same String object. There are no methods and no mutable state, so no call order applies.
 */
package com.pd.util;

/**
 * Declares no constructor, so Java supplies the default public one, though an instance carries no
 * state of its own.
 */
public class DataReportField {
	// Global
	public static final String GLOBAL = "global";
	/**
	 * Its value is just "language", with no "global" prefix, so the name does not predict the
	 * literal; look up the exact string when matching.
	 */
	public static final String GLOBAL_LANGUAGE = "language";

	// Home
	public static final String MOMENTS = "moments";
	/**
	 * The MOMENTS_ names hold values that start with "moments_" in lower snake case, like MOMENTS
	 * itself; String.equals is case-sensitive, so keep that exact form when adding one.
	 */
	public static final String MOMENTS_ENTER_FROM_SPARK = "moments_enter_from_spark";
	public static final String MOMENTS_ENTER_FROM_LIST = "moments_enter_from_list";
	public static final String MOMENTS_PUZZLE = "moments_puzzle";
	public static final String MOMENTS_FILTER = "moments_filter";
	public static final String MOMENTS_SAVE = "moments_save";
	public static final String MOMENTS_SHARE = "moments_share";
	public static final String MOMENTS_SHOW = "moments_show";
	public static final String MOMENTS_RELOAD = "moments_reload";

	// Activity
	public static final String SQUARE = "square";
	/**
	 * Values in this pair do not follow their names: SQUARE_VIDEO_ID holds "play_square_video" and
	 * SQUARE_CATEGORY_TYPE holds "enter_category", which has no "square" in it.
	 */
	public static final String SQUARE_VIDEO_ID = "play_square_video";
	public static final String SQUARE_CATEGORY_TYPE = "enter_category";

	// Community
	public static final String DISCOVER_ITEM_CLICK = "discover_item_click";
	/**
	 * The DISCOVER_ and POPUPLAR_ groups use parallel item-click, load-more and refresh values, so
	 * the same action on either list is told apart only by the prefix.
	 */
	public static final String DISCOVER_LOAD_MORE = "discover_load_more";
	public static final String DISCOVER_REFRESH = "discover_refresh";
	/**
	 * DISCOVER_TIME, RECOMMEND_TIME and DETAILS_TIME all start with "time_pull_"; RECOMMEND_TIME's
	 * value ends in "popullar", not in a word from its own name.
	 */
	public static final String DISCOVER_TIME = "time_pull_discover";
	public static final String HOT_TAG_CLICK = "hot_tag_click";
	public static final String HOT_USER_CLICK = "hot_user_click";
	public static final String POPUPLAR_ITEM_CLICK = "popuplar_item_click";
	public static final String POPUPLAR_LOAD_MORE = "popuplar_load_more";
	public static final String POPUPLAR_REFRESH = "popuplar_refresh";
	public static final String RECOMMEND_TIME = "time_pull_popullar";
	public static final String COMMUNITY_LIKE = "community_like";

	// Details

	public static final String DETAILS_FOLLOW = "Follow_Click";
	/**
	 * The Details values use Title_Case with underscores, unlike the lower snake case of the
	 * Community group, and DETAILS_COMMENT is the single word "Comment".
	 */
	public static final String DETAILS_COMMENT = "Comment";
	public static final String DETAILS_FULLPIC = "Watch_Full_Pic";
	/**
	 * DETAILS_TIME keeps the lowercase "time_pull_" pattern of the other timing values rather than
	 * the Title_Case of its neighbours.
	 */
	public static final String DETAILS_TIME = "time_pull_detail";

	// Personal Profile
	public static final String PROFILE_ITEM_CLICK = "discover_item_click";

	// Login
	public static final String LOGIN_SUCCEEDED = "login_succeeded";

	// Camera
	public static final String CAMERA_CONTROL = "Controller";
	/**
	 * CAMERA_CONTROL's value "Controller" has no "camera" in it, while the mode-switch name and
	 * value match word for word.
	 */
	public static final String CAMERA_OPERATION_MODE_SWITCH = "Camera_Operation_Mode_Switch";

	/**
	 * These hold "Picture" and "Video", the same literals as PICTURE and VIDEO in the Splash
	 * section, so the interned Strings are identical and == between them is true.
	 */
	public static final String CAMERA_MODE_SWITCH_PICTURE = "Picture";
	public static final String CAMERA_MODE_SWITCH_VIDEO = "Video";

	/**
	 * The picture and video mode sets share values: both _NORMAL constants hold "Normal" and both
	 * _TIMELAPSE constants hold "Timelapse", so the value alone does not tell which set it came
	 * from.
	 */
	public static final String CAMERA_MODE_SELECT_PICTURE_NORMAL = "Normal";
	public static final String CAMERA_MODE_SELECT_PICTURE_TIMELAPSE = "Timelapse";
	public static final String CAMERA_MODE_SELECT_PICTURE_BURST = "Burst";
	public static final String CAMERA_MODE_SELECT_PICTURE_TIMER = "Timer";
	public static final String CAMERA_MODE_SELECT_VIDEO_NORMAL = "Normal";
	public static final String CAMERA_MODE_SELECT_VIDEO_LOOP = "Loop";
	public static final String CAMERA_MODE_SELECT_VIDEO_TIMELAPSE = "Timelapse";
	public static final String CAMERA_MODE_SELECT_VIDEO_SLOW = "Slow";
	/**
	 * CAMERA_MODE_SELECT_VIDEO_PHOTO holds "Photo", which differs from the "Picture" wording used
	 * by the picture set.
	 */
	public static final String CAMERA_MODE_SELECT_VIDEO_PHOTO = "Photo";

	/**
	 * These two mirror the PICTURE and VIDEO split of the mode constants above, with Title_Case
	 * values equal to their names.
	 */
	public static final String CAMERA_MODE_SELECT_PICTURE = "Camera_Mode_Select_Picture";
	public static final String CAMERA_MODE_SELECT_VIDEO = "Camera_Mode_Select_Video";

	/**
	 * From CAMERA_OPERATION through CAMERA_OPERATION_VIDEO_TIME_ELAPSE each value is the lowercase
	 * form of its name, e.g. CAMERA_OPERATION_PHOTO_BURST holds "camera_operation_photo_burst";
	 * CAMERA_OPERATION_MODE_SWITCH above does not follow this.
	 */
	public static final String CAMERA_OPERATION = "camera_operation";
	public static final String CAMERA_OPERATION_START = "camera_operation_start";
	public static final String CAMERA_OPERATION_PHOTO = "camera_operation_photo";
	public static final String CAMERA_OPERATION_SLOW_RECORD = "camera_operation_slow_record";
	public static final String CAMERA_OPERATION_PHOTO_BURST = "camera_operation_photo_burst";
	public static final String CAMERA_OPERATION_PHOTO_TIMER = "camera_operation_photo_timer";
	/**
	 * The time-elapse entries spell it as two words, "time_elapse", unlike the "Timelapse" and
	 * "timelapse" used elsewhere, so a search for one spelling misses the other.
	 */
	public static final String CAMERA_OPERATION_PHOTO_TIME_ELAPSE = "camera_operation_photo_time_elapse";
	public static final String CAMERA_OPERATION_LOOP_RECORD = "camera_operation_loop_record";
	public static final String CAMERA_OPERATION_VIDEO = "camera_operation_video";
	public static final String CAMERA_OPERATION_VIDEO_PHOTO = "camera_operation_video_photo";
	public static final String CAMERA_OPERATION_VIDEO_TIME_ELAPSE = "camera_operation_video_time_elapse";
	/**
	 * Each CAMERA_QUICK_SETTING_ name holds its own name in Title_Case, e.g.
	 * CAMERA_QUICK_SETTING_VIDEO_LOOP is "Camera_Quick_Setting_Video_Loop".
	 */
	public static final String CAMERA_QUICK_SETTING_VIDEO_NORMAL = "Camera_Quick_Setting_Video_Normal";
	public static final String CAMERA_QUICK_SETTING_VIDEO_LOOP = "Camera_Quick_Setting_Video_Loop";
	/**
	 * The video timelapse setting has two entries, ending in _Len and _Int, where the picture
	 * timelapse setting has a single one.
	 */
	public static final String CAMERA_QUICK_SETTING_VIDEO_TIMELAPSE_LEN = "Camera_Quick_Setting_Video_Timelapse_Len";
	public static final String CAMERA_QUICK_SETTING_VIDEO_TIMELAPSE_INT = "Camera_Quick_Setting_Video_Timelapse_Int";
	public static final String CAMERA_QUICK_SETTING_VIDEO_SLOW = "Camera_Quick_Setting_Video_Slow";
	public static final String CAMERA_QUICK_SETTING_VIDEO_PHOTO = "Camera_Quick_Setting_Video_Photo";
	public static final String CAMERA_QUICK_SETTING_PICTURE_NORMAL = "Camera_Quick_Setting_Picture_Normal";
	public static final String CAMERA_QUICK_SETTING_PICTURE_BURST = "Camera_Quick_Setting_Picture_Burst";
	public static final String CAMERA_QUICK_SETTING_PICTURE_TIMELAPSE = "Camera_Quick_Setting_Picture_Timelapse";
	public static final String CAMERA_QUICK_SETTING_PICTURE_TIMER = "Camera_Quick_Setting_Picture_Timer";

	/**
	 * This landscape pair uses Title_Case, while the separate landscape section further down uses
	 * lowercase values, so "Camera_Landscape" never equals "landscape".
	 */
	public static final String CAMERA_LANDSCAPE = "Camera_Landscape";
	public static final String CAMERA_LANDSCAPE_SETTING = "Camera_Landscape_Setting";

	/**
	 * The Camera_Album_ values share their Click, Del and Choose suffixes with the Local_Album_
	 * values below and differ only in prefix; only this group has Enter and Download.
	 */
	public static final String CAMERA_ALBUM_ENTER = "Camera_Album_Enter";
	public static final String CAMERA_ALBUM_CLICK = "Camera_Album_Click";
	public static final String CAMERA_ALBUM_DEL = "Camera_Album_Del";
	public static final String CAMERA_ALBUM_CHOOSE = "Camera_Album_Choose";
	public static final String CAMERA_ALBUM_DOWNLOAD = "Camera_Album_Download";
	/**
	 * From CAMERA_MEDIA_COUNT through VIDEO_PHOTO_COUNT every value is the lowercase form of its
	 * name, each ending in "_count".
	 */
	public static final String CAMERA_MEDIA_COUNT = "camera_media_count";
	public static final String CAMERA_PIC_COUNT = "camera_pic_count";
	public static final String CAMERA_VIDEO_COUNT = "camera_video_count";
	public static final String NORMAL_PIC_COUNT = "normal_pic_count";
	public static final String NORMAL_VIDEO_COUNT = "normal_video_count";
	public static final String LOOP_RECORD_COUNT = "loop_record_count";
	public static final String BURST_PIC_COUNT = "burst_pic_count";
	public static final String TIMELAPSE_PIC_COUNT = "timelapse_pic_count";
	public static final String TIMELAPSE_VIDEO_COUNT = "timelapse_video_count";
	public static final String VIDEO_PHOTO_COUNT = "video_photo_count";

	/**
	 * CAMERA_SETTINGS has a plural lowercase value, while the CAMERA_SETTING_ names that follow
	 * use singular Title_Case values.
	 */
	public static final String CAMERA_SETTINGS = "camera_settings";
	public static final String CAMERA_SETTING_ALL_SETTING = "Camera_Setting_All_Setting";
	public static final String CAMERA_SETTING_SINGLE_SETTING = "Camera_Setting_Single_Setting";

	/**
	 * Holds "Setting_Click", which does not repeat its name; it sits beside
	 * CAMERA_SETTING_ALL_SETTING as the split-line options sit beside CAMERA_SETTING_SPLIT_LINE.
	 */
	public static final String CAMERA_SETTING_ALL_SETTING_VALUE = "Setting_Click";
	public static final String CAMERA_SETTING_SPLIT_LINE = "Camera_Setting_Split_Line";
	/**
	 * None, Nine and Sixteen are plain words held by no other constant in the class, so each value
	 * is unique here.
	 */
	public static final String CAMERA_SETTING_SPLIT_LINE_NONE = "None";

	public static final String CAMERA_SETTING_SPLIT_LINE_NINE = "Nine";
	public static final String CAMERA_SETTING_SPLIT_LINE_SIXTEEN = "Sixteen";

	/**
	 * These three keep their names' words as Title_Case values.
	 */
	public static final String CAMERA_SHORT = "Camera_Short";
	public static final String CAMERA_SHORT_CLICK = "Camera_Short_Click";
	public static final String CAMERA_LONG = "Camera_Long";

	/**
	 * FORMAT_SDCARD is lowercase, unlike the Camera_ values around it.
	 */
	public static final String FORMAT_SDCARD = "format_sdcard";

	public static final String CAMERA_VIDEO_GRAPH = "Camera_Video_Graph";

	//连接相关
	public static final String CONNECTION = "connection";
	/**
	 * CHOOSE_DEVICE is followed by three option values; "Z16" and "Z13" are the only values in the
	 * class that contain digits.
	 */
	public static final String CHOOSE_DEVICE = "Choose_Device";
	public static final String CHOOSE_DEVICE_Z16 = "Z16";
	public static final String CHOOSE_DEVICE_Z13 = "Z13";
	public static final String CHOOSE_DEVICE_BLUETOOTH = "BlueTooth";
	/**
	 * LOGIN holds "Login", while LOGIN_SUCCEEDED and the later LOGIN_ entries sit under two
	 * separate Login headings, so check both when adding a login name.
	 */
	public static final String LOGIN = "Login";
	public static final String LOGIN_BUTTON_CLICK = "login_button_click";
	public static final String SCAN_CLICK = "Scan_Click";
	/**
	 * SCAN_SUCCEEDED holds "scan_found", not a word from its name, and FOUND holds "Found"; the
	 * two differ in case and prefix.
	 */
	public static final String SCAN_SUCCEEDED = "scan_found";
	public static final String SCAN_CAMERA_FOUND_ACCOUNT = "scan_camera_found_account";
	public static final String SCAN_CAMERA_USED_TIME = "scan_camera_used_time";
	public static final String SCAN_CAMERA_TIME_OUT = "scan_camera_time_out";
	/**
	 * SCAN_RESULT and CONNECT_RESULT are lowercase, whereas LOGIN_RESULT later holds just
	 * "Result".
	 */
	public static final String SCAN_RESULT = "scan_result";
	public static final String FOUND = "Found";
	public static final String CONNECT = "Connect";
	public static final String CONNECT_RESULT = "connect_result";
	public static final String CONNECT_SUCCEEDED = "connect_succeeded";
	public static final String CONNECT_DISCONNECTED = "connect_disconnected";
	public static final String CONNECT_CAMERA_WIFI = "connect_camera_wifi";
	/**
	 * The CONNECT_FAILED_ names hold lowercase copies of themselves, one per failure kind: add
	 * wifi, socket, auth, session and timeout.
	 */
	public static final String CONNECT_FAILED_ADD_WIFI = "connect_failed_add_wifi";
	public static final String CONNECT_FAILED_SOCKET = "connect_failed_socket";
	public static final String CONNECT_FAILED_AUTH = "connect_failed_auth";
	public static final String CONNECT_FAILED_SESSION = "connect_failed_session";
	public static final String CONNECT_FAILED_TIMEOUT = "connect_failed_timeout";

	// Retry
	public static final String RETRY_CLICK = "Retry_Click";

	// Tutorial
	public static final String TUTORIAL_CLICK = "Tutorial_Click";
	/**
	 * Both tutorial entries repeat the Tutorial_ prefix and _Click suffix of TUTORIAL_CLICK.
	 */
	public static final String TUTORIAL_SN_CLICK = "Tutorial_SN_Click";
	public static final String TUTORIAL_BATTERY_CLICK = "Tutorial_Battery_Click";

	// Download
	public static final String DOWNLOAD_LIST_ENTER = "Download_List_Enter";
	public static final String DOWNLOAD_LIST_CLOSE = "Download_List_Close";
	/**
	 * The two download-state values contain a hyphen and a colon, "Download-State:Pause" and
	 * "Download-State:Complete", unlike the underscore style used elsewhere.
	 */
	public static final String DONWLOAD_STATE_PAUSE = "Download-State:Pause";
	public static final String DOWNLOAD_STATE_COMPLETE = "Download-State:Complete";
	/**
	 * Holds the literal "Donwload Count", which contains a space; search for that exact text when
	 * tracing its use.
	 */
	public static final String DOWNLOAD_COUNT = "Donwload Count";

	// Home
	public static final String TITLE_CLICK = "Title_Click";
	/**
	 * TABCLICK's value has no underscore, and the names after it through COMMUNITY hold single
	 * Title_Case words, apart from GALLERY_CLICK.
	 */
	public static final String TABCLICK = "TabClick";
	public static final String RECOMEND = "Recommend";
	public static final String FIND = "Find";
	/**
	 * PROFILE holds "Profile", which matches none of the Profile section's values, since all of
	 * those end in "_Enter".
	 */
	public static final String PROFILE = "Profile";
	public static final String DOWNLOAD = "Download";
	public static final String GALLERY_CLICK = "Gallery_Click";
	public static final String COMMUNITY = "Community";

	// Splash
	public static final String SPLASH = "Splash";
	/**
	 * The Splash options are single words; SPLASH_SKIP holds "Jump", while LOGIN_SKIP below holds
	 * "Skip".
	 */
	public static final String SPLASH_CLICK = "Click";
	public static final String SPLASH_SKIP = "Jump";
	public static final String SPLASH_WAIT = "Wait";

	/**
	 * The EVENT_ values repeat the "Event_" prefix, and EVENT_DOWNLOAD ends in "Downloaded".
	 */
	public static final String EVENT = "Event";
	public static final String EVENT_SHOWN = "Event_Shown";
	public static final String EVENT_SKIP = "Event_Skip";
	public static final String EVENT_JOIN = "Event_Join";
	public static final String EVENT_DOWNLOAD = "Event_Downloaded";
	/**
	 * VIDEO and PICTURE share their literals with CAMERA_MODE_SWITCH_VIDEO and
	 * CAMERA_MODE_SWITCH_PICTURE, so either name gives the same interned String.
	 */
	public static final String VIDEO = "Video";
	public static final String PICTURE = "Picture";

	// Profile
	public static final String PROFILE_FOLLOW = "Follow_Enter";
	/**
	 * Each Profile entry ends in "_Enter"; PROFILE_NOTIFY and PROFILE_SHOPPING hold "Notice_Enter"
	 * and "Shop_Enter", which do not repeat their names' words.
	 */
	public static final String PROFILE_LIKE = "Like_Enter";
	public static final String PROFILE_FANS = "Fans_Enter";
	public static final String PROFILE_NOTIFY = "Notice_Enter";
	public static final String PROFILE_SHOPPING = "Shop_Enter";
	public static final String PROFILE_SETTING = "Setting_Enter";

	// Login
	public static final String LOGIN_PLATFORM = "Platform";
	/**
	 * The platform values Facebook, Wechat, Weibo and Xiaomi are Title_Case words, as are the
	 * result values "Success" and "Fail".
	 */
	public static final String LOGIN_FACEBOOK = "Facebook";
	public static final String LOGIN_WECHAT = "Wechat";
	public static final String LOGIN_WEIBO = "Weibo";
	public static final String LOGIN_XIAOMI = "Xiaomi";
	public static final String LOGIN_RESULT = "Result";
	public static final String LOGIN_RESULT_SUCCESS = "Success";
	public static final String LOGIN_RESULT_FAIL = "Fail";
	public static final String LOGIN_SKIP = "Skip";

	// Local Album
	public static final String LOCAL_MEDIA_COUNT = "local_media_count";
	/**
	 * These follow the lowercase "_count" pattern of the camera counts, with "local_" in place of
	 * "camera_".
	 */
	public static final String LOCAL_PIC_COUNT = "local_pic_count";
	public static final String LOCAL_VIDEO_COUNT = "local_video_count";
	public static final String LOCAL_ALBUM_CLICK = "Local_Album_Click";
	public static final String LOCAL_ALBUM_DEL = "Local_Album_Del";
	public static final String LOCAL_ALBUM_CHOOSE = "Local_Album_Choose";

	// Upload
	public static final String UPLOAD = "Upload";
	public static final String ALBUM = "Album";
	/**
	 * CLICK_ALBUM holds the same "Album" literal as ALBUM, so the two names are equal by value and
	 * interned to one String.
	 */
	public static final String CLICK_ALBUM = "Album";
	/**
	 * CATEGORY_ITEM_CLICK, LIKE_BUTTON and LIKE_DOUBLE_CLICK hold lowercase copies of their names.
	 */
	public static final String CATEGORY_ITEM_CLICK = "category_item_click";
	public static final String LIKE_BUTTON = "like_button";
	public static final String LIKE_DOUBLE_CLICK = "like_double_click";

	// Share
	public static final String SHARE = "share";
	/**
	 * The share keys carry the "share_" prefix.
	 */
	public static final String SHARE_PLATFORM = "share_platform";
	public static final String SHARE_DATA_TYPE = "share_data_type";
	public static final String SHARE_RESULT = "share_result";
	public static final String SHARE_COME_FROM = "share_come_from";

	/**
	 * These hold lowercase "picture" and "video", which differ by case from PICTURE and VIDEO, so
	 * equals between them is false while equalsIgnoreCase is true.
	 */
	public static final String SHARE_VALUE_PICTURE = "picture";
	public static final String SHARE_VALUE_VIDEO = "video";

	// Loading Duration
	public static final String LOADING_DURATION = "loading_time";
	/**
	 * MORE holds "more"; LOADING_DURATION above holds "loading_time", not a copy of its name.
	 */
	public static final String MORE = "more";

	// Tag Click
	public static final String TAG_CLICK = "Hot_Tag";

	/**
	 * These entries sit apart from the Share section yet use the same "share_" prefix.
	 */
	public static final String SHARE_SUCCESS = "share_success";
	public static final String SHARE_IQIYI_LINK = "share_iqiyi_link";
	public static final String SHARE_TIME_VIDEO = "share_time_video";
	public static final String SHARE_TIME_PIC = "share_time_pic";
	/**
	 * APLANET is lowercase "aplanet" while BPLANET is uppercase "BPLANET", so the pair differ in
	 * case as well as in their first letter.
	 */
	public static final String APLANET = "aplanet";
	public static final String BPLANET = "BPLANET";

	public static final String SMUGGLE = "smuggle";
	/**
	 * SMUGGLE_COUNTRY extends SMUGGLE's value with "_country".
	 */
	public static final String SMUGGLE_COUNTRY = "smuggle_country";

	// filter
	public static final String AUTO = "AUTO";
	/**
	 * The filter values from AUTO onward are uppercase, unlike MOTIONSHOT and its entries below,
	 * which are lowercase.
	 */
	public static final String BEAU = "BEAU";
	public static final String BEAUTIFY = "BEAUTIFY";

	public static final String COLD = "COLD";
	public static final String MOTIONSHOT = "motionshot";

	public static final String MOTIONSHOT_SAVE = "motionshot_save";

	public static final String MOTIONSHOT_CLICK = "motionshot_click";
	// Video edit
	public static final String VIDEO_EDIT = "video_edit";
	/**
	 * VIDEO_EDIT_ENTER, _SHARE and _SAVE keep the "video_edit_" prefix, but VIDEO_EDIT_CUT_LENGTH,
	 * _MUSIC and _STICKER hold "cut_length", "music_name" and "sticker_name" without it.
	 */
	public static final String VIDEO_EDIT_ENTER = "video_edit_enter";
	public static final String VIDEO_EDIT_SHARE = "video_edit_share";
	public static final String VIDEO_EDIT_CUT_LENGTH = "cut_length";
	public static final String VIDEO_EDIT_MUSIC = "music_name";
	public static final String VIDEO_EDIT_STICKER = "sticker_name";
	public static final String VIDEO_EDIT_SAVE = "video_edit_save";

	public static final String SPLENDID_VIDEO = "splendid_video";
	/**
	 * SPLENDID_VIDEO_SAVE extends SPLENDID_VIDEO with "_save", in the same way MOTIONSHOT_SAVE
	 * extends MOTIONSHOT.
	 */
	public static final String SPLENDID_VIDEO_SAVE = "splendid_video_save";
	// arcsoft
	public static final String ARCSOFT = "arcsoft";
	/**
	 * Each ARCSOFT_ value starts with "arcsoft_" and is the lowercase form of its name.
	 */
	public static final String ARCSOFT_SUPPORT_EDIT = "arcsoft_support_edit";
	public static final String ARCSOFT_NOT_SUPPORT_EDIT = "arcsoft_not_support_edit";
	public static final String ARCSOFT_REASON_VERSION = "arcsoft_reason_version";
	public static final String ARCSOFT_REASON_CPU = "arcsoft_reason_cpu";
	public static final String ARCSOFT_QUICK_RECODER = "arcsoft_quick_recoder";

	// NOTIFY
	public static final String NOTIFY_IQIYI_UPLOAD_FINISH = "upload_iqiyi_upload_finish";

	// Local Pic Adjust
	public static final String LOCAL_PIC_ADJUST = "local_pic_adjust";
	public static final String LOCAL_PIC_ADJUST_CMP = "local_pic_adjust_cmp";
	public static final String LOCAL_PIC_ADJUST_SHARP = "local_pic_adjust_sharp";
	public static final String LOCAL_PIC_ADJUST_LIGHT = "local_pic_adjust_light";
	public static final String LOCAL_PIC_ADJUST_HUE = "local_pic_adjust_hue";

	// Pic Edit
	public static final String PIC_EDIT = "pic_edit";
	/**
	 * Each PIC_EDIT_ value is the lowercase form of its name.
	 */
	public static final String PIC_EDIT_ENTER = "pic_edit_enter";
	public static final String PIC_EDIT_SAVE = "pic_edit_save";
	public static final String PIC_EDIT_ONECLICK = "pic_edit_oneclick";
	public static final String PIC_EDIT_FILTER = "pic_edit_filter";
	public static final String PIC_EDIT_STICKER = "pic_edit_sticker";
	public static final String PIC_EDIT_CROP = "pic_edit_crop";
	public static final String PIC_EDIT_ROTATE = "pic_edit_rotate";
	public static final String PIC_EDIT_STICKER_STORE = "pic_edit_sticker_store";

	// standby data
	public static final String SD_CARD = "sd_card";
	/**
	 * The SD card entries come as a first and a second pair, each with a total and a free value.
	 */
	public static final String SD_CARD_FIRST_TOTAL = "sd_card_first_total";
	public static final String SD_CARD_FIRST_FREE = "sd_card_first_free";
	public static final String SD_CARD_SECOND_TOTAL = "sd_card_second_total";
	public static final String SD_CARD_SECOND_FREE = "sd_card_second_free";

	/**
	 * MEDIA_COUNT and UPLOAD_MEDIA hold lowercase copies of their names.
	 */
	public static final String MEDIA_COUNT = "media_count";
	public static final String UPLOAD_MEDIA = "upload_media";

	public static final String REQUEST_IQIYI_UPLOAD_URL = "request_iqiyi_upload_url";
	public static final String UPLOAD_VIDEO_TO_IQIYI = "upload_video_to_iqiyi";
	public static final String REQUEST_XM_UPLOAD_URL = "request_xiaomi_upload_url";
	public static final String SET_IQIYI_META_INFO = "set_iqiyi_meta_info";
	public static final String REPORT_YI_SERVER = "report_yi_server";

	// firmware upload start
	public static final String FIRMWARE_UPLOAD_START = "firmware_upload_start";
	// firmware upload success
	public static final String FIRMWARE_UPLOAD_SUCCESS = "firmware_upload_success";
	public static final String FIRMWARE_UPLOAD_RESULT = "firmware_upload_result";
	// firmware upload fail
	public static final String FIRMWARE_UPLOAD_FAIL = "firmware_upload_fail";
	// firmware upload fail reason
	public static final String FIRMWARE_UPLOAD_FAIL_REASON = "firmware_upload_fail_reason";
	/**
	 * Each fail-reason value starts with "firmware_upload_fail_" and is the lowercase form of its
	 * name.
	 */
	public static final String FIRMWARE_UPLOAD_FAIL_UZIP_FAILED = "firmware_upload_fail_uzip_failed";
	public static final String FIRMWARE_UPLOAD_FAIL_SDCARD_NOSPACE = "firmware_upload_fail_sdcard_nospace";
	public static final String FIRMWARE_UPLOAD_FAIL_SDCARD_REMOVED = "firmware_upload_fail_sdcard_removed";
	public static final String FIRMWARE_UPLOAD_FAIL_TIMEOUT = "firmware_upload_fail_timeout";
	public static final String FIRMWARE_UPLOAD_FAIL_PUT_FILE_FAILED = "firmware_upload_fail_put_file_failed";
	public static final String FIRMWARE_UPLOAD_FAIL_UNKNOWN = "firmware_upload_fail_unknown";

	// download
	public static final String FIRMWARE_DOWNLOAD_SUCCESS = "firmware_download_success";
	/**
	 * Both download values start with "firmware_download_" and sit apart from the earlier
	 * Title_Case Download section.
	 */
	public static final String FIRMWARE_DOWNLOAD_FAIL = "firmware_download_fail";

	// landscape
	public static final String LANDSCAPE = "landscape";
	/**
	 * The landscape values are lowercase and prefixed "landscape_", separate from
	 * CAMERA_LANDSCAPE's "Camera_Landscape".
	 */
	public static final String LANDSCAPE_ENTER = "landscape_enter";
	public static final String LANDSCAPE_EXIT = "landscape_exit";
	public static final String LANDSCAPE_VOLUME_KEY_PRESSED = "landscape_volume_key_pressed";

	// app setting
	public static final String APP_SETTING = "app_setting";
	/**
	 * The APP_SETTING_ values start with "setting_" and leave out the "app_" that APP_SETTING's
	 * own value keeps.
	 */
	public static final String APP_SETTING_UPLOAD_LOG = "setting_upload_log";
	public static final String APP_SETTING_FORUM = "setting_forum";
	public static final String APP_SETTING_FEEDBACK = "setting_feedback";
	public static final String APP_SETTING_FAQ = "setting_faq";
	public static final String APP_SETTING_FW_DOWNLOAD = "setting_fw_download";
	public static final String APP_SETTING_USER_GUIDE = "setting_user_guide";

	// firmware
	public static final String FIRMWARE = "firmware";
	/**
	 * FIRMWARE_VERSION extends FIRMWARE's value with "_version".
	 */
	public static final String FIRMWARE_VERSION = "firmware_version";

	public static final String PLAYER_ENTER = "player_enter";

	/**
	 * The uppercase names from EARLYBIRD through BLACKWHITE each hold their own name as the value.
	 */
	public static final String EARLYBIRD = "EARLYBIRD";
	public static final String WALDEN = "WALDEN";
	public static final String VINTAGE = "VINTAGE";
	public static final String SIERRA = "SIERRA";
	public static final String GLAXY = "GLAXY";
	public static final String SUTRO = "SUTRO";
	public static final String SAKURA = "SAKURA";
	public static final String CUT = "CUT";
	public static final String ROTATE = "ROTATE";
	public static final String NOSTALGIA = "NOSTALGIA";
	public static final String ORANGE = "ORANGE";
	public static final String BLACKWHITE = "BLACKWHITE";

	public static final String SHINE = "SHINE";
	// command
	public static final String HDR = "HDR";
	public static final String BLUR = "BLUR";

	public static final String BRIGHTNESS = "BRIGHTNESS";
	public static final String CONTRAST = "CONTRAST";
	public static final String SATURATION = "SATURATION";
	public static final String SHARPENING = "SHARPENING";

}
