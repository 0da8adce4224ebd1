/*
 * Downloads one file at a time into the algEdit disk cache folder through a lazily built
 * DownloadManagerPro engine, and reports results as codes to a single listener. Callers get the
 * singleton, call initialize with a Context before any download, then call startDownload. That
 * call first deletes a running task and any older copy of the target file. Status moves from INIT
 * to PROGRESS when a task starts, and to DONE on completion, on a lost connection or on a failed
 * start. The engine callbacks forward progress and results only for the task id held in
 * mDownloadID, and they drop the engine after each finished task so the next download builds a
 * fresh one.
 */
package com.pd.util.download;

import android.content.Context;

import com.lorlelia.majid.core.DownloadManagerPro;
import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.pd.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * alg算法下载管理器
 */
public class AlgDownloadManager {
    /**
     * Chunk count passed both to engine init and to each addTask, so every file is fetched as a
     * single chunk.
     */
    public static final int MAX_CHUNK = 1;
    /**
     * Result codes passed to onDownloadResult: 0 on completion, 100 when a start is refused
     * because one is running, and 101 on a lost connection or a failed start.
     */
    public static final int OPERATION_OK = 0;
    public static final int OPERATION_ERR_IN_PROGRESS = 100;
    public static final int OPERATION_ERR_SERVER = 101;

    /**
     * 下载事件监听器
     */
    public interface OnDownloadEventListener {
        void onDownloadResult(int result);

        void onDownloadProgress(long currentBytes, long totalBytes);
    }

    private static final String TAG = "AlgDownloadManager";
    private static AlgDownloadManager ourInstance;

    /**
     * Builds the single instance lazily; synchronized so concurrent first calls cannot create two.
     */
    public static synchronized AlgDownloadManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new AlgDownloadManager();
        }

        return ourInstance;
    }


    private AlgDownloadManager() {
    }

    private Context mContext;

    /**
     * Keeps only the first Context given and ignores later calls; it must be set before
     * doStartDownload, which builds the engine and the cache paths from it.
     */
    public void initialize(Context ctx) {
        if (mContext == null) {
            mContext = ctx;
        }
    }

    // 下载事件监听器
    private OnDownloadEventListener mListener;

    public void setListener(OnDownloadEventListener onDownloadEventListener) {
        mListener = onDownloadEventListener;
    }

    public void removeListener() {
        mListener = null;
    }

    /**
     * Null until the first download, and set back to null after each completion or lost
     * connection.
     */
    DownloadManagerPro mDownloadManagerPro;
    /**
     * Id of the current task; callbacks carrying any other id are ignored, and 0 is treated as no
     * task when stopping.
     */
    private int mDownloadID;

    /**
     * 下载状态，初始、下载中、完成
     */
    private enum Status {
        INIT, PROGRESS, DONE
    }

    // 当前的下载状态
    private Status mStatus = Status.INIT;

    // 下载监听处理
    private DownloadManagerListener mDownloadReceiver = new DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int taskId) {
            // do nothing
        }

        @Override
        public void OnDownloadPaused(int taskId) {
            // do nothing
        }

        @Override
        public void onDownloadProcess(int taskId, double percent, long downloadedLength, long totalLength) {
            if (mDownloadID == taskId && mListener != null) {
                mListener.onDownloadProgress(downloadedLength, totalLength);
            }
        }

        @Override
        public void OnDownloadFinished(int taskId) {
            // do nothing
        }

        @Override
        public void OnDownloadRebuildStart(int taskId) {
            // do nothing
        }

        @Override
        public void OnDownloadRebuildFinished(int taskId) {
            // do nothing
        }

        @Override
        public void OnDownloadCompleted(int taskId) {
            if (mDownloadID == taskId) {
                // 下载完成的时候，主动通知结果
                if (mListener != null) {
                    mListener.onDownloadResult(0);
                }

                // 重置下载引擎
                mDownloadManagerPro = null;
                mStatus = Status.DONE;
            }
        }

        @Override
        public void connectionLost(int taskId) {
            // Reported to the listener, if one is set, for the current task. The engine is then
            // dropped, as on completion.
            if (mDownloadID == taskId) {
                // 下载失败的时候，主动通知结果
                if (mListener != null) {
                    mListener.onDownloadResult(OPERATION_ERR_SERVER);
                }

                // 重置下载引擎
                mDownloadManagerPro = null;
                mStatus = Status.DONE;
            }
        }
    };

    /**
     * 输入url，发起下载，当前如果有下载中，则先停止当前的下载
     */
    public void startDownload(String url, String target) {
        // The running task is deleted from the engine before the new one is queued, and status
        // returns to INIT so doStartDownload does not refuse the new request.
        if (mStatus == Status.PROGRESS) {
            // 停止下载中的url
            if (mDownloadManagerPro != null) {
                if (mDownloadID != 0) {
                    mDownloadManagerPro.delete(mDownloadID, true);
                }
            }

            mStatus = Status.INIT;
        }

        // 检查重复的问题
        if (isFileExists(target + ".jpg")) {
            deleteFile(target + ".jpg");
        }


        boolean resume = false;

        doStartDownload(url, target, resume);
    }

    /**
     * 发起下载
     *
     * @param url    文件地址
     * @param target 目标地址
     */
    private void doStartDownload(String url, String target, boolean resume) {
        // Refuses a second start while one is running, reporting OPERATION_ERR_IN_PROGRESS and
        // leaving the current task untouched.
        if (mStatus == Status.PROGRESS) {
            if (mListener != null) {
                mListener.onDownloadResult(OPERATION_ERR_IN_PROGRESS);
            }
            return;
        }

        mStatus = Status.PROGRESS;

        // Built once per download cycle, with the cache dir root as its working path and
        // mDownloadReceiver receiving its callbacks.
        if (mDownloadManagerPro == null) {
            mDownloadManagerPro = new DownloadManagerPro(mContext);
            mDownloadManagerPro.init(FileUtil.getDiskCacheDir(mContext).getAbsolutePath(), MAX_CHUNK, mDownloadReceiver);
        }

        File cacheDir = FileUtil.getDiskCacheDir(mContext,"algEdit");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // The returned id is kept so that callbacks and a later delete can be matched to this
        // task.
        mDownloadID = mDownloadManagerPro.addTask(target + ".jpg", url, MAX_CHUNK, cacheDir.getAbsolutePath(), true, true);
        try {
            mDownloadManagerPro.startDownload(mDownloadID);
        } catch (IOException e) {
            // A failed start ends the cycle with DONE and reports 101, but the engine is kept,
            // unlike on the callback failure paths.
            e.printStackTrace();
            mStatus = Status.DONE;
            if (mListener != null) {
                mListener.onDownloadResult(OPERATION_ERR_SERVER);
            }
            return;
        }
    }

    /**
     * 检查文件是否存在
     */
    private boolean isFileExists(String file) {
        // Resolves the name inside the algEdit cache subfolder, the same folder that downloads are
        // written to.
        File targetFile = new File(FileUtil.getDiskCacheDir(mContext,"algEdit") + "/" + file);
        return targetFile.exists();
    }

    /**
     * 删除文件
     */
    private boolean deleteFile(String file) {
        File targetFile = new File(FileUtil.getDiskCacheDir(mContext,"algEdit") + "/" + file);
        return targetFile.delete();
    }
}
