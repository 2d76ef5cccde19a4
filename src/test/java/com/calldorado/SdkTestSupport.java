package com.calldorado;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.android.service.CalldoradoCommunicationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the SDK tests: run what the SDK started, as the system would. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Runs every service start of the SDK's server client, letting its replies (COMM_END
     * broadcasts) reach the receiver, until the condition holds or 10 s pass.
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
        throw new AssertionError("condition not reached in 10 s");
    }
}
