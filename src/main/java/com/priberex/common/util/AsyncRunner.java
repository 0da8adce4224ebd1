/*
 * Queues jobs on one static cached thread pool shared by all callers; run only forwards to
 * execute, and the instance holds no state.
 */
package com.priberex.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs jobs off the main thread on one shared pool. */
public class AsyncRunner {
    private static final AsyncRunner INSTANCE = new AsyncRunner();
    /**
     * Cached pool: it reuses idle threads or starts new ones, so no job waits for another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private AsyncRunner() {
    }

    public static AsyncRunner getInstance() {
        return INSTANCE;
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void run(Runnable runnable) {
        execute(runnable);
    }
}
