/*
 * Downloads files over HTTP on a fixed-size thread pool, resumes partial downloads from a .dtmp
 * file in the target directory, and renames that file when the download succeeds. Callers get a
 * manager per tag from getInstance, queue tasks with addTasks, optionally set threadCount and a
 * listener, then call start. Each task becomes a DownloadCallable wrapped in a FutureTask and
 * keyed by its URL in DownloadExecutor, so a URL already in flight is not submitted twice. The
 * callable runs the OkHttp call synchronously and passes the response to DownloadCallback, which
 * writes it with writeResponse and then calls onDownloadComplete or reports onError. Progress goes
 * out once a second through the Handler's thread, while onComplete and onError run on the pool
 * thread.
 */
package com.syvolin.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    /**
     * Tasks queued by addTasks; the list is never cleared, so each call to start submits all of
     * them again and relies on the executor's URL map to skip any still running.
     */
    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * Read only when the executor is first created, so changing it after the first start does not
     * resize the existing pool.
     */
    private int threadCount = 1;
    private DownloadExecutor executor;
    private DownloadListener listener = DownloadListener.NO_OP;
    /**
     * Bound to the Looper of the thread that builds the manager; progress callbacks are delivered
     * on that thread.
     */
    private Handler handler;

    /**
     * The no-argument Handler constructor needs a Looper on the current thread, so the manager
     * must be created on such a thread, for example the main thread.
     */
    public DownloadManager() {
        handler = new Handler();
    }

    /**
     * A fixed pool of threadCount threads with an unbounded queue, which also tracks in-flight
     * tasks by request tag (the download URL) so that duplicates are dropped and tasks can be
     * cancelled.
     */
    private class DownloadExecutor extends ThreadPoolExecutor {
        private Map<String, FutureTask> taskMap;

        public DownloadExecutor(int threadCount) {
            super(threadCount,//corePoolSize 线程池中包含的线程数
                    threadCount,// maximumPoolSize 线程池中包含的最大线程数
                    0,// keepAliveTime 当线程池中线程数超出设置时，空闲线程存活时间
                    TimeUnit.MILLISECONDS,//keepAliveTime 的时间单位
                    new LinkedBlockingQueue<Runnable>());// runnableQueue 线程所使用的工作队列

            this.taskMap = new HashMap<>();
        }

        /**
         * 提交任务到线程池
         */
        public synchronized void submitTask(FutureTask futureTask, String requestTag) {
            // A tag stays in the map from submission until markFinished or cancelTask, so a second
            // submit for the same URL in that window is only logged and ignored.
            if (!taskMap.containsKey(requestTag)) {
                taskMap.put(requestTag, futureTask);
                submit(futureTask);
            } else {
                Logger.debug("DownloadUtil", "same tag-->" + requestTag);
            }
        }

        /**
         * 取消任务
         */
        public synchronized boolean cancelTask(String requestTag) {
            if (taskMap.containsKey(requestTag)) {
                FutureTask futureTask = taskMap.remove(requestTag);
                // remove takes the task off the queue if it has not started; cancel(true)
                // interrupts the worker if it is running, and writeResponse checks for that
                // between reads.
                remove(futureTask);
                Logger.debug("DownloadUtil", "---------" + futureTask.cancel(true));
                Logger.debug("DownloadUtil", "-------cancelTask------" + requestTag);
                return true;
            } else {
                Logger.debug("DownloadUtil", "task not exist-->" + requestTag);
                return false;
            }
        }

        /**
         * Called when a download ends, whether it succeeds or fails, so the URL can be submitted
         * again; it returns false if the tag is already gone, for example after cancelTask.
         */
        public synchronized boolean markFinished(String requestTag) {
            if (taskMap.containsKey(requestTag)) {
                taskMap.remove(requestTag);
                return true;
            } else {
                Logger.debug("DownloadUtil", "task not exist,can't be set finished-->" + requestTag);
                return false;
            }
        }
    }

    /**
     * One download: the URL, which doubles as the executor tag, the target directory and the final
     * file name; the partial file is fileName plus .dtmp in savePath.
     */
    public abstract static class DownloadTask {
        String downloadUrl;
        String savePath;
        public String fileName;

        public DownloadTask(String downloadUrl, String savePath, String fileName) {
            this.downloadUrl = downloadUrl;
            this.savePath = savePath;
            this.fileName = fileName;
        }
    }

    public DownloadManager setThreadCount(int count) {
        this.threadCount = count;
        return this;
    }

    public DownloadManager setListener(DownloadListener listener) {
        // A null listener is replaced with NO_OP so callbacks never need a null check.
        if (null == listener) {
            this.listener = DownloadListener.NO_OP;
        } else {
            this.listener = listener;
        }
        return this;
    }

    public static interface DownloadListener {
        public void onComplete(DownloadTask task);

        public void onProgress(DownloadTask task, long currentSize, long totalSize);

        public void onError(DownloadTask task, Request request, Exception exception);

        /**
         * Default listener that ignores every event.
         */
        DownloadListener NO_OP = new DownloadListener() {
            @Override
            public void onComplete(DownloadTask task) {

            }

            @Override
            public void onProgress(DownloadTask task, long currentSize, long totalSize) {

            }

            @Override
            public void onError(DownloadTask task, Request request, Exception exception) {

            }
        };
    }

    /**
     * Holds one manager per tag; entries are never removed.
     */
    private static HashMap<String, DownloadManager> managers = new HashMap<>();

    /**
     * Returns the stored manager for the tag, or creates, stores and returns a new one with
     * default settings.
     */
    public static DownloadManager getInstance(String tag) {
        if (managers.containsKey(tag)) {
            return managers.get(tag);
        }
        DownloadManager manager = new DownloadManager();
        managers.put(tag, manager);
        return manager;
    }

    /**
     * Creates the pool on the first call and submits every queued task keyed by its URL; tasks
     * whose URL is still in flight are skipped.
     */
    public void start() {
        initExecutor();
        for (DownloadTask task : tasks) {
            DownloadCallable callable = new DownloadCallable(task);
            executor.submitTask(new FutureTask<String>(callable), task.downloadUrl);
        }
    }

    private void initExecutor() {
        if (null == executor) {
            executor = new DownloadExecutor(threadCount);
        }
    }

    /**
     * Does nothing before start; otherwise it cancels by URL, so the cancelled task is whichever
     * one currently holds that URL.
     */
    public void cancel(DownloadTask task) {
        if (null != executor) {
            executor.cancelTask(task.downloadUrl);
        }
    }

    private class DownloadCallable implements Callable {
        private DownloadTask task;
        /**
         * Range header value, set only when a partial file exists; for example, a 5000-byte .dtmp
         * file gives "bytes=5000-" to ask the server for the rest.
         */
        private String rang = null;

        public DownloadCallable(DownloadTask task) {
            this.task = task;
        }

        @Override
        public Object call() {
            return download();
        }

        /**
         * Returns "end" whatever the outcome; results reach the caller only through the listener.
         */
        public String download() {
            String path = task.savePath + File.separator + task.fileName + ".dtmp";
            Logger.debug("DownloadUtil", "-------f-----" + path);
            File f = new File(path);
            // An existing .dtmp file means an earlier attempt stopped partway, so the download
            // resumes from its length; otherwise the directory is created first so the file can be
            // opened later.
            if (f.exists()) {
                rang = "bytes=" + f.length() + "-";
            } else {
                File file = new File(task.savePath);
                if (!file.exists()) {//如果文件夹不存在
                    file.mkdirs();//创建文件夹
                }
                f = new File(task.savePath, task.fileName + ".dtmp");
            }
            OkHttpClient client = new OkHttpClient();
            Request request;
            if (rang == null) {
                request = new Request.Builder().url(task.downloadUrl).build();
            } else {
                request = new Request.Builder().url(task.downloadUrl).addHeader("Range", rang).build();
            }
            Call call = client.newCall(request);
            DownloadCallback callback = new DownloadCallback(task, f);
            // Executes the call synchronously on the pool thread and feeds the result through the
            // same callback methods an asynchronous call would use; an IOException from execute
            // goes to onFailure.
            try {
                callback.onResponse(call, call.execute());
            } catch (IOException e) {
                callback.onFailure(call, e);
            }

            return "end";
        }
    }

    public DownloadManager addTasks(List<DownloadTask> tasks) {
        this.tasks.addAll(tasks);
        return this;
    }


    private class DownloadCallback implements Callback {
        private DownloadTask task;
        private File file;

        public DownloadCallback(DownloadTask task, File f) {
            this.task = task;
            this.file = f;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            listener.onError(task, call.request(), e);
            // After cancel, cancelTask has already dropped the URL and a new task may hold it now.
            if (!Thread.currentThread().isInterrupted()) {
                executor.markFinished(task.downloadUrl);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A status from 400 to 599 goes to onError and nothing is written. The URL is released,
            // so a later start can submit it again.
            if (response.code() >= 400 && response.code() <= 599) {
                try {
                    // The error body text becomes the exception message; if reading it fails the
                    // listener is not called, but the URL is still released.
                    listener.onError(task, call.request(), new RuntimeException(response.body().string()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                executor.markFinished(task.downloadUrl);
                return;
            }
            try {
                // writeResponse reports any failure, including the interrupt from cancelTask, as a
                // RuntimeException.
                writeResponse(response, task, file);
            } catch (RuntimeException e) {
                listener.onError(task, call.request(), e);
                if (!Thread.currentThread().isInterrupted()) {
                    executor.markFinished(task.downloadUrl);
                }
                return;
            }
            onDownloadComplete(task, file);
        }
    }

    public void writeResponse(Response response, DownloadTask task, File f) {
        FileOutputStream fos = null;
        InputStream input = null;
        ProgressRunnable progressRunnable = new ProgressRunnable();
        try {
            String contentRange = response.headers().get("Content-Range");
            // Appends only when the server sent a Content-Range that contains the current file
            // length; for example, a 5000-byte file with "bytes 5000-9999/10000" appends, while a
            // reply without Content-Range overwrites from the start.
            if (contentRange == null || !contentRange.contains(Long.toString(f.length()))) {
                fos = new FileOutputStream(f, false);
            } else {
                fos = new FileOutputStream(f, true);
            }
            input = response.body().byteStream();
            // OkHttp gives the length of this response body, or -1 when it is unknown; after a
            // resume this counts only the remaining bytes, matching currentSize, which also starts
            // at 0.
            long totalBytes = response.body().contentLength();
            byte[] buffer = new byte[2048];
            long currentSize = 0;
            progressRunnable.task = task;
            progressRunnable.totalBytes = totalBytes;
            progressRunnable.downloadedBytes = currentSize;
            // The first progress report comes after one second; ProgressRunnable then reposts
            // itself every second until removeCallbacks, reading the downloadedBytes that this
            // loop keeps updating.
            handler.postDelayed(progressRunnable, 1000);
            for (int len; (len = input.read(buffer)) != -1; ) {
                // Checked between reads so that cancel(true) ends the loop; the
                // InterruptedIOException is rethrown below as a RuntimeException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                currentSize += len;
                fos.write(buffer, 0, len);
                progressRunnable.downloadedBytes = currentSize;
            }
            fos.flush();
            handler.removeCallbacks(progressRunnable);
        } catch (Exception ex) {
            Logger.debug("DownloadUtil", "---------" + ex.getMessage());
            throw new RuntimeException(ex);
        } finally {
            // Also stops progress reports when an exception skipped the removal above.
            handler.removeCallbacks(progressRunnable);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Renames the .dtmp file to its final name, then reports completion and releases the URL so it
     * can be downloaded again.
     */
    private void onDownloadComplete(DownloadTask task, File f) {
        File result = new File(task.savePath + File.separator + task.fileName);
        f.renameTo(result);
        listener.onComplete(task);
        executor.markFinished(task.downloadUrl);
    }

    /**
     * One-second timer that reposts itself on the Handler's thread; the download thread writes its
     * fields and run reads them.
     */
    private class ProgressRunnable implements Runnable {
        public long downloadedBytes;
        public long totalBytes;
        public DownloadTask task;

        @Override
        public void run() {
            listener.onProgress(task, downloadedBytes, totalBytes);
            handler.postDelayed(this, 1000);
        }
    }
}
