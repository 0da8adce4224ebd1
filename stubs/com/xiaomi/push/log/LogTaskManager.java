// Stand-in for Xiaomi push's com.xiaomi.push.log.LogTaskManager (vendor jar, not served): a queue of log
// tasks run one after another on a worker thread, as the given LogCacheTask file uses it. The file
// task keeps the collected file on the device; nothing is uploaded.
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogTaskManager {
    final Context context;
    final ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<Task>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public LogTaskManager(Context context) {
        this.context = context;
    }

    void scheduleNext(long delayMillis) {
        final Task next = tasks.poll();
        if (next == null) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                next.process();
                next.postProcess();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public abstract class Task {
        public abstract void process();

        public void postProcess() {
        }
    }

    class LogFileTask extends Task {
        final String tag;
        final String title;
        final File file;
        final boolean compress;

        LogFileTask(String tag, String title, File file, boolean compress) {
            this.tag = tag;
            this.title = title;
            this.file = file;
            this.compress = compress;
        }

        @Override
        public void process() {
        }

        @Override
        public void postProcess() {
            scheduleNext(0L);
        }
    }
}
