package com.calldorado.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;

/**
 * The title bar of the SDK's own screens and dialogs: a back arrow, an optional left icon, the
 * title and an optional secondary icon on the right, on the client's gradient colours.
 */
public class HeaderView extends LinearLayout {

    /** Header clicks; only the back arrow is required. */
    public interface IconBackListener {
        void onBackClicked();

        default void onSecondaryClicked() {
        }

        default void onLeftIconClicked() {
        }
    }

    /**
     * @param background   header background; null uses the client's gradient colours
     * @param showBack     shows the back arrow
     * @param showLeft     shows the left icon
     * @param showSecondary shows the secondary (settings) icon on the right
     * @param lightText    dark text instead of white
     * @param leftIcon     image for the left icon
     * @param showIconOnly leaves the title out
     * @param showTitle    shows the title
     * @param type         header variant; "a" is the only one
     */
    public HeaderView(Context context, Drawable background, boolean showBack, boolean showLeft,
                      boolean showSecondary, boolean lightText, ImageView leftIcon, boolean showIconOnly,
                      boolean showTitle, String type, String title, final IconBackListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // An explicit background always wins over the client's gradient.
        if (background != null) {
            setBackground(background);
        } else {
            ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
            setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{config.getGradientStartColor(), config.getGradientEndColor()}));
        }
        // lightText means a light background, hence the dark text.
        int textColor = lightText ? Color.BLACK : Color.WHITE;
        // 12dp in pixels; at density 2 this is 24px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        // listener must be non-null whenever any clickable part is shown, since each click calls
        // it directly.
        if (showBack) {
            TextView back = new TextView(context);
            back.setText("\u2190");
            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            back.setTextColor(textColor);
            back.setPadding(pad, 0, pad, 0);
            back.setContentDescription("Back");
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBackClicked();
                }
            });
            addView(back);
        }
        // The left icon needs both the flag and a view. Either one alone adds nothing.
        if (showLeft && leftIcon != null) {
            leftIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftIconClicked();
                }
            });
            addView(leftIcon);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(pad, 0, pad, 0);
        // showIconOnly hides the title even when showTitle is set. The view is still added as
        // GONE.
        titleView.setVisibility(showTitle && !showIconOnly ? VISIBLE : GONE);
        // Zero width with weight 1 gives the title all the remaining space, which pushes the
        // secondary icon to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (showSecondary) {
            TextView secondary = new TextView(context);
            secondary.setText("\u2699");
            secondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            secondary.setTextColor(textColor);
            secondary.setPadding(pad, 0, pad, 0);
            secondary.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSecondaryClicked();
                }
            });
            addView(secondary);
        }
    }
}
