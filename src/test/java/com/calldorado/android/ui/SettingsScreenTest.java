package com.calldorado.android.ui;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.Views;
import com.calldorado.android.actionreceiver.chain.SettingsIntentHandler;
import com.calldorado.android.blocking.BlockActivity;
import com.calldorado.data.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsScreenShowsAndChangesTheFlagsTheHostSets() {
        Application app = RuntimeEnvironment.getApplication();
        Calldorado.setCustomSettingsFeatures(app, true, true, true, true, false, true, true, true, true, true, true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // What SettingsIntentHandler does with the PRIORITY broadcast the host sent.
        SettingsIntentHandler.applySettingsIntent(app, sent.get(sent.size() - 1));
        assertFalse(CalldoradoApplication.getInstance(app).getSettingsManager().getCurrentSetting().isMissedCall());

        Calldorado.createCalldoradoSettingsActivity(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        CheckBox missed = (CheckBox) Views.withText(settings.findViewById(android.R.id.content), "After missed calls");
        CheckBox completed = (CheckBox) Views.withText(settings.findViewById(android.R.id.content), "After completed calls");
        assertFalse(missed.isChecked());
        assertTrue(completed.isChecked());

        missed.performClick();
        completed.performClick();
        Setting setting = CalldoradoApplication.getInstance(app).getSettingsManager().getCurrentSetting();
        assertTrue(setting.isMissedCall());
        assertFalse(setting.isCompletedCall());
        assertTrue(setting.isMissedCallInContacts());

        Views.click(Views.withText(settings.findViewById(android.R.id.content), "Call blocking"));
        assertEquals(BlockActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
