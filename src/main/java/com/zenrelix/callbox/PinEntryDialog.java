package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Asks for the PIN before the app opens. The right PIN (or a fingerprint, when that is switched on
 * and available) opens the main screen; a wrong one is refused and the field is cleared.
 */
public class PinEntryDialog extends Activity implements FingerprintHelper.Callback {
    EditText pinEdit;
    TextView pinError;
    ImageView fingerprintIcon;
    boolean useFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_entry);
        pinEdit = (EditText) findViewById(R.id.pin_edit);
        pinError = (TextView) findViewById(R.id.pin_error);
        fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon);
        Button ok = (Button) findViewById(R.id.pin_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PinLockManager.checkPin(pinEdit.getText().toString())) {
                    openApp();
                } else {
                    pinEdit.setText("");
                    pinError.setVisibility(View.VISIBLE);
                }
            }
        });
        useFingerprint = MainAppData.getInstance().getLockWithFingerprint()
                && FingerprintHelper.getInstance().isFingerprintAuthAvailable();
        fingerprintIcon.setVisibility(useFingerprint ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (useFingerprint) {
            FingerprintHelper.getInstance().init(fingerprintIcon, true, 300, this);
            FingerprintHelper.getInstance().startListening();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (useFingerprint) {
            FingerprintHelper.getInstance().stopListening();
        }
    }

    private void openApp() {
        Intent intent = new Intent(this, CallRecorder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFingerprintAuthenticated() {
        PinLockManager.unlock();
        openApp();
    }

    @Override
    public void onFingerprintError(CharSequence errString, boolean hasRetries) {
        pinError.setVisibility(View.VISIBLE);
    }
}
