// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (MobSDK's share library is not served): hands
// out one Platform per known name (Wechat, WechatMoments, QQ, QZone, SinaWeibo; name matched without
// regard to case), so what was shared stays readable from that Platform.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new LinkedHashMap<>();

    private static synchronized void register() {
        if (platforms.isEmpty()) {
            for (Platform p : new Platform[]{new Wechat(), new WechatMoments(), new QQ(), new QZone(), new SinaWeibo()}) {
                platforms.put(p.getName().toLowerCase(Locale.ROOT), p);
            }
        }
    }

    /** The platform of that name, or null when no such platform exists. */
    public static Platform getPlatform(String name) {
        register();
        return name == null ? null : platforms.get(name.toLowerCase(Locale.ROOT));
    }

    /** No browser cookies are kept here. */
    public static void removeCookieOnAuthorize(boolean remove) {
    }
}
