/*
 * Helpers around ServerHttpApi: building FAQ page URLs, signing request parameters with the
 * logged-in user's token, and starting loads whose results are stored in CameraDataCache.
 * ServerHttpApi depends on signParams for every signed call. The load and flush methods go through
 * the shared ServerHttpApi instance, and signParams and the flush read the current user from
 * AppState.
 */
package com.syvolin.mirrorlesscamera.http.server;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.util.HmacSha1Util;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerUtils {

    /**
     * Joins the parts as given; for example, module a with lang en gives the base URL plus
     * /faq?module=a&language=en.
     */
    public static String buildFaqUrl(String module, String lang) {
        return AppEnvironment.getApiBaseUrl() + "/faq?module=" + module + "&language=" + lang;
    }

    /**
     * Sorts the keys, joins the pairs as key=value with &, and strips the leading &, then takes
     * HMAC-SHA1 of that text keyed by the current user's token. For {userId=7, picId=3} the signed
     * text is picId=3&userId=7. With no logged-in user the token stays empty and an error is
     * logged, but signing still goes ahead.
     */
    public static String signParams(HashMap<String, String> params)
    {
        String token = "";
        String data = "";

        if (AppState.currentUser != null) {
            token = AppState.currentUser.token;
        } else {
            Logger.error("ServerUtils", "User did not login...");
        }

        // Sorting makes the signature independent of the order in which the caller put the
        // parameters.
        Set<String> entries = params.keySet();
        List<String> keyList = new ArrayList<>(entries);
        Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            data += "&" + keyList.get(i) + "=" + params.get(keyList.get(i));
        }
        if (data.length() > 0) {
            data = data.substring(1);
        }

        return HmacSha1Util.hmacSha1(data, token);
    }

    /**
     * cn builds an item URL from faqId alone, en adds itemId as qid, and any other language gives
     * an empty string.
     */
    public static String buildFaqItemUrl(String faqId, String itemId, String lang) {

        switch (lang) {
            case "cn":
                return AppEnvironment.getApiBaseUrl() + "/faq/item?id=" + faqId + "&language=cn";
            case "en":
                return AppEnvironment.getApiBaseUrl() + "/faq/item?id=" + faqId + "&qid=" + itemId + "&language=en";
            default:
                return "";
        }
    }

    // 加载启动图
    public static void loadSplashImages() {
        // Asynchronous load: onSuccess parses the response text as a list of string maps and saves
        // it in CameraDataCache. The two error callbacks only log, so the cache is left untouched
        // on failure.
        ServerHttpApi.getInstance().getSplashList(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("ServerUtils", "Get Splash Images info <OnSuccess> : " + response);
                final Type type = new TypeToken<List<Map<String, String>>>() {
                }.getType();
                CameraDataCache.saveSplashList((List<Map<String, String>>) AppConfig.gson.fromJson(response, type));
            }

            @Override
            public void onCodeError(int statusCode, String errorMsg) {
                Logger.error("ServerUtils", "Download Splash Images <OnFailure> : " + errorMsg);
            }

            @Override
            public void onException(Exception e) {
                Logger.error("ServerUtils", "Download Splash Images <OnError> : ");
                e.printStackTrace();
            }
        });
    }

    public static void loadLensFirmwareInfo() {
        // Same flow as the splash load, but for lens firmware, with the list saved through
        // saveLensFirmwareList.
        ServerHttpApi.getInstance().getLensFirmwareDownload(new ApiCallback() {

            @Override
            public void onSuccess(String response) {
                Logger.debug("ServerUtils", "Get Lens Firmware Info <OnSuccess> : " + response);
                Type type = new TypeToken<List<Map<String, String>>>() {
                }.getType();
                CameraDataCache.saveLensFirmwareList((List<Map<String, String>>) AppConfig.gson.fromJson(response, type));
            }

            @Override
            public void onCodeError(int statusCode, String errorMsg) {
                Logger.error("ServerUtils", "Get Lens Firmware Info <OnFailure> : " + errorMsg);
            }

            @Override
            public void onException(Exception e) {
                Logger.error("ServerUtils", "Get Lens Firmware Info <OnError> : ");
                e.printStackTrace();
            }
        });
    }

    /**
     * Replays a template deletion stored under del_master_learn_task. removeMyPic blocks, so this
     * call waits until the request ends or fails. The key is removed whether or not a user is
     * logged in and whatever the call returns, so the stored id is tried at most once.
     */
    public static void flushPendingTemplateDelete() {
        if (PreferenceHelper.getInstance().contains("del_master_learn_task") ) {
            if (AppState.currentUser != null) {
                ServerHttpApi.getInstance().removeMyPic(AppState.currentUser.userId, PreferenceHelper.getInstance().getString("del_master_learn_task"));
                Logger.error("ServerUtils", "-------执行记录的离线删除模板任务--------");
            }

            PreferenceHelper.getInstance().remove("del_master_learn_task");
        }
    }

    public static void init() {
    }
}
