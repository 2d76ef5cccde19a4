package com.pritavex.sdk.framework;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One worker thread for the SDK's long tasks (tests, exports, archives, log uploads). Each task
 * carries a tag by which it can be cancelled or looked up.
 */
class TaskDispatcher {
    private static ExecutorService worker;
    /**
     * Keyed by tag. A new submit with a tag replaces the entry, so cancel and lookups reach only
     * the newest task. Finished tasks stay until replaced, and isDone tells them apart.
     */
    private static final Map<String, Future<?>> tasks = new HashMap<String, Future<?>>();

    static synchronized void start() {
        // A shut-down executor rejects new work, so one created after stop takes its place.
        if (worker == null || worker.isShutdown()) {
            worker = Executors.newSingleThreadExecutor(new SdkGlobals.NamedThreadFactory("TUWorker"));
        }
    }

    /** Takes no new work; tasks already queued still finish. */
    static synchronized void stop() {
        if (worker != null) {
            worker.shutdown();
        }
    }

    static synchronized void cancel(String tag) {
        Future<?> task = tasks.remove(tag);
        if (task != null) {
            // False lets a running task finish; only a task still queued is kept from starting.
            task.cancel(false);
        }
    }

    static synchronized void submit(Runnable task, String tag) {
        start();
        tasks.put(tag, worker.submit(task));
    }

    /** Queues the task unless one with the same tag is still waiting or running. */
    static synchronized boolean submitIfIdle(Runnable task, String tag) {
        Future<?> pending = tasks.get(tag);
        if (pending != null && !pending.isDone()) {
            return false;
        }
        submit(task, tag);
        return true;
    }

    static synchronized boolean isExportRunning() {
        Future<?> export = tasks.get("EXPORT_DATABASE_DATA");
        return export != null && !export.isDone();
    }
}
