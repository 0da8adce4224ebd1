/*
 * Keeps an ordered queue of camera album files and fetches them one task at a time through a
 * shared downloader, reporting per-file state, progress and saved results to registered
 * DownloadListener objects. Callers add files, then start, pause, skip or remove them. The helper
 * maps each queued file to a downloader task id and tracks the current one in currentDownloadId.
 * Downloader events return through majidListener; on completion the file is moved into the storage
 * directory and scanned into the media store, then the first WAITING file starts. fileList and
 * albumFileMap are guarded by lock in most public calls, and init must run before any member
 * touches fileList.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.webkit.MimeTypeMap;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.util.AlbumLoader;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.TfCardHelper;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Process-wide singleton. Get it through getInstance and call init once with a Context before
 * queuing files.
 */
public class CameraFileDownloadHelper {
    private static CameraFileDownloadHelper instance;

    /**
     * Id of the downloader task treated as current, or -1 when none. It is static, so the outer
     * class and its anonymous listeners share it. Every downloader event for another id is
     * ignored.
     */
    private static int currentDownloadId = -1;
    /**
     * Download queue in display order. Entries leave it when removed, cleared or completed. It is
     * created by init.
     */
    private List<AlbumFile> fileList;
    /**
     * Maps a downloader task id to its AlbumFile. A file that has an entry already owns a task, so
     * downloadAt resumes that task instead of adding a new one. Lookups by file use indexOfValue,
     * which compares by reference.
     */
    private SparseArray<AlbumFile> albumFileMap;
    private static com.lorlelia.majid.core.DownloadManagerPro downloader;
    private Context context;

    /**
     * Copy-on-write, so listeners can be added or removed while a callback loop is iterating over
     * the list.
     */
    private CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Callbacks fired by the helper. onFileUpdated can receive null from the camera-status handler
     * when no task is current. onFileSaved pairs the queued file with the record built after the
     * media scan.
     */
    public interface DownloadListener {
        /**
         * 暂停所有下载的回调
         */
        void onPauseAll();

        /**
         * 下载进度更新的回调
         *
         * @param downloadedSize 当前下载的文件大小
         * @param fileSize       当前下载文件的大小
         */
        void onProgress(double downloadedSize, long fileSize);

        /**
         * 下载文件更新的回调，之后将更新下载文件信息
         *
         * @param albumFile 需要更新的文件
         */
        void onFileUpdated(AlbumFile albumFile);

        /**
         * 下载文件之后保存的回调
         *
         * @param oldAlbumFile 旧的存图文件
         * @param newAlbumFile 新保存的存图文件
         */
        void onFileSaved(AlbumFile oldAlbumFile, AlbumFile newAlbumFile);
    }

    /**
     * Monitor for fileList and albumFileMap, used by the synchronized public methods and the
     * completion handler. pauseAll, failAll, pauseSilently and resumeSilently do their own work
     * without it.
     */
    private final Object lock = new Object();

    /**
     * Creates the instance on first call. The method is synchronized on the class, so concurrent
     * first calls get the same object.
     */
    public static synchronized CameraFileDownloadHelper getInstance() {
        if (instance == null) {
            instance = new CameraFileDownloadHelper();
        }
        return instance;
    }

