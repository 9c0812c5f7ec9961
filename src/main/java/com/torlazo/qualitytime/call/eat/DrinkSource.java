package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;

import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

/**
 * The Class DrinkSource.
 *
 */
public class DrinkSource extends TableDrawable {
	
	/** The s pour. */
	protected static MediaPlayer sPour;	
    
    /** The m is tilt. */
    protected boolean mIsTilt;
    
	/** The m moving. */
	protected boolean mMoving;
	
	/** The m in panel. */
	protected boolean mInPanel;
	
	/** The m first drag. */
	protected boolean mFirstDrag;
	
	/** The m drink type. */
	protected int mDrinkType;
	
	/** The m start drag XY. */
	protected float mStartDragX, mStartDragY;
	
	/** The m cur drag XY. */
	protected float mCurDragX, mCurDragY;
	
	/** The m poured item. */
	protected DrinkContainer mPouredItem;
	
	/** The m tilt. */
	protected Bitmap mTilt;
	
	/**
	 * Instantiates a new drink source.
	 *
	 * @param res the res
	 * @param name the name
	 * @param bitmap the bitmap
	 * @param tilt the tilt
	 * @param type the type
	 * @param drinkType the drink type
	 * @param inPanel the in panel
	 */
	public DrinkSource(Resources res, String name, Bitmap bitmap, Bitmap tilt, 
			String type, int drinkType, boolean inPanel) {
		mRes = res;
		mName = name;
		mType = type;
		mDrinkType = drinkType;
		mInPanel = inPanel;
		mBitmap = bitmap;
		mTilt = tilt;
		mFirstDrag = true;
		mBitmapHeight = mBitmap.getHeight() ;
		mBitmapWidth = mBitmap.getWidth();
		
		// One looping pour player is shared by every source. It is created by the first
		// constructor that finds none, and release() on any instance stops, releases and clears it
		// for all of them.
		if (sPour == null) {
			sPour = MediaPlayer.create(QtlApplication.getInstance(), R.raw.pour);
			sPour.setLooping(true);
			sPour.setVolume(1.0f, 1.0f);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#draw(android.graphics.Canvas, android.graphics.Paint, boolean)
	 */
	@Override
	public void draw(Canvas canvas, Paint paint, boolean renderX) {
		if (mCurLoc == null) {
			return;
		}
		if (mInPanel) {
			Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);
		}
		else if (mMoving) {
			Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
		}
		
		if (mIsTilt) {
			// The tilted image is shown while the source is over a glass it can pour into.
			canvas.drawBitmap(mTilt, null, mCurLoc, paint);
		}
		else {
			canvas.drawBitmap(mBitmap, null, mCurLoc, paint);		
		}
	}

	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#isHit(float, float, boolean)
	 */
	@Override
	public int isHit(float x, float y, boolean renderX) {
		// 2: delete mark hit, 1: item hit, 0: no hit
		if (renderX && isHitX(x, y)) {
			return 2;
		}
		else {
			return mCurLoc != null && mCurLoc.contains(x, y)? 1 : 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchDown(float, float)
	 */
	@Override
	public boolean touchDown(float x, float y) {
		mMoving = true;
		mStartDragX = mCurLoc.centerX();
		mStartDragY = mCurLoc.centerY();
		mCurDragX = x;
		mCurDragY = y;
		Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchUp(float, float, java.util.List)
	 */
	@Override
	public boolean touchUp(float x, float y, List<TableDrawable> others) {
		Utilities.playSound(QtlApplication.getInstance(), R.raw.drop_item);
        
        mCurDragX = x;
        mCurDragY = y;
        mMoving = false;
        // A drop while tilted stops the pour sound, as leaving the glass does in move.
        if (mIsTilt) {
            sPour.pause();
            sPour.seekTo(0);
        }
        mIsTilt = false;
        // Ending the drag always ends any pour in progress.
        stopPouring();
		
		boolean putBack = onTopOfAny(others);
		WashBowl washBowl = Table.getInstance().getWashBowl();
		// The source is added unless it is dropped on the wash bowl or its first drag ends on
		// another item. A later drop onto another item snaps back to the drag start.
		if (!onTopOf(washBowl) && !(putBack && mFirstDrag)) {
			if (putBack) {
				Utilities.setRectCentered(mCurLoc, mStartDragX, mStartDragY, mBitmapWidth, mBitmapHeight);
			}
			others.add(this);			
		}
		mFirstDrag = false;
		washBowl.setActive(false);
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#move(float, float, java.util.List)
	 */
	@Override
	public boolean move(float x, float y, List<TableDrawable> others) {
		mCurDragX = x;
		mCurDragY = y;
		
		// The previous target is cleared first. Each move then picks at most one glass, and a
		// glass no longer under the spout stops filling.
		stopPouring();
		
		boolean isTilt = false;
		DrinkContainer glass;
		for (TableDrawable drawable :others) {
			if (drawable instanceof DrinkContainer) {
				glass = (DrinkContainer)drawable;
				if (glass.canPourFrom(this)) {
					float xPos = mCurLoc.centerX();
					// The probe point is the horizontal centre, 40 px below the top of this
					// source's rect. A filled pixel of the glass there counts as being under the
					// spout.
					float yPos = mCurLoc.top + 40.0f;
					int pixel = drawable.getPixelAt(xPos, yPos);
					if (Utilities.isFilled(pixel)) {
						isTilt = true;
						mPouredItem = glass;
						// Only the first matching glass in list order gets the pour.
						break;
					}
				}
			}
		}
		// mIsTilt still holds the previous state here, so the sound only starts or stops on a
		// change. Pausing also rewinds it to the start.
		if (!mIsTilt && isTilt) {
			sPour.start();
		} else if (mIsTilt && !isTilt) {
			sPour.pause();
			sPour.seekTo(0);
		}
		
		WashBowl washBowl = Table.getInstance().getWashBowl();
		boolean openWashBowl = onTopOf(washBowl);
		washBowl.setActive(openWashBowl);
		mIsTilt = isTilt;
		
		if (mPouredItem != null) {
			mPouredItem.setPouring(mIsTilt, mDrinkType);
		}
		return true;
	}
	
	/**
	 * Stop pouring.
	 */
	private void stopPouring() {
		if (mPouredItem != null) {
			mPouredItem.setPouring(false, mDrinkType);
			mPouredItem = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#getItemHit(float, float, java.util.List)
	 */
	@Override
	public TableDrawable getItemHit(float x, float y, List<TableDrawable> others) {
		if(mInPanel) {
		    for(TableDrawable drawable : others) {
		        // Only one source of each type may be on the table, so this returns null while one
		        // exists.
		        if(drawable.getType().equals(mType)) return null;
		    }
			DrinkSource copy = new DrinkSource(mRes, mName, mBitmap, mTilt, mType, mDrinkType, false);
	        copy.setId(AddPanel.generateRandomId());
			copy.setLocation(new RectF(mCurLoc));
			return copy;
		}
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.call.eat.TableDrawable#release()
	 */
	@Override
	public void release() {
		mBitmap = null;
		if (sPour != null) {
			sPour.stop();
			sPour.release();
			sPour = null;
		}
	}

	/**
	 * Gets the drink type.
	 *
	 * @return the drink type
	 */
	public int getDrinkType() {
		return mDrinkType;
	}
}
