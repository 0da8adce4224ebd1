/*
 * Keeps app-wide data in public static fields that any code can read or replace; nothing here sets
 * them, so each is null until something assigns it.
 */
package com.syvolin.mirrorlesscamera.common;

import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;

import java.util.List;
import java.util.Map;

/**
 * 应用程序状态信息
 */
public class AppState {

    public static User currentUser;

    public static List<String> names;

    public static List<MyMasterLearnItem> cameraItems;

    public static List<Map<String, String>> settingsList;

    public static Map<String, Map<String, String>> settingsByKey;
}
