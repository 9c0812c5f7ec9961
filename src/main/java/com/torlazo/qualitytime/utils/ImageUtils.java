/*
 * Decodes image resources as 16-bit RGB_565 bitmaps at their stored pixel size with no density
 * scaling, either with fresh options per call or through one shared options object used when
 * building drawables from raw resource streams.
 */
package com.torlazo.qualitytime.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class ImageUtils {

    private static BitmapFactory.Options opts;
    
    public static Bitmap decodeResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    
    /**
     * Hands out the same Options instance every time, so a caller that changes it changes every
     * later decode that uses it.
     */
    public static BitmapFactory.Options getOptions() {
        if (opts == null) {
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inScaled = false;
        }
        return opts;
    }
    
    /**
     * Opens the raw resource as a stream and builds a drawable from it with the shared options and
     * an empty source name.
     */
    public static Drawable createDrawableRawResource(Context context, int id) {
        Resources res = context.getResources();
        return Drawable.createFromResourceStream(
                res, null, res.openRawResource(id), "", ImageUtils.getOptions());
    }
    
}
