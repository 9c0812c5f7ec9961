/*
 * A food that stands on its own rather than being eaten from a source. In the panel it draws its
 * current frame itself, and a hit returns an out-of-panel copy with a fresh id. On the table,
 * drawing is left to Food. Drags follow the source pattern: the first drop joins the table list
 * unless it lands on another element, and later drags light the wash bowl while over it. A later
 * drop elsewhere restores the start point.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

public class StandAloneFood extends Food {

    private boolean mInPanel;

    private StandAloneFood(Resources res, String name, String type, Bitmap bitmap,
            int spriteLength, boolean isRefillable, boolean inPanel, boolean hasLeftovers) {
        super(res, name, type, bitmap, spriteLength, isRefillable, hasLeftovers);
        mInPanel = inPanel;
    }

    public StandAloneFood(Resources res, String name, String type, Bitmap bitmap,
            int spriteLength, boolean isRefillable, boolean hasLeftovers) {
        // The public constructor always builds a panel item; only copy creates table items.
        this(res, name, type, bitmap, spriteLength, isRefillable, true, hasLeftovers);
    }

    @Override
    public void draw(Canvas c, Paint p, boolean renderX) {
        if (mInPanel) { // in panel units
            Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);

            Rect src = new Rect(nParts*mBitmapWidth, 0,
                    (nParts+1)*mBitmapWidth, mBitmapHeight);
            c.drawBitmap(mBitmap, src, mCurLoc, p);
        } else {
            super.draw(c, p, renderX);
        }
    }

    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> list) {
        // A hit in the panel returns a new copy, while a hit on the table returns the item itself.
        return mInPanel ? copy() : this;
    }

    @Override
    public Food copy() {
        StandAloneFood ret = new StandAloneFood(mRes, mName, mType, mBitmap, mSpriteLength, mIsRefillable, false,
                mHasLeftovers);
        ret.setId(AddPanel.generateRandomId());
        ret.setLocation(new RectF(mCurLoc));
        // Refillable copies start at frame 1. Other copies keep whatever nParts the Food
        // constructor gave.
        if(mIsRefillable) {
        	ret.nParts = 1;
        }
        return ret;
    }

	@Override
	public boolean touchUp(float x, float y, List<TableDrawable> tableElems) {
		if (mFirstDrag) {
			Utilities.playSound(QtlApplication.getInstance(), R.raw.drop_item);
			
			mFirstDrag = false;
            mCurDragX = x;
            mCurDragY = y;
            if (!onTopOfAny(tableElems)) {
                tableElems.add(this);
            }
            // The first drop also clears the bowl highlight.
            Table.getInstance().getWashBowl().setActive(false);
        } else if (mLastDrag){
        	WashBowl bin = Table.getInstance().getWashBowl();
            if (onTopOf(bin)) {
                ; // do nothing
            } else {
                mLastDrag = false;
                // Unlike FoodSource, this resets the drag point rather than the rect.
                mCurDragX = mStartDragX;
                mCurDragY = mStartDragY;
                tableElems.add(this);
            }
            bin.setActive(false);
        } else {
        	// With neither drag flag set, the item is added back unconditionally.
        	tableElems.add(this);
        }
		return true;
	}

	@Override
	public boolean move(float x, float y, List<TableDrawable> tableElems) {
		mCurDragX = x;
        mCurDragY = y;
        // Any later drag lights the bowl whatever the portion count, unlike FoodSource, which does
        // so only when empty.
        if(mLastDrag) {
        	WashBowl bin = Table.getInstance().getWashBowl();
        	boolean onBin= onTopOf(bin);
        	bin.setActive(onBin);
        }
		return true;
	}

}
