// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformActionListener (MobSDK's share library is not
// served): the outcome callbacks of a platform action (share, sign-in).
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
