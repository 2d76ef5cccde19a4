package com.calldorado.android.ui;

import android.view.View;
import android.widget.TextView;

/**
 * One action of the overlay's quick-action row, by type: 4 block, 5 SMS, 6 mute, 7 reminder,
 * 8 hang up, 9 record, 10 a host-supplied view. QuickActionView builds its label and keeps it here.
 */
public class QuickActionItem {

    public static final int TYPE_BLOCK = 4;
    public static final int TYPE_SMS = 5;
    public static final int TYPE_MUTE = 6;
    public static final int TYPE_REMINDER = 7;
    public static final int TYPE_HANG_UP = 8;
    public static final int TYPE_RECORD = 9;
    public static final int TYPE_CUSTOM = 10;

    private final int type;
    private View customView;
    /**
     * Null until QuickActionView builds the row. A TYPE_CUSTOM item never gets one.
     */
    private TextView textView;

    public QuickActionItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Read only for TYPE_CUSTOM items; other types ignore it.
     */
    public void setCustomView(View customView) {
        this.customView = customView;
    }

    public View getCustomView() {
        return customView;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Package-private so that only the row builder in this package sets the label.
     */
    void setTextView(TextView textView) {
        this.textView = textView;
    }
}
