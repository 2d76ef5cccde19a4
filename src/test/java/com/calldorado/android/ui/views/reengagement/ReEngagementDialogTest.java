package com.calldorado.android.ui.views.reengagement;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.android.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReEngagementDialogTest {

    private void send(Application app, long start, long end) {
        // Limited to the app's package; idle lets the receiver run before the test checks for a
        // dialog.
        app.sendBroadcast(new Intent("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT").setPackage(app.getPackageName())
                .putExtra("name", "New: call notes").putExtra("message", "Write a note after each call.")
                .putExtra("url", "http://app.example/notes").putExtra("start_date", start).putExtra("end_date", end));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverMessageShowsOverOtherAppsWithinItsDatesAndOpensItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        // The dialog shows over other apps, so overlay permission is needed.
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();

        // A window starting one hour (3600000 ms) from now must show nothing yet.
        send(app, now + 3600000, now + 7200000);
        assertNull("not yet running", ShadowDialog.getLatestDialog());

        // A window from one hour ago to one hour ahead contains now, so the dialog shows.
        send(app, now - 3600000, now + 3600000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Views.withText(dialog.getWindow().getDecorView(), "Write a note after each call."));
        Views.click(Views.withText(dialog.getWindow().getDecorView(), "Open"));
        assertEquals("http://app.example/notes", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
