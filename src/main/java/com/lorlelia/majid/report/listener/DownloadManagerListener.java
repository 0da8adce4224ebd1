/*
 * Declares callbacks for download events, each keyed by an int task id: progress, start, pause,
 * lost connection, completion, rebuild start and end, and finish.
 */
package com.lorlelia.majid.report.listener;

public interface DownloadManagerListener {
    /**
     * Reports progress as a percentage together with the downloaded byte count and the total
     * content length.
     */
    void onDownloadProcess  (int taskId, double percent, long downloadedLength, long contentLength);
    void OnDownloadStarted  (int taskId);
    void OnDownloadPaused   (int taskId);
    void connectionLost     (int taskId);
    void OnDownloadCompleted(int taskId);
    void OnDownloadRebuildStart   (int taskId);
    void OnDownloadRebuildFinished(int taskId);
    void OnDownloadFinished(int taskId);
}
