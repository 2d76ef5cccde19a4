/*
 * Terms screen that keeps the continue button tied to both the terms and the legal checkbox being
 * ticked. The result starts as RESULT_CANCELED and becomes RESULT_OK only when continue is
 * pressed, which also finishes the activity. Back presses are swallowed, so continue is the only
 * way off this screen through its own controls.
 */
package com.zenrelix.callbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TermsActivity extends AppCompatActivity {

    private AppCompatCheckBox tosCheckBox;
    private AppCompatCheckBox legalCheckBox;
    private Button continueBtn;
    public static int TERMS_ACTIVITY_EXIT_CODE = 550;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // Set first so that any exit other than continue reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        TextView tv = (TextView) findViewById(R.id.pp_link);
        if (tv != null) {
            // LinkMovementMethod makes links inside the text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setClickable(true);
        }

        tosCheckBox = (AppCompatCheckBox) findViewById(R.id.tos_checkbox);
        if (tosCheckBox != null) {
            tosCheckBox.setOnClickListener(checkChanged);
        }

        legalCheckBox = (AppCompatCheckBox) findViewById(R.id.legal_checkbox);
        if (legalCheckBox != null) {
            legalCheckBox.setOnClickListener(checkChanged);
        }

        continueBtn = (Button) findViewById(R.id.continue_btn);
        if (continueBtn != null) {
            continueBtn.setOnClickListener(continueClick);
        }

	    // Draws the window under a translucent status bar.
	    getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
			    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
	    );
    }

    @Override
    public void onRestoreInstanceState(Bundle inState)  {
        super.onRestoreInstanceState(inState);
        // Checkbox states are restored after onCreate, so the button is checked again here to
        // match them.
        enableButton();
    }

	/**
	 * The empty body means the back button cannot leave this screen.
	 */
	@Override
	public void onBackPressed() {
	}

    private View.OnClickListener checkChanged = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enableButton();
        }
    };

    /**
     * Continue is enabled only when both boxes are checked; if either box is missing from the
     * layout, the button is left unchanged.
     */
    private void enableButton() {
        if (legalCheckBox != null && tosCheckBox != null) {
            if (tosCheckBox.isChecked() && legalCheckBox.isChecked()) {
                continueBtn.setEnabled(true);
            } else {
                continueBtn.setEnabled(false);
            }
        }
    }

    private View.OnClickListener continueClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };
}
