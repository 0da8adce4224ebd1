// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone platform (MobSDK's share library is not served): a Platform named by NAME.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    public QZone() {
        super(NAME);
    }
}
