/*
 * Collects the integer request and result codes, plus string tags used alongside them. Request
 * codes run from 100 to 118 with each value used once, and result codes from 1000 to 1005, so the
 * two ranges cannot collide. A new code must take an unused number, because callers tell results
 * apart only by value.
 */
package com.priberex.common.constants;

/**
 * 请求码或返回码
 */
public final class RequestCode {

    // 请求码
    public static final int REQUEST_CODE_LOGIN = 101;
    /**
     * Lower than REQUEST_CODE_LOGIN although declared after it; values are not in declaration
     * order, so check the whole class for the next free number.
     */
    public static final int CHANGE_USERINFO_CODE = 100;// 修改用户资料的请求码
    public static final int LOGIN_XIAOMI = 102;
    public static final int LOGIN_WECHAT = 103;
    public static final int LOGIN_FACEBOOK = 104;
    // 调用手机相册的请求码
    public static final int REQUEST_CODE_PICK_PHOTO = 105;
    // 照片请求码
    public static final int REQUEST_CODE_TAKE_PHOTO = 106;
    // 登出请求码
    public static final int LOGOUT_CODE = 107;
    public static final int UPDATE_CODE = 108;
    public static final int OPERATION_CODE = 109;
    public static final int REQUEST_CODE_PICK_VIDEO = 110;
    public static final int REQUEST_CODE_CONNECT = 111;
    public static final int REQUEST_CODE_TUTORIAL = 112;

    public static final int REQUEST_CODE_START_PREVIEW = 115;
    public static final int REQUEST_WEIBO_LOGIN = 118;

    // 退出的请求启动
    public static final int REQUEST_CODE_FORCE_CLOSE = 113;
    // 选择国家请求码
    public static final int REQUEST_CODE_CHOOSE_COUNTRY = 114;
    // 裁剪图片的请求码
    public static final int REQUEST_CODE_CUT_PHOTO = 116;
    // 专辑请求码
    public static final int REQUEST_CODE_PICK = 117;
    public static String OPERATION = "delete";
    public static String LOGIN_CODE = "code";
    public static String LOGIN_SUCCESS = "login_success";
    public static String CHANGE_NAME = "change_name";
    public static String CHANGE_SIGN = "change_sign";
    public static String CHANGE_COUNTRY = "change_country";
    public static String UPDATE = "update";
    public static String LOGOUT = "logout";
    // 返回码
    public static final int RESULT_CODE_CANCEL_CONNECT = 1000;
    public static final int RESULT_CODE_GET_SHARE_TAG = 1001;
    // 照片预览删除返回码
    public static final int RESULT_CODE_PREVIEW_DELETE = 1002;
    public static final int RESULT_CODE_WEIBO_LOGIN_SUCCESS = 1003;
    public static final int RESULT_CODE_WEIBO_LOGIN_FAIL = 1004;
    /**
     * Highest result code so far, so the next one would be 1006.
     */
    public static final int RESULT_CODE_REQUESET_TAG = 1005;

}
