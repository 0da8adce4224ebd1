/*
 * Collects the HTTP addresses the app calls or opens, in mainland, US and other regional variants,
 * while two methods pick the help-center or forum address by the device's default language. Most
 * values are compile-time constants. The two community share URLs call UrlUtil.encodeUTF8 on
 * Build.MODEL during class initialization, so the model text in them stays fixed for the life of
 * the process. getUpdateFirmwareUrl instead builds a download address for a host the caller
 * supplies.
 */
package com.priberex.common.constants;

import android.os.Build;

import com.priberex.common.util.UrlUtil;

import java.util.Locale;

public class UrlConstants {

	// 国内正式接口
	public static final String BASE_URL_CN = "http://sportsapi.vendor.example";

	// 国外正式接口
	public static final String BASE_URI_US = "http://sportsapi.us.vendor.example";

	/**
	 * Built from BASE_URL_CN only, so this address and CONFIG_URL point at the mainland host
	 * whatever the device locale.
	 */
	public static final String SPLASH_URL = BASE_URL_CN + "/splash/screen";

	// 烧固件链接,在线更新固件
	public static final String UPDATE_FIRMWARE_URL_CN = BASE_URL_CN + "/firmware/download";

	public static final String UPDATE_FIRMWARE_URL_US = BASE_URI_US + "/firmware/download";

	/**
	 * Third firmware host, on its own domain rather than either base URL.
	 */
	public static final String UPDATE_FIRMWARE_URL_OTHER = "http://sportsversion.vendor-tw.example"
			+ "/firmware/download";

	public static final String CONFIG_URL = BASE_URL_CN + "/appconfig";

	public static final String IPRESOLVE_URL = "http://location.api.vendor.example/ipresolve";
	/**
	 * 大陆帮助中心
	 */
	public static final String FAQ_URL_CN = "http://onlinesup.vendor.example";// 国内
	public static final String FAQ_URL_US = "http://onlinesup.us.vendor.example";

	/**
	 * 大陆论坛
	 */
	public static final String FORUM_URL_CN = "http://bbs.vendor.example/forum.php?mod=forumdisplay&fid=2";

	public static final String FORUM_URL_US = "http://forum.vendor.example/forum.php?mod=forumdisplay&fid=2";

	/**
	 * 大陆商城
	 */
	public static final String BUY_URL_CHINA = "http://www.vendor.example/shopping";
	/**
	 * 美国商城
	 */
	public static final String BUY_URL_US = "https://usacart.brand.example/";
	/**
	 * 广告Url
	 */
	public static final String BUY_URL_OTHER = "https://www.amazon.com/s/ref=as_li_ss_tl?marketplaceID=ATVPDKIKX0DER&me=MERCHANT_ID&merchant=MERCHANT_ID&redirect=true&linkCode=ll2&tag=AFFILIATE_TAG&linkId=LINK_ID";
	/**
	 * 波兰商城
	 */
	public static final String BUY_URL_PL = "https://vendor-pl.example/sklep";
	/**
	 * 使用手册
	 */
	public static final String MANUAL_URL = "http://brand.example/file/action.pdf";

	public static final String LOG_URL = "http://log.vendor.example/info.gif";

	public static final String YI_4K_ACTION_CAMERA_URL_CN="http://www.vendor.example/4kactioncamera/";
	

	public static final String YI_4K_ACTION_CAMERA_URL_EN="http://brand.example/actioncamera2.php";


	/**
	 * Compares only the language part of the default locale with the language of
	 * SIMPLIFIED_CHINESE, so any Chinese locale, e.g. zh_TW, yields the mainland URL, while en_US
	 * yields the US one.
	 */
	public static String getFaqUrl() {
		String lang = Locale.getDefault().getLanguage();
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)) {
			return FAQ_URL_CN;
		} else {
			// 国际版
			return FAQ_URL_US;
		}
	}

	/**
	 * Same language-only test as getFaqUrl, so the region part of the locale never matters here.
	 */
	public static String getForumUrl() {
		String lang = Locale.getDefault().getLanguage();
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)) {
			// 大陆论坛
			return FORUM_URL_CN;
		} else {
			// 国际版
			return FORUM_URL_US;
		}
	}

	// 大陆App重定向
	public static final String YI_APP_REDIRECT_URL = "http://sports.vendor.example/auth/redirect";

	// 社区分享视频URL
	public static final String COMMUNITY_SHARE_URL = "http://v.vendor.example/?id=###"
			+ "&project=sports&dn="
			+ UrlUtil.encodeUTF8(Build.MODEL);

	public static String getUpdateFirmwareUrl(String enteringString) {
		return "http://" + enteringString + "/firmware/download";
	}

	// 国际版社区分享视频URL
	public static final String GLOBAL_COMMUNITY_SHARE_URL = "http://v.us.vendor.example/?id=###"
			+ "&project=sports&dn="
			+ UrlUtil.encodeUTF8(Build.MODEL);

	public static final String INTERFACE_TERMS_OF_USE = "http://www.vendor.example/en/legal/action/";
	
	public static final String INTERFACE_PRIVACY_POLICY = "http://www.vendor.example/en/home/privacy-policy";
	
	public static final String TERMS_OF_USE_FOR_TW = "http://www.vendor.example/home/EULA_action/index.html";


	/**
	 * 背屏教程
	 */
	public static final String BACK_SCREEN_TUTORIAL_URL_CN = "http://onlinesup.vendor.example/slidedescription/app/index.html#/android/ch/carousel";
	/**
	 * Differs from the CN tutorial address only in the ch/en path segment, and no method here
	 * chooses between the two.
	 */
	public static final String BACK_SCREEN_TUTORIAL_URL_EN = "http://onlinesup.vendor.example/slidedescription/app/index.html#/android/en/carousel";
}
