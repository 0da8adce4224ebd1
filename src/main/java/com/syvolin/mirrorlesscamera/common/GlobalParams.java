/*
 * Holds mutable static fields shared across the whole process: the current user and the
 * master-learn lists and maps. Nothing here sets or guards them, so each starts as null.
 */
package com.syvolin.mirrorlesscamera.common;

import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;

import java.util.List;
import java.util.Map;

public class GlobalParams {
    public static User user;

    public static List<String>                   cameraMasterLearnList;
    public static List<Map<String, Object>>      defaultMasterLearnItemList;
    public static Map<String, Map<String, String>> defaultMasterLearnDetailMap;
    public static List<MyMasterLearnItem>        canUploadMasterList;
}
