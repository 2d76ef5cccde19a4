/*
 * Edits the note of a recording and can rename its file. onCreate reads the "file", "name",
 * "folder" and "disable" extras, splits the name into a base and a three-character extension, and
 * loads any saved note. OK saves the note, then renames, returns RESULT_OK and finishes; Cancel
 * finishes with RESULT_CANCELED. onResume may send the user to PIN entry and close this screen.
 */
package com.zenrelix.callbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class NewNoteActivity extends android.support.v4.app.FragmentActivity {
    private static final String CONTENT_TAG = "content_tag_key";
    private String m_Filename = null;
    private String m_name;
    private String m_format;
    private String m_folder;
    String disable = null;
    private static final String TAG = "SettingsDialogAcivity";
    EditText m_edit;
    EditText m_editfile;
    TextView m_editextensioin;
    private String m_startFile;

    // Allow only letters, digits, '_' and '-' in the file name
    InputFilter filter = new InputFilter() {
        // Any disallowed character makes the whole inserted chunk be dropped by returning ""; null
        // accepts it. For example, pasting "a b" inserts nothing.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) &&
                        !Character.toString(source.charAt(i)).equals("_") &&
                        !Character.toString(source.charAt(i)).equals("-")){
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause time, which PinLockManager uses to decide on the next resume whether
        // to ask for the PIN.
        PinLockManager.setLastPause();
    }

    @Override
    protected void onResume() {
        super.onResume();


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // When a PIN is required, the PIN dialog opens and this activity finishes without saving.
        boolean showit = PinLockManager.showPinDialog(getApplicationContext());
        if (showit == true) {
            startActivity(new Intent(this, PinEntryDialog.class));
            try
            {
                CallRecorder.getInstance().CloseLPMenu(0, 0, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finish();
        }

    }

    View.OnClickListener mClickOk = new View.OnClickListener() {
        public void onClick(View v) {
            // The note is saved under the old path first; renameFile then tells CallDataManager
            // that the file moved.
            SaveNote();
            renameFile();

            Intent retnote = new Intent();
            setResult(RESULT_OK, retnote);
            finish();
        }
    };

    View.OnClickListener mClickCancel = new View.OnClickListener() {
        public void onClick(View v) {
            Intent notentxt = new Intent();
            setResult(RESULT_CANCELED, notentxt);
            finish();
        }
    };

    private void SaveNote()
    {
        String notetext = m_edit.getText().toString();
        CallDataManager.getInstance().saveNote(m_Filename, notetext);
    }

    private void GetNoteText()
    {
        File filetoload = new File(m_Filename);
        RecFileData rfd = CallDataManager.getInstance().getData(m_Filename, filetoload);

        // An empty or null note leaves the field empty.
        if(rfd.note != null && rfd.note.length() > 0) {
            m_edit.setText(rfd.note);
        }
    }

    private void renameFile()
    {
        String newname = m_editfile.getText().toString();

        // An unchanged or empty name does not rename.
        if(newname.contentEquals(m_startFile) == true)
        {
            return;
        }
        if(newname.length() <= 0)
        {
            return;
        }

        File oldfile = new File(m_Filename);
        String path = oldfile.getParent();
        // Keeps the folder and the extension: renaming "/rec/call1.mp3" to "meeting" gives
        // "/rec/meeting.mp3".
        File newfile = new File(path+"/"+newname+"."+m_format);
        boolean res = oldfile.renameTo(newfile);
        // The data manager and the Dropbox copy are updated only if the rename succeeded.
        if(res == true)
        {
            CallDataManager.getInstance().fileMoved(oldfile.getAbsolutePath(), newfile.getAbsolutePath(), true, newfile.getName());
            FileUtil fileUtil = new FileUtil(getApplicationContext());
            fileUtil.moveDropboxFile(oldfile, newfile, 0, true);
         }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }


        m_Filename = extras.getString("file");
        m_name = extras.getString("name");
        m_folder = extras.getString("folder");
        disable = extras.getString("disable");

        if(TextUtils.isEmpty(m_name))
        {
            finish();
            return;
        }

        // The name must end in a dot and a three-character extension: "call1.mp3" gives "call1"
        // and "mp3".
        m_startFile = m_name.substring(0, m_name.length()-4);

        m_format = m_name.substring(m_name.length() -3, m_name.length());
        setContentView(R.layout.new_note);
        m_editfile = (EditText)findViewById(R.id.edit_filename);
        m_editfile.setFilters(new InputFilter[] { filter });
        m_editextensioin = (TextView)findViewById(R.id.edit_format);
        m_editfile.setText(m_startFile);

        // When disable is "true" the name cannot be edited, so the text stays equal to the
        // original and renameFile returns early.
        if(disable != null && disable.contentEquals("true"))
        {
            m_editfile.setEnabled(false);
        }

        m_editextensioin.setText(m_format.toUpperCase());

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mClickCancel);
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(mClickOk);


        m_edit = (EditText)findViewById(R.id.edit_note);
        m_edit.requestFocus();
        GetNoteText();
    }


}
