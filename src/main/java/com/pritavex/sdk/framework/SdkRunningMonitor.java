package com.pritavex.sdk.framework;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Settles which of several SDK copies keeps running, using system broadcasts stamped with each
 * copy's registration time. A copy registers sdkReceiver for the request and response actions and
 * records registerTime. sendRequest and sendResponse broadcast a reflected string together with
 * that time. A copy that hears an earlier time yields: it unregisters, marks itself invalid and,
 * if active, stops its work. All state is static and shared by every caller in the process, and
 * the class also manages one periodic JobScheduler job.
 */
class SdkRunningMonitor {

    protected static final String requestAction = "REQUEST_SDK_RUNNING_ACTION";
    protected static final String responseAction = "RESPONSE_SDK_RUNNING_ACTION";
    protected static final String requestTimestampExtra = "REQUEST_SDK_RUNNING_TS_EXTRA";
    protected static final String requestPackageExtra = "REQUEST_SDK_RUNNING_PACKAGE_EXTRA";
    protected static final int requestTimeout = 3000;

    /**
     * The table and offset read by unpackText to build the names used for reflection; initData
     * sets both in the static initializer.
     */
    private static int decodeOffset;
    private static byte[] encodedData;

    /**
     * Wall-clock time of the last registration; it is sent with each request and response and
     * compared against incoming ones, and it is 0 while unregistered.
     */
    private static long registerTime;

    /**
     * registered prevents registering twice. active decides whether yielding also stops work.
     * valid turns false once this copy has yielded.
     */
    private static boolean registered, active, valid;

    /**
     * A fixed id, so later calls find or cancel the same job.
     */
    private static final int jobId = 11195028;

    static {
        // Must run before anything reads encodedData or decodeOffset.
        initData();
        registered = false;
        active = false;
        registerTime = 0;
        valid = true;
    }

    protected static void setActive(boolean state) {
        active = state;
    }

    protected static boolean isValid() {
        return valid;
    }

