package com.zenrelix.callbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab lists the phone's contacts and stores the recording mode and the checked
 * contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /** The phone's contacts: two people, each with one number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contact_id column (7 and 8) is what the lists store and what isinlist checks
            // later.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "lookup", "contact_id"});
            // Only the phone-number query gets rows; every other contacts query sees an empty
            // cursor.
            if (uri.getPath().contains("phones")) {
                c.addRow(new Object[]{1, "Ann Lee", "+4411111", "ann", "7"});
                c.addRow(new Object[]{2, "Bob Stone", "+4422222", "bob", "8"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * A ListView creates its row views only after measure and layout; 1080 by 1600 px has room for
     * both rows, so getChildAt works.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1600);
    }

    @Test
    public void contactsTabListsContactsAndKeepsTheirRecordingMode() throws Exception {
        // Registered under the contacts authority before the screen opens, so the tab's first
        // query reaches it.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        CallRecorder main = RecordingsListTest.openMainScreen();
        // Two seconds of main-thread time let delayed posts from startup run before the wait
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecordingsListTest.waitFor(() -> MainAppData.getInstance().getContactsCreated());

        // Position 2 of the pager is the contacts page.
        ContactListFragment contacts = (ContactListFragment) main.mAdapter.instantiateItem(main.mPager, 2);
        ListView list = (ListView) contacts.root.findViewById(R.id.contact_list);
        RecordingsListTest.waitFor(() -> list.getAdapter() != null);
        layout(list);
        assertEquals(2, list.getAdapter().getCount());
        View ann = list.getChildAt(0);
        assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.user_name)).getText().toString());

        // "record selected" (list 2): nobody is in it at first; ticking Ann puts her in
        ((RadioButton) contacts.root.findViewById(R.id.rb3)).setChecked(true);
        assertEquals("3", ContactDbList.getinstance(main).loadrectype());
        // Laid out again so the rows reflect the newly chosen mode before their checkbox is read.
        layout(list);
        CheckBox annCheck = (CheckBox) list.getChildAt(0).findViewById(R.id.check_contact);
        assertFalse(annCheck.isChecked());
        annCheck.performClick();
        // Contacts are stored by contact_id, not by row id or number.
        assertTrue(ContactDbList.getinstance(main).isinlist("7", 2));
        assertFalse(ContactDbList.getinstance(main).isinlist("8", 2));
        // the other lists are kept apart
        assertTrue(ContactDbList.getinstance(main).isinlist("7", 1));

        // each mode highlights its label and says what FilterResolver does in it (CallRecordingTest
        // filterFollowsTheContactsTabModes): 1 all but unchecked contacts, 2 contacts but unchecked ones,
        // 3 numbers not in the contacts and checked contacts
        int[] buttons = {R.id.rb1, R.id.rb2, R.id.rb3}, labels = {R.id.label1, R.id.label2, R.id.label3};
        // Modes 1 and 2 share the same instruction text, kept in ignore.
        String[] names = {"Record all", "Contacts only", "Unknown and checked"};
        String ignore = "Calls with the unchecked contacts are not recorded.";
        String[] says = {ignore, ignore, "Calls with numbers that are not in your contacts and with the checked contacts are recorded."};
        for (int i = 0; i < 3; i++) {
            ((RadioButton) contacts.root.findViewById(buttons[i])).setChecked(true);
            // The stored type is the button's index plus one, as a string: rb1 gives "1".
            assertEquals(String.valueOf(i + 1), ContactDbList.getinstance(main).loadrectype());
            TextView label = (TextView) contacts.root.findViewById(labels[i]);
            assertEquals(names[i], label.getText().toString());
            // The chosen mode's label is drawn in the gray text color.
            assertEquals(main.getResources().getColor(R.color.text_color_gray), label.getCurrentTextColor());
            assertEquals(says[i], ((TextView) contacts.root.findViewById(R.id.detail_incstructions)).getText().toString());
        }
    }
}
