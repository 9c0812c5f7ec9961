/*
 * Records a freehand stroke twice: as a list of accepted points and as a smoothed Path. The calls
 * must come in the order touch_start, touch_move, touch_end, either from touch input or replayed
 * by setPoints from a saved array. The inherited mX/mY hold the last accepted point, which the
 * touch methods and draw share. Once any move is accepted, draw renders a round-capped stroke;
 * otherwise it draws a filled dot at the start point.
 */
package com.torlazo.qtldrawsdk.objects.pen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;

import java.util.ArrayList;
import java.util.List;

public class QDrawPen extends QDrawBaseObject {

    private int mColor = Color.BLACK;
    private int mStrokeWidth = 5;
    private Path mPath = new Path();
    private List<PointF> mPoints = new ArrayList<PointF>();
    /**
     * Set by the first accepted touch_move and never cleared; it decides whether draw strokes the
     * path or draws a dot.
     */
    private boolean mHasMoved;

    public QDrawPen() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (mHasMoved) {
            paint.setColor(mColor);
            paint.setStrokeWidth(mStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            canvas.drawPath(mPath, paint);
        } else {
            paint.setColor(mColor);
            paint.setStyle(Paint.Style.FILL);
            // The radius is half the stroke width, so a width of 5 gives a dot of radius 2.5, as
            // thick as a stroke would be.
            canvas.drawCircle(mX, mY, (float) (mStrokeWidth * 0.5), paint);
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
    }

    public PointF[] getPoints() {
        // The array is new, but it holds the same PointF instances the pen keeps.
        return mPoints.toArray(new PointF[]{});
    }

    /**
     * The points are appended to any already recorded, since mPoints is not cleared here. Replayed
     * points closer than 4 px to the last accepted one are dropped again, and an empty array runs
     * only touch_end.
     */
    public void setPoints(PointF[] points) {
        boolean isFirst = true;
        for (PointF point : points) {
            if (isFirst) {
                touch_start(point.x, point.y);
                isFirst = false;
            } else {
                touch_move(point.x, point.y);
            }
        }
        touch_end();
    }

    public void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mPoints.add(new PointF(mX, mY));
    }

    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // A point is accepted only if it is at least 4 px away on either axis. From (10,10), the
        // point (12,13) is ignored and (14,10) is accepted.
        if(dx >= 4 || dy >= 4) {
            // The previous point is the control point and the midpoint is the end point. From
            // (10,10) to (20,10), the curve ends at (15,10), so the path lags half a segment
            // behind mX/mY.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            mHasMoved = true;
            mPoints.add(new PointF(mX, mY));
        }
    }

    public void touch_end() {
        // Draws a line to the last accepted point, closing the half segment that quadTo leaves.
        mPath.lineTo(mX, mY);
    }

    /**
     * Two pens are equal when their color, width and every point match exactly and in order; the
     * Path and mHasMoved are not compared.
     */
    @Override
    public boolean equals (Object o) {
        if (o instanceof QDrawPen) {
            QDrawPen pen = (QDrawPen) o;
            if (this.mColor == pen.mColor
                    && this.mStrokeWidth == pen.mStrokeWidth
                    && this.mPoints.size() == pen.mPoints.size()) {
                for (int i = 0; i < this.mPoints.size(); i++) {
                    PointF thisPoint = this.mPoints.get(i);
                    PointF penPoint = pen.mPoints.get(i);
                    if (thisPoint.x != penPoint.x || thisPoint.y != penPoint.y) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
