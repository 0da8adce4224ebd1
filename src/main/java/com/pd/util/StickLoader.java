/*
 * Loads sticker categories and sticker items for the editor from three sources: an online JSON
 * service, the last response cached in preferences, and JSON and PNG files bundled in assets.
 * Online requests go through RequestClient, and on success the raw JSON is cached first. It is
 * then parsed into StickerItem lists, and MyTask fetches any missing preview images on the thread
 * pool before the listener's onSuccess receives the list on the UI thread. Cache and asset loads
 * run synchronously and hand back the shared stickerItems field, which each load overwrites. The
 * single loaderListener is replaced on every load call, so overlapping requests report to
 * whichever listener was set last.
 */
package com.pd.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pd.module.StickerItem;
import com.priberex.common.http.FileDownloader;
import com.priberex.common.http.callback.JsonCallback;
import com.priberex.common.http.request.RequestClient;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickLoader {

    public static String HOST = "community.example";
    public static String TEST_HOST = "test.community.example";
    public static String HOST_US = "us.community.example";

    public static String HOST_MLC = "sticker.example";
    public static String HOST_US_MLC = "us.sticker.example";
    public static String URL_PIC_STICKER_CLASSIFY_MLC = "/stickies/category";
    public static String URL_PIC_STICKER_ITEMS_MLC = "/stickies/list";
    /**
     * Private and never reassigned in this class, so every host and path ternary below takes its
     * MLC branch.
     */
    private boolean isMlcServer = true;

    /**
     * These community bases are read only on the non-MLC branch of getRequestUrl.
     */
    public String URL_COMMUNITY_BASE = "http://" + HOST;
    public String TEST_HOST_US = "test.us.community.example";
    public String URL_COMMUNITY_BASE_US = "http://" + HOST_US;
    public String HTTP_PREFIX = "http://";

    public final static String URL_VER = "/v3.0.0";
    public static String URL_PIC_STICKER_CLASSIFY = "/stickies/pic/category";
    public static String URL_PIC_STICKER_ITEMS = "/stickies/pic/list";

    private String clsname = "stickerlist";
    private List<StickerItem> stickerItems = new ArrayList<StickerItem>();
    private String itemname = "sitem";
    private LoaderListener loaderListener;
    public String useragent = "ANDROID";
    public String hhost;
    public String weekday;
    public boolean ischina;
    public Context ctx;

    /**
     * Calendar numbers days from 1 for Sunday to 7 for Saturday in the default time zone; any
     * other value would leave the empty string.
     */
    public String getWeekDay() {
        Calendar cal = Calendar.getInstance();

        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
        String weekday = "";
        switch (dayofweek) {
            case 1:
                weekday = "Sun";
                break;
            case 2:
                weekday = "Mon";
                break;
            case 3:
                weekday = "Tue";
                break;
            case 4:
                weekday = "Wed";
                break;
            case 5:
                weekday = "Thu";
                break;
            case 6:
                weekday = "Fri";
                break;
            case 7:
                weekday = "Sat";
                break;
        }

        return weekday;

    }

    public StickLoader(boolean china, Context ctx) {
        if (china) {
            hhost = isMlcServer ? HOST_MLC : HOST;
        } else {
            hhost = isMlcServer ? HOST_US_MLC : HOST_US;
        }
        // Built once here, so the value is not refreshed however long the loader lives.
        weekday = getWeekDay() + new Date(System.currentTimeMillis()).toGMTString();
        this.ischina = china;
        this.ctx = ctx;
    }

    private ExecutorService threadPool = Executors.newCachedThreadPool();

    public String getRequestUrl(String url) {
        if (ischina) {
            Log.d("---------------", "getRequestUrl:  " + (isMlcServer ? HTTP_PREFIX + HOST_MLC
                    : URL_COMMUNITY_BASE + URL_VER) + url);
            return AppEnvironment.serverUrl(url, (isMlcServer ? HTTP_PREFIX + HOST_MLC : URL_COMMUNITY_BASE + URL_VER) + url);

        }

        return AppEnvironment.serverUrl(url, (isMlcServer ? HTTP_PREFIX + HOST_US_MLC : URL_COMMUNITY_BASE_US + URL_VER) + url);
    }

    /**
     * 请求贴图分类
     */
    public void loadStickerClassifyData(LoaderListener listener) {
        // The listener gets onSuccess only after the image downloads finish, or onFailed on
        // failure or error; this path has no cache fallback.
        this.loaderListener = listener;
        this.requestOnlienClassifyData();
    }

    /**
     * 更新请求数据缓存
     *
     * @param clsname
     * @param results
     */
    private void updateClassifyRequestCache(String clsname, String results) {
        PreferenceUtil.getInstance(ctx).putPicStickerClassify(clsname, results);
    }

    /**
     * 解析贴图数据
     *
     */
    public List<StickerItem> parserResponseItemsData(JSONObject response) {
        // Expects {"result":{"items":[...]}}; if result or items is missing the list comes back
        // empty, and entries that are not objects are skipped.
        List<StickerItem> datas = new ArrayList<StickerItem>();
        JSONObject result = response.optJSONObject("result");
        if (result != null) {
            JSONArray items = result.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemObj = items.optJSONObject(i);
                    if (itemObj != null) {
                        StickerItem item = new StickerItem();
                        // Integer.parseInt throws NumberFormatException on a missing or
                        // non-numeric id, and nothing here catches it.
                        item.id = Integer.parseInt(itemObj.optString("id"));

                        // optString returns "" for an absent key, so a sticker with no category
                        // gets -1.
                        String catid = TextUtils.isEmpty(itemObj.optString("categoryId")) ? "-1" : itemObj.optString("categoryId");
                        item.categoryId = Integer.parseInt(catid);

                        item.name = itemObj.optString("name");

                        item.clipUrl = itemObj.optString("clipUrl");
                        // Both the clip URL and the image URL come from "clipUrl", so the preview
                        // image is the clip itself.
                        item.img = itemObj.optString("clipUrl");

                        // Files are keyed by id with a "_v" suffix, for example id 12 gives
                        // ".../12_v.png" in both the sticker directory and the preview directory.
                        item.localClipPath = FileUtil.getEditStickerDir(ctx).getAbsolutePath() + "/" + item.id + "_v.png";
                        item.localImgPath = FileUtil.getEditStickerPreviewDir(ctx).getAbsolutePath() + "/" + item.id + "_v.png";
                        datas.add(item);
                    }
                }
            }
        }
        return datas;
    }

    /**
     * 解析贴图分类数据
     *
     */
    private List<StickerItem> parserResponseClassifyData(JSONObject response) {
        // Same JSON shape as the item parser, but the image comes from "androidImg" and the files
        // use a "_c" suffix, so a category and a sticker with the same id do not overwrite each
        // other's files.
        List<StickerItem> datas = new ArrayList<StickerItem>();
        JSONObject result = response.optJSONObject("result");
        if (result != null) {
            JSONArray items = result.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemObj = items.optJSONObject(i);
                    if (itemObj != null) {
                        StickerItem item = new StickerItem();
                        item.id = Integer.parseInt(itemObj.optString("id"));
                        item.name = itemObj.optString("name");
                        item.img = itemObj.optString("androidImg");
                        item.localClipPath = FileUtil.getEditStickerDir(ctx).getAbsolutePath() + "/" + item.id + "_c.png";
                        item.localImgPath = FileUtil.getEditStickerPreviewDir(ctx).getAbsolutePath() + "/" + item.id + "_c.png";
                        datas.add(item);
                    }
                }
            }
        }
        return datas;
    }

    /**
     * 通知加载贴图分类和贴图数据更新
     *
     */
    private void notifyStcikerDataSetChange(List<StickerItem> datas) {
        // If no listener has been set, results are dropped.
        if (loaderListener != null) {
            this.loaderListener.onSuccess(datas);
        }
    }

    /**
     * 开始下载图片
     *
     */
    private void startDownload(List<StickerItem> datas) {
        // A null or empty list starts no task, so an online response with no items never reaches
        // the listener's onSuccess.
        if (datas != null && datas.size() > 0)
            new MyTask().executeOnExecutor(threadPool, datas);
    }

    /**
     * 获取缓存数据
     *
     */
    private String getClassifyRequestCacheData() {
        return PreferenceUtil.getInstance(ctx).getPicStickerClassify(clsname);
    }

    private boolean checkRequestClassifyCache() {
        // An absent or empty stored string counts as having no cache.
        return !TextUtils.isEmpty(PreferenceUtil.getInstance(ctx).getString(clsname));
    }

    /**
     * 加载离线分类数据
     */
    private void loadOffLineClassifyData() {
        // With no cache, stickerItems becomes null. On malformed cached JSON the exception is only
        // printed, and stickerItems keeps whatever the previous load left in it.
        if (checkRequestClassifyCache()) {
            String datas = this.getClassifyRequestCacheData();
            try {
                stickerItems = parserResponseClassifyData(new JSONObject(datas));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            stickerItems = null;
        }
    }

    /**
     * 获取缓存中的分类
     *
     */
    public List<StickerItem> getCacheClassify() {
        // May return null when there is no cache, or an earlier call's list when the cached JSON
        // fails to parse.
        loadOffLineClassifyData();
        return stickerItems;
    }

    /**
     * 加载本地贴图素材
     */
    private void loadLocalItemsData() {
        // Copies the bundled "<name>.png" into both local paths when they are missing, so preview
        // and clip share one image. The listener is then told synchronously, before getNativeItems
        // returns. If the asset text is empty, nothing changes and no one is told.
        String jsonResult = ResourceUtils.getTextFromAssets(ctx, "edit_sticker_preview/stickeritem.txt");
        if (!TextUtils.isEmpty(jsonResult)) {
            try {
                stickerItems = parserResponseItemsData(new JSONObject(jsonResult));
                for (StickerItem item : stickerItems) {
                    if (!new File(item.localImgPath).exists()) {
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.png", item.name), item.localImgPath);
                    }
                    if (!new File(item.localClipPath).exists()) {
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.png", item.name), item.localClipPath);
                    }
                }
                notifyStcikerDataSetChange(stickerItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载本地分类
     */
    private void loadLocalClassifyData() {
        // Only the preview path is filled for categories; the clip path is left as it is.
        String jsonResult = ResourceUtils.getTextFromAssets(ctx, "edit_sticker_preview/classify.txt");
        if (!TextUtils.isEmpty(jsonResult)) {
            try {
                stickerItems = parserResponseClassifyData(new JSONObject(jsonResult));
                for (StickerItem item : stickerItems) {
                    if (!new File(item.localImgPath).exists()) {
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.png", item.name), item.localImgPath);
                    }
                }
                notifyStcikerDataSetChange(stickerItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkRequestItemsCache(String catId) {
        // Item caches are stored under the category id itself as the preference key.
        return !TextUtils.isEmpty(PreferenceUtil.getInstance(ctx).getString(catId));
    }

    private String getItemsRequestCache(String catId) {
        return PreferenceUtil.getInstance(ctx).getPicStickerItems(catId);
    }

    private void loadOfflineItemsData(String catId) {
        // Follows the same rules as the offline category load: null when nothing is cached, and
        // the previous value kept when the cached JSON is malformed.
        if (checkRequestItemsCache(catId)) {
            String datas = this.getItemsRequestCache(catId);
            try {
                stickerItems = parserResponseItemsData(new JSONObject(datas));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            stickerItems = null;
        }
    }

    public List<StickerItem> getCacheItems(String catId) {
        this.loadOfflineItemsData(catId);
        return stickerItems;
    }


    public List<StickerItem> getNativeClassify() {
        // Besides returning the shared list, this calls the current listener's onSuccess through
        // loadLocalClassifyData.
        loadLocalClassifyData();
        return stickerItems;
    }

    public List<StickerItem> getNativeItems() {
        loadLocalItemsData();
        return stickerItems;
    }

    /**
     * 在线请求分类数据，成功后更新缓存并下载图片，失败时通知监听器
     */
    public void requestOnlienClassifyData() {
        RequestClient.getInstance().request(
                this.getRequestUrl(isMlcServer ? URL_PIC_STICKER_CLASSIFY_MLC : URL_PIC_STICKER_CLASSIFY),
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // 更新缓存
                        updateClassifyRequestCache(clsname, response.toString());
                        // The parsed list is not stored in stickerItems; it reaches the listener
                        // only through MyTask.
                        startDownload(parserResponseClassifyData(response));
                        Log.d("----------", "onSuccess: " + response);
                    }

                    @Override
                    public void onFailure(int ret, String errorDesc) {
                        if (loaderListener != null) {
                            loaderListener.onFailed();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (loaderListener != null) {
                            loaderListener.onFailed();
                        }
                    }
                }
        );
    }

    /**
     * 更新请求数据缓存
     *
     * @param clsname
     * @param results
     */
    private void updateItemsRequestCache(String clsname, String results) {
        PreferenceUtil.getInstance(ctx).putPicStickerItems(clsname, results);
    }

    /**
     * catId is handed to requestWithParam, and the response is cached under the same id. On
     * failure or error, onFailed is called first and the cached items are then loaded into
     * stickerItems, but that offline list is not passed to the listener.
     */
    private void requestOnlienItemsData(final String catId) {
        RequestClient.getInstance().requestWithParam(this.getRequestUrl(isMlcServer ? URL_PIC_STICKER_ITEMS_MLC : URL_PIC_STICKER_ITEMS),
                catId, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // 更新缓存
                        updateItemsRequestCache(catId, response.toString());
                        startDownload(parserResponseItemsData(response));
                        Log.d("requestOnlineItemData", "onSuccess: " + response);
                    }

                    @Override
                    public void onFailure(int ret, String errorDesc) {
                        loaderListener.onFailed();
                        loadOfflineItemsData(catId);
                        Log.d("requestOnlineItemData", "onFailure: ");
                    }

                    @Override
                    public void onError(Exception e) {
                        loaderListener.onFailed();
                        loadOfflineItemsData(catId);
                        Log.d("requestOnlineItemData", "onFailure: ");
                    }
                });
    }

    /**
     * 贴图加载监听器
     */
    public interface LoaderListener {
        public void onSuccess(List<StickerItem> datas);

        public void onFailed();
    }

    /**
     * 请求加载贴图素材
     *
     */
    public void loadStickerItemsData(String catId, LoaderListener listener) {
        // The listener is replaced before the request starts, so a reply to an earlier request
        // goes to this listener.
        this.loaderListener = listener;
        this.requestOnlienItemsData(catId);
    }

    /**
     * 逻辑为：先检查本地文件夹，如果本地文件存在直接使用，否则就需要下载到本地
     */
    private class MyTask extends AsyncTask {

        private List<StickerItem> datas;

        @Override
        protected Object doInBackground(Object... params) {
            datas = (List<StickerItem>) params[0];
            // Each item is handled in turn, and onPostExecute runs once every downloadImg call has
            // returned; whether the files are complete by then depends on FileDownloader.download.
            for (int i = 0; i < datas.size(); i++) {
                downloadImg(datas.get(i));
            }
            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // 通知数据改变
            StickLoader.this.notifyStcikerDataSetChange(datas);
        }

        /**
         * 下载图片
         *
         * @param item
         */
        private void downloadImg(StickerItem item) {
            // An existing file is never fetched again, so a changed remote image under the same id
            // is not refreshed. Only localImgPath is downloaded, from item.img; localClipPath is
            // not filled here.
            if (!new File(item.localImgPath).exists()) {
                String absPath = new File(item.localImgPath).getAbsolutePath();
                Log.d("absolutePath", "downloadImg: " + absPath);
                FileDownloader.getInstance().download(item.img, absPath, null);
            }
        }
    }
}