    @TargetApi(26)
    protected static void scheduleJob(Context context) {
        // get the JobScheduler
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            // check if the job is already scheduled
            JobInfo jobInfo = jobScheduler.getPendingJob(jobId);
            // A job that is already scheduled is left alone, so repeated calls do not reset its
            // schedule.
            if (jobInfo == null) {
                // the job is not already scheduled, build the JobInfo
                ComponentName jobService = new ComponentName(context, TutelaSDKService.class);
                JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService);
                // run every 15 minutes
                builder.setPeriodic(60000 * 15);
                // schedule the job
                jobScheduler.schedule(builder.build());
            }
        }
    }

    @TargetApi(26)
    protected static boolean hasPendingJob(Context context) {
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                JobInfo jobInfo = jobScheduler.getPendingJob(jobId);
                return jobInfo != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no scheduler, or on any exception, the answer is true, which the receiver treats as
        // a job to cancel.
        return true;
    }

    @TargetApi(26)
    protected static void cancelJob(Context context) {
        try {
            // SDK_INT > 25 limits this to API 26 and above; the receiver is unregistered only when
            // a scheduler was found.
            if (Build.VERSION.SDK_INT > 25) {
                // get the JobScheduler
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                    unregisterSdkReceiver(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void registerSdkReceiver(Context context) {
        // A second call while registered does nothing and keeps the first registerTime.
        if (!registered) {
            valid = true;
            IntentFilter filter = new IntentFilter(SdkRunningMonitor.requestAction);
            filter.addAction(SdkRunningMonitor.responseAction);
            // Registered on the application context with TaskExecutor's handler, so onReceive runs
            // on that handler's thread; the null permission means senders need none.
            context.getApplicationContext().registerReceiver(sdkReceiver, filter, null, TaskExecutor.getHandler());
            // Stamped after registering; this is the time other copies compare against.
            registerTime = System.currentTimeMillis();
            registered = true;
        }
    }

    protected static void unregisterSdkReceiver(Context context) {
        if (registered) {
            registerTime = 0;
            context.getApplicationContext().unregisterReceiver(sdkReceiver);
            registered = false;
        }
    }

    protected static void sendRequest(Context context) {
        try {
            Intent requestIntent = new Intent(SdkRunningMonitor.requestAction);
            String packageExtraValue;
            try {
                byte classIndex = (byte) encodedData[38];
                byte classLength = (byte) (classIndex + 1);
                // The class and method names come from unpackText over encodedData; the method
                // takes no arguments, is invoked on the context, and its String result becomes the
                // package extra.
                Class<?> target = Class.forName(unpackText(classIndex, classLength, (byte) classLength));
                byte methodIndex = (byte) (decodeOffset & 5);
                byte methodSeed = (byte) encodedData[38];
                packageExtraValue = (String) target.getMethod(unpackText(methodIndex, methodSeed, (byte) methodSeed), null)
                        .invoke(context, null);
            } catch (Throwable e) {
                // An InvocationTargetException is unwrapped, so its cause is rethrown instead of
                // the wrapper.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            requestIntent.putExtra(SdkRunningMonitor.requestPackageExtra, packageExtraValue);
            // registerTime goes out as the timestamp, and it is 0 if this process has not
            // registered.
            requestIntent.putExtra(SdkRunningMonitor.requestTimestampExtra, registerTime);
            context.sendBroadcast(requestIntent);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows checked throwables unchanged, without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Static receiver shared by registerSdkReceiver and unregisterSdkReceiver; on each request or
     * response it decides whether this copy yields.
     */
    private static final BroadcastReceiver sdkReceiver = new BroadcastReceiver() {
        // Byte table read only by unpackReceiverText.
        private static final byte[] receiverData = {120, -94, 68, 114, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
                -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20,
                0};
        private static int receiverOffset = 120;

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // A broadcast whose extra equals this process's own reflected value came from
                // itself and is ignored; one without the extra goes on to the timestamp checks.
                if (intent.getStringExtra(requestPackageExtra) != null) {
                    String pkg = intent.getStringExtra(requestPackageExtra);
                    Object invokeResult;
                    try {
                        byte classIndex = (byte) (receiverData[5] - 1);
                        byte classSeed = (byte) receiverData[38];
                        Class<?> target = Class.forName(unpackReceiverText(classIndex, classSeed, (byte) classSeed));
                        byte methodIndex = (byte) receiverData[38];
                        byte methodSeed = (byte) (methodIndex + 1);
                        invokeResult = target.getMethod(unpackReceiverText(methodIndex, methodSeed, (byte) methodSeed), null)
                                .invoke(context, null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    if (pkg.equals(invokeResult)) {
                        return;
                    }
                }
                // protects ourselves from no other Sdk process running
                // case: other sdk announcing themselves
                if (intent.getAction().equals(requestAction)) {
                    // A missing timestamp defaults to registerTime, which is not smaller, so it
                    // never causes this copy to yield.
                    long timestamp = intent.getLongExtra(requestTimestampExtra, registerTime);
                    // The earlier registration wins. If A registered at 1000 and B at 2000, A gets
                    // B's request stamped 2000 and answers with 1000. B then sees 1000 < 2000 and
                    // yields.
                    if (timestamp < registerTime) {
                        unregisterSdkReceiver(context);
                        // valid stays false until registerSdkReceiver runs again.
                        valid = false;

                        // Only an active copy stops work. If globals are initialized it makes a
                        // full stop; otherwise it cancels a pending job, or sets the first-run
                        // flag when there is none.
                        if (active) {
                            if (SdkGlobals.isInitialized()) {
                                try {
                                    AutomatedCollector.fullStop(false, true);
                                } catch (TUException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (hasPendingJob(context)) {
                                    cancelJob(context);
                                } else {
                                    SdkGlobals.setFirstRun(true);
                                }
                            }
                        }
                    } else {
                        // This copy registered no later than the requester, so it answers and
                        // keeps running.
                        sendResponse(context);
                    }
                    // case: other sdk kill ourselves
                } else if (intent.getAction().equals(responseAction)) {
                    long timestamp = intent.getLongExtra(requestTimestampExtra, registerTime);
                    // A response can only make this copy yield; with an equal or later timestamp
                    // nothing is sent back, so the exchange ends here.
                    if (timestamp < registerTime) {
                        unregisterSdkReceiver(context);
                        valid = false;

                        if (active) {
                            if (SdkGlobals.isInitialized()) {
                                try {
                                    AutomatedCollector.fullStop(false, true);
                                } catch (TUException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (hasPendingJob(context)) {
                                    cancelJob(context);
                                } else {
                                    SdkGlobals.setFirstRun(true);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable thrown) {
                // Rethrows any throwable unchanged through the generic cast, the same way
                // sneakyThrow does.
                throw rethrow(thrown);
            }
        }

        // Builds a string from differences in receiverData. index sets the start position (25 -
        // index * 22), seed sets the first byte (seed * 6 + 97), and sizeFactor sets the length
        // (23 - sizeFactor * 9).
        private static String unpackReceiverText(short index, byte seed, short sizeFactor) {
            int position = 25 - index * 22;
            byte[] source = receiverData;
            int value = seed * 6 + 97;
            int size = 23 - sizeFactor * 9;
            byte[] results = new byte[size];
            int count = -1;
            int max = size - 1;
            if (source == null) {
                value = value + -position - 8;
            }
            while (true) {
                count++;
                position++;
                results[count] = (byte) value;
                if (count == max) {
                    // The hibyte constructor turns each byte into one char with a zero high byte.
                    return new String(results, 0);
                }
                // Each following byte is the previous value minus the next table byte minus 8.
                value = value + -source[position] - 8;
            }
        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    protected static void sendResponse(Context context) {
        try {
            Intent responseIntent = new Intent(SdkRunningMonitor.responseAction);
            String packageExtraValue;
            try {
                // Builds the same extras as sendRequest, but under responseAction.
                byte classIndex = (byte) encodedData[38];
                byte classLength = (byte) (classIndex + 1);
                Class<?> target = Class.forName(unpackText(classIndex, classLength, (byte) classLength));
                byte methodIndex = (byte) (decodeOffset & 5);
                byte methodSeed = (byte) encodedData[38];
                packageExtraValue = (String) target.getMethod(unpackText(methodIndex, methodSeed, (byte) methodSeed), null)
                        .invoke(context, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            responseIntent.putExtra(SdkRunningMonitor.requestPackageExtra, packageExtraValue);
            responseIntent.putExtra(SdkRunningMonitor.requestTimestampExtra, registerTime);
            context.sendBroadcast(responseIntent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void initData() {
        encodedData = new byte[]{10, -85, -34, 22, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
        decodeOffset = 99;
    }

    private static String unpackText(final byte index, final int multiplier, final byte additive) {
        // The length is multiplier * 9 + 14, the start position is index * 22 + 4, and the first
        // byte is 103 - additive * 6.
        int arraySize = multiplier * 9 + 14;
        int position = index * 22 + 4;
        int offset = 103 - additive * 6;
        byte[] source = encodedData;
        byte[] results = new byte[arraySize];
        int count = -1;
        int max = (arraySize - 1);
        if (source == null) {
            position++;
            offset = max + offset - 8;
        }
        while (true) {
            count++;
            results[count] = (byte) offset;
            if (count == max) {
                break;
            }
            byte old = source[position];
            position++;
            // Each following byte adds the next table byte minus 8 to the running value.
            offset += (old - 8);
        }
        // The hibyte constructor turns each byte into one char with a zero high byte.
        return new String(results, 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
