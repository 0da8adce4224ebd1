package com.syvolin.sharelib;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int ssdk_auth_title_back = 2131166035;
		public static final int ssdk_back_arr = 2131166036;
		public static final int ssdk_logo = 2131166037;
		public static final int ssdk_title_div = 2131166038;

	}

	public static final class string {
		private string() {
		}

		public static final int ssdk_alipay = 2131559058;
		public static final int ssdk_alipay_client_inavailable = 2131559059;
		public static final int ssdk_baidutieba = 2131559060;
		public static final int ssdk_baidutieba_client_inavailable = 2131559061;
		public static final int ssdk_bluetooth = 2131559062;
		public static final int ssdk_douban = 2131559063;
		public static final int ssdk_dropbox = 2131559064;
		public static final int ssdk_email = 2131559065;
		public static final int ssdk_evernote = 2131559066;
		public static final int ssdk_facebook = 2131559067;
		public static final int ssdk_facebookmessenger = 2131559068;
		public static final int ssdk_facebookmessenger_client_inavailable = 2131559069;
		public static final int ssdk_flickr = 2131559070;
		public static final int ssdk_foursquare = 2131559071;
		public static final int ssdk_google_plus_client_inavailable = 2131559072;
		public static final int ssdk_googleplus = 2131559073;
		public static final int ssdk_instagram = 2131559074;
		public static final int ssdk_instagram_client_inavailable = 2131559075;
		public static final int ssdk_instapager_email_or_password_incorrect = 2131559076;
		public static final int ssdk_instapager_login_html = 2131559077;
		public static final int ssdk_instapaper = 2131559078;
		public static final int ssdk_instapaper_email = 2131559079;
		public static final int ssdk_instapaper_login = 2131559080;
		public static final int ssdk_instapaper_logining = 2131559081;
		public static final int ssdk_instapaper_pwd = 2131559082;
		public static final int ssdk_kaixin = 2131559083;
		public static final int ssdk_kakaostory = 2131559084;
		public static final int ssdk_kakaostory_client_inavailable = 2131559085;
		public static final int ssdk_kakaotalk = 2131559086;
		public static final int ssdk_kakaotalk_client_inavailable = 2131559087;
		public static final int ssdk_laiwang = 2131559088;
		public static final int ssdk_laiwang_client_inavailable = 2131559089;
		public static final int ssdk_laiwangmoments = 2131559090;
		public static final int ssdk_line = 2131559091;
		public static final int ssdk_line_client_inavailable = 2131559092;
		public static final int ssdk_linkedin = 2131559093;
		public static final int ssdk_mingdao = 2131559094;
		public static final int ssdk_mingdao_share_content = 2131559095;
		public static final int ssdk_neteasemicroblog = 2131559096;
		public static final int ssdk_pinterest = 2131559097;
		public static final int ssdk_pinterest_client_inavailable = 2131559098;
		public static final int ssdk_pocket = 2131559099;
		public static final int ssdk_qq = 2131559100;
		public static final int ssdk_qq_client_inavailable = 2131559101;
		public static final int ssdk_qzone = 2131559102;
		public static final int ssdk_renren = 2131559103;
		public static final int ssdk_share_to_baidutieba = 2131559104;
		public static final int ssdk_share_to_mingdao = 2131559105;
		public static final int ssdk_share_to_qq = 2131559106;
		public static final int ssdk_share_to_qzone = 2131559107;
		public static final int ssdk_share_to_qzone_default = 2131559108;
		public static final int ssdk_shortmessage = 2131559109;
		public static final int ssdk_sinaweibo = 2131559110;
		public static final int ssdk_sohumicroblog = 2131559111;
		public static final int ssdk_sohusuishenkan = 2131559112;
		public static final int ssdk_tencentweibo = 2131559113;
		public static final int ssdk_tumblr = 2131559114;
		public static final int ssdk_twitter = 2131559115;
		public static final int ssdk_use_login_button = 2131559116;
		public static final int ssdk_vkontakte = 2131559117;
		public static final int ssdk_website = 2131559118;
		public static final int ssdk_wechat = 2131559119;
		public static final int ssdk_wechat_client_inavailable = 2131559120;
		public static final int ssdk_wechatfavorite = 2131559121;
		public static final int ssdk_wechatmoments = 2131559122;
		public static final int ssdk_weibo_oauth_regiseter = 2131559123;
		public static final int ssdk_weibo_upload_content = 2131559124;
		public static final int ssdk_whatsapp = 2131559125;
		public static final int ssdk_whatsapp_client_inavailable = 2131559126;
		public static final int ssdk_yixin = 2131559127;
		public static final int ssdk_yixin_client_inavailable = 2131559128;
		public static final int ssdk_yixinmoments = 2131559129;
		public static final int ssdk_youdao = 2131559130;

	}
}
