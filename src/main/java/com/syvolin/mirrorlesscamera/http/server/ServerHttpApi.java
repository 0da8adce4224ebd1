/*
 * Builds and sends the app's HTTP calls to its backend, one method per endpoint. Each method joins
 * a base URL from AppEnvironment with a path and fills an insertion-ordered parameter map. Most
 * methods hand the request to the OkHttpUtils wrapper with a caller-supplied callback and return
 * at once. removeMyPic, getTemplatePicDetailSync, getTemplatePicDetailMap and verifyRemoteFile
 * instead block the calling thread and return the result themselves. Six methods add a sign
 * parameter from ServerUtils.signParams, which has to be computed after every other parameter is
 * in the map. An instance built with a tag stamps it on the builders from newGetBuilder and
 * newPostBuilder, so cancel() can drop its pending requests together.
 */
package com.syvolin.mirrorlesscamera.http.server;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.util.Logger;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHttpApi {

    /**
     * Eagerly created shared instance with a null tag, so the requests it sends carry no tag and
     * calling cancel() on it does nothing.
     */
    private static ServerHttpApi instance = new ServerHttpApi();

    /**
     * Optional OkHttpUtils tag, null for the shared instance; it is fixed at construction and read
     * by the builder helpers and cancel().
     */
    private Object tag;

    private ServerHttpApi() {
    }

    public static ServerHttpApi getInstance() {
        return instance;
    }

    /**
     * Creates a separate instance whose requests all carry the given tag, so they can be cancelled
     * as a group; passing null makes it act like the shared instance.
     */
    public ServerHttpApi(Object tag) {
        this.tag = tag;
    }

    /**
     * Cancels queued and running requests that carry this tag through OkHttpUtils.
     * verifyRemoteFile builds its request without the tag, so cancel() does not stop it.
     */
    public void cancel() {
        if (tag != null) {
            com.zhy.http.okhttp.OkHttpUtils.getInstance().cancelTag(tag);
        }
    }

    /**
     * Every GET in this class starts here so the tag is applied in one place; newPostBuilder does
     * the same for form POSTs.
     */
    private com.zhy.http.okhttp.builder.GetBuilder newGetBuilder() {
        com.zhy.http.okhttp.builder.GetBuilder builder = com.zhy.http.okhttp.OkHttpUtils.get();
        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }

    private PostFormBuilder newPostBuilder() {
        PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post();
        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }

    // GET /firmware/download
    public void getCameraFirmwareDownload(String userId, String cameraId, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/firmware/download";

        // A LinkedHashMap keeps the order of the puts, so the query string and the logged URL list
        // parameters in that order; the HashMap type lets the map be passed to signParams.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("hardwareCode", "M1");   // hardwareCode
        // A null userId or cameraId is replaced by a fixed value, so both parameters are present
        // in every request.
        params.put("userId", userId != null ? userId : "12345");
        params.put("cameraId", cameraId != null ? cameraId : "54321");
        params.put("language", LocaleHelper.getLanguageCode());

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /firmware/download
    public void getLensFirmwareDownload(com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/firmware/download";

        // Same endpoint as the camera firmware call, but it asks for lens firmware through
        // projectId=lens and sends no user, camera or language.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("hardwareCode", "M1");   // hardwareCode
        params.put("projectId", "lens");

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /user/xmlogin
    public void xmlLogin(String accessToken, String expires, String macKey, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/user/xmlogin";

        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("accessToken", accessToken);
        params.put("scope", "13");  // 这个值是固定的
        params.put("expiresIn", expires);
        params.put("tokenType", "mac");     // 这个值是固定的
        params.put("macKey", macKey);
        params.put("os", "1");      // 这个值是固定的
        params.put("macAlogorithm", "HmacSHA1");    // 这个值是固定的

        // Logs just the base URL and leaves the token and key parameters out of the log, as
        // wxLogin, fbLogin and bindCamera also do.
        Logger.debug("ServerHttpApi", "Request:" + url);
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /user/wxlogin
    public void wxLogin(String token, String openId, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/user/wxlogin";
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", token);
        params.put("openId", openId);

        Logger.debug("ServerHttpApi", "Request:" + url);
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /user/fblogin
    public void fbLogin(String accessToken,  com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/user/fblogin";
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", accessToken);

        Logger.debug("ServerHttpApi", "Request:" + url);
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /camera/bind
    public void bindCamera(String userId, String hardwareCode, String bleMac,
                           String token, String name, String ssidName, String ssidPwd,
                           String bodyFirmwareCode, String lensFirmwareCode, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/camera/bind";

        HashMap<String, String> params = new LinkedHashMap<>();
        // userId is sent only when it is non-empty; the other parameters are put as given. The
        // hardware code goes out under the name refId.
        if (!TextUtils.isEmpty(userId)) {
            params.put("userId", userId);
        }
        params.put("refId", hardwareCode);
        params.put("bleMac", bleMac);
        params.put("token", token);
        params.put("name", name);
        params.put("ssidName", ssidName);
        params.put("ssidPwd", ssidPwd);
        params.put("bodyFirmwareCode", bodyFirmwareCode);
        params.put("lensFirmwareCode", lensFirmwareCode);

        Logger.debug("ServerHttpApi", "Request:" + url);
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /camera/unbind
    public void unbindCamera(String userId, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/camera/unbind";

        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        // The sign covers the map as it stands, here userId alone, so it has to be the last put; a
        // parameter added afterwards would not be covered by it.
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /camera/list
    public void listCameras(String userId, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/camera/list";

        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // POST /customer/feedback
    public void submitFeedback(String linkType, String content, String appCode, String bodyFirmwareCode,
                               String lensDesc, String lensFirmwareCode, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/customer/feedback";

        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("linkType", linkType);
        params.put("content", content);
        params.put("appCode", appCode);
        // The device model is the manufacturer and the model joined by a space, and os carries the
        // API level; for example, SDK 30 gives Android_30.
        params.put("modelCode", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("os", "Android_" + Build.VERSION.SDK_INT);
        params.put("bodyFirmwareCode", bodyFirmwareCode);
        params.put("lensDesc", lensDesc);
        params.put("lensFirmwareCode", lensFirmwareCode);

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        // Sent as a form POST body instead of a query string, like the other newPostBuilder calls.
        newPostBuilder().url(url).params(params).build().execute(callback);
    }

    // POST /log/getUploadUrl
    public void getLogUploadUrl(String cameraSn, com.zhy.http.okhttp.callback.Callback callback) {
        String url = AppEnvironment.getApiBaseUrl() + "/log/getUploadUrl";

        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("serialNumber", cameraSn);

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newPostBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /app/upgrade
    public void checkAppUpgrade(int versionCode, com.zhy.http.okhttp.callback.Callback callback) {
        final String url = AppEnvironment.getApiBaseUrl() + "/app/upgrade";

        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("os", "1");
        params.put("versionCode", versionCode + "");

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /faq/json
    public void getFaqList(String title, boolean isHotspot, com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/faq/json";
        final HashMap<String, String> params = new LinkedHashMap<>();
        // Hotspot mode sends isHotspot=1 and ignores title; otherwise title is sent and isHotspot
        // is left out.
        if (isHotspot) {
            params.put("isHotspot", "1");
        } else {
            params.put("title", title);
        }

        params.put("productId", "4");
        params.put("language", LocaleHelper.getLanguageCode());

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    // GET /splash/list
    public void getSplashList(com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/splash/list";
        final HashMap<String, String> params = new LinkedHashMap<>();
        // Both values follow the same check: international builds send usa and us, all others send
        // chn and cn.
        params.put("location", AppEnvironment.isInternational() ? "usa" : "chn");
        params.put("region", AppEnvironment.isInternational() ? "us" : "cn");

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /guide/list
    public void getGuideList(com.zhy.http.okhttp.callback.Callback callback) {
        final String url = AppEnvironment.getApiBaseUrl() + "/guide/list";
        final HashMap<String, String> params = new LinkedHashMap<>();
        // Fixed range with no paging: the request always asks for entries 0 to 100.
        params.put("begin", "0");
        params.put("end", "100");

        Logger.debug("ServerHttpApi", "getDiscoverList Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /comments
    public void getDiscoverComments(int mediaId, com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/comments";
        final HashMap<String, String> params = new LinkedHashMap<>();
        // mediaId picks the item, and the same fixed 0 to 100 range as the guide list applies.
        params.put("mediaId", String.valueOf(mediaId));
        params.put("begin", String.valueOf(0));
        params.put("end", String.valueOf(100));

        Logger.debug("ServerHttpApi", "DiscoverCommentList Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //POST /comments/add
    public void addDiscoverComment(String userId, int mediaId ,String content, String replyTo, com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/comments/add";
        final HashMap<String, String> params = new LinkedHashMap<>();
        // Comment posts are not signed, and replyTo is put as given, even when it is null.
        params.put("userId", userId);
        params.put("mediaId", String.valueOf(mediaId));
        params.put("replyTo", replyTo);
        params.put("content", content);

        Logger.debug("ServerHttpApi", "addDiscoverComment Request:" + CommonUtil.buildUrl(url, params));
        newPostBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /guide/banner/list
    public void getGuideBannerList(com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/guide/banner/list";
        // No parameters, so buildUrl gets an empty map and the request goes to the bare path.
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        Logger.debug("ServerHttpApi", "DiscoverBanner Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /templatepic/list
    public void getTemplatePicList(int begin, int limit, String userId, com.zhy.http.okhttp.callback.Callback callback){
        // Template picture calls use the separate template base URL, except downloadTemplatePic
        // and removeMyPic, which use the API base URL.
        final String url = AppEnvironment.getTemplateBaseUrl() + "/templatepic/list";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("begin", String.valueOf(begin));
        // The server takes an end index derived from the page start and size; for example, begin
        // 20 with limit 10 gives end 30.
        params.put("end", String.valueOf(begin + limit));
        params.put("language", AppEnvironment.getLanguage());
        params.put("userId", userId);

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /templatepic/detail
    public void getTemplatePicDetail(String picId, String user_id,com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getTemplateBaseUrl() + "/templatepic/detail";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", picId);
        params.put("userId", user_id);
        // Language comes from LocaleHelper.getAppLanguage here, while getTemplatePicList and
        // getMyPicList use AppEnvironment.getLanguage.
        params.put("language", LocaleHelper.getAppLanguage());

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /templatepic/detail
    public String getTemplatePicDetailSync(String picId, String user_id) throws IOException {
        final String url = AppEnvironment.getTemplateBaseUrl() + "/templatepic/detail";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", picId);
        params.put("userId", user_id);
        params.put("language", AppEnvironment.getLanguage());

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));

        // Synchronous form of the detail call. It returns the body text or throws IOException, and
        // it takes language from getLanguage rather than LocaleHelper.
        return newGetBuilder().url(url).params(params).build().execute().body().string();
    }

    //GET /templatepic/download
    public void downloadTemplatePic(String picId, String user_id, com.zhy.http.okhttp.callback.Callback callback){
        final String url = AppEnvironment.getApiBaseUrl() + "/templatepic/download";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", picId);
        params.put("userId", user_id);
        // Signed over picId and userId, which signParams orders as picId then userId.
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    //GET /myPic/list
    public void getMyPicList(String userId, int begin, int limit, com.zhy.http.okhttp.callback.Callback callback) {
        final String url = AppEnvironment.getTemplateBaseUrl() + "/myPic/list";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("begin", String.valueOf(begin));
        // end is begin plus limit, as in getTemplatePicList, and the sign covers begin, end,
        // userId and language.
        params.put("end", String.valueOf(begin + limit));
        params.put("userId", userId);
        params.put("language", AppEnvironment.getLanguage());
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    /**
     * Downloads the URL with a plain OkHttp request on the shared client and streams the body into
     * localFile, blocking the caller. It returns what FileUtils.writeStream returns, or false on
     * an IOException.
     */
    public boolean verifyRemoteFile(String url, String localFile) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        okhttp3.Call call = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        try {
            return FileUtils.writeStream(localFile, call.execute().body().byteStream());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // GET /myPic/remove
    public boolean removeMyPic(String userId, String picId) {

        // A picId that is empty, null or the text "null" in any letter case counts as already
        // removed: the method returns true and sends no request.
        if (TextUtils.isEmpty(picId) || "null".equals(picId.toLowerCase())) {
            return true;
        }

        String url = AppEnvironment.getApiBaseUrl() + "/myPic/remove";

        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", picId);
        params.put("userId", userId);
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));

        // The -1 is only an initial value; optInt overwrites it and gives 0 when the response has
        // no code field.
        int code = -1;
        try {
            // Blocking call with connect, read and write timeouts of 15 * 1000 ms each; any
            // network or JSON error is caught and returns false.
            String response = newGetBuilder().url(url).params(params).build()
                    .connTimeOut(15 * 1000)
                    .readTimeOut(15 * 1000)
                    .writeTimeOut(15 * 1000)
                    .execute().body().string();

            JSONObject jsonObject = new JSONObject(response);
            code = jsonObject.optInt("code");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Codes 200 and 20000 count as success, and 20200 and 20401 are accepted as well. Any
        // other code returns false, including 0 from a missing field.
        if (code == 200 || code == 20000) {
            return true;
        }

        if (code == 20200 || code == 20401) {
            return true;
        }

        return false;
    }

    /**
     * Blocking detail call that sends no userId. It returns the response's data value as a string
     * map when code is 200 or 20000, and null for any other code. It throws JSONException for a
     * body that is not a JSON object and IOException for network failures.
     */
    public Map<String, String> getTemplatePicDetailMap(String picId) throws IOException, JSONException {
        final String url = AppEnvironment.getTemplateBaseUrl() + "/templatepic/detail";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", picId);
        params.put("language", AppEnvironment.getLanguage());

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        String response = newGetBuilder().url(url).params(params).build().execute().body().string();

        JSONObject jsonObject = new JSONObject(response);
        final int code = jsonObject.optInt("code");
        final Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // optString returns the data value as text, so a nested object becomes its JSON text,
        // which Gson then parses into the map.
        String data = jsonObject.optString("data", null);
        if (code == 200 || code == 20000) {
            return AppConfig.gson.fromJson(data, type);
        }

        return null;
    }

    //GET /pushMsg/listdata
    public void getPushMessages(int begin, int end, com.zhy.http.okhttp.callback.Callback callback) {
        final String url = AppEnvironment.getApiBaseUrl() + "/pushMsg/listdata";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("begin", String.valueOf(begin));
        params.put("end", String.valueOf(end));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newGetBuilder().url(url).params(params).build().execute(callback);
    }

    /**
     * Form POST in which payMethod and price go out as paymentType and finalPrice. The sign covers
     * those two along with userId and productId.
     */
    public void createPayOrder(String userId, String payMethod, String productId, String price, com.zhy.http.okhttp.callback.Callback callback) {
        final String url = AppEnvironment.getApiBaseUrl() + "/pay/order";
        final HashMap<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("paymentType", payMethod);
        params.put("productId", productId);
        params.put("finalPrice", price);
        params.put("sign", ServerUtils.signParams(params));

        Logger.debug("ServerHttpApi", "Request:" + CommonUtil.buildUrl(url, params));
        newPostBuilder().url(url).params(params).build().execute(callback);
    }
}
