package com.calldorado.android.ui.wic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A caller's initials drawn on a plain rectangle, a circle or a rounded rectangle. Built through
 * {@link Builder} (the callers use several names for the same steps: withDefaults/defaults/
 * beginConfig/startConfig to begin, endConfig/finishConfig/build to end, color/textColor for the
 * text colour) and one of the {@link Config} shape methods.
 */
public class InitialsDrawable extends Drawable {

    /**
     * Only SHAPE_ROUND and SHAPE_ROUND_RECT are tested in draw; any other value, this one
     * included, draws a plain rectangle.
     */
    private static final int SHAPE_RECT = 0;
    private static final int SHAPE_ROUND = 1;
    private static final int SHAPE_ROUND_RECT = 2;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int shape;
    private final float radius;
    private final int width;
    private final int height;
    private final int fontSize;

    private InitialsDrawable(Builder builder, String text, int shape, int backgroundColor, float radius) {
        // A null text draws nothing instead of failing. Upper-casing follows the device locale, so
        // the same initials can come out differently on, say, a Turkish device.
        this.text = text == null ? "" : (builder.upperCase ? text.toUpperCase(Locale.getDefault()) : text);
        this.shape = shape;
        this.radius = radius;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(builder.typeface, builder.bold ? Typeface.BOLD : Typeface.NORMAL));
        textPaint.setFakeBoldText(builder.bold);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Each call gives a fresh builder; nothing is shared between builders.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF area = new RectF(bounds);
        if (shape == SHAPE_ROUND) {
            canvas.drawOval(area, backgroundPaint);
        } else if (shape == SHAPE_ROUND_RECT) {
            canvas.drawRoundRect(area, radius, radius, backgroundPaint);
        } else {
            canvas.drawRect(area, backgroundPaint);
        }
        // Negative (unset) sizes fall back to the bounds. These sizes only pick the text size; the
        // shape always fills the bounds.
        int w = width < 0 ? bounds.width() : width;
        int h = height < 0 ? bounds.height() : height;
        // Without a font size the text is half the smaller side: 96 x 64 px bounds give 32 px
        // text.
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically: ascent -28 and descent 8 put the baseline 10 px below the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the text gets the filter; the background is drawn unfiltered.
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent: the default background is transparent, and the oval and rounded
        // corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 while no width was set, which Drawable callers read as no intrinsic size.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Collects size, colours and font; -1 sizes follow the bounds the drawable gets. */
    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private int backgroundColor = Color.TRANSPARENT;
        private int fontSize = -1;
        private Typeface typeface = Typeface.SANS_SERIF;
        private boolean bold = false;
        private boolean upperCase = false;

        public Builder withDefaults() {
            return this;
        }

        public Builder defaults() {
            return this;
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder startConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder color(int color) {
            return textColor(color);
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder useFont(Typeface typeface) {
            return typeface(typeface);
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder upperCase() {
            this.upperCase = true;
            return this;
        }

        /**
         * build and its aliases give a plain rectangle; circle gives an oval.
         */
        public Config build() {
            return new Config(this, SHAPE_RECT);
        }

        public Config endConfig() {
            return build();
        }

        public Config finishConfig() {
            return build();
        }

        public Config circle() {
            return new Config(this, SHAPE_ROUND);
        }
    }

    /** A finished configuration; each method draws the given text in one shape. */
    public static class Config {
        /**
         * Held by reference: builder changes made after build() still reach drawables created
         * later, since each drawable reads the builder when it is constructed.
         */
        private final Builder builder;
        private final int shape;

        private Config(Builder builder, int shape) {
            this.builder = builder;
            this.shape = shape;
        }

        /** The configured shape with the builder's background colour. */
        public InitialsDrawable text(String text) {
            // Radius 0 goes unused, as only the rounded-rectangle shape reads it.
            return new InitialsDrawable(builder, text, shape, builder.backgroundColor, 0);
        }

        public InitialsDrawable setText(String text) {
            return text(text);
        }

        /**
         * Always an oval, whatever shape this Config was built with.
         */
        public InitialsDrawable buildRound(String text) {
            return new InitialsDrawable(builder, text, SHAPE_ROUND, builder.backgroundColor, 0);
        }

        /** Rounded rectangle with the given background colour and corner radius (px). */
        public InitialsDrawable buildRoundRect(String text, int color, int radius) {
            return new InitialsDrawable(builder, text, SHAPE_ROUND_RECT, color, radius);
        }

        /**
         * Rounded rectangle in the builder's background colour with the text in the given colour.
         */
        public InitialsDrawable create(String text, int textColor, int radius) {
            // A copy, so the text colour given here does not change the shared builder for other
            // drawables of this Config. The background colour is passed separately and is not
            // copied.
            Builder copy = new Builder();
            copy.width = builder.width;
            copy.height = builder.height;
            copy.fontSize = builder.fontSize;
            copy.typeface = builder.typeface;
            copy.bold = builder.bold;
            copy.upperCase = builder.upperCase;
            copy.textColor = textColor;
            return new InitialsDrawable(copy, text, SHAPE_ROUND_RECT, builder.backgroundColor, radius);
        }
    }
}
