/*
 * A Switch that recolors its thumb and track each time setChecked runs. It applies a multiply
 * color filter chosen by the new checked state. The recoloring only runs on API 16 and later, and
 * a null drawable is caught and logged instead of thrown.
 */
package com.calldorado.android.ui.Resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import com.calldorado.android.DebugLog;

public class CustomizedSwitch extends Switch {

    private static final String TAG = "CustomizedSwitch";

    public CustomizedSwitch(Context context) {
        super(context);
    }

    public CustomizedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The recolor uses the passed value, not the stored state, so it runs after super has
        // already updated the state.
        changeColor(checked);
    }

    /**
     * Applies color filters to the thumb and the track according to the checked state
     *
     * @param checked on/off
     */
    private void changeColor(boolean checked) {
        DebugLog.debug(TAG, "changeColor");

        // getThumbDrawable and getTrackDrawable exist only from API 16, so older devices keep the
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Original Colors
            int thumbColorOff1 = Color.parseColor("#EAF1BA");
            int trackColorOff1 = Color.parseColor("#F2CC27");

            // When checked, the thumb and the track both take the same color.
            int thumbColorOn = Color.parseColor("#EAF1BA");
            int trackColorOn = Color.parseColor("#EAF1BA");


            try {
                if (checked) {
                    // MULTIPLY scales each channel of the drawable by the color, so white parts
                    // show the color exactly and darker parts stay darker.
                    getThumbDrawable().setColorFilter(thumbColorOn, PorterDuff.Mode.MULTIPLY);
                    getTrackDrawable().setColorFilter(trackColorOn, PorterDuff.Mode.MULTIPLY);
                } else {

                    getThumbDrawable().setColorFilter(thumbColorOff1, PorterDuff.Mode.MULTIPLY);
                    getTrackDrawable().setColorFilter(trackColorOff1, PorterDuff.Mode.MULTIPLY);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
