package com.calldorado.android.blocking;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.callerid.CallSettings;

import com.calldorado.util.Country;
import com.calldorado.util.ViewUtils;

/**
 * Blocks every number that starts with a prefix: the country is picked in BlockSelectCountryDialog,
 * the digits after its calling code are typed in (none blocks the whole country).
 */
public class BlockPrefixDialog extends Dialog {

    private final Activity activity;
    private Country country;
    private BlockSelectCountryDialog countryDialog;

    public BlockPrefixDialog(Activity activity) {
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
        final Button countryButton = new Button(activity);
        countryButton.setText(CallSettings.getInstance(activity).selectCountryLabel);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryDialog = new BlockSelectCountryDialog(activity,
                        new BlockSelectCountryDialog.CountrySelectListener() {
                            @Override
                            public void onCountrySelected(Country selected) {
                                country = selected;
                                countryButton.setText(selected.toString());
                                // The country dialog stays open until its listener closes it.
                                countryDialog.dismiss();
                            }
                        });
                countryDialog.show();
            }
        });
        layout.addView(countryButton);
        final EditText prefixInput = new EditText(activity);
        prefixInput.setHint(CallSettings.getInstance(activity).enterPrefixLabel);
        prefixInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(prefixInput);
        Button blockButton = new Button(activity);
        blockButton.setText(CallSettings.getInstance(activity).blockPrefixLabel);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (country != null) {
                    new BlockDbHandler(activity).addPrefix("+" + country.dialCode + prefixInput.getText().toString().trim(), country.name);
                    dismiss();
                }
            }
        });
        layout.addView(blockButton);
        setContentView(layout);
    }
}
