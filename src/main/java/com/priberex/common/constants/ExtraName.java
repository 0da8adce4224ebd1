/*
 * Names the Intent extra keys that screens use to hand values to each other. Sender and receiver
 * must use the same constant, because a changed string means the receiver's lookup finds nothing.
 */
package com.priberex.common.constants;

public class ExtraName {
	// 视频文件路径
	public static final String CUSTOM_VIDEO_PLAYER_VIDEO_PATH = "video_player_path";
	// 是否是爱奇艺的视频
	public static final String CUSTOM_VIDEO_PLAYER_IS_IQIYI_VIDEO = "CUSTOM_VIDEO_PLAYER_IS_IQIYI_VIDEO";
	// 爱奇艺视频的id
	public static final String CUSTOM_VIDEO_PLAYER_IQIYI_VIDEO_FILE_ID = "CUSTOM_VIDEO_PLAYER_IQIYI_VIDEO_FILE_ID";
	
	/**
	 * Most keys from here on use their own constant name as the string value, which keeps them
	 * unique within this class.
	 */
	public static final String VIDEO_RECORD_COMPLETE_JSON = "VIDEO_RECORD_COMPLETE_JSON";
	// 标签选择
	public static final String TAG_SELECT_FUNC_SELECTED_TAGS = "TAG_SELECT_FUNC_SELECTED_TAGS";
	public static final String TAG_SELECT_FUNC_ALL_TAGS = "TAG_SELECT_FUNC_ALL_TAGS";
	
	
	/*
	 * 预览参数
	 */
	public static final String PREVIEW_FILE_PARAM="PREVIEW_FILE_PARAM";
	
	
	/**
	 * 要切换教程的Index
	 */
	public static final String SWITCH_TUTORIAL_INDEX = "SWITCH_TUTORIAL_INDEX";
    
    public static final String MAIN_ACTIVITY_NEED_LOGIN = "MAIN_ACTIVITY_NEED_LOGIN";
    public static final String MAIN_ACTIVITY_NEED_RESTART = "MAIN_ACTIVITY_NEED_RESTART";
    public static final String GOTO_WEIBO_LOGIN = "GOTO_WEIBO_LOGIN";

	/**
	 * The video-path key at the top is an exception to that pattern, so when tracing an extra,
	 * search by its value as well as its name.
	 */
	public static final String WEIBO_LOGIN_TOKEN = "WEIBO_LOGIN_TOKEN";
}
