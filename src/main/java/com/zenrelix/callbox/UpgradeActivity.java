package com.zenrelix.callbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** The premium offer: buying hands on to the main screen's billing (CallRecorder.startPayment). */
public class UpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);
        View buy = findViewById(R.id.btn_buy);
        // Premium users see the offer without a buy button.
        buy.setVisibility(MainAppData.getInstance().isPremium() ? View.GONE : View.VISIBLE);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Billing runs in CallRecorder. Without a live instance, a tap only closes this
                // screen.
                if (CallRecorder.getInstance() != null) {
                    CallRecorder.getInstance().startPayment();
                }
                finish();
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
