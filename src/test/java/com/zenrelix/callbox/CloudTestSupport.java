package com.zenrelix.callbox;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.tape.QueueFile;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the cloud tests. */
final class CloudTestSupport {

    /** A new recording as RecordService leaves it: named and registered by FileUtil, then written. */
    static File record(Context context, String phone, byte[] audio) throws Exception {
        FileUtil fileUtil = new FileUtil(context);
        // The call's number and parameters are set first, because makeRecFile names and registers
        // the file from them.
        fileUtil.setparams(phone, "inc", 0, 0);
        File file = fileUtil.makeRecFile(phone);
        // The stream is closed before the file is returned, so every later read sees all the audio
        // bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        return file;
    }

    /**
     * The services' run guards and JobIntentService's enqueuer cache (bound to an earlier test's
     * JobScheduler) are static; clear them so each test starts like a fresh process.
     */
    static void resetServices() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.app.JobIntentService.class,
                "sClassWorkEnqueuer")).clear();
        // A guard left set by an earlier test would otherwise carry into this one.
        DropboxService.alreadyRunning = false;
        GmailService.alreadyRunning = false;
        SpRecordService.alreadyRunning = false;
        GoogleDriveService.alreadyRunning = false;
    }

    /** Runs the job an upload service enqueued, as JobScheduler would, on the calling thread. */
    static void runQueuedJob(Context context, int jobId, Class<? extends android.support.v4.app.JobIntentService> service) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fails loudly when nothing was enqueued, instead of running the service as if it had
        // been.
        if (scheduler.getPendingJob(jobId) == null) {
            throw new AssertionError("job " + jobId + " was not enqueued");
        }
        // Cancelling clears the pending entry, so a later check sees only a job the service
        // enqueued again.
        scheduler.cancel(jobId);
        android.support.v4.app.JobIntentService s = Robolectric.buildService(service).create().get();
        try {
            // getMethod finds only public methods, so each service passed here must declare
            // onHandleWork public. It runs with an empty Intent on the calling thread.
            service.getMethod("onHandleWork", Intent.class).invoke(s, new Intent());
        } catch (Exception e) {
            // Reflection failures, and exceptions the work threw (wrapped in
            // InvocationTargetException), become test failures.
            throw new AssertionError(e);
        }
    }

    static int queued(Context context, String queueName) throws Exception {
        // The queue is opened for a single count and closed at once, so the service can open the
        // same file afterwards.
        QueueFile queue = new QueueFile(new File(context.getFilesDir(), queueName));
        int size = queue.size();
        queue.close();
        return size;
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static int syncStatus(File file) {
        // The row is looked up by the file's absolute path.
        return CallDataManager.getInstance().getData(file.getAbsolutePath(), file).sync_status;
    }

    /** Whether some thread is still running code of the given class (a service's worker threads). */
    static boolean working(Class<?> service) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A prefix match also catches nested and anonymous classes such as Service$1,
                // which is where worker threads run.
                if (frame.getClassName().startsWith(service.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 30 second limit makes a condition that never holds fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted so far to the main looper, then sleeps so background threads
            // can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private CloudTestSupport() {
    }
}
