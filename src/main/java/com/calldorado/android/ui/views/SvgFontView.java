package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows one glyph of the SDK's icon font (assets/fonts/cdo_icons.ttf) as text, for example
 * "\ue906" for SMS. Colour and size are the text colour and the text size in dp. Drawn as a circle,
 * the view is square, so the glyph sits centred in a round image.
 */
public class SvgFontView extends TextView {

    private static final String FONT_ASSET = "fonts/cdo_icons.ttf";
    private static Typeface iconFont;

    private boolean drawAsCircle = false;

    public SvgFontView(Context context) {
        this(context, "");
    }

    public SvgFontView(Context context, String icon) {
        super(context);
        setTypeface(getIconFont(context));
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        setIcon(icon);
    }

    private static synchronized Typeface getIconFont(Context context) {
        if (iconFont == null) {
            try {
                iconFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
            } catch (RuntimeException e) {
                iconFont = Typeface.DEFAULT;
            }
        }
        return iconFont;
    }

    public void setIcon(String icon) {
        setText(icon);
    }

    public void setColor(int color) {
        setTextColor(color);
    }

    public void setSize(int sizeDp) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public void setDrawAsCircle(boolean drawAsCircle) {
        this.drawAsCircle = drawAsCircle;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (drawAsCircle) {
            int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(side, side);
        }
    }
}
