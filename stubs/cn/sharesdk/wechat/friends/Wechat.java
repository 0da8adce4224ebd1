// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat platform (MobSDK's share library is not served): a Platform named by NAME.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
