/*
 * Runs as a two-step LogTaskManager task. process writes logs between startDate and endDate,
 * capped by maxSize, into a file under the .logcache folder of the external files directory.
 * postProcess then queues a LogFileTask for that file with the tag, title and compress flag.
 * postProcess always schedules the owner's next task with no delay, even when no file was made.
 */
package com.xiaomi.push.log;

import com.xiaomi.channel.commonutils.storage.StorageUtils;

import java.io.File;
import java.util.Date;

// collects cached logs into a file and queues it on the owner
class LogCacheTask extends LogTaskManager.Task {
    // collected log file
    File logFile;

    final LogTaskManager owner;

    // params
    final int maxSize;
    final Date startDate;
    final Date endDate;
    final String logTag;
    final String logTitle;
    final boolean compress;

    LogCacheTask(LogTaskManager owner, int maxSize, Date startDate, Date endDate, String logTag, String logTitle, boolean compress) {
        // Task is an inner class of LogTaskManager, so the superclass constructor needs an
        // enclosing instance, which owner supplies here.
        owner.super();
        this.owner = owner;
        this.maxSize = maxSize;
        this.startDate = startDate;
        this.endDate = endDate;
        this.logTag = logTag;
        this.logTitle = logTitle;
        this.compress = compress;
    }

    @Override
    public void process() {
        if (!StorageUtils.isAvailable()) {
            return;
        }

        try {
            File externalFilesDir = owner.context.getExternalFilesDir(null);
            File folder = new File(externalFilesDir + "/.logcache");
            folder.mkdirs();

            if (folder.isDirectory()) {
                LogCollector getter = new LogCollector();
                getter.setMaxSize(maxSize);
                logFile = getter.collect(owner.context, this.startDate, endDate, folder);
            }
        } catch (NullPointerException ex) {
            // ignored
        }

    }

    @Override
    public void postProcess() {
        if (logFile != null && logFile.exists()) {
            owner.tasks.add(owner.new LogFileTask(logTag, logTitle, logFile, compress));
        }
        owner.scheduleNext(0L);
    }
}
