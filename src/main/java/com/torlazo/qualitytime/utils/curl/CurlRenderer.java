package com.torlazo.qualitytime.utils.curl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws CurlView's pages on a Canvas and renders the view into a Bitmap on request. There is no
 * OpenGL here: pages are plain bitmaps, without the curl animation.
 */
public class CurlRenderer {

    public interface CaptureListener {
        /**
         * Receives a new bitmap holding what the view showed when capture was asked for.
         */
        public void onCapture(Bitmap bmp);
    }

    private CaptureListener mCaptureListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public void setCaptureListener(CaptureListener listener) {
        mCaptureListener = listener;
    }

    /**
     * Draws one side of a page scaled into rect. A back side is mirrored back to be read as a
     * left-hand page. Nothing is drawn for a side without an image.
     */
    void drawPage(Canvas canvas, CurlPage page, int side, RectF rect) {
        Bitmap bmp = page != null ? page.getTexture(side) : null;
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        if (side == CurlPage.SIDE_BACK) {
            canvas.save();
            canvas.scale(-1, 1, rect.centerX(), rect.centerY());
            canvas.drawBitmap(bmp, null, rect, mPaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(bmp, null, rect, mPaint);
        }
    }

    /**
     * Renders the view as it is now into a new bitmap and hands it to the capture listener. Does
     * nothing without a listener or before the view has a size.
     */
    void capture(View view) {
        if (mCaptureListener == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        mCaptureListener.onCapture(bmp);
    }
}
