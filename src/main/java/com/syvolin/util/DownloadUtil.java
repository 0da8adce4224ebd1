/*
 * Downloads files over HTTP into savePath. Data is written to a fileName.dtmp temp file, which is
 * resumed with a Range request when it already exists and renamed to fileName once complete.
 * Instances are shared per tag through getInstance. startDownload lazily builds a fixed-size pool,
 * so pauseDownload and resumeDownload need it to have run first. Each pool job only builds and
 * enqueues an OkHttp call; MCallback then saves the body, reports progress on a timer through
 * handler, and reports finish or error through DownloadStatus. The download URL is the key in both
 * callMap and the pool's taskMap.
 */
package com.syvolin.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * One instance per tag; nothing here removes entries, so a tag keeps returning the same
     * instance with its tasks and settings.
     */
    private static HashMap<String, DownloadUtil> downloadUtilMap = new HashMap<>();
    private DownloadStatus downloadStatus = DownloadStatus.DEFAULT_DOWNLOADSTATUS;
    private Map<String, Call> callMap = new ConcurrentHashMap<>();
    private MExcuterService executorService;
    private ArrayList<DownloadTask> taskList = new ArrayList<>();
    /**
     * Read only when the pool is first built, so changes after the first startDownload have no
     * effect.
     */
    private int default_parallel_tasks = 1;

    public static DownloadUtil getInstance(String util_tag) {
        DownloadUtil downloadUtil;
        if (downloadUtilMap.containsKey(util_tag)) {
            downloadUtil = downloadUtilMap.get(util_tag);
        } else {
            downloadUtil = new DownloadUtil();
            downloadUtilMap.put(util_tag, downloadUtil);
        }
        return downloadUtil;
    }

    public DownloadUtil setParallelTasks(int num) {
        this.default_parallel_tasks = num;
        return this;
    }

    public DownloadUtil setDownloadStatusCallback(DownloadStatus downloadCallback) {
        // A null callback falls back to the no-op default, so the reporting code never checks for
        // null.
        if (downloadCallback == null) {
            this.downloadStatus = DownloadStatus.DEFAULT_DOWNLOADSTATUS;
        } else {
            this.downloadStatus = downloadCallback;
        }
        return this;
    }


    /**
     * Submits every task in taskList on each call; a task whose URL is still registered in the
     * pool is logged and skipped.
     */
    public void startDownload() {
        initExcutorService();
        for (DownloadTask downloadTask : taskList) {
            executorService.submitTask(new FutureTask<String>(new DownloadThread(downloadTask)), downloadTask.downloadUrl);
        }
    }

    private void initExcutorService() {
        if (executorService == null) {
            this.executorService = new MExcuterService(default_parallel_tasks);
        }
    }

    /**
     * The URL is removed from the pool first, so the cancelled call's failure is reported neither
     * as an error nor as finished, and resumeDownload can resubmit the same URL.
     */
    public void pauseDownload(DownloadTask downloadTask) {
        executorService.cancelTask(downloadTask.downloadUrl);
        Call call = callMap.remove(downloadTask.downloadUrl);
        if (call != null) {
            call.cancel();
        }
    }

    public void resumeDownload(DownloadTask downloadTask){
        // The temp file left by the paused job makes the new job request only the remaining bytes.
        executorService.submitTask(new FutureTask<String>(new DownloadThread(downloadTask)), downloadTask.downloadUrl);
    }

    public void cancelDownload(DownloadTask downloadTask) {
        pauseDownload(downloadTask);
    }

    public DownloadUtil addTaskList(List<DownloadTask> downloadTaskList) {
        taskList.addAll(downloadTaskList);
        return this;
    }

    private class DownloadThread implements Callable<String> {

        private DownloadTask downloadTask;
        private String fileSize = null;//断点续传的 Range 请求头

        public DownloadThread(DownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        @Override
        public String call() throws Exception {
            //文件保存位置
            String f = downloadTask.savePath + File.separator + downloadTask.fileName + ".dtmp";
            Logger.debug(TAG, "-------f-----" + f);

            File dir;
            File file = new File(f);
            if (file.exists()) {
                // Example: a 5000-byte temp file gives "bytes=5000-", asking the server for
                // everything from offset 5000.
                fileSize = "bytes=" + file.length() + "-";
            } else {
                dir = new File(downloadTask.savePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file = new File(downloadTask.savePath, downloadTask.fileName + ".dtmp");
            }

            OkHttpClient client = new OkHttpClient();
            Request request;
            Call call;
            if (fileSize == null) {
                request = new Request.Builder().url(downloadTask.downloadUrl).build();
            } else { // 断点续传：临时文件已存在，向服务器请求剩余部分
                request = new Request.Builder().url(downloadTask.downloadUrl).header("Range", fileSize).build();
            }
            call = client.newCall(request);
            // Registered before enqueueing so that pauseDownload can find and cancel the in-flight
            // call.
            callMap.put(downloadTask.downloadUrl, call);
            downloadFile(downloadTask, call, file);
            // Returns as soon as the call is enqueued; the transfer continues on OkHttp's callback
            // thread, so the pool thread is freed before the download ends.
            return "end";
        }
    }


    private void downloadFile(DownloadTask downloadTask, Call call, File file) {
        call.enqueue(new MCallback(downloadTask, file));
    }

    private class MCallback implements Callback {

        private DownloadTask downloadTask;
        private File file;

        public MCallback(DownloadTask downloadTask, File file) {
            this.downloadTask = downloadTask;
            this.file = file;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A cancelled call comes from pauseDownload, which has already cleared the task, so it
            // is not reported.
            if (!call.isCanceled()) {
                downloadStatus.onError(downloadTask, call.request(), e);
                executorService.setTaskFinished(downloadTask.downloadUrl);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.code() >= 400 && response.code() <= 599) {
                try {
                    downloadStatus.onError(downloadTask, call.request(), new RuntimeException(response.body().string()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                executorService.setTaskFinished(downloadTask.downloadUrl);
            } else {
                try {
                    saveFile(response, downloadTask, file);
                } catch (RuntimeException e) {
                    if (!call.isCanceled()) {
                        downloadStatus.onError(downloadTask, call.request(), e);
                        executorService.setTaskFinished(downloadTask.downloadUrl);
                    }
                    return;
                }
                downloadFinish(downloadTask, file);
            }
        }
    }

    public void saveFile(Response response, DownloadTask downloadTask, File file) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        FileOutputStream fos = null;
        ProgressThread r = new ProgressThread();
        try {
            //判断服务器是否支持断点下载
            String responseRange = response.headers().get("Content-Range");
            // Appends only when Content-Range mentions the current file length: a 5000-byte file
            // with "bytes 5000-9999/10000" appends, while a reply without Content-Range rewrites
            // the file from the start.
            if (responseRange != null && responseRange.contains(Long.toString(file.length()))) {
                fos = new FileOutputStream(file, true);
            } else {
                fos = new FileOutputStream(file, false);
            }
            is = response.body().byteStream();
            // This is the length of this response body only, which for a resumed download is the
            // remaining part; OkHttp gives -1 when the length is unknown.
            long total = response.body().contentLength();
            long sum = 0;
            int len = 0;

            r.downloadTask = downloadTask;
            r.totalLength = total;
            r.currentLength = 0;
            // The first progress report comes one second after reading starts; ProgressThread then
            // reposts itself every second until removeCallbacks stops it.
            handler.postDelayed(r, 1000);

            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                // Counts bytes of this response only, so on a resume progress starts at 0 rather
                // than at the bytes already on disk.
                r.currentLength=sum;
            }
            fos.flush();
            handler.removeCallbacks(r);
        } catch (final Exception e) {
            handler.removeCallbacks(r);
            Logger.debug(TAG, "---------" + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates this instance, which is where inProgress
     * callbacks run.
     */
    private Handler handler = new Handler();

    private class ProgressThread implements Runnable {
        public DownloadTask downloadTask;
        public long currentLength;
        public long totalLength;

        @Override
        public void run() {
            downloadStatus.inProgress(downloadTask,currentLength,totalLength);
            handler.postDelayed(this, 1000);
        }
    }


    private void downloadFinish(DownloadTask downloadTask, File file) {
        // Drops the .dtmp suffix so the finished file appears under fileName in savePath.
        file.renameTo(new File(downloadTask.savePath + File.separator + downloadTask.fileName));
        downloadStatus.onFinish(downloadTask);
        executorService.setTaskFinished(downloadTask.downloadUrl);
    }


    public interface DownloadStatus {
        DownloadStatus DEFAULT_DOWNLOADSTATUS = new DownloadStatus() {

            @Override
            public void onFinish(DownloadTask downloadTask) {

            }

            @Override
            public void inProgress(DownloadTask downloadTask, long currentLength, long totalLength) {

            }

            @Override
            public void onError(DownloadTask downloadTask, Request request, Exception e) {

            }
        };

        void onFinish(DownloadTask downloadTask);

        void inProgress(DownloadTask downloadTask, long currentLength, long totalLength);

        void onError(DownloadTask downloadTask, Request request, Exception e);
    }

    public static abstract class DownloadTask {
        String downloadUrl;
        String savePath;
        public String fileName;

        public DownloadTask(String downloadUrl, String savePath, String fileName) {
            this.downloadUrl = downloadUrl;
            this.savePath = savePath;
            this.fileName = fileName;
        }

    }

    private class MExcuterService extends ThreadPoolExecutor {
        private Map<String, FutureTask> taskMap = new HashMap<>();

        public MExcuterService(int threadNum) {
            // Core and maximum sizes are equal and the queue is unbounded, so at most threadNum
            // jobs run at once and the rest wait in order.
            super(threadNum, threadNum, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Keyed by tag, so a URL already submitted and not yet finished or cancelled cannot be
         * queued twice.
         */
        public synchronized void submitTask(FutureTask futureTask, String tag) {
            if (!taskMap.containsKey(tag)) {
                taskMap.put(tag, futureTask);
                submit(futureTask);
            } else {
                Logger.debug(TAG, "same tag" + "-->" + tag);
            }
        }

        public synchronized boolean cancelTask(String tag) {
            boolean isTaskExist = true;
            if (taskMap.containsKey(tag)) {
                FutureTask futureTask = taskMap.remove(tag);
                // Removes the job from the queue if it has not started; cancel(true) also
                // interrupts it if it is running.
                this.remove(futureTask);
                Logger.debug(TAG, "---------" + futureTask.cancel(true));
                Logger.debug(TAG, "-------cancelTask------" + tag);
            } else {
                isTaskExist = false;
                Logger.debug(TAG, "task not exist" + "-->" + tag);
            }
            return isTaskExist;
        }

        public synchronized boolean setTaskFinished(String tag) {
            boolean isTaskExist = false;
            if (taskMap.containsKey(tag)) {
                taskMap.remove(tag);
                isTaskExist = true;
            } else {
                isTaskExist = false;
                Logger.debug(TAG, "task not exist,can't be set finished" + "-->" + tag);
            }
            return isTaskExist;
        }
    }

    static class MThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            return thread;
        }
    }
}
