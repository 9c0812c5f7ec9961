/*
 * A table item that shows nothing and ignores input. Every touch handler returns false, isHit
 * gives 0 and getItemHit gives null, while draw only creates an empty mCurLoc when none exists. It
 * keeps the given bitmap with its size, plus an active flag set through setActive.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class Bin extends TableDrawable {

    protected int mSlide;
    protected boolean mIsActive;

    public Bin(Resources res, Bitmap bitmap) {
        super();
        mRes = res;
        mBitmap = bitmap;
        // Sizes are the bitmap's own pixel dimensions, not scaled to the display density.
        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();
    }

    @Override
    public void draw(Canvas canvas, Paint paint, boolean renderX) {
        if (mCurLoc == null) {
            mCurLoc = new RectF();
        }
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    @Override
    public int isHit(float x, float y, boolean renderX) {
        return 0;
    }

    @Override
    public boolean touchDown(float x, float y) {
        return false;
    }

    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> tableItems) {
        return false;
    }

    @Override
    public boolean move(float x, float y, List<TableDrawable> tableItems) {
        return false;
    }

    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> tableItems) {
        return null;
    }


    @Override
    public void release() {
        mBitmap = null;
    }
}
