package com.priberex.common.http.api;

import android.text.TextUtils;

import com.pd.module.AlgFilterItem;
import com.priberex.common.http.callback.GetResultCallback;
import com.priberex.common.http.callback.JsonCallback;
import com.priberex.common.http.callback.ObjectCallback;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the photo editor's AI style server: the style list, an upload address, the upload
 * of the picture and the result of a style. China users go to the CN host, others to the
 * international one; the server.base.url setting points both at another host.
 */
public class AlgHttpClient {
    private static final String HOST_CN = "https://alg.example";
    private static final String HOST_INTERNATIONAL = "https://us.alg.example";
    private static final String PATH_STYLE_LIST = "/style/list";
    private static final String PATH_UPLOAD_URL = "/upload/url";
    private static final String PATH_RESULT = "/style/result";

    private static AlgHttpClient instance;

    public static synchronized AlgHttpClient getInstance() {
        if (instance == null) {
            instance = new AlgHttpClient();
        }
        return instance;
    }

    private AlgHttpClient() {
    }

    private static String baseUrl(boolean china) {
        return AppEnvironment.serverUrl("", china ? HOST_CN : HOST_INTERNATIONAL);
    }

    /** The style list; eTag (may be empty) is sent as If-None-Match, so 304 means unchanged. */
    public void getStyleList(boolean china, String eTag, ObjectCallback<List<AlgFilterItem>> callback) {
        GetBuilder builder = OkHttpUtils.get().url(baseUrl(china) + PATH_STYLE_LIST);
        if (!TextUtils.isEmpty(eTag)) {
            builder.addHeader("If-None-Match", eTag);
        }
        builder.build().execute(callback);
    }

    /** Asks for an address to upload count pictures for style; answers {uploadurl}. */
    public void getUploadUrl(boolean china, String count, String style, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("count", count);
        params.put("style", style);
        OkHttpUtils.get().url(baseUrl(china) + PATH_UPLOAD_URL).params(params).build().execute(callback);
    }

    /** Uploads the picture to uploadUrl as multipart "file"; answers {url} or {expires,objectName,signature}. */
    public void uploadFile(File file, String uploadUrl, JsonCallback callback) {
        OkHttpUtils.post().url(uploadUrl).addFile("file", file.getName(), file).build().execute(callback);
    }

    /** The result of style for an uploaded picture, passing the upload's answer back; answers {url}. */
    public void getPicResult(boolean china, String expires, String objectName, String signature, String style,
                             GetResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("expires", expires);
        params.put("objectName", objectName);
        params.put("signature", signature);
        params.put("style", style);
        OkHttpUtils.get().url(baseUrl(china) + PATH_RESULT).params(params).build().execute(callback);
    }
}
