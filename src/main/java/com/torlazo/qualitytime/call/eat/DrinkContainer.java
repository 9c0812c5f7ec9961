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
 * The Class DrinkContainer.
 *
 */
public class DrinkContainer extends Container {
    
    /** The n parts y. */
    private int nParts_Y, nPartsX, nCountY;
    
    /** The n count x. */
    private int nCountX;
    
    /** The m cur amount. */
    private int mCurAmount;
    
    /** The m is pouring. */
    private boolean mIsPouring;
    
    /** The m bitmap. */
    private Bitmap mBitmap;
    
    /**
     * Instantiates a new drink container.
     *
     * @param res the res
     * @param name the name
     * @param type the type
     * @param bitmap the bitmap
     * @param countX the count x
     * @param countY the count y
     * @param inPanel true, if in panel
     */
    public DrinkContainer(Resources res, String name, String type,
    		Bitmap bitmap, int countX, int countY, boolean inPanel) {
    	super(res, name, type, bitmap, inPanel);
        mType = type;
        nPartsX = 0;
        nParts_Y = 0;
        nCountX = countX;
        nCountY = countY;
        mCurAmount = 0;
        mBitmap = bitmap;
        // The sheet has nCountY columns of fill level and nCountX rows of drink kind. One cell is
        // width / nCountY by height / nCountX, so both counts must be at least 1.
        mBitmapHeight = mBitmap.getHeight() / nCountX;
        mBitmapWidth = mBitmap.getWidth() / nCountY;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#draw(android.graphics.Canvas, android.graphics.Paint, boolean)
     */
    @Override
    public void draw(Canvas canvas, Paint paint, boolean renderX) {
        if (mIsPouring) {
            // This runs once per drawn frame while pouring, so the fill rate follows the frame
            // rate. mCurAmount stays in 0..49 and maps to a column in steps of 50 / nCountY. With
            // nCountY = 5 a step is 10, so amount 23 shows column 2. If nCountY is above 50 the
            // step is zero and the division throws.
            mCurAmount = Utilities.bound(0, 49, mCurAmount + 1);
            nParts_Y = Utilities.bound(0, (nCountY - 1), mCurAmount / (50 / nCountY));
        }
        if (mCurLoc == null) {
            return;
        }
        if (mInPanel) {
            Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);
        }
        else if (mMoving) {
            Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
        }
        // The column is the fill level and the row is the drink kind. They must stay below nCountY
        // and nCountX to pick a cell inside the sheet.
        Rect src = new Rect(nParts_Y * mBitmapWidth, nPartsX * mBitmapHeight, (nParts_Y + 1) * mBitmapWidth, (nPartsX + 1) * mBitmapHeight);
        canvas.drawBitmap(mBitmap, src, mCurLoc, paint);
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchDown(float, float)
     */
    @Override
    public boolean touchDown(float x, float y) {
        // A glass with anything in it does not start a drag. A tap drinks one level instead.
        if (nParts_Y == 0) {
            mMoving = true;
            mStartDragX = mCurLoc.centerX();
            mStartDragY = mCurLoc.centerY();
            mCurDragX = x;
            mCurDragY = y;
            Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
        } else {
        	Utilities.playSound(QtlApplication.getInstance(), R.raw.drink_sip);
            nParts_Y = Utilities.bound(0, (nCountY - 1), nParts_Y - 1);
            // The amount is reset to the start of the new level, so further pouring resumes from
            // there. With a step of 10, dropping to level 1 sets the amount to 10.
            mCurAmount = nParts_Y * (50 / nCountY);
            // Once empty, the drink row goes back to 0, so the next pour ORs into a clean row.
            if (nParts_Y == 0) {
            	nPartsX = 0;
            }
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#touchUp(float, float, java.util.List)
     */
    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> others) {
    	if(mMoving) {
    		Utilities.playSound(QtlApplication.getInstance(), R.raw.drop_item);
    	}
        
        mCurDragX = x;
        mCurDragY = y;
        
        // Dropping onto any other table item sends the glass back to where the drag started.
        boolean putBack = onTopOfAny(others);
        
        if (putBack) {
            Utilities.setRectCentered(mCurLoc, mStartDragX, mStartDragY, mBitmapWidth, mBitmapHeight);
        }
        mMoving = false;
        
        Bin washBowl = Table.getInstance().getWashBowl();
        // The glass is not added when dropped on the wash bowl, or when its first drag ends on
        // another item.
        if(!onTopOf(washBowl) && !(putBack && mFirstDrag)) { 
        	others.add(this);	
        }
        mFirstDrag = false;
        Table.getInstance().getWashBowl().setActive(false);
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#move(float, float, java.util.List)
     */
    @Override
    public boolean move(float x, float y, List<TableDrawable> others) {
    	mCurDragX = x;
        mCurDragY = y;
        
        WashBowl washBowl = Table.getInstance().getWashBowl();
        boolean openWashBowl = onTopOf(washBowl);
        washBowl.setActive(openWashBowl);
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Container#canPut(com.torlazo.qualitytime.call.eat.Food)
     */
    @Override
    public boolean canPut(Food food) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#getType()
     */
    @Override
    public String getType() {
        return mType;
    }
    
    /**
     * Sets the pouring.
     *
     * @param isPouring the is pouring
     * @param drinkType the drink type
     */
    public void setPouring(boolean isPouring, int drinkType) {
        mIsPouring = isPouring;
        // This is an OR, not an assignment. The row collects every type poured since the glass was
        // last emptied, so 1 | 2 gives row 3. The result must stay below nCountX.
        nPartsX |= drinkType;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.TableDrawable#getItemHit(float, float, java.util.List)
     */
    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> others) {
        if(mInPanel) {
            // Taking from the panel yields a new off-panel glass with its own id and its own copy
            // of the rect. The panel entry stays where it is.
            DrinkContainer copy = new DrinkContainer(mRes, mName, mType, mBitmap,
                    nCountX, nCountY, false);
            copy.setId(AddPanel.generateRandomId());
            copy.setLocation(new RectF(mCurLoc));
            return copy;
        }
        return this;
    }

    /**
     * Checks if is full.
     *
     * @return true, if is full
     */
    public boolean isFull() {
        // Full means the last fill column.
        return nParts_Y == nCountY - 1;
    }
    
    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty() {
        return nParts_Y == 0;
    }
    
    /**
     * Can pour from.
     *
     * @param drinkSource the drink source
     * @return true, if successful
     */
    public boolean canPourFrom(DrinkSource drinkSource) {
        // With nCountY = 1 a glass is both empty and full. The empty check comes first, so such a
        // glass still accepts a pour.
        if (isEmpty()) {
            return true;
        } 
        else if (isFull()) {
            return false;
        }
        else {
            // only the same kind of drink (plain or not) may be added
            return !((drinkSource.getDrinkType() == 0) ^ (nPartsX == 0));
        }
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Container#getNPartsY()
     */
    @Override
    public int getNPartsY() {
    	return nParts_Y;    	
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Container#getPixelAt(float, float)
     */
    @Override
    public int getPixelAt(float x, float y) {
        int result = 0;
        // This returns 0 outside the glass. Inside, the offset from the rect's top-left corner
        // indexes mBitmap directly, without scaling to the drawn size.
        if(mCurLoc.contains(x, y)) {
            int localX = (int) (x - mCurLoc.left);
            int localY = (int) (y - mCurLoc.top);	
            result = mBitmap.getPixel(localX, localY);
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Container#release()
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
        json.put("px", nPartsX);
        // The keys must match setState. px and w both carry the drink row, and py carries the fill
        // level.
        json.put("py", nParts_Y);
        json.put("w", nPartsX);
        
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
        nPartsX = json.getInt("px");
        nParts_Y = json.getInt("py");
        // w is read after px, so its value is the one kept.
        nPartsX = json.getInt("w");
    }
}
