/*
 * Queues three file downloads into one directory and can cancel one of them. onCreate() builds the
 * three DownloadBean tasks, keeps the second in task, and puts all three in downloadTasks. The
 * download button hands that list to the DownloadManager obtained with this class's simple name as
 * key. The pause button cancels task through getInstance() with the same key. Progress, completion
 * and errors are only logged.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.DownloadBean;
import com.syvolin.util.DownloadManager;
import com.syvolin.util.Logger;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class TestDownloadActivity extends Activity {
    /**
     * Kept apart from the list so the pause button can cancel this single download.
     */
    private DownloadBean task;
    private List<DownloadManager.DownloadTask> downloadTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_download);

        // Sized for the three tasks added below. DownloadBean values go into a list of
        // DownloadManager.DownloadTask, so DownloadBean is a subtype of it.
        downloadTasks = new ArrayList<>(3);

        DownloadBean t1 = new DownloadBean("http://shouji.360tpcdn.com/130913/eab156b0fa36ee0f18487fd6e0286148/com.adobe.flashplayer_111115081.apk",
                "/mnt/sdcard/DCIM/MirrorlessCamera","yiqq1.exe");
        task = new DownloadBean("http://dldir1.qq.com/foxmail/windows/fm727chb166_build_setup.exe",
                "/mnt/sdcard/DCIM/MirrorlessCamera","yiqq2.exe");
        DownloadBean t2 = new DownloadBean("http://111.202.99.12/dd.myapp.com/16891/5FB9599CDF5933AB7E5727DDF1F15595.apk?mkey=574bc086b57dea9a&f=cf87&c=0&fsname=com.wochacha_8.7.0_870.apk&p=.apk",
                "/mnt/sdcard/DCIM/MirrorlessCamera","yiqq3.exe");

        downloadTasks.add(t1);
        downloadTasks.add(task);
        downloadTasks.add(t2);
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.download:
                startDownloads();
                break;
            case R.id.pause:
                // Uses the same key as startDownloads(), so it addresses the manager that the
                // tasks were handed to.
                DownloadManager.getInstance(getClass().getSimpleName()).cancel(task);
                break;
        }
    }

    private void startDownloads(){
        // Two worker threads serve three tasks, and the listener is set before start() is called.
        DownloadManager.getInstance(getClass().getSimpleName())
                .setThreadCount(2).addTasks(downloadTasks).setListener(new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(DownloadManager.DownloadTask task, long progress, long total) {
                Logger.debug("TestDownloadActivity", "----"+task.fileName+"------"+progress+"------------"+total);
            }

            @Override
            public void onComplete(DownloadManager.DownloadTask task) {
                Logger.debug("TestDownloadActivity", task.fileName+"-------download       finish------");
            }

            @Override
            public void onError(DownloadManager.DownloadTask task, Request response, Exception e) {
                // Only the exception's message is logged; the Request argument is ignored.
                Logger.debug("TestDownloadActivity","-------download       error------"+e.getMessage());
            }
        }).start();
    }
}
