/*
 * Pages the camera's file list over HTTP into an in-memory album, keeping one later page
 * prefetched, and also deletes files and fetches the newest entry. Callers use the single shared
 * instance: they register a Listener, call reload for page 0, then call loadNextPage for each
 * later page. Results come back through Listener callbacks, with what set to 100 for page 0 and
 * 101 for later pages. loadFromCamera turns each returned map into an AlbumFile and either appends
 * it to files or parks it in cachedFiles. loadFromCache later merges the parked page, and
 * cachePage, cachingPage and loadingFromCache coordinate that hand-off between the two methods.
 */
package com.syvolin.mirrorlesscamera.common;

import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.http.camera.CameraRequestID;
import com.syvolin.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CameraAlbumManager {
    /**
     * Built once when the class is initialized, so it uses whatever CameraSettingParams.cameraIp
     * held at that moment; each file URL appends an encoded command to it.
     */
    private static final String HOST = "http://" + CameraSettingParams.cameraIp + "/?data=";

    /**
     * Last page whose entries were merged into files; the next page requested is always
     * currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Page number whose entries sit in cachedFiles, or -1 when no page is parked there.
     */
    private int cachePage = -1;
    private boolean hasMore = true;
    private int pageSize = 60;
    private Object pendingRequest;
    private Listener listener;
    /**
     * Page number of a prefetch request still in flight, or -1 when none is running.
     */
    private int cachingPage = -1;
    /**
     * Set when loadNextPage finds a prefetch still running, so that its response goes straight
     * into files and is reported instead of being parked.
     */
    private boolean loadingFromCache = false;
    private ArrayList<AlbumFile> files = new ArrayList<>();
    private ArrayList<AlbumFile> cachedFiles = new ArrayList<>();
    private boolean deleting;
    private AlbumFile latestFile;

    private static CameraAlbumManager instance;

    private CameraAlbumManager() {

    }

    /**
     * Lazily creates the one shared instance; only this accessor is synchronized, and the loading
     * state behind it is not.
     */
    public static synchronized CameraAlbumManager getInstance() {
        if (instance == null) {
            instance = new CameraAlbumManager();
        }
        return instance;
    }

    /**
     * Returns the live list itself, which later loads append to, sort and clear (on page 0).
     */
    public ArrayList<AlbumFile> getFiles() {
        return files;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /**
     * 加载第一页数据
     */
    public void reload() {
        // files is cleared only when the page 0 response succeeds, so the old entries remain
        // visible until then.
        loadFromCamera(0, false);
    }

    /**
     * 加载更多
     */
    public void loadNextPage() {
        // Merges the prefetched page if it is ready, or defers to a prefetch still in flight; only
        // when neither applies does it ask the camera directly.
        if (!loadFromCache(currentPage + 1)) {
            // A page was merged from the cache, so currentPage has already advanced and this
            // prefetches the page after it. When loadingFromCache is set, the running prefetch
            // will deliver the page instead.
            loadFromCamera(currentPage + 1, false);
        } else if (!loadingFromCache) {
            // preload next page
            loadFromCamera(currentPage + 1, true);
        }
    }

    /**
     * Drops every queued file-list and delete request, so callbacks still awaited from loads,
     * prefetches or deletions do not arrive.
     */
    public void cancelRequests() {
        CameraHttpApi api = CameraHttpApi.getInstance();
        api.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_FILE_LIST);
        api.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_FILE);
    }

    /**
     * 删除照片
     *
     * @param list 删除照片列表
     */
    public void deleteFiles(List<AlbumFile> list) {
        deleting = false;
        // 逐一循环，删除照片
        CameraHttpApi api = CameraHttpApi.getInstance();
        // Sends one delete request per file, and each success reports status 103 together with the
        // file that was removed.
        for (AlbumFile file : list) {
            api.requestDeleteFiles(new String[]{file.originalPath},
                    new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (listener != null) {
                                listener.onFileResult(103, file);
                            }
                        }

                        @Override
                        public void onCodeError(int code, String message) {
                            if (listener != null) {
                                // On the first failure, the other pending deletions are cancelled
                                // before the error is reported; this happens only while a listener
                                // is set.
                                api.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_FILE);

                                listener.onStatus(103, 102); // delete error
                            }

                        }

                        @Override
                        public void onException(Exception ex) {
                            if (listener != null) {
                                api.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_FILE);

                                listener.onStatus(103, 100); // delete error
                            }
                        }
                    });
        }
    }

    /**
     * Returns true when the request for page has been handled without a new camera call: either a
     * prefetch is running, or the parked page matches.
     */
    private boolean loadFromCache(int page) {
        // The prefetch in flight is adopted rather than duplicated. The test is > 0 rather than >=
        // 0, and prefetches only start for pages after the current one.
        if (cachingPage > 0) {
            loadingFromCache = true;
            Logger.debug("CameraAlbumManager", "loadFromCache from page: " + page + "; the page is loading...");
            return true;
        } else if (cachePage == page && !cachedFiles.isEmpty()) {
            currentPage = page;

            // The cached entries are appended and the whole list is re-sorted by AlbumFile's
            // natural order. cachedFiles itself is left as it is.
            files.addAll(cachedFiles);
            Collections.sort(files);

            if (listener != null) {
                listener.onFileResult(page == 0 ? 100 : 101, null);
            }

            Logger.debug("CameraAlbumManager", "loadFromCache from page: " + page + "; success");

            return true;
        }

        Logger.debug("CameraAlbumManager", "loadFromCache from page: " + page + "; fail");

        return false;
    }

    /**
     * Requests entries page*pageSize+1 through (page+1)*pageSize. With saveToCache set, the call
     * is a silent prefetch unless loadNextPage has since set loadingFromCache.
     */
    private void loadFromCamera(final int page, final boolean saveToCache) {
        // Returns without any request or listener callback whenever settingsReady is true.
        if(CameraSettingParams.settingsReady){
            return;
        }

        if (saveToCache) {
            cachingPage = page;
        }

        Logger.debug("--获取照片--","loadFromCamera Page:" + page + "; " + (saveToCache ? "saveToCache" : "dont saveToCache"));
        // Worked range with pageSize 60: page 0 asks for entries 1 to 60, and page 2 asks for 121
        // to 180.
        pendingRequest = CameraHttpApi.getInstance().requestFileList(page * pageSize + 1, (page + 1) * pageSize, new ResultCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(List<Map<String, String>> list) {
                // A null list ends the call with only a status report for a direct load; the cache
                // state stays as it was.
                if (list == null) {
                    if (listener != null && !saveToCache) {
                        listener.onStatus(page == 0 ? 100 : 101, -1);
                    }

                    return;
                }

                Logger.info("CameraAlbumManager", "Get file list success, size is " + list.size());

                if (page == 0) {
                    files.clear();
                }

                // A direct load advances currentPage at once. A prefetch instead empties the cache
                // slot, because cachedFiles holds only one page.
                if (!saveToCache) {
                    currentPage = page;
                } else {
                    cachedFiles.clear();
                }

                for (Map<String, String> map : list) {
                    // path and filetype are required. A null path fails at split, and a null
                    // filetype fails at the String switch with a NullPointerException.
                    String path = map.get("path");
                    String date = map.get("date");
                    boolean protectStatus = Boolean.parseBoolean(map.get("protectStatus"));
                    String filetype = map.get("filetype");
                    long createTime = 0;
                    // An empty or missing date leaves createTime at 0. A non-numeric date throws
                    // NumberFormatException from Long.parseLong.
                    if (!TextUtils.isEmpty(date)) {
                        createTime = Long.parseLong(date);
                    }

                    // Each size is fetched by a JSON command naming the path, the date and a size
                    // key. It is URL-encoded as UTF-8 and appended to HOST as the data parameter.
                    String thumbData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"Thumbnail\"}";
                    String previewData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"MidThumb\"}";
                    String originalData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"Original\"}";

                    String thumbnail = null;
                    String original = null;
                    String preview = null;

                    try {
                        thumbnail = HOST + URLEncoder.encode(thumbData, "UTF-8");
                        preview = HOST + URLEncoder.encode(previewData, "UTF-8");
                        original = HOST + URLEncoder.encode(originalData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    AlbumFile file = new AlbumFile();

                    // The file name is the last segment after '/', so "/DCIM/IMG_1.JPG" gives
                    // "IMG_1.JPG".
                    String[] ss = path.split("/");
                    file.fileName = ss[ss.length - 1];
                    file.thumbnail = thumbnail;
                    file.originalPath = path;
                    file.originalUrl = original;
                    file.previewUrl = preview;
                    file.createTime = createTime;

                    // Any filetype value not listed here, including an empty one, is treated as a
                    // normal image.
                    switch (filetype) {
                        case "video":
                            file.fileType = AlbumFile.FileType.TYPE_VIDEO;
                            break;
                        case "raw":
                            file.fileType = AlbumFile.FileType.TYPE_RAW_IMG;
                            break;
                        case "panorama":
                            file.fileType = AlbumFile.FileType.TYPE_PANORAMA;
                            break;
                        case "rawJpeg":
                            file.fileType = AlbumFile.FileType.TYPE_RAW_N_JPG;
                            break;
                        default:
                            file.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
                            break;
                    }
                    file.isProtected = protectStatus;

                    // The entry is parked only for a prefetch nobody is waiting on; otherwise it
                    // is added to files and the list is re-sorted after each addition.
                    if (saveToCache && !loadingFromCache) {
                        cachedFiles.add(file);
                    } else {
                        files.add(file);
                        Collections.sort(files);
                    }
                }

                // A full page means more may follow: 60 entries sets hasMore, 45 clears it. A
                // prefetch updates this flag too.
                hasMore = list.size() == pageSize;

                // A silent prefetch only records which page is parked and frees the in-flight
                // marker, without notifying the listener.
                if (saveToCache && !loadingFromCache) {
                    cachePage = page;
                    cachingPage = -1;
                } else {
                    if (listener != null) {
                        listener.onFileResult(page == 0 ? 100 : 101, null);
                    }

                    if (loadingFromCache) {
                        Logger.debug("--获取照片--", "loadFromCache from page: " + page + "; the page is loading finish");

                        loadingFromCache = false;

                        cachingPage = -1;
                        // A waited-on prefetch never set currentPage, so the page is counted here
                        // once its entries are in files.
                        currentPage++;
                    }

                    // Keeps one page ahead by prefetching the next page after every reported load
                    // that returned a full page.
                    if (hasMore) {
                        loadFromCamera(currentPage + 1, true);
                    }
                }
            }

            @Override
            public void onCodeError(int code, String message) {
                Logger.warn("CameraAlbumManager", page + " Get camera file list fail: " + code);

                // A page 0 failure stops paging. Code 1506 is reported through onFileResult(100)
                // like a loaded first page, and any other code through onStatus(104, code).
                if (page == 0) {
                    hasMore = false;

                    if (listener != null) {
                        if (code == 1506) {
                            listener.onFileResult(100, null);
                        } else {
                            listener.onStatus(104, code); // get file list fail
                        }
                    }

                } else {
                    // The failure is reported only when someone is waiting on the request: a
                    // direct load, a prefetch adopted by loadNextPage, or a state where hasMore is
                    // already false. Prefetch state is then reset so the next loadNextPage asks
                    // the camera directly.
                    if (listener != null && (!saveToCache || !hasMore || loadingFromCache)) {
                        listener.onStatus(page == 0 ? 100 : 101, code); // get more file list fail
                        if (saveToCache) {
                            cachePage = -1;
                            cachingPage = -1;
                            loadingFromCache = false;
                        }
                    } else {
                        // An unwatched prefetch fails silently, but its cache markers are still
                        // cleared so the page is fetched again on demand.
                        cachePage = -1;
                        cachingPage = -1;
                        loadingFromCache = false;
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                Logger.error("CameraAlbumManager", page + "  Get camera file list error: " + ex.getMessage());

                ex.printStackTrace();

                // As with code errors, the status (101) is reported only when the request was a
                // direct load or an adopted prefetch.
                if (listener != null && (loadingFromCache || !saveToCache)) {
                    listener.onStatus(page == 0 ? 100 : 101, 101);
                }

                if (saveToCache) {
                    cachePage = -1;
                    cachingPage = -1;
                    loadingFromCache = false;
                }
            }
        });
    }

    /**
     * 查询最新文件
     */
    public void queryLatestFile(final FileCallback callback) {
        // Asks only for entry 1, which is taken as the newest file; it does not touch files,
        // currentPage or the cache.
        CameraHttpApi.getInstance().requestFileList(1, 1, new ResultCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(List<Map<String, String>> list) {
                // An empty or unexpected result returns without calling either callback method, so
                // the caller gets no answer in that case.
                if (list == null || list.size() != 1) {
                    return;
                }

                Map<String, String> map = list.get(0);
                String path = map.get("path");
                String date = map.get("date");
                boolean protectStatus = Boolean.parseBoolean(map.get("protectStatus"));
                String filetype = map.get("filetype");
                long createTime = 0;

                if (!TextUtils.isEmpty(date)) {
                    createTime = Long.parseLong(date);
                }

                String thumbData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"Thumbnail\"}";
                String previewData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"MidThumb\"}";
                String originalData = "{\"command\":\"GetFile\",\"path\":\"" + path + "\",\"date\":\"" + date + "\",\"resulotion\":\"Original\"}";

                String thumbnail = null;
                String original = null;
                String preview = null;

                try {
                    thumbnail = HOST + URLEncoder.encode(thumbData, "UTF-8");
                    preview = HOST + URLEncoder.encode(previewData, "UTF-8");
                    original = HOST + URLEncoder.encode(originalData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                AlbumFile file = new AlbumFile();
                String[] ss = path.split("/");
                file.fileName = ss[ss.length - 1];
                file.thumbnail = thumbnail;
                file.originalPath = path;
                file.originalUrl = original;
                file.previewUrl = preview;
                file.createTime = createTime;

                switch (filetype) {
                    case "video":
                        file.fileType = AlbumFile.FileType.TYPE_VIDEO;
                        break;
                    case "raw":
                        file.fileType = AlbumFile.FileType.TYPE_RAW_IMG;
                        break;
                    case "panorama":
                        file.fileType = AlbumFile.FileType.TYPE_PANORAMA;
                        break;
                    case "rawJpeg":
                        file.fileType = AlbumFile.FileType.TYPE_RAW_N_JPG;
                        break;
                    default:
                        file.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
                        break;
                }
                file.isProtected = protectStatus;

                // The entry is kept so that getLatestFile can return it until clearLatestFile is
                // called.
                latestFile = file;

                if (callback != null) {
                    callback.onFileReady(file);
                }
            }

            @Override
            public void onCodeError(int code, String message) {
                // Both code errors and exceptions are reported to the caller as having no file.
                if (callback != null) {
                    callback.onNoFile();
                }
            }

            @Override
            public void onException(Exception ex) {
                if (callback != null) {
                    callback.onNoFile();
                }
            }
        });
    }

    public void stopLoading() {
        cancelRequests();
    }

    public AlbumFile getLatestFile() {
        return latestFile;
    }

    public void clearLatestFile() {
        latestFile = null;
    }

    /**
     * what says which operation reports: 100 for page 0, 101 for later pages, 103 for deletion and
     * 104 for a failed first-page list. status carries an error code, or -1 for a null list.
     */
    public interface Listener {
        /**
         * 回调加载状态
         *
         * @param what   状态
         * @param status 错误码
         */
        void onStatus(int what, int status);

        /**
         * 回调加载状态
         *
         * @param what 状态
         * @param file 文件
         */
        void onFileResult(int what, AlbumFile file);
    }

    public interface FileCallback {

        /**
         * 成功获取文件
         *
         * @param file 文件
         */
        void onFileReady(AlbumFile file);

        /**
         * 没有文件
         */
        void onNoFile();
    }
}
