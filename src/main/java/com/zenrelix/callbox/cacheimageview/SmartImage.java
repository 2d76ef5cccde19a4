/*
 * Declares a source that produces a Bitmap when given an Android Context.
 */
package com.zenrelix.callbox.cacheimageview;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
    public Bitmap getBitmap(Context context);
}
