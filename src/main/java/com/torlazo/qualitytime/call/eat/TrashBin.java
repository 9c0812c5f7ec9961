/*
 * Trash bin that slides in along the bottom of the canvas while active and back out otherwise,
 * switching to its open bitmap once fully in.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torlazo.qualitytime.utils.Utilities;

public class TrashBin extends Bin {

	private Bitmap mBitmapOpen;

	public TrashBin(Resources res, Bitmap trashClosed, Bitmap trashOpen) {
		super(res, trashClosed);
		mBitmapOpen = trashOpen;
	}
	
	public void draw(Canvas c, Paint p,boolean renderX) {
		
		super.draw(c, p,renderX);

		// slide in while active, slide out otherwise
		int delta = mIsActive ? 20 : -20;
		mSlide += delta;
		// Kept between 20 and 80, so from 20 three active frames (40, 60, 80) reach the open
		// bitmap.
		mSlide = Utilities.bound(20, 80, mSlide);

		// always set the coords again from the current slide
		Utilities.setRectCentered(mCurLoc, mSlide, c.getHeight()- mBitmapHeight * 0.5F,
				mBitmapWidth, mBitmapHeight);

		if (mSlide == 80){
			c.drawBitmap(mBitmapOpen, null, mCurLoc, p);
		}else{
			c.drawBitmap(mBitmap, null, mCurLoc, p);
		}
	}
	
	public void release(){

		super.release();
		
		mBitmapOpen = null;
	}
}
