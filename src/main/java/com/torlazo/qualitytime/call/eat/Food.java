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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Food.
 *
 */
public class Food extends TableDrawable {
    
	/** The m s length. */
	protected int nParts, mSpriteLength;
    
    /** The m is refillable. */
    protected boolean mIsRefillable;
    
    /** The m first drag. */
    protected boolean mFirstDrag;
    
    /** The m last drag. */
    protected boolean mLastDrag;
    
    /** The m has leftovers. */
    protected boolean mHasLeftovers;
    
    /** The m is returning. */
    protected boolean mIsReturning;
	
	/** The m start drag XY. */
	protected float mStartDragX, mStartDragY;
	
	/** The m cur drag XY. */
	protected float mCurDragX, mCurDragY;
	
	/** The m source. */
	protected FoodSource mSource;
	
	/** The m container. */
	private Container mContainer;
    
    /**
     * Instantiates a new food.
     *
     * @param res the res
     * @param name the name
     * @param type the type
     * @param isRefillable the is refillable
     */
    private Food(Resources res, String name, String type, boolean isRefillable) {
        mRes = res;
        mName = name;
        mType = type;
        mIsRefillable = isRefillable;
        mFirstDrag = true;
    }
    
    /**
     * Instantiates a new food.
     *
     * @param res the res
     * @param name the name
     * @param type the type
     * @param bitmap the bitmap
     * @param spriteLength the sprite length
     * @param isRefillable the is refillable
     * @param hasLeftovers the has leftovers
     */
    public Food(Resources res, String name, String type, Bitmap bitmap, int spriteLength, boolean isRefillable, boolean hasLeftovers) {
        this(res, name, type, isRefillable);
        mSpriteLength = spriteLength;
        // The sprite is a horizontal strip of spriteLength frames. The frame index is the number
        // of parts left, starting at the last frame, which is full. spriteLength must be at least
        // 1.
        nParts = spriteLength - 1;
        mBitmap = bitmap;
        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth() / spriteLength;
        mHasLeftovers = hasLeftovers;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#draw(android.graphics.Canvas, android.graphics.Paint, boolean)
     */
    @Override
    public void draw(Canvas canvas, Paint paint, boolean drawX) {
        if (mCurLoc == null) {
            return;
        }
        // The food follows the finger only while first being placed or while leftovers are
        // carried.
        if (mFirstDrag || mLastDrag) {
            Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);	
        }
        // This reads frame nParts of the strip. With frames 50 px wide, nParts 2 reads x from 100
        // to 150.
        Rect src = new Rect(nParts * mBitmapWidth, 0, (nParts + 1) * mBitmapWidth, mBitmapHeight);
        canvas.drawBitmap(mBitmap, src, mCurLoc, paint);   
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#isHit(float, float, boolean)
     */
    @Override
    public int isHit(float x, float y, boolean drawX) {
    	return mCurLoc != null && mCurLoc.contains(x, y)? 1 : 0;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchDown(float, float)
     */
    @Override
    public boolean touchDown(float x, float y) {
        mStartDragX = mCurLoc.centerX();
        mStartDragY = mCurLoc.centerY();
        // The first drag only places the food. Every later tap eats one part.
        if (mFirstDrag) {
            mCurDragX = x;
            mCurDragY = y;
        } 
        else {
            // This is checked before the decrement, so the leftover drag starts on the tap after
            // the last part. With 4 frames, taps go 3, 2, 1, 0, and the next tap starts it.
            if (nParts == 0 && mHasLeftovers) {
            	mLastDrag = true;	
            }
            // The count never goes below 0, so further taps keep the last frame at 0.
            nParts = Utilities.bound(0, mSpriteLength, nParts - 1);
            Utilities.playSound(QtlApplication.getInstance(), R.raw.eat_bite);
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchUp(float, float, java.util.List)
     */
    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> others) {
    	if (mFirstDrag) {
    		mFirstDrag = false;
	        boolean handled = false;
	        for (TableDrawable drawable : others) {
	        	if(this != drawable && drawable instanceof Container && onTopOf(drawable)) {
	        		Container container = (Container) drawable;
	                // The food goes into the first container under it that accepts it, and no
	                // later ones are tried.
	                if (container.canPut(this)) { // handled
	                    container.put(this); handled = true;
	                    break;
	                }
	        	}
	        }
	        // Food taken from a source and placed nowhere returns its part to that source, unless
	        // it is dropped on the trash bin.
	        if(!handled && mIsReturning) {
	        	// don't return food if deleted
	        	TrashBin trashbin = Table.getInstance().getTrashBin();
	        	if (onTopOf(trashbin)) {
	        		return true;
	        	}
	        	mSource.returnPart();
	        }
    		return true;
    	}
    	if(mLastDrag) {
    		TrashBin trashbin = Table.getInstance().getTrashBin();
        	// Leftovers not dropped on the trash bin go back into mContainer, which must already
        	// be set. Over the bin, mLastDrag stays set.
        	if (!onTopOf(trashbin)) {
        		mLastDrag = false;
        		mContainer.put(this);
        	}
        	trashbin.setActive(false);
        }
		return true;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#move(float, float, java.util.List)
     */
    @Override
    public boolean move(float x, float y, List<TableDrawable> others) {
        mCurDragX = x;
        mCurDragY = y;
        
        TrashBin trashbin = Table.getInstance().getTrashBin();
        boolean active = onTopOf(trashbin);
        trashbin.setActive(active);	
        return true;
    }

    /**
     * Sets the first drag.
     *
     * @param firstDrag the new first drag
     */
    public void setFirstDrag(boolean firstDrag) {
    	mFirstDrag = firstDrag;
	}
    
    /**
     * Copy.
     *
     * @return the food
     */
    public Food copy() {
        Food newFood = new Food(mRes, mName, mType, mBitmap, mSpriteLength, mIsRefillable, mHasLeftovers);
        newFood.setId(AddPanel.generateRandomId());
        newFood.setLocation(new RectF(mCurLoc));
        // Refillable copies start at frame 1 instead of full.
        if(mIsRefillable) newFood.nParts = 1;
        return newFood;
    }
    
    /**
     * Copy.
     *
     * @param src the src
     * @return the food
     */
    public Food copy(FoodSource src) {
        Food newFood = new Food(mRes, mName, mType, mBitmap, mSpriteLength, mIsRefillable, mHasLeftovers);
        newFood.setId(AddPanel.generateRandomId());
        newFood.setLocation(new RectF(mCurLoc));
        if(mIsRefillable) newFood.nParts = 1;
        // The copy is linked to its source so that a drop onto nothing gives the part back.
        newFood.mSource = src;
        newFood.mIsReturning = true;
        return newFood;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#getItemHit(float, float, java.util.List)
     */
    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> others) {
        return this;
    }
    
    /**
     * Gets the number of parts left.
     *
     * @return the parts count
     */
    public int getPartsN() {
        return nParts;
    }
    
    /**
     * Checks if is refillable.
     *
     * @return true, if is refillable
     */
    public boolean isRefillable() {
        return mIsRefillable;
    }
    
    /**
     * Refill.
     */
    public void refill() {
        // This adds one part, capped at the last frame, which is full.
        nParts = Utilities.bound(0, mSpriteLength - 1, nParts + 1);
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#release()
     */
    @Override
    public void release() {
    	mBitmap = null;
    }
    
    /**
     * Gets the state.
     *
     * @return the state
     * @throws JSONException the json exception
     */
    @Override
    public JSONObject getState() throws JSONException {
        JSONObject json = super.getState();
        // The keys must match setState. The id is included, so restoring also replaces mId.
        json.put("p", nParts);
        json.put("i", mId);
        
        return json;
    }
    
    /**
     * Sets the state.
     *
     * @param json the new state
     * @throws JSONException the json exception
     */
    @Override
    public void setState(JSONObject json) throws JSONException {
        super.setState(json);
        nParts = json.getInt("p");
        mId = json.getString("i");
    }
    
    /**
     * Gets the bitmap width.
     *
     * @return the bitmap width
     */
    public float getBitmapWidth() {
    	return mBitmapWidth;
    }
    
    /**
     * Gets the bitmap height.
     *
     * @return the bitmap height
     */
    public float getBitmapHeight() {
    	return mBitmapHeight;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#getNPartsY()
     */
    @Override
    public int getNPartsY() {
    	return nParts;
    }
    
    /**
     * Checks for leftovers.
     *
     * @return true, if successful
     */
    public boolean hasLeftovers() {
    	return mHasLeftovers;
    }
    
    /**
     * Sets the container.
     *
     * @param container the new container
     */
    public void setContainer(Container container) {
    	mContainer = container;
    }
}
