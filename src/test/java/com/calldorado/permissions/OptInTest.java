package com.calldorado.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.OptInDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptInTest {

    @After
    public void tearDown() {
        // The permission handler keeps the activity through a static setter, so it is cleared here
        // to keep one test's activity out of the next test.
        CalldoradoPermissionHandler.setActivityContext(null);
    }

    @Test
    public void startShowsTheOptInPageWhichStoresTheChoices() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Calldorado.startCalldorado(host, null, null);
        // Run whatever the start queued on the main looper before asking which activity it
        // launched.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(DynamicOptIn.class.getName(), started.getComponent().getClassName());
        DynamicOptIn optIn = Robolectric.buildActivity(DynamicOptIn.class, started).setup().get();
        assertEquals("file:///android_asset/optin16-cdo50/index.html", shadowOf(optIn.webView).getLastLoadedUrl());
        InputStream page = optIn.getAssets().open("optin16-cdo50/index.html");
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole page
        // as one string.
        String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("Android.requestPermissions()") && html.contains("Android.acceptOptIn(false)"));
        // The page's buttons call its "Android" object; the WebView itself runs no script here.
        OptInJavascriptInterface android = (OptInJavascriptInterface) shadowOf(optIn.webView).getJavascriptInterface("Android");

        android.showPermissionDialog("Phone state: to notice calls.");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptInDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        android.requestPermissions();
        // The shadow records the request instead of showing a system dialog, so the test delivers
        // the answer itself below.
        String[] asked = shadowOf(optIn).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        int[] results = new int[asked.length];
        // Only the first permission is denied; the other entries stay 0, which is
        // PERMISSION_GRANTED.
        results[0] = PackageManager.PERMISSION_DENIED;
        optIn.onRequestPermissionsResult(0, asked, results);
        assertEquals("200", PreferenceManager.getDefaultSharedPreferences(optIn).getString("permissionDeniedDoNotAskAgainStatus", null));

        ClientConfig config = CalldoradoApplication.getInstance(optIn).getClientConfig();
        // Not accepted before the page's call, so the assert after it shows that acceptOptIn set
        // it.
        assertFalse(config.isOptinAccepted());
        android.acceptOptIn(false);
        assertTrue(config.isOptinAccepted());
        // Accepting also closes the opt-in page.
        assertTrue(optIn.isFinishing());
    }
}
