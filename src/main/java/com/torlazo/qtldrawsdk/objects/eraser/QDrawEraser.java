/*
 * Records one eraser stroke as a smoothed path plus the list of points that built it, and paints
 * it in white with the caller's Paint. touch_start, touch_move and touch_end must be called in
 * that order. setPoints replays a saved list through them, and equals compares width and points.
 * Before any accepted move the stroke draws as a dot, and while the finger is down a black circle
 * is also drawn at the current point.
 */
package com.torlazo.qtldrawsdk.objects.eraser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;

import java.util.ArrayList;
import java.util.List;

public class QDrawEraser extends QDrawBaseObject {
	private boolean mHasMoved;
	private boolean mIsFingerDown;
	
	private int mStrokeWidth;
	private Path mPath;
	private List<PointF> mPoints;
	
	public QDrawEraser() {
		super();
		
		mStrokeWidth = 5;
		mPath = new Path();
		mPoints = new ArrayList<PointF>();
	}
	
	@Override
    public void draw(Canvas canvas, Paint paint) {
		// Sets color, style, cap and width on the shared Paint and leaves them changed for later
		// draws.
		paint.setColor(Color.WHITE);
		if (mHasMoved) {
			paint.setStrokeWidth(mStrokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawPath(mPath, paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mX, mY, mStrokeWidth * 0.5f, paint);
		}
		
		if (mIsFingerDown) {
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0);
			// Width 0 gives a hairline. After a move the style is still STROKE, which gives an
			// outline; before a move it is FILL, which covers the white dot.
			canvas.drawCircle(mX, mY, mStrokeWidth * 0.5f, paint);
		}
    }
	
	public int getStrokeWidth() {
		return mStrokeWidth;
	}
	
	public void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}
	
	public PointF[] getPoints() {
		// Returns a new array holding the recorded PointF objects themselves.
		return mPoints.toArray(new PointF[0]);
	}
	
	/**
	 * An empty array runs only touch_end. Passing in another eraser's getPoints rebuilds the same
	 * point list, because every saved point has already passed the move threshold.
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
	
	// touch from [x,y]
	public void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mPath.addCircle(x, y, 0, Path.Direction.CCW);
        mX = x;
        mY = y;
        mIsFingerDown = true;
        
        mPoints.add(new PointF(mX, mY));
    }
	
	// move finger
    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 pixels on both axes are dropped and not recorded. For example, from (0,0)
        // a move to (3,2) is ignored, while (10,2) adds a curve with control point (0,0) that ends
        // at the midpoint (5,1).
        if (dx >= 4 || dy >= 4) {
        	mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
            mX = x;
            mY = y;
            mHasMoved = true;
            
            mPoints.add(new PointF(mX, mY));
        }
        
    }
    
    // move finger up
    public void touch_end() {
        // Extends the path from the last midpoint to the last accepted point.
        mPath.lineTo(mX, mY);
        mIsFingerDown = false;
    }
	
    @Override
    public boolean equals(Object o) {
    	// The Firebase name is not compared.
    	boolean isEqual = false;
    	
    	if (o instanceof QDrawEraser) {
    		QDrawEraser eraser = (QDrawEraser) o;
    		
    		if (mStrokeWidth == eraser.mStrokeWidth && mPoints.size() == eraser.mPoints.size()) {
    			isEqual = true;
    			
	    		for (int i = 0; i < mPoints.size(); ++i) {
	    			PointF thisPoint = mPoints.get(i);
	    			PointF eraserPoint = eraser.mPoints.get(i);
	    			if (thisPoint.x != eraserPoint.x || thisPoint.y != eraserPoint.y) {
	    				isEqual = false;
	    				break;
	    			}
	    		}
    		}
    	}
    	
    	return isEqual;
    }
}
