package com.zenrelix.callbox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsPastTermsAndPermissionsToTheMainScreen() {
        // Every runtime permission and the overlay right are granted up front, so the only screen
        // between launch and the main screen is the terms screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // targetActivity is filled only for an activity-alias, so this relies on the launcher
        // entry being an alias; the intent is then pointed at the activity it resolves to.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.targetActivity);

        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(CallRecorder.class.getName(), next.getComponent().getClassName());

        CallRecorder main = Robolectric.buildActivity(CallRecorder.class, next).setup().get();
        // With terms not yet accepted, the main screen opens the terms screen for a result as it
        // starts.
        Intent terms = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        termsScreen.findViewById(R.id.tos_checkbox).performClick();
        // Continue stays disabled until both the terms box and the legal box are checked.
        assertFalse(termsScreen.findViewById(R.id.continue_btn).isEnabled());
        termsScreen.findViewById(R.id.legal_checkbox).performClick();
        termsScreen.findViewById(R.id.continue_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(termsScreen).getResultCode());

        // Robolectric does not route the terms screen's result back by itself; it is handed to the
        // main screen here, and the looper is drained so the posted work runs.
        shadowOf(main).receiveResult(terms, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MainAppData.getInstance().getTermsAccepted());
        assertFalse(MainAppData.getInstance().isFirstTime());
        SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.sliding_tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Favorites", ((TextView) strip.getChildAt(1)).getText().toString());
        File allcalls = new File(MainAppData.getInstance().getDefaultStorageLocation());
        // A fresh storage folder holds exactly one file after first start: the welcome recording.
        assertEquals(1, allcalls.list().length);
        assertTrue(allcalls.list()[0].startsWith("CALLBOX_Welcome"));
        // the caller-ID SDK is started in this app's own package
        boolean initSent = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // A broadcast counts only if both its action and its target package match; any one
            // such broadcast is enough.
            initSent |= Calldorado.ACTION_INIT_SDK.equals(sent.getAction()) && main.getPackageName().equals(sent.getPackage());
        }
        assertTrue(initSent);
    }
}
