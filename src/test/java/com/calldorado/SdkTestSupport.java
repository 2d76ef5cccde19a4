package com.calldorado;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.service.CalldoradoCommunicationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import loopback.CallerIdServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the SDK tests: run what the SDK started, as the system would. */
public final class SdkTestSupport {

    /**
     * This class holds static helpers only.
     */
    private SdkTestSupport() {
    }

    /**
     * Writes the directory lines (if any) into the backend folder, starts the loopback caller-ID
     * server on it, points the SDK at it, sends INITSDK and runs until the handshake is done.
     */
    public static CallerIdServer startCallerIdServer(File backend, String... directory) throws Exception {
        // The directory file is written only when lines are given: one per line, ending with a
        // newline.
        if (directory.length > 0) {
            Files.write(new File(backend, CallerIdServer.DIRECTORY).toPath(),
                    (String.join("\n", directory) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        CallerIdServer server = new CallerIdServer(backend);
        // The URL is set before INITSDK, so the SDK's first request goes to the loopback server.
        CalldoradoApplication.serverUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();
        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        app.sendBroadcast(new Intent("com.calldorado.android.intent.INITSDK").setPackage(app.getPackageName()));
        // This returns once the handshake flag is set, and throws after 30 s.
        runUntil(config::getCfgSrvHandshake);
        return server;
    }

    /** Broadcasts the intent to the app's own package, as the host and the SDK send theirs, and runs the receivers. */
    public static void send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's phone-state broadcast (without a number when it is null), and its receivers run. */
    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service start of the SDK's server client, letting its replies (COMM_END
     * broadcasts) reach the receiver, until the condition holds or 30 s pass.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so broadcasts and posted work have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // Robolectric records service starts instead of running them. Only the communication
            // service is run here, and other starts are dropped.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && CalldoradoCommunicationService.class.getName()
                    .equals(started.getComponent().getClassName())) {
                // The start is run with flags 0 and startId 1.
                Robolectric.buildService(CalldoradoCommunicationService.class, started).create().startCommand(0, 1);
            } else if (started == null) {
                // The loop sleeps only when nothing is pending, giving the SDK's own threads time.
                Thread.sleep(20);
            }
        }
        // The 30 s limit is wall-clock time.
        throw new AssertionError("condition not reached in 30 s");
    }

    /** JobParameters as the system hands them to a job (its constructor is hidden). */
    public static JobParameters jobParameters(int jobId) throws Exception {
        // The constructor with the most parameters is used.
        Constructor<?> c = null;
        for (Constructor<?> each : JobParameters.class.getDeclaredConstructors()) {
            if (c == null || each.getParameterCount() > c.getParameterCount()) {
                c = each;
            }
        }
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            // The first int parameter is taken as the job id, and later ints get 0. Booleans get
            // false and other types stay null.
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            }
        }
        // The constructor is hidden, so it must be made accessible first.
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }
}
