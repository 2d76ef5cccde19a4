package com.zenrelix.callbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** One-time note, shown by CallRecorder, on how the app is reached while its icon is hidden. */
public class ShowInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_info);
        // OK only closes the screen. Nothing here records that the note was seen.
        findViewById(R.id.btn_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
