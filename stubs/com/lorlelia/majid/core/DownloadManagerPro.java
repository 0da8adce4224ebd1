// Stand-in for DownloadManagerPro (masked package com.lorlelia.majid; obfuscated in the app as b.a_2):
// the members the app calls, over OkHttp. Tasks download one at a time on a worker thread into
// <folder>/<saveName>, resume a paused task with a Range request, and report through
// DownloadManagerListener on that worker thread. The chunk count is accepted and one connection is used.
// States as the app reads them: 0 ready, 1 downloading, 2 completed, 3 paused, 4 failed.
package com.lorlelia.majid.core;

import android.content.Context;

import com.lorlelia.majid.appConstants.AppConstants;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManagerPro {
    public static final int STATE_READY = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FAILED = 4;

    private final Context context;
    /**
     * Tasks live only in this map and are lost with this object, unlike the library, which keeps
     * its tasks and chunks in an SQLite database across restarts.
     */
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppConstants.SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(AppConstants.SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
            .build();
    private String defaultFolder;
    private int maxChunks = 1;
    private DownloadManagerListener listener;
    private int nextId = 1;

    private static class Task {
        final ReportStructure report = new ReportStructure();
        volatile Call call;
        volatile boolean pauseRequested;
        volatile boolean deleted;
    }

    public DownloadManagerPro(Context context) {
        this.context = context;
    }

    public void init(String saveFolder, int maxChunks, DownloadManagerListener listener) {
        this.defaultFolder = saveFolder;
        this.maxChunks = maxChunks;
        this.listener = listener;
    }

    /** Adds a task saved as folder/saveName; returns its id (ids start at 1). */
    public synchronized int addTask(String saveName, String url, int chunk, String folder,
                                    boolean overwrite, boolean priority) {
        Task task = new Task();
        ReportStructure r = task.report;
        r.id = nextId++;
        r.name = saveName;
        r.url = url;
        r.state = STATE_READY;
        r.priority = priority;
        File target = new File(folder, saveName);
        if (overwrite) {
            target.delete();
        } else {
            target = uniqueFile(target);
        }
        r.saveAddress = target.getAbsolutePath();
        tasks.put(r.id, task);
        return r.id;
    }

    /** Adds a task saved in the folder given to init; thumbnail marks a reduced-size copy. */
    public int addTask(String saveName, String url, boolean overwrite, boolean priority, boolean thumbnail) {
        int id = addTask(saveName, url, maxChunks, defaultFolder, overwrite, priority);
        getTask(id).report.thumbnail = thumbnail;
        return id;
    }

    public void startDownload(final int taskId) throws IOException {
        final Task task = getTask(taskId);
        if (task == null) {
            throw new IOException("No download task " + taskId);
        }
        synchronized (task) {
            if (task.report.state == STATE_DOWNLOADING || task.report.state == STATE_COMPLETED) {
                return;
            }
            task.report.state = STATE_DOWNLOADING;
            task.pauseRequested = false;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    public void pauseDownload(int taskId) {
        Task task = getTask(taskId);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (task.report.state != STATE_DOWNLOADING) {
                return;
            }
            task.pauseRequested = true;
            Call call = task.call;
            if (call != null) {
                call.cancel();
            }
        }
    }

    /** Removes the task, stopping it first; deleteTaskFile also removes its file. */
    public void delete(int taskId, boolean deleteTaskFile) {
        Task task;
        synchronized (this) {
            task = tasks.remove(taskId);
        }
        if (task == null) {
            return;
        }
        task.deleted = true;
        Call call = task.call;
        if (call != null) {
            call.cancel();
        }
        if (deleteTaskFile) {
            new File(task.report.saveAddress).delete();
        }
    }

    /** The task's status; an unknown id gives an empty report. */
    public ReportStructure singleDownloadStatus(int taskId) {
        Task task = getTask(taskId);
        return task == null ? new ReportStructure() : task.report;
    }

    private synchronized Task getTask(int taskId) {
        return tasks.get(taskId);
    }

    private void download(Task task) {
        ReportStructure r = task.report;
        if (task.deleted || task.pauseRequested) {
            finishPaused(task);
            return;
        }
        File file = new File(r.saveAddress);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long existing = file.exists() ? file.length() : 0;
        Request.Builder builder = new Request.Builder().url(r.url);
        if (existing > 0) {
            builder.addHeader("Range", "bytes=" + existing + "-");
        }
        if (listener != null) listener.OnDownloadStarted(r.id);
        Response response = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            task.call = client.newCall(builder.build());
            response = task.call.execute();
            if (!response.isSuccessful() && response.code() != 416) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            boolean append = existing > 0 && response.code() == 206;
            if (response.code() == 416) {
                // The file already holds the whole resource.
                r.fileSize = existing;
            } else {
                long length = body.contentLength();
                r.fileSize = length < 0 ? -1 : (append ? existing + length : length);
                long done = append ? existing : 0;
                in = body.byteStream();
                out = new FileOutputStream(file, append);
                byte[] buffer = new byte[8192];
                int n;
                long lastReport = 0;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    r.downloadLength = done;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - lastReport >= 200) {
                        lastReport = now;
                        reportProgress(r, done);
                    }
                }
                out.flush();
                if (r.fileSize < 0) {
                    r.fileSize = done;
                }
            }
            r.downloadLength = r.fileSize;
            if (listener != null) reportProgress(r, r.fileSize);
            synchronized (task) {
                r.state = STATE_COMPLETED;
            }
            if (listener != null && !task.deleted) {
                listener.OnDownloadFinished(r.id);
                // The rebuild start and finish events fire back to back with no work between them,
                // because one connection leaves no chunk files to join; the library merges its
                // chunk files into the target file between these two events.
                listener.OnDownloadRebuildStart(r.id);
                listener.OnDownloadRebuildFinished(r.id);
                listener.OnDownloadCompleted(r.id);
            }
        } catch (IOException e) {
            if (task.pauseRequested || task.deleted) {
                finishPaused(task);
            } else {
                synchronized (task) {
                    r.state = STATE_FAILED;
                }
                if (listener != null) listener.connectionLost(r.id);
            }
        } finally {
            task.call = null;
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
        }
    }

    private void reportProgress(ReportStructure r, long done) {
        double percent = r.fileSize > 0 ? done * 100.0 / r.fileSize : 0;
        r.percent = percent;
        listener.onDownloadProcess(r.id, percent, done, r.fileSize);
    }

    private void finishPaused(Task task) {
        synchronized (task) {
            task.report.state = STATE_PAUSED;
        }
        if (listener != null && !task.deleted) {
            listener.OnDownloadPaused(task.report.id);
        }
    }

    private static File uniqueFile(File file) {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "_" + i + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
