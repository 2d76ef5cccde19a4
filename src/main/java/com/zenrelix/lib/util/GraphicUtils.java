/*
 * Builds bitmaps for display: it converts dips to pixels, cuts a circle out of an image, fetches
 * images from a URL, and renders one line of text into a tightly sized bitmap. The text renderers
 * share one recipe. Each sizes the text with pxFromDip, measures its width with measureText and
 * its height with getTextBounds, and clamps both to at least one pixel. It then draws on a
 * baseline that puts the lowest ink on the bottom row. The download helpers return null on URL or
 * I/O failure.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GraphicUtils {
    /**
     * Scales by the display density: 10 dip on a density 2.0 screen gives 20.0 px.
     */
    public static float pxFromDip(Resources resources, int dip){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip, resources.getDisplayMetrics());
    }

    public static Bitmap creatRoundBitmap(Bitmap source, float bitmapSize, boolean originalSize){
        Bitmap roundBitmap;
        Canvas canvas;
        BitmapShader bitmapShader;
        Bitmap scaledSource;
        Paint paint;
        // bitmapSize acts as a radius, so the output square is its diameter. The cast applies
        // before doubling, so 10.7 gives 20 pixels.
        int outputSize = (int) bitmapSize * 2;

        roundBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        // With originalSize, the whole source is stretched to the output square, so the full image
        // falls under the circle.
        if(originalSize) {
            scaledSource = Bitmap.createScaledBitmap(source, outputSize, outputSize, false);
            bitmapShader = new BitmapShader(scaledSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        else{
            bitmapShader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        canvas = new Canvas(roundBitmap);
        if(originalSize) {
            canvas.drawCircle(bitmapSize, bitmapSize, bitmapSize, paint);
        }
        else{
            // Here the circle is centered on the source's own middle in output coordinates. It
            // matches the output center only when the source is outputSize square.
            canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, bitmapSize, paint);
        }
        return roundBitmap;
    }

    /**
     * Returns null when the URL is malformed or the connection fails, and also when the data
     * cannot be decoded as a bitmap.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            URL fonturl = new URL(url);
            try {
                URLConnection connection = fonturl.openConnection();
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Drawable downloadDrawable(String url) {
        Drawable drawable = null;

        try {
            URL fonturl = new URL(url);
            try {
                URLConnection connection = fonturl.openConnection();
                // Lets the connection use any installed response cache.
                connection.setUseCaches(true);
                drawable = Drawable.createFromStream(connection.getInputStream(), url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static Bitmap getFontBitmap(Context context, String text, int color, int fontSizeDip, String fontPath, String emojiMeasurement){
        Paint paint;
        Rect bounds;
        Bitmap bitmap;
        Canvas canvas;
        Typeface tf;

        int bottomOffset;
        int width;
        int height;
        final int letter_step = 9;
        // Get a better control over the approximation
        int textSize = (int) pxFromDip(context.getResources(), fontSizeDip);
        bottomOffset = textSize / letter_step;

        paint = new Paint();
        tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);
        paint.setColor(color);
        paint.setTextSize(textSize);

        // height comes from the measurement string, width from the actual text
        bounds = new Rect();
        // Height comes from emojiMeasurement rather than from text, so bitmaps made with the same
        // measurement string and size share one height.
        paint.getTextBounds(emojiMeasurement, 0, emojiMeasurement.length(), bounds);
        // Adding 1 before truncating keeps the last partial pixel: an advance of 41.6 gives a
        // width of 42.
        width = (int) (paint.measureText(text) + 1f);
        // createBitmap rejects sizes of zero or less, so empty text still gets a 1-pixel bitmap.
        if(width <= 0){
            width = 1;
        }
        height = bounds.height();
        if(height <= 0){
            height = 1;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
        // bounds.bottom is the ink extent below the baseline. With top -30 and bottom 8, the
        // height is 38 and the baseline sits at 30, so the ink spans rows 0 to 37.
        canvas.drawText(text, 0, height - bounds.bottom, paint);

        return bitmap;
    }

    public static Bitmap getBitmap(Context context, String text, int color, int fontSizeDip){
        Paint paint;
        Rect bounds;
        Bitmap bitmap;
        Canvas canvas;

        int width;
        int height;
        // Get a better control over the approximation
        int textSize = (int) pxFromDip(context.getResources(), fontSizeDip);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);

        bounds = new Rect();
        // The same text sets both height and width here, so the height follows the glyphs: text
        // without descenders gives a shorter bitmap.
        paint.getTextBounds(text, 0, text.length(), bounds);
        width = (int) (paint.measureText(text) + 1f);
        if(width <= 0){
            width = 1;
        }
        height = bounds.height();
        if(height <= 0){
            height = 1;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, height - bounds.bottom, paint);
        return bitmap;
    }

    public static Bitmap getBoldBitmap(Context context, String text, int color, int fontSizeDip){
        Paint paint;
        Rect bounds;
        Bitmap bitmap;
        Canvas canvas;

        int width;
        int height;
        // Get a better control over the approximation
        int textSize = (int) pxFromDip(context.getResources(), fontSizeDip);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        // The default bold typeface is the only difference from getBitmap, and it also widens the
        // measured bounds.
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        width = (int) (paint.measureText(text) + 1f);
        if(width <= 0){
            width = 1;
        }
        height = bounds.height();
        if(height <= 0){
            height = 1;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, height - bounds.bottom, paint);
        return bitmap;
    }
}
