package com.calldorado.android.blocking;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.callerid.CallSettings;

import com.calldorado.util.ViewUtils;

/**
 * Blocks a number typed in by the user.
 */
public class ManualNumberDialog extends Dialog {

    private final Activity activity;

    public ManualNumberDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewUtils.dpToPx(16, activity);
        layout.setPadding(pad, pad, pad, pad);
        final EditText numberInput = new EditText(activity);
        numberInput.setHint(CallSettings.getInstance(activity).enterNumberLabel);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(numberInput);
        Button blockButton = new Button(activity);
        blockButton.setText(CallSettings.getInstance(activity).blockNumberLabel);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberInput.getText().toString().trim();
                if (!TextUtils.isEmpty(number)) {
                    new BlockDbHandler(activity).addNumber(number, null);
                    dismiss();
                }
            }
        });
        layout.addView(blockButton);
        setContentView(layout);
    }
}
