/*
 * Image view that pans and pinch-zooms its content, including up to two extra bitmaps drawn side
 * by side. onTouchEvent passes every event to a ScaleGestureDetector, whose listener changes
 * mScaleFactor. It also turns one-finger drags and the movement of the pinch focus into the offset
 * mPosX/mPosY. onDraw then scales the canvas about the last pinch focus, shifts it by that offset
 * and draws the normal image, then bmp1 at the origin and bmp2 to its right. The lowest allowed
 * zoom is worked out on the first draw that has a bitmap, and later pinches cannot go below it.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Custom Android Image View that supports zoom. Use this View directly in any
 * layout and it will support zoom functionality on the image set.
 */
public class ScalingImageView extends ImageView {
    Paint paint = new Paint();
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Last pinch focus point in view pixels; it is the pivot for scaling in onDraw as well as the
     * reference for measuring focus movement.
     */
    private float mLastGestureX;
    private float mLastGestureY;
    /**
     * Pan offset applied after scaling, so on screen it is multiplied by mScaleFactor.
     */
    private float mPosX;
    private float mPosY;
    /**
     * -1 means no pointer is being followed for dragging.
     */
    private int mActivePointerId = -1;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The view starts zoomed to twice the natural size.
     */
    private float mScaleFactor = 2.f;
    /**
     * Zero means not yet computed; the first onDraw with a bitmap fills it in.
     */
    private float mMinScaleFactor = 0;
    /**
     * Cleared on a new touch so the first pinch move only records the focus instead of jumping by
     * its distance from an old focus.
     */
    private boolean isLastGestureValid;

    private Bitmap bmp1;
    private Bitmap bmp2;

    /**
     * Instantiates a new image view.
     *
     * @param context the context
     * @param attrs   the attributes
     * @param defStyle the default style
     */
    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mScaleDetector=new ScaleGestureDetector(getContext(), new ScaleListener());

    }



    /**
     * Only stores the references and requests no redraw, so the bitmaps appear on the next draw.
     */
    public void setBitmaps(Bitmap bmp1, Bitmap bmp2) {
        this.bmp1 = bmp1;
        this.bmp2 = bmp2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees each event first, so isInProgress below already reflects this same
        // event.
        mScaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (!mScaleDetector.isInProgress()) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    mLastTouchX = x;
                    mLastTouchY = y;
                    isLastGestureValid = false;

                    // The first finger down becomes the pointer followed for one-finger dragging.
                    mActivePointerId = ev.getPointerId(0);
                    invalidate();
                    Log.d("DEBUG", ">>> a " + x + " " + y + " " + mPosX + " " + mPosY);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mScaleDetector.isInProgress()) {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();
                    mLastGestureX = gx;
                    mLastGestureY = gy;
                    Log.d("DEBUG", ">>> b " + gx + " " + gy);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mScaleDetector.isInProgress()) {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();
                    if (isLastGestureValid) {
                        final float gdx = gx - mLastGestureX;
                        final float gdy = gy - mLastGestureY;
                        mPosX += gdx;
                        mPosY += gdy;
                    }
                    invalidate();
                    mLastGestureX = gx;
                    mLastGestureY = gy;
                    isLastGestureValid = true;
                    Log.d("DEBUG", ">>> d " + gx + " " + gy + " " + mPosX + " " + mPosY);
                } else {
                    // Drag deltas are divided by the zoom because onDraw scales the offset again;
                    // at zoom 2 a 30 px finger move adds 15 to mPosX, which moves the image 30 px
                    // on screen.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    final float dx = (x - mLastTouchX) / mScaleFactor;
                    final float dy = (y - mLastTouchY) / mScaleFactor;
                    mPosX += dx;
                    mPosY += dy;
                    invalidate();
                    mLastTouchX = x;
                    mLastTouchY = y;
                    Log.d("DEBUG", ">>> c " + x + " " + y + " " + dx + " " + dy + " " + mPosX + " " + mPosY);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The pointer index sits in the high byte of the action, so for action 0x0106
                // (ACTION_POINTER_UP for index 1) this yields 1.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // The active pointer went up; continue tracking with the other one
                    int i = (pointerIndex == 0) ? 1 : 0;
                    mLastTouchX = ev.getX(i);
                    mLastTouchY = ev.getY(i);
                    mActivePointerId = ev.getPointerId(i);
                } else {
                    final int tempPointerIndex = ev.findPointerIndex(mActivePointerId);
                    mLastTouchX = ev.getX(tempPointerIndex);
                    mLastTouchY = ev.getY(tempPointerIndex);
                }
                isLastGestureValid = true;
                break;
            }
        }
        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // save and restore around the scale and translate keep this transform from affecting later
        // drawing on the same canvas.
        canvas.save();
        if (mScaleDetector.isInProgress()) {
            canvas.scale(mScaleFactor, mScaleFactor, mLastGestureX, mLastGestureY);
        } else {
            canvas.scale(mScaleFactor, mScaleFactor, mLastGestureX, mLastGestureY);
        }
        // Translating after scaling puts the offset in unscaled image units.
        canvas.translate(mPosX, mPosY);
        super.onDraw(canvas);

        if(bmp1 != null) {
            canvas.drawBitmap(bmp1, 0, 0, null);
        }
        if(bmp2 != null) {
            if (bmp1 != null) {
                // bmp2 starts where bmp1 ends horizontally, so the two sit side by side with their
                // tops aligned.
                canvas.drawBitmap(bmp2, bmp1.getWidth(), 0, null);
            } else
                canvas.drawBitmap(bmp2, 0, 0, null);
        }
        
        // Compute once, on the first draw with a bitmap, the smallest zoom at which the bitmaps
        // still fill the canvas
        if(mMinScaleFactor==0 && (bmp1!=null || bmp2!=null)) {
            float h=0, w=0;
            if(bmp1!=null) {
                h = bmp1.getHeight();
                w = 2 * bmp1.getWidth();
            } else if (bmp2!=null) {
                h = bmp2.getHeight();
                w = 2 * bmp2.getWidth();
            }
            // For a 1080×1920 canvas and a 500×800 bmp1, h is 800 and w is 1000, giving ratios of
            // 2.4 and 1.08, so the minimum zoom becomes the larger, 2.4.
            final float hRatio = canvas.getHeight() / h;
            final float wRatio = canvas.getWidth() / w;
            mMinScaleFactor = Math.max(hRatio, wRatio);
        }

        canvas.restore();
    }

    /**
     * Sets the zoom directly, without clamping or a redraw; the new value takes effect on the next
     * draw.
     */
    public void setZoom(float zoom) {
        mScaleFactor = zoom;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Clamped between the computed minimum and 10; until the minimum is known it is 0, so
            // only the upper bound applies. From 2, a pinch factor of 1.5 gives 3, while from 8 it
            // gives 12, which is cut to 10.
            mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, 10.0f));
            invalidate();
            return true;
        }
    }
}
