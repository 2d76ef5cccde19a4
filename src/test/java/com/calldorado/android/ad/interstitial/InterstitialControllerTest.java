package com.calldorado.android.ad.interstitial;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.AdProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Interstitials load through the zone's profiles (no fill here) and the holder shows none. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {

    @Test
    public void interstitialZoneIsExhaustedWithoutFillAndTheHolderFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        String zone = "aftercall_exit_interstitial";
        // First profile of the zone. Its request status is checked below.
        AdProfile dfp = CalldoradoApplication.getInstance(app).getAdManager().getZoneConfig(zone).getAdProfiles().get(0);
        dfp.setUseTestAdunit(true);
        final AtomicInteger exhausted = new AtomicInteger();

        // addInterstitial runs to exhaustion before it returns. The count is asserted with no
        // looper idle in between.
        InterstitialController.getInstance(app).addInterstitial(zone, new InterstitialStatusListener() {
            @Override
            public void onExhausted() {
                exhausted.incrementAndGet();
            }

            @Override
            public void onSuccess() {
            }
        });

        assertEquals(1, exhausted.get());
        assertEquals("FAILED no fill", dfp.getRequestStatus());
        // The failed attempt still counts as one interstitial in the config.
        assertEquals(1, CalldoradoApplication.getInstance(app).getClientConfig().getInterstitialCount());

        Intent show = new Intent(app, InterstitialHolderActivity.class).putExtra("INTERSTITIAL_ZONE", zone);
        // With no ad for the zone, the holder finishes during setup.
        assertTrue(Robolectric.buildActivity(InterstitialHolderActivity.class, show).setup().get().isFinishing());
    }
}
