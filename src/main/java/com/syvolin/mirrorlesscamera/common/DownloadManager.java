package com.syvolin.mirrorlesscamera.common;

import android.text.TextUtils;

import com.lorlelia.majid.core.DownloadManagerPro;
import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.syvolin.mirrorlesscamera.util.FileUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps a single downloader and fans each of its events out to every registered listener. The
 * listener list is static, so registrations are shared by all callers.
 */
public class DownloadManager {
    private static DownloadManager instance;

    private static DownloadManagerPro downloader; // downloader instance
    private static List<DownloadManagerListener> listeners = new CopyOnWriteArrayList<>();
    // forwards every download event to all registered listeners
    private static DownloadManagerListener broadcastListener = new DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int taskId) {
            // Each loop walks a snapshot of the list, so a listener may add or remove listeners
            // inside a callback (MasterLearnDetailActivity removes itself on completion).
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadStarted(taskId);
            }
        }

        @Override
        public void OnDownloadPaused(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadPaused(taskId);
            }
        }

        @Override
        public void onDownloadProcess(int taskId, double percent, long downloadedLength, long contentLength) {
            for (DownloadManagerListener listener : listeners) {
                listener.onDownloadProcess(taskId, percent, downloadedLength, contentLength);
            }
        }

        @Override
        public void OnDownloadFinished(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadFinished(taskId);
            }
        }

        @Override
        public void OnDownloadRebuildStart(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadRebuildStart(taskId);
            }
        }

        @Override
        public void OnDownloadRebuildFinished(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadRebuildFinished(taskId);
            }
        }

        @Override
        public void OnDownloadCompleted(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.OnDownloadCompleted(taskId);
            }
        }

        @Override
        public void connectionLost(int taskId) {
            for (DownloadManagerListener listener : listeners) {
                listener.connectionLost(taskId);
            }
        }
    };

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadManagerPro getDownloader() {
        return downloader;
    }

    private DownloadManager() {
        MApplication app = MApplication.getInstance();
        downloader = new DownloadManagerPro(app);

        String cacheDirStirng = FileUtils.getCacheDirPath(app);
        // With no cache directory, init is skipped. getDownloader() then returns a downloader that
        // was never initialised.
        if (!TextUtils.isEmpty(cacheDirStirng)) {
            downloader.init(cacheDirStirng, 1, broadcastListener);
        }
    }

    /**
     * Duplicates are ignored, so each listener receives each event once.
     */
    public void addListener(DownloadManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(DownloadManagerListener listener) {
        listeners.remove(listener);
    }
}
