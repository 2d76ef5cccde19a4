package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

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
        // Recording is on in a fresh app, so one click turns it off.
        assertTrue(MainAppData.getInstance().isRecordingEnabled());
        main.findViewById(R.id.ll_sidebar_recbutton).performClick();
        assertFalse(MainAppData.getInstance().isRecordingEnabled());
        assertEquals("OFF", ((TextView) main.findViewById(R.id.sidebar_rec_text)).getText().toString());
        main.findViewById(R.id.ll_sidebar_shake_button).performClick();
        assertTrue(MainAppData.getInstance().getShakeEnabled());

        main.findViewById(R.id.button_settings).performClick();
        // Fragment transactions are committed on the main looper, so it is run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_holder);
        assertTrue(shown instanceof SettingsFragment);
        main.findViewById(R.id.button_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home removes the settings fragment and leaves the holder empty.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_holder));

        main.findViewById(R.id.button_upgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksWithTheExitDialogAndLeavesOnOk() throws Exception {
        // Set before the screen opens, so back shows the exit dialog instead of leaving.
        MainAppData.getInstance().setUseExitDialog(1);
        CallRecorder main = RecordingsListTest.openMainScreen();
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ExitDialogActivity.class.getName(), exit.getComponent().getClassName());

        ExitDialogActivity dialog = Robolectric.buildActivity(ExitDialogActivity.class, exit).setup().get();
        dialog.findViewById(R.id.exit_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The dialog's result is handed back to the main screen directly, because activities built
        // this way do not pass results to each other.
        shadowOf(main).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    /**
     * Native graphics mode makes draw produce real pixels for the check at the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheCallGraphScrollsTheListToThatDay() throws Exception {
        long now = System.currentTimeMillis();
        String folder = MainAppData.getInstance().getDefaultStorageLocation();
        // One call now and two calls two days ago, one minute apart.
        long[] times = {now, now - 2 * RecordingsListTest.DAY, now - 2 * RecordingsListTest.DAY - 60000};
        for (int i = 0; i < times.length; i++) {
            // Names follow the CALLBOX_ pattern that ParseFilename reads; the trailing index keeps
            // the names and numbers distinct.
            File f = RecordingsListTest.recording(folder, "CALLBOX_1-2-2020_10-0-" + i + "_555000" + i + ".mp3", times[i]);
            RecFileData d = MemoryManager.ParseFilename(f);
            CallDataManager.getInstance().setDbData(d);
        }
        CallRecorder main = RecordingsListTest.openMainScreen();
        final RecListFragment all = main.mAdapter.getfratposition(main.mPager, 0);
        // 5 rows: 3 calls plus a header for each of the 2 days.
        RecordingsListTest.waitFor(() -> all.m_adapter.getCount() == 5);

        GraphViewFragment week = (GraphViewFragment) main.mGraphAdapter.getExistingItem();
        final Graphview graph = (Graphview) week.getView();
        // 700 px over seven days gives each day a 100 px slot.
        graph.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 700, 200);
        // the week's counts arrive from a background task
        RecordingsListTest.waitFor(() -> !((java.util.List<?>) ReflectionHelpers.getField(graph, "points")).isEmpty());

        // seven days, oldest on the left: the day two days ago is the fifth slot (x 400..500)
        all.fileList.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        all.fileList.layout(0, 0, 700, 60);
        long t = SystemClock.uptimeMillis();
        // x 450 is the middle of the fifth slot; a DOWN and an UP at the same place and time make
        // a tap.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 450, 100, 0));
        // Measured and laid out again so the list applies the scroll the tap asked for.
        all.fileList.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        all.fileList.layout(0, 0, 700, 60);
        // rows: today's header and call, then the header of two days ago (2) and its calls; the screen
        // is in touch mode, as after a tap on a phone, so that header comes to the top, unselected
        assertEquals(2, all.fileList.getFirstVisiblePosition());

        // the busiest day's count, drawn above its dot, stays inside the view: drawn 60 px down in a
        // taller bitmap, nothing lands above the view's top, and the label shows in the band over the dot
        Bitmap shot = Bitmap.createBitmap(700, 260, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Shifting down by 60 px puts anything drawn above the view's top into rows 0 to 59.
        canvas.translate(0, 60);
        graph.draw(canvas);
        // The label band is 14 dp converted to pixels.
        int above = 0, label = 0, band = (int) (14 * main.getResources().getDisplayMetrics().density);
        for (int y = 0; y < 60 + band; y++) {
            for (int x = 0; x < 700; x++) {
                // A new ARGB bitmap starts fully transparent (0), so any nonzero pixel was drawn
                // by the graph.
                if (shot.getPixel(x, y) != 0) {
                    if (y < 60) above++; else label++;
                }
            }
        }
        assertEquals(0, above);
        assertTrue(label > 0);
    }
}

