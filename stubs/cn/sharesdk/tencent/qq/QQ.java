// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ platform (MobSDK's share library is not served): a Platform named by NAME.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
