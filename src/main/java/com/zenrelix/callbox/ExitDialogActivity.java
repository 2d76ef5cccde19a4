package com.zenrelix.callbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Asks before leaving the app, with the exit ad when one is loaded; RESULT_OK means leave.
 */
public class ExitDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog);
        setResult(RESULT_CANCELED);

        RelativeLayout adHolder = (RelativeLayout) findViewById(R.id.exit_ad_holder);
        AdincubeNativeExitAd.getInstance().loadNativeAd(getLayoutInflater(), adHolder);

        findViewById(R.id.exit_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.exit_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
