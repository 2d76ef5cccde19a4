package com.calldorado;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.service.CalldoradoCommunicationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import loopback.CallerIdServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the SDK tests: run what the SDK started, as the system would. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Writes the directory lines (if any) into the backend folder, starts the loopback caller-ID
     * server on it, points the SDK at it, sends INITSDK and runs until the handshake is done.
     */
    public static CallerIdServer startCallerIdServer(File backend, String... directory) throws Exception {
        if (directory.length > 0) {
            Files.write(new File(backend, CallerIdServer.DIRECTORY).toPath(),
                    (String.join("\n", directory) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        CallerIdServer server = new CallerIdServer(backend);
        CalldoradoApplication.serverUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();
        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        app.sendBroadcast(new Intent("com.calldorado.android.intent.INITSDK").setPackage(app.getPackageName()));
        runUntil(config::getCfgSrvHandshake);
        return server;
    }

    /**
     * Runs every service start of the SDK's server client, letting its replies (COMM_END
     * broadcasts) reach the receiver, until the condition holds or 30 s pass.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && CalldoradoCommunicationService.class.getName()
                    .equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CalldoradoCommunicationService.class, started).create().startCommand(0, 1);
            } else if (started == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("condition not reached in 30 s");
    }
}
