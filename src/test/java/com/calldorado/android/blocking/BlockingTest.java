package com.calldorado.android.blocking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.calldorado.android.TableProvider;
import com.calldorado.android.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    @Before
    public void setUp() {
        // Granted before the pick screens query the two providers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        // One TableProvider per authority keeps contacts and call log in separate tables. Inserted
        // keys must be columns of its table.
        TableProvider contacts = Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Ann Lee");
        // Stored with spaces. The list later shows +4511111111, so numbers are normalised when
        // added.
        contact.put("data1", "+45 11 11 11 11");
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        TableProvider callLog = Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put("number", "+4522222222");
        call.put("name", "Bob");
        call.put("date", System.currentTimeMillis());
        call.put("type", CallLog.Calls.INCOMING_TYPE);
        callLog.insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void numbersAddedEachWayShowInMyListAndOneIsRemoved() throws InterruptedException {
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class).setup().get();

        // Add dialog items in order: 0 contacts, 1 call log, 2 prefix, 3 manual.
        chooseAddOption(block, 0);
        pickFirstRow(block, BlockFromContactsActivity.class, "Ann Lee");
        chooseAddOption(block, 1);
        pickFirstRow(block, BlockFromCallLogActivity.class, "Bob");

        chooseAddOption(block, 2);
        Dialog prefixDialog = ShadowDialog.getLatestDialog();
        Views.click(Views.withText(prefixDialog.getWindow().getDecorView(), "Choose country"));
        Dialog countryDialog = ShadowDialog.getLatestDialog();
        // The country list filters on a background thread; the match is shown once it is back.
        enterText(countryDialog, "Denmark");
        // Waits up to 200 × 10 ms = 2 s, idling the main looper each turn so the filter result
        // gets posted.
        for (int i = 0; i < 200 && Views.withText(countryDialog.getWindow().getDecorView(), "Denmark (+45)") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Views.click(Views.withText(countryDialog.getWindow().getDecorView(), "Denmark (+45)"));
        enterText(prefixDialog, "70");
        Views.click(Views.withText(prefixDialog.getWindow().getDecorView(), "Block prefix"));

        chooseAddOption(block, 3);
        Dialog manualDialog = ShadowDialog.getLatestDialog();
        enterText(manualDialog, "+45 33 33 33 33");
        Views.click(Views.withText(manualDialog.getWindow().getDecorView(), "Block number"));

        // Rebuilt so its label shows the stored count: four entries, one per way of adding.
        block = Robolectric.buildActivity(BlockActivity.class).setup().get();
        assertNotNull(Views.withText(block.findViewById(android.R.id.content), "My list(4)"));
        // "My list(" matches the label whatever the count.
        Views.click(Views.withText(block.findViewById(android.R.id.content), "My list("));
        Intent listIntent = shadowOf(block).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(BlockedNumberListActivity.class, listIntent).setup().get();
        // The prefix entry shows as +4570 followed by an ellipsis.
        for (String shown : new String[]{"+4511111111", "+4522222222", "+4570\u2026", "+4533333333"}) {
            assertNotNull(shown, Views.withText(list.findViewById(android.R.id.content), shown));
        }

        // The first remove mark belongs to the first row, the contact's number.
        Views.click(Views.withText(list.findViewById(android.R.id.content), "\u2715"));
        assertNull(Views.withText(list.findViewById(android.R.id.content), "+4511111111"));
        // The database holds the remaining three.
        assertEquals(3, new BlockDbHandler(list).getBlockedNumbers().size());
    }

    private static void chooseAddOption(BlockActivity block, int option) {
        Views.click(Views.withText(block.findViewById(android.R.id.content), "Add manually"));
        // The latest dialog is the options list the button just opened.
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(options).clickOnItem(option);
    }

    private static void pickFirstRow(BlockActivity block, Class<? extends Activity> screen, String name) {
        Intent intent = shadowOf(block).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity pick = Robolectric.buildActivity(screen, intent).setup().get();
        Views.click(Views.withText(pick.findViewById(android.R.id.content), name));
    }

    private static void enterText(Dialog dialog, String text) {
        Views.editText(dialog.getWindow().getDecorView()).setText(text);
    }
}
