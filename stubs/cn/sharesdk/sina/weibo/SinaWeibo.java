// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo platform (MobSDK's share library is not served): a Platform named by NAME.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }
}
