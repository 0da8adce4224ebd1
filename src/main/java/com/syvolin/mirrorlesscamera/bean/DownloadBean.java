/*
 * Gives the app its own download task type, passing the file id, download URL and save path
 * unchanged to DownloadManager.DownloadTask.
 */
package com.syvolin.mirrorlesscamera.bean;

import com.syvolin.util.DownloadManager;

/***********************************************************************************
** 下载 扩展
***********************************************************************************/
public class DownloadBean extends DownloadManager.DownloadTask {

    public DownloadBean(String fileId, String downloadUrl, String savePath) {
        super(fileId, downloadUrl, savePath);
    }
}