    /**
     * init
     *
     * @param context context
     */
    public void init(Context context) {
        this.context = context;
        // Replaces any previous queue and task map with empty ones.
        this.fileList = new ArrayList<>();
        this.albumFileMap = new SparseArray<>(fileList.size());

        // Subscribes majidListener so that downloader events can be matched against this helper's
        // task ids.
        DownloadManager.getInstance().addListener(majidListener);

        downloader = DownloadManager.getInstance().getDownloader();

        // Start times are recorded only when speed testing is on. OnDownloadCompleted reads them
        // under the same flag.
        if (speedTestEnabled) {
            downloadStartTimes = new SparseLongArray();
        }

        // Camera status messages arrive through callback, which can fail the whole queue.
        BleCameraManager.getInstance().addListener(callback);
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * get current file list
     *
     * @return file list
     */
    public List<AlbumFile> getFileList() {
        return fileList;
    }

    /**
     * get current downloading file
     *
     * @return downloading file, null if not downloading
     */
    public AlbumFile getCurrentFile() {
        // SparseArray.get returns null for a missing key, so this yields null while
        // currentDownloadId is -1.
        return albumFileMap.get(currentDownloadId);
    }

    public AlbumFile getCurrentOrFirstFile() {
        // Returns the current file while a task is current, otherwise the head of the queue, or
        // null when the queue is empty.
        if (isDownloading()) {
            return getCurrentFile();
        } else if (!fileList.isEmpty()) {
            return fileList.get(0);
        } else {
            return null;
        }
    }

    public boolean isDownloading() {
        return currentDownloadId != -1;
    }

    /**
     * 检测是否有等待下载或正在下载的文件
     *
     * @return 是否有等待下载或正在下载的文件
     */
    public boolean hasPendingFiles() {
        // The null check covers calls made before init. The emptiness test runs outside the lock
        // and the scan runs inside it.
        if (fileList != null && !fileList.isEmpty()) {
            synchronized (lock) {
                for (AlbumFile file : fileList) {
                    if (file != null && (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_WAITING || file.downloadState == AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-static inner class holding per-state tallies, filled in by getStatusCounts.
     */
    public class DownloadCounts {
        /* 文件总数 */
        public int total = 0;
        /* 暂停文件数 */
        public int paused = 0;
        /* 异常文件数 */
        public int error = 0;
        /* 正在下载文件数 */
        public int downloading = 0;
        /* 等待下载文件数 */
        public int waiting = 0;
    }

    /**
     * 获取文件统计情况
     *
     * @return 各种状态的文件的数量
     */
    public DownloadCounts getStatusCounts() {
        DownloadCounts counts = new DownloadCounts();
        // total is the whole list size, including null entries and states outside the four counted
        // ones, so it can exceed their sum. For example, five files with one COMPLETE and four
        // WAITING give total 5, waiting 4, and 0 for the rest.
        counts.total = fileList.size();
        if (!fileList.isEmpty()) {
            synchronized (lock) {
                for (AlbumFile file : fileList) {
                    if (file != null) {
                        switch (file.downloadState) {
                            case DOWNLOAD_PAUSE:
                                counts.paused++;
                                break;
                            case DOWNLOAD_ERROR:
                                counts.error++;
                                break;
                            case DOWNLOAD_WAITING:
                                counts.waiting++;
                                break;
                            case DOWNLOAD_DOWNLOADING:
                                counts.downloading++;
                                break;
                        }
                    }
                }
            }
        }
        return counts;
    }

    /**
     * 下载等待的文件
     *
     * @param deletedIndex 最近删除的文件序号
     */
    private void downloadNextWaiting(int deletedIndex) {
        // Scans from the start of the queue and starts the first WAITING file, so queue order sets
        // priority. If nothing is waiting, nothing starts and currentDownloadId keeps whatever the
        // caller left.
        int count = fileList.size();
        for (int i = 0; i < count; i++) {
            AlbumFile file = fileList.get(i);
            if (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_WAITING) {
                Logger.info("CameraFileDownloadHelper", "Downloading next file, index=" + i + " file=" + file.fileName);
                downloadAt(i);
                return;
            }
        }
    }

    /**
     * 构造存储文件的唯一路径, 已存在同名文件则根据序号重新命名
     *
     * @param f           文件
     * @param savePath    文件保存路径
     * @param directory   存储路径
     * @param newSavePath 循环构造的保存路径
     * @param index       序号
     * @return 唯一存储路径
     */
    private String buildUniqueSavePath(AlbumFile f, final String savePath, final String directory, String newSavePath, int index) {
        //Handle same file name
        if (FileUtils.isFile(newSavePath)) {
            // The name is split at the last dot, so the suffix keeps its dot. The method recurses
            // with a rising counter until a free path is found. Example: with directory D and file
            // IMG.JPG, if D + IMG.JPG exists it tries D + IMG(1).JPG, then D + IMG(2).JPG, and so
            // on.
            int pointIndex = f.fileName.lastIndexOf(".");
            String fileName = f.fileName.substring(0, pointIndex);
            String format = f.fileName.substring(pointIndex);
            int i = index + 1;
            newSavePath = directory + fileName + "(" + i + ")" + format;
            return buildUniqueSavePath(f, savePath, directory, newSavePath, i);
        } else {
            // Reached only with a path that is not an existing file. This move from the
            // downloader's save address is what places the download in the storage directory.
            FileUtils.moveFile(savePath, newSavePath);
            return newSavePath;
        }
    }

    /**
     * 下载指定位置的文件
     *
     * @param position 下载文件的位置
     */
    private void downloadAt(int position) {
        // An empty queue or an out-of-range position is a no-op. Callers such as startDownload and
        // startAll hold lock around this call.
        if (fileList.isEmpty() || position >= fileList.size() || position < 0) {
            return;
        }

        AlbumFile file = fileList.get(position);
        // Without a camera connection, every file that is not complete or paused is marked ERROR
        // and listeners are told about this file. currentDownloadId is left unchanged.
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            //connect failed
            failAll();
            for (DownloadListener listener : listeners) {
                listener.onFileUpdated(file);
            }
            return;
        }

        if (file != null) {
            // A file that already owns a task, for instance after a pause, reuses that task id, so
            // the downloader continues it.
            if (albumFileMap.indexOfValue(file) >= 0) {
                currentDownloadId = albumFileMap.keyAt(albumFileMap.indexOfValue(file));
            } else {
                // RAW files, or resolution 1, use originalUrl. A non-RAW file with resolution 2
                // uses previewUrl. Any other resolution also falls back to originalUrl. For
                // example, a JPEG with resolution 2 fetches previewUrl and passes true as the last
                // addTask argument; with resolution 3 it fetches originalUrl and passes false.
                int resolution = PreferenceHelper.getInstance().getInt("SETTING_RESOLUTION", 1);
                boolean isOriginDownload = file.fileType == AlbumFile.FileType.TYPE_RAW_IMG || resolution == 1;
                String uri = isOriginDownload ? file.originalUrl : (resolution == 2 ? file.previewUrl : file.originalUrl);

                // 非RAW文件且分辨率设置为2时下载预览图, 否则下载原图
                int id = downloader.addTask(file.fileName, uri, true, false, !isOriginDownload && resolution == 2);
                // This map entry is how the event handlers later find the file from a task id.
                albumFileMap.put(id, file);
                currentDownloadId = id;
            }

            try {
                Logger.info("CameraFileDownloadHelper", "---------------------------------------------");
                Logger.info("CameraFileDownloadHelper", "Start download file, index=" + position + " file=" + file.fileName);
                // Marked DOWNLOADING before startDownload; if the start throws, the catch below
                // overwrites this with ERROR.
                file.downloadState = AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING;

                downloader.startDownload(currentDownloadId);

                // A fresh start discards any pending silent-pause id or removal marker held in
                // pausedDownloadId.
                clearPausedState();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("CameraFileDownloadHelper", "Download error, index=" + position + " file=" + file.fileName);
                // On a failed start the file is marked ERROR, nothing is current, listeners are
                // told, and the first WAITING file starts. The failed file is no longer WAITING,
                // so it is not picked again here.
                file.downloadState = AlbumFile.DownloadState.DOWNLOAD_ERROR;
                currentDownloadId = -1;
                for (DownloadListener listener : listeners) {
                    listener.onFileUpdated(file);
                }
                downloadNextWaiting(position);
            }
        }
    }

    private int removeAndGetIndex(final String originalPath) {
        // Removes the first queued file whose originalPath matches and deletes its task if it has
        // one. It returns the file's queue index only when that file was the current download.
        // Otherwise it returns -1, including when nothing matches. The result tells callers
        // whether a new download must be started.
        int count = fileList.size();
        for (int i = 0; i < count; i++) {
            AlbumFile file = fileList.get(i);
            if (TextUtils.equals(file.originalPath, originalPath)) {
                int index = -1;
                int taskPosition = albumFileMap.indexOfValue(file);
                if (taskPosition >= 0) {
                    int id = albumFileMap.keyAt(taskPosition);
                    Logger.debug("CameraFileDownloadHelper", "Found download file id: ID=" + id + " name=" + file.fileName);
                    if (id == currentDownloadId) {
                        Logger.info("CameraFileDownloadHelper", "Deleting current download file: index=" + i + " file=" + file.fileName);
                        index = fileList.indexOf(file);
                        // The current task is paused and the paused marker cleared before
                        // deletion, so a later silent resume cannot target the deleted id.
                        downloader.pauseDownload(id);
                        clearPausedState();
                    }
                    // Tasks of non-current files are deleted as well. Dropping the map entry stops
                    // the id from mapping back to this file.
                    downloader.delete(id, true);
                    albumFileMap.remove(id);
                }

                file.progress = 0;
                fileList.remove(file);
                return index;
            }
        }
        return -1;
    }

    private void pauseCurrent() {
        if (currentDownloadId != -1) {
            AlbumFile file = albumFileMap.get(currentDownloadId);
            if (file != null) {
                Logger.info("CameraFileDownloadHelper", "Pause current download: ID=" + currentDownloadId + " file=" + file.fileName);
                downloader.pauseDownload(currentDownloadId);
                clearPausedState();
            }
        }
        currentDownloadId = -1;
    }

    private void pauseCurrentSilently() {
        if (currentDownloadId != -1) {
            AlbumFile file = albumFileMap.get(currentDownloadId);
            if (file != null) {
                Logger.info("CameraFileDownloadHelper", "doPauseCurrentDownloadSilently: ID=" + currentDownloadId + " file=" + file.fileName);
                downloader.pauseDownload(currentDownloadId);
            }
        }
    }

    public void removeFiles(List<AlbumFile> selectedFileList) {
        // Each selected file is matched by originalPath. Only removing the current download yields
        // an index. In that case currentDownloadId is reset and the first WAITING file starts.
        // Removing only non-current files leaves the running task untouched.
        synchronized (lock) {
            int index = -1;
            for (AlbumFile f : selectedFileList) {
                int i = removeAndGetIndex(f.originalPath);
                if (i != -1) {
                    // 把index设为最后一个， 在执行下载的时候，会查找正在等待的
                    index = i;
                }
            }
            // An emptied queue leaves nothing current and nothing to start.
            if (fileList.isEmpty()) {
                currentDownloadId = -1;
                return;
            }
            if (index != -1) {
                Logger.debug("CameraFileDownloadHelper", "Check next file, index=" + index);
                currentDownloadId = -1;
                downloadNextWaiting(index);
            }
        }
    }

    /**
     * 删除下载文件, 已下载删除下载任务, 并从队列中去除, 如果下载则删除下载任务, 并下载队列中下一个文件
     *
     * @param path 需要删除下载的文件路径
     */
    public void removeFileByPath(final String path) {

        // Same flow as removeFiles, for a single path. When the queue empties, speed sampling is
        // re-enabled, as clearAll and the completion handler also do.
        synchronized (lock) {
            int index = removeAndGetIndex(path);
            if (fileList.isEmpty()) {
                currentDownloadId = -1;
                NetworkSpeedMonitor.getInstance().enableSampling();
                return;
            }
            if (index != -1) {
                currentDownloadId = -1;
                Logger.debug("CameraFileDownloadHelper", "Check next, index=" + index);
                downloadNextWaiting(index);
            }
        }
    }

    /**
     * 从下载队列中移除文件, 如果是正在下载的文件, 在恢复下载时删除其下载任务并下载下一个文件
     *
     * @param path 需要删除下载任务的文件路径
     */
    public void removeFileFromQueue(final String path) {
        synchronized (lock) {
            // Drops the file from fileList only; its task and map entry stay. If it is the current
            // download, pausedDownloadId becomes -2. resumeSilently then deletes that task and
            // starts the next WAITING file, and connectionLost does not mark it failed.
            int count = fileList.size();
            for (int i = 0; i < count; i++) {
                AlbumFile file = fileList.get(i);
                if (TextUtils.equals(path, file.originalPath)) {
                    //just remove from task queue
                    int taskPosition = albumFileMap.indexOfValue(file);
                    if (taskPosition >= 0) {
                        int id = albumFileMap.keyAt(taskPosition);
                        if (id == currentDownloadId) {
                            Logger.debug("CameraFileDownloadHelper", "Remove downloading file id: ID=" + id + " name=" + file.fileName);
                            this.pausedDownloadId = -2;
                        }
                    }
                    fileList.remove(file);
                    return;
                }
            }
        }
    }

    /**
     * 清空下载列表, 删除所有下载文件任务
     */
    public void clearAll() {
        synchronized (lock) {
            // Pausing first sets currentDownloadId to -1. Then every task still mapped to a queued
            // file is deleted and the queue is emptied.
            pauseCurrent();
            for (AlbumFile f : fileList) {
                int taskPosition = albumFileMap.indexOfValue(f);
                if (taskPosition >= 0) {
                    int id = albumFileMap.keyAt(taskPosition);
                    if (id == currentDownloadId) {
                        downloader.pauseDownload(id);
                        clearPausedState();
                    }

                    downloader.delete(id, true);
                    Logger.debug("CameraFileDownloadHelper", "Deleting download file:" + id);
                    albumFileMap.remove(id);
                }
            }

            fileList.clear();
            NetworkSpeedMonitor.getInstance().enableSampling();
        }
    }

    /**
     * 添加要下载的文件
     *
     * @param albumFiles 要下载的文件列表
     */
    public List<AlbumFile> addFiles(List<AlbumFile> albumFiles) {
        // Returns the files whose originalPath already appears in the queue; those are not added.
        // The argument list itself is changed: convertRawFormats rewrites and returns the same
        // list, and the removeAll below also takes the duplicates out of it.
        List<AlbumFile> convertedFiles = convertRawFormats(albumFiles);
        int resolution = PreferenceHelper.getInstance().getInt("SETTING_RESOLUTION", 1);
        ArrayList<AlbumFile> duplicatedFiles = new ArrayList<>(convertedFiles.size());
        synchronized (lock) {
            for (AlbumFile file : convertedFiles) {
                // New files start WAITING with progress 0. isOriginDownload is true for RAW images
                // or for resolution 1. Nothing starts here; callers must call startAll or
                // startDownload.
                if (fileList.isEmpty()) {
                    file.downloadState = AlbumFile.DownloadState.DOWNLOAD_WAITING;
                    file.progress = 0;
                    file.isOriginDownload = file.fileType == AlbumFile.FileType.TYPE_RAW_IMG || resolution == 1;
                } else {
                    for (AlbumFile f : fileList) {
                        if (TextUtils.equals(f.originalPath, file.originalPath)) {
                            // 重复添加的要从要添加的列表中移除
                            duplicatedFiles.add(file);
                            break;
                        }
                        file.downloadState = AlbumFile.DownloadState.DOWNLOAD_WAITING;
                        file.progress = 0;
                        file.isOriginDownload = file.fileType == AlbumFile.FileType.TYPE_RAW_IMG || resolution == 1;
                    }
                }
            }

            // 从要添加的列表中移除
            convertedFiles.removeAll(duplicatedFiles);

            // Files are appended at the end, so downloadNextWaiting serves them after older
            // WAITING files.
            fileList.addAll(convertedFiles);
            return duplicatedFiles;
        }

    }

    private List<AlbumFile> convertRawFormats(List<AlbumFile> albumFiles) {
        // Splits RAW_N_JPG entries according to the image-format setting. Format 1 keeps a clone
        // as a normal image. Format 2 keeps a clone retargeted to DNG as a RAW image. Format 3
        // keeps both. Any other value leaves the entry unchanged, and other file types pass
        // through. Replaced entries move to the end of the input list. For example, [A
        // (RAW_N_JPG), B] with format 3 becomes [B, A as DNG, A as normal image].
        List<AlbumFile> convertedFiles = new ArrayList<>(albumFiles.size());
        List<AlbumFile> removedFiles = new ArrayList<>(albumFiles.size());

        int format = PreferenceHelper.getInstance().getInt("SETTING_IMAGE_FILE_FORMAT", 1);
        for (AlbumFile file : albumFiles) {
            if (file.fileType == AlbumFile.FileType.TYPE_RAW_N_JPG) {
                switch (format) {
                    case 1: {
                        AlbumFile albumFile = (AlbumFile) file.clone();
                        albumFile.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
                        convertedFiles.add(albumFile);
                        removedFiles.add(file);
                        break;
                    }
                    case 2: {
                        AlbumFile albumFile = (AlbumFile) file.clone();
                        albumFile.originalPath = toDngPath(file.originalPath);
                        albumFile.originalUrl = toDngPath(file.originalUrl);
                        albumFile.fileType = AlbumFile.FileType.TYPE_RAW_IMG;
                        albumFile.fileName = toDngPath(file.fileName);
                        // addFiles later recomputes isOriginDownload from fileType, which also
                        // gives true for RAW images.
                        albumFile.isOriginDownload = true;

                        convertedFiles.add(albumFile);
                        removedFiles.add(file);
                        break;
                    }
                    case 3: {
                        AlbumFile albumFile = (AlbumFile) file.clone();
                        albumFile.originalPath = toDngPath(file.originalPath);
                        albumFile.originalUrl = toDngPath(file.originalUrl);
                        albumFile.fileType = AlbumFile.FileType.TYPE_RAW_IMG;
                        albumFile.fileName = toDngPath(albumFile.fileName);
                        albumFile.isOriginDownload = true;
                        convertedFiles.add(albumFile);

                        AlbumFile albumFile2 = (AlbumFile) file.clone();
                        albumFile2.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
                        convertedFiles.add(albumFile2);

                        removedFiles.add(file);
                        break;
                    }

                }
            }
        }
        albumFiles.removeAll(removedFiles);
        albumFiles.addAll(convertedFiles);
        return albumFiles;
    }

    private String toDngPath(String path) {
        // Replaces every case-sensitive JPG with DNG; for example, IMG_0001.JPG becomes
        // IMG_0001.DNG. A null value, an empty value, or one without JPG yields an empty string.
        return !TextUtils.isEmpty(path) && path.contains("JPG") ? path.replace("JPG", "DNG") : "";
    }

    public void startDownload(int index) {
        // Starts the file at the given queue index under the lock. An index outside the queue does
        // nothing.
        synchronized (lock) {
            downloadAt(index);
        }
    }

    public void startAll() {
        // Acts only when no task is current. Every queued file is reset, including paused or
        // failed ones: the first becomes DOWNLOADING and the rest WAITING. Then the head starts,
        // and each later completion or failure picks the next WAITING file.
        if (currentDownloadId == -1) {
            synchronized (lock) {
                int count = fileList.size();
                for (int i = 0; i < count; i++) {
                    AlbumFile file = fileList.get(i);
                    if (i == 0) {
                        file.downloadState = AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING;
                    } else {
                        file.downloadState = AlbumFile.DownloadState.DOWNLOAD_WAITING;
                    }
                }
                downloadAt(0);
            }
        }
    }


    public void pauseInternal() {
        // Locked wrapper around pauseCurrent. Afterwards nothing is current.
        synchronized (lock) {
            pauseCurrent();
        }
    }

    public void pauseSilentlyLocked() {
        // Locked wrapper around pauseCurrentSilently. currentDownloadId stays set.
        synchronized (lock) {
            pauseCurrentSilently();
        }
    }

    public void pauseAll() {
        Logger.debug("CameraFileDownloadHelper", "pauseDownloadAll!");
        // Every file is marked PAUSE before the task is paused. The current file is therefore not
        // left DOWNLOADING, and downloadNextWaiting finds no WAITING file afterwards.
        int count = fileList.size();
        for (int i = 0; i < count; i++) {
            AlbumFile file = fileList.get(i);
            file.downloadState = AlbumFile.DownloadState.DOWNLOAD_PAUSE;
        }
        pauseInternal();
        for (DownloadListener listener : listeners) {
            listener.onPauseAll();
        }
    }

    public void failAll() {
        Logger.debug("CameraFileDownloadHelper", "failDownloadAll!");
        // COMPLETE and PAUSE files keep their state and everything else becomes ERROR. This method
        // neither notifies listeners nor resets currentDownloadId; callers do the notifying.
        int count = fileList.size();
        for (int i = 0; i < count; i++) {
            AlbumFile file = fileList.get(i);
            if (file.downloadState != AlbumFile.DownloadState.DOWNLOAD_COMPLETE && file.downloadState != AlbumFile.DownloadState.DOWNLOAD_PAUSE)
                file.downloadState = AlbumFile.DownloadState.DOWNLOAD_ERROR;
        }
    }

    /**
     * -1 means no pending action. -2 means the current file was removed from the queue and its
     * task is deleted on resume. Any other value is a task id that resumeSilently restarts.
     * connectionLost skips failure handling whenever it is not -1.
     */
    private int pausedDownloadId = -1;

    /**
     * 跳过当前下载任务, 下载队列中下一个等待的文件
     *
     * @param albumFile 当前文件
     */
    public void skipToNext(AlbumFile albumFile) {
        synchronized (lock) {
            // Starts the first WAITING file and makes it current. The passed file's task and state
            // are left as they are.
            downloadNextWaiting(fileList.indexOf(albumFile));
        }
    }

    public void resumeDownload(int pausedDownloadId) {
        // Restarts an existing task id. On IOException the mapped file, if any, is marked ERROR,
        // listeners are told and the first WAITING file starts. currentDownloadId is cleared only
        // when it held this id.
        synchronized (lock) {
            try {
                Logger.info("CameraFileDownloadHelper", "resumeDownloadCurrentSilently, ID:" + pausedDownloadId);
                downloader.startDownload(pausedDownloadId);
            } catch (IOException e) {
                e.printStackTrace();
                AlbumFile f = albumFileMap.get(pausedDownloadId);
                if (pausedDownloadId == currentDownloadId) {
                    currentDownloadId = -1;
                }
                if (f != null) {
                    f.downloadState = AlbumFile.DownloadState.DOWNLOAD_ERROR;
                    for (DownloadListener listener : listeners) {
                        listener.onFileUpdated(f);
                    }
                    downloadNextWaiting(fileList.indexOf(f));
                }
            }
        }
    }

    public void clearPausedState() {
        pausedDownloadId = -1;
    }

    public void pauseSilently() {
        // Records the current id before pausing so resumeSilently can restart it. With no current
        // task nothing changes. Call order matters: a later removeFileFromQueue of the current
        // file replaces the stored id with -2, while pauseSilently after a removal overwrites -2
        // with the id.
        if (currentDownloadId != -1) {
            Logger.debug("CameraFileDownloadHelper", "Pause current download Silently, Resume later!");
            this.pausedDownloadId = currentDownloadId;
            pauseSilentlyLocked();
        }
    }

    public void resumeSilently() {
        // With -2, the current task is deleted and its map entry dropped (the file has already
        // left fileList), then the first WAITING file starts. With a task id, that task is
        // restarted. Either way the marker returns to -1; with -1 nothing happens.
        if (this.pausedDownloadId == -2) {
            downloader.delete(currentDownloadId, true);
            albumFileMap.remove(currentDownloadId);
            currentDownloadId = -1;
            downloadNextWaiting(0);
            this.pausedDownloadId = -1;
        } else if (this.pausedDownloadId != -1) {
            Logger.debug("CameraFileDownloadHelper", "Resume download!");
            resumeDownload(this.pausedDownloadId);
            this.pausedDownloadId = -1;
        }
    }

    /**
     * 获取当前下载的问题是否下载完毕
     *
     * @return state
     */
    public boolean isCurrentDownloadCompleted() {
        // Reads the current task's status from the downloader and compares its JSON state field
        // with 2.
        return downloader.singleDownloadStatus(currentDownloadId).toJsonObject().optInt("state") == 2;
    }

    /**
     * Task id to start time in milliseconds. It exists only when speedTestEnabled was true during
     * init.
     */
    private SparseLongArray downloadStartTimes;
    private boolean speedTestEnabled = false; // for speed test

    /**
     * Only onCameraStatus reacts; the other camera events are ignored here.
     */
    private BleCameraManager.CameraEventListener callback = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {
        }

        @Override
        public void onOperationSuccess(int retryTimes) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onOperationError(int oldState, int newState) {
        }

        @Override
        public void onLensInfo(String message) {
        }

        @Override
        public void onCameraStatus(String msgType) {
            // For status type "3", every file that is not complete or paused becomes ERROR, and
            // listeners receive the current file, or null when none is current. The task itself is
            // neither paused nor cleared here.
            if (TextUtils.equals(msgType, "3")) {
                failAll();

                AlbumFile downloadingFile = null;
                if (CameraFileDownloadHelper.currentDownloadId != -1) {
                    downloadingFile = albumFileMap.get(currentDownloadId);
                }
                for (DownloadListener listener : listeners) {
                    listener.onFileUpdated(downloadingFile);
                }
            }
        }
    };


    /**
     * Each handler first drops events whose task id is not currentDownloadId, so events from any
     * other task never touch the queue.
     */
    private com.lorlelia.majid.report.listener.DownloadManagerListener majidListener = new com.lorlelia.majid.report.listener.DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            // Speed samples start over at each start of the current task.
            NetworkSpeedMonitor.getInstance().clearSamples();
            AlbumFile f = albumFileMap.get(taskId);
            if (f != null) {
                Logger.info("CameraFileDownloadHelper", "Download start: ID=" + taskId + " name=" + f.fileName);
                StatisticHelper.trackCountEvent("category_album", f.isOriginDownload ? "DownloadOriginalImage" : "DownloadMiddleSizeImage");

                if (speedTestEnabled) {
                    downloadStartTimes.put(taskId, System.currentTimeMillis());
                }

                for (DownloadListener listener : listeners) {
                    // Listeners see progress reset to zero at every start, including resumed
                    // tasks.
                    listener.onProgress(0, 0);
                }
            }
        }

        @Override
        public void OnDownloadPaused(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            NetworkSpeedMonitor.getInstance().clearSamples();
            AlbumFile f = albumFileMap.get(taskId);
            if (f != null) {
                Logger.info("CameraFileDownloadHelper", "Download paused: ID=" + taskId + " file=" + f.fileName);
            }
        }

        @Override
        public void onDownloadProcess(int taskId, double percent, long downloadedLength, long fileSize) {
            if (taskId != currentDownloadId) {
                Logger.warn("CameraFileDownloadHelper", "Undesired download file progress, current id=" + currentDownloadId + " taskId=" + taskId);
                return;
            }

            // Every sample goes to the speed monitor. A downloaded length above the reported size
            // is logged instead of reaching listeners: 1,200 of 1,000 bytes is dropped, while 600
            // of 1,000 is passed on.
            NetworkSpeedMonitor.getInstance().addSample(System.currentTimeMillis(), downloadedLength);
            if (downloadedLength > fileSize) {
                Logger.error("CameraFileDownloadHelper", "Error downloaded file length:" + downloadedLength + " file size:" + fileSize + " ID:" + taskId);
            } else {
                for (DownloadListener listener : listeners) {
                    listener.onProgress(downloadedLength, fileSize);
                }
            }
        }

        @Override
        public void OnDownloadFinished(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            // Only logs; moving, dequeuing and starting the next file happen in
            // OnDownloadCompleted.
            AlbumFile f = albumFileMap.get(taskId);
            if (f != null) {
                Logger.info("CameraFileDownloadHelper", "Download finished: ID=" + taskId + " file=" + f.fileName);
            }
        }

        @Override
        public void OnDownloadRebuildStart(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            AlbumFile f = albumFileMap.get(taskId);
            if (f != null) {
                Logger.info("CameraFileDownloadHelper", "Download rebuild started: ID=" + taskId + " file=" + f.fileName);
            }
        }

        @Override
        public void OnDownloadRebuildFinished(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }
            AlbumFile f = albumFileMap.get(taskId);
            if (f != null) {
                Logger.info("CameraFileDownloadHelper", "Download rebuild finished: ID=" + taskId + " file=" + f.fileName);
            }
        }

        @Override
        public void OnDownloadCompleted(final int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            Logger.info("CameraFileDownloadHelper", "Download completed: " + taskId);
            StatisticHelper.trackCountEventWithParameter("category_album", "DownloadImageResult", "Result", "Success");
            // Under the lock, the task's status gives the downloader's save address. The file is
            // then moved to a unique path in the storage directory, the task record is deleted,
            // and the file leaves both the queue and the map.
            synchronized (CameraFileDownloadHelper.this.lock) {
                // If another locked call removed the task after the id check above, nothing more
                // is done.
                if (albumFileMap.indexOfKey(taskId) >= 0) {
                    final AlbumFile finishedFile = albumFileMap.get(taskId);

                    JSONObject data = downloader.singleDownloadStatus(taskId).toJsonObject();
                    final String savePath = data.optString("saveAddress");
                    Logger.info("CameraFileDownloadHelper", "Download complete, name:" + finishedFile.fileName + " path:" + savePath);
                    String directory = FileUtils.getStorageDirectory();

                    // The index starts at 0, so the first candidate is the plain file name and
                    // numbered copies begin at (1).
                    String newSavePath = buildUniqueSavePath(finishedFile, savePath, directory, directory + finishedFile.fileName, 0);

                    downloader.delete(taskId, false);

                    // The position is read before removal and handed to downloadNextWaiting after
                    // the scan.
                    int finishedPosition = CameraFileDownloadHelper.this.fileList.indexOf(finishedFile);
                    CameraFileDownloadHelper.this.fileList.remove(finishedFile);

                    if (CameraFileDownloadHelper.this.fileList.isEmpty()) {
                        NetworkSpeedMonitor.getInstance().enableSampling();
                    }

                    albumFileMap.remove(taskId);

                    if (speedTestEnabled) {
                        // fileSize divided by elapsed milliseconds gives bytes per millisecond,
                        // roughly kilobytes per second. For example, 5,000,000 bytes in 2,000 ms
                        // logs 2500.
                        long time = System.currentTimeMillis() - downloadStartTimes.get(taskId);
                        downloadStartTimes.delete(taskId);
                        Logger.error("CameraFileDownloadHelper", "**********Speed Test********* File: " + finishedFile.fileName + " Speed: " + (data.optLong("fileSize") / time) + "KB/S");
                    }

                    final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(newSavePath);
                    // The MIME type for the scanner comes from the final path's extension;
                    // getMimeTypeFromExtension gives null for an unknown extension.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    final String[] mimeTypes = new String[]{mimeType};
                    final String newFilePath = newSavePath;
                    final int position = finishedPosition;
                    // currentDownloadId stays set until the scan callback runs. Until then
                    // isDownloading stays true and startAll does nothing.
                    MediaScannerConnection.scanFile(CameraFileDownloadHelper.this.context, new String[]{newSavePath}, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, Uri uri) {
                            Logger.info("CameraFileDownloadHelper", "Saved in path:" + path + " uri:" + uri);
                            AlbumLoader loader = new AlbumLoader(context);

                            AlbumFile albumFile;
                            // A path on the TF card gets its record from TfCardHelper. Otherwise
                            // the DNG and MP4 comparisons are case-sensitive, so any other
                            // extension, lowercase ones included, goes to queryImageByPath.
                            if (TfCardHelper.getInstance().isOnTfCard(newFilePath)) {
                                albumFile = TfCardHelper.getInstance().buildAlbumFile(newFilePath);
                            } else if (fileExtension.equals("DNG")) {
                                albumFile = loader.createDngAlbum(newFilePath, finishedFile);
                            } else if (fileExtension.equals("MP4")) {
                                albumFile = loader.findVideoByPath(newFilePath, finishedFile);
                            } else {
                                albumFile = loader.queryImageByPath(newFilePath, finishedFile);
                            }

                            for (DownloadListener listener : listeners) {
                                listener.onFileSaved(finishedFile, albumFile);
                            }
                            // Only after listeners have the saved record is the current id cleared
                            // and the first WAITING file started. The lock is taken again because
                            // this callback runs later, outside the outer synchronized block.
                            synchronized (CameraFileDownloadHelper.this.lock) {
                                CameraFileDownloadHelper.currentDownloadId = -1;
                                CameraFileDownloadHelper.this.downloadNextWaiting(position);
                            }
                        }
                    });
                }
            }

        }

        @Override
        public void connectionLost(int taskId) {
            if (taskId != currentDownloadId) {
                return;
            }

            StatisticHelper.trackCountEventWithParameter("category_album", "DownloadImageResult", "Result", "Fail");
            AlbumFile currentFile = albumFileMap.get(taskId);
            if (currentFile != null) {
                Logger.warn("CameraFileDownloadHelper", "Connect lost, ID=" + taskId + " file=" + currentFile.fileName);
                // A pausedDownloadId other than -1 means the loss followed pauseSilently or a
                // queue removal. The file keeps its state and currentDownloadId stays set, so
                // resumeSilently can act on it.
                if (CameraFileDownloadHelper.this.pausedDownloadId != -1) {
                    Logger.warn("CameraFileDownloadHelper", "Download paused by outside reason,not schechle next download");
                    return;
                }
                // Otherwise the file is marked ERROR, listeners are told, and the first WAITING
                // file starts. The failed file is not retried, since it is no longer WAITING.
                currentFile.downloadState = AlbumFile.DownloadState.DOWNLOAD_ERROR;
                for (DownloadListener listener : listeners) {
                    listener.onFileUpdated(currentFile);
                }
                CameraFileDownloadHelper.currentDownloadId = -1;
                int i = fileList.indexOf(currentFile);
                downloadNextWaiting(i);
            }
        }
    };
}
