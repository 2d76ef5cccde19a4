package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the i2p floating action button (net.i2p.android.ext:floatingactionbutton, not
 * served): an image button whose icon can be swapped.
 */
public class FloatingActionButton extends ImageButton {
    private int icon;

    public FloatingActionButton(Context context) {
        super(context);
    }

    /**
     * Unlike the library, fab_ attributes are not read.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        if (icon != resId) {
            icon = resId;
            setImageResource(resId);
        }
    }
}
