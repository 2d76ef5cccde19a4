package com.pritavex.sdk.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** The SDK's own handler thread: receivers, delayed retries and follow-up work run on it. */
class TaskExecutor {
    private static HandlerThread thread;
    private static Handler handler;

    static synchronized void startHandlerThread() {
        // A dead thread is replaced together with its handler, so posts never target a stopped
        // looper.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("TUTaskExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    static synchronized Looper getLooper() {
        startHandlerThread();
        return thread.getLooper();
    }

    static synchronized Handler getHandler() {
        startHandlerThread();
        return handler;
    }

    static void execute(Runnable task) {
        // Tasks run one at a time on the single thread, in the order they were posted.
        getHandler().post(task);
    }

    static void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }
}
