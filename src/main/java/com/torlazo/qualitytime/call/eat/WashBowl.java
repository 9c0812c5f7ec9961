/*
 * Wash bowl that slides in at mid-height of the canvas while active and back out otherwise,
 * redrawn at its new place every frame.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torlazo.qualitytime.utils.Utilities;

public class WashBowl extends Bin {

	public WashBowl(Resources res, Bitmap wash) {
		super(res, wash);
	}	
	
	@Override
	public void draw(Canvas c, Paint p, boolean renderX) {
		
		super.draw(c, p,renderX);
		
		// slide in while active, slide out otherwise

		int delta = mIsActive ? 60 : -60;
		mSlide += delta;
		// Range -100 to 200 in steps of 60: from -100, five active frames reach 200.
		mSlide = Utilities.bound(-100, 200, mSlide);

		Utilities.setRectCentered(
				mCurLoc,
				mSlide,
				c.getHeight() * 0.5F,
				mBitmapWidth,
				mBitmapHeight);
		
		c.drawBitmap(mBitmap, null, mCurLoc, p);
	}
}
