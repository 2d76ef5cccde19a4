package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void drawerTogglesAreStoredAndItsButtonsOpenTheirScreens() throws Exception {
        CallRecorder main = RecordingsListTest.openMainScreen();
        assertTrue(MainAppData.getInstance().isRecordingEnabled());
        main.findViewById(R.id.ll_sidebar_recbutton).performClick();
        assertFalse(MainAppData.getInstance().isRecordingEnabled());
        assertEquals("OFF", ((TextView) main.findViewById(R.id.sidebar_rec_text)).getText().toString());
        main.findViewById(R.id.ll_sidebar_shake_button).performClick();
        assertTrue(MainAppData.getInstance().getShakeEnabled());

        main.findViewById(R.id.button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_holder);
        assertTrue(shown instanceof SettingsFragment);
        main.findViewById(R.id.button_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_holder));

        main.findViewById(R.id.button_upgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksWithTheExitDialogAndLeavesOnOk() throws Exception {
        MainAppData.getInstance().setUseExitDialog(1);
        CallRecorder main = RecordingsListTest.openMainScreen();
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ExitDialogActivity.class.getName(), exit.getComponent().getClassName());

        ExitDialogActivity dialog = Robolectric.buildActivity(ExitDialogActivity.class, exit).setup().get();
        dialog.findViewById(R.id.exit_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(main).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aTapOnTheCallGraphScrollsTheListToThatDay() throws Exception {
        long now = System.currentTimeMillis();
        String folder = MainAppData.getInstance().getDefaultStorageLocation();
        long[] times = {now, now - 2 * RecordingsListTest.DAY, now - 2 * RecordingsListTest.DAY - 60000};
        for (int i = 0; i < times.length; i++) {
            File f = RecordingsListTest.recording(folder, "CALLBOX_1-2-2020_10-0-" + i + "_555000" + i + ".mp3", times[i]);
            RecFileData d = MemoryManager.ParseFilename(f);
            CallDataManager.getInstance().setDbData(d);
        }
        CallRecorder main = RecordingsListTest.openMainScreen();
        final RecListFragment all = main.mAdapter.getfratposition(main.mPager, 0);
        RecordingsListTest.waitFor(() -> all.m_adapter.getCount() == 5);

        GraphViewFragment week = (GraphViewFragment) main.mGraphAdapter.getExistingItem();
        final Graphview graph = (Graphview) week.getView();
        graph.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 700, 200);
        RecordingsListTest.waitFor(() -> false);

        // seven days, oldest on the left: the day two days ago is the fifth slot (x 400..500)
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 450, 100, 0));
        all.fileList.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        all.fileList.layout(0, 0, 700, 60);
        // rows: today's header and call, then the header of two days ago (2) and its calls
        assertEquals(2, all.fileList.getSelectedItemPosition());
    }
}

