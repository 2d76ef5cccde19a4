package com.zenrelix.callbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainAppDataTest {

    @Test
    public void overlayDialogIsOfferedUpToTheLimitOrUntilGranted() {
        MainAppData data = MainAppData.getInstance();
        // True exactly OVERLAY_PERMISSION_COUNTER_MAX times, then false.
        for (int i = 0; i < Preferences.OVERLAY_PERMISSION_COUNTER_MAX; i++) {
            assertTrue(data.showOverlayPermissionDialog());
        }
        assertFalse(data.showOverlayPermissionDialog());
        data.setOverlayPermissionCounter(0); // the caller-ID settings button starts over
        assertTrue(data.showOverlayPermissionDialog());
        // A granted permission stops the dialog whatever the counter says.
        data.setOverlayPermissionGranted(true);
        assertFalse(data.showOverlayPermissionDialog());
    }

    @Test
    public void retryCountersAllowAFewAttemptsAndResetOnSuccess() {
        MainAppData data = MainAppData.getInstance();
        // Each 1 adds a failure: the first two are accepted, the third in a row is refused; a 0
        // resets the count, so the next failure is accepted again.
        assertTrue(data.setDropboxRetryCount(1, null));
        assertTrue(data.setDropboxRetryCount(1, null));
        assertFalse(data.setDropboxRetryCount(1, null));
        assertTrue(data.setGmailRetryCount(1, null)); // each service counts on its own
        assertTrue(data.setDropboxRetryCount(0, null));
        assertTrue(data.setDropboxRetryCount(1, null));
    }

    @Test
    public void theListAdSwitchReadsWhatTheAdConfigStores() {
        // The setter and getter names differ, but they share one stored value.
        MainAppData.getInstance().setUseAdsInList(1);
        assertEquals(1, MainAppData.getInstance().getUseListAd());
    }

    @Test
    public void dayHeadersSplitAtMidnightNotAfterTwentyFourHours() {
        Calendar late = Calendar.getInstance();
        // 23:50 and 00:10 the next day are only 20 minutes apart yet fall on different days.
        late.set(2021, Calendar.MARCH, 3, 23, 50);
        Calendar early = Calendar.getInstance();
        early.set(2021, Calendar.MARCH, 4, 0, 10);
        Calendar yearLater = Calendar.getInstance();
        yearLater.set(2022, Calendar.MARCH, 3, 23, 50);
        assertFalse(LoadFilesTaskFragment.isSameDay(late.getTimeInMillis(), early.getTimeInMillis()));
        // 00:10 plus one hour is still the same day.
        assertTrue(LoadFilesTaskFragment.isSameDay(early.getTimeInMillis(), early.getTimeInMillis() + 60 * 60 * 1000L));
        // The same date a year later is a different day, so the year is compared too.
        assertFalse(LoadFilesTaskFragment.isSameDay(late.getTimeInMillis(), yearLater.getTimeInMillis()));
    }
}
