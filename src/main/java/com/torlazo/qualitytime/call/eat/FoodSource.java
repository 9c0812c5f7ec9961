/*
 * A table item drawn as one frame of a horizontal sprite strip, where the frame index nParts
 * doubles as the count of portions left and starts at the last frame. While the item sits in the
 * panel, a hit hands out a new out-of-panel source with a fresh id. Once it is placed on the
 * table, each hit eats one portion and returns a copy of the food. A first drag places the item on
 * the table list. Later drags are either dropped on the wash bowl, leaving the item off the list,
 * or snap back to where the drag began. getState and setState carry nParts alongside the base
 * state.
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

import org.json.JSONException;
import org.json.JSONObject;

public class FoodSource extends TableDrawable {

    protected Food mFood;
    /**
     * Number of frames in the strip; the bitmap width is divided by it to get one frame's width.
     */
    protected int mSpriteLength = 0;

    /**
     * Centre of the item when a drag starts, saved in touchDown and restored when a later drag
     * ends away from the wash bowl.
     */
    private float mStartDragX;
    private float mStartDragY;
    private float mCurDragX;
    private float mCurDragY;
    /**
     * mMoving is set during the first drag and mLastDrag during later ones; either flag makes draw
     * rebuild the rect from the last drag point.
     */
    private boolean mMoving;
    private boolean mInPanel;
    private boolean mLastDrag;

    protected boolean mFirstDrag;
    /**
     * Frame index and portions left at once: 0 is the empty frame and nPartsMax is the full one.
     */
    protected int nParts = 0;
    protected int nPartsMax = 0;

    protected FoodSource(Resources res, String name, String type, boolean inPanel,
            Food food) {
        mRes = res;
        mName = name;
        mType = type;
        mInPanel = inPanel;
        mFood = food;
        mFirstDrag = true;
    }

    public FoodSource(Resources res, String name, String type,
            Bitmap bitmap, int spriteLength, boolean inPanel, Food food) {
        this(res, name, type, inPanel, food);
        mSpriteLength = spriteLength;
        // Example: a 4-frame strip gives nParts 3, so three portions can be eaten before frame 0
        // shows.
        nParts = spriteLength - 1;
        nPartsMax = nParts;
        mBitmap = bitmap;
        mBitmapHeight = mBitmap.getHeight();
        // Frame width: a 400-pixel strip with 4 frames gives 100-pixel frames.
        mBitmapWidth = mBitmap.getWidth() / spriteLength;
    }

    @Override
    public void draw(Canvas c, Paint p, boolean renderX) {
        if ( mCurLoc == null ) {
            return;
        }
        if (mInPanel) { // in panel units
            Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);
        } else if (mMoving || mLastDrag) {
            Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY,
                    mBitmapWidth, mBitmapHeight);
        }

        // Picks frame nParts from the strip: with 100-pixel frames and nParts 2, this copies
        // columns 200 to 300.
        Rect src = new Rect(nParts * mBitmapWidth, 0, (nParts + 1)
                * mBitmapWidth, mBitmapHeight);
        c.drawBitmap(mBitmap, src, mCurLoc, p);
    }

    @Override
    public int isHit(float x, float y, boolean renderX) {
        // 2: the X was hit, 1: the item itself was hit, 0: no hit
        if (renderX && isHitX(x,y)) {
            return 2;
        }
        if (mCurLoc != null && mCurLoc.contains(x, y)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean touchDown(float x, float y) {
        // The first drag and later drags set different flags, and touchUp and move read them to
        // decide what a drop or hover means.
        if (mFirstDrag) {
            mMoving = true;
        } else {
            mLastDrag = true;
        }
        // mCurLoc must be set before a drag starts. Its centre is read before the rect moves under
        // the finger so that touchUp can put the item back.
        mStartDragX = mCurLoc.centerX();
        mStartDragY = mCurLoc.centerY();

        mCurDragX = x;
        mCurDragY = y;
        Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth,
                mBitmapHeight);
        return true;
    }

    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> tableElems) {
    	
    	Utilities.playSound(QtlApplication.getInstance(), R.raw.drop_item);

        // On the first drop the item joins the table list unless it lands on top of an element
        // already there.
        if (mFirstDrag) {
            mFirstDrag = false;
            mCurDragX = x;
            mCurDragY = y;
            if (!onTopOfAny(tableElems)) {
                tableElems.add(this);
            }
            mMoving = false;
        } else if (mLastDrag){
        	WashBowl bin = Table.getInstance().getWashBowl();
            // A drop on the bowl leaves the item off the list, and mLastDrag stays set.
            if (onTopOf(bin)) {
                ; // do nothing
            } else {
                mLastDrag = false;
                Utilities.setRectCentered(mCurLoc, mStartDragX, mStartDragY,
                        mBitmapWidth, mBitmapHeight);
                tableElems.add(this);
            }
            // The bowl highlight is cleared after every later drag, whichever way the drop went.
            bin.setActive(false);
        }
        return true;
    }

    @Override
    public boolean move(float x, float y, List<TableDrawable> tableElems) {
        mCurDragX = x;
        mCurDragY = y;
        
        // Only an empty source lights the bowl while hovering over it.
        if (nParts == 0) {
        	WashBowl bin = Table.getInstance().getWashBowl();
        	boolean onBin = onTopOf(bin);
        	bin.setActive(onBin);
        }
        return true;
    }

    @Override
    public String toString() {
        return getName() + " " + mInPanel + " " + mBitmapWidth + " " + mBitmapHeight; }

    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> list) {
        TableDrawable ret = this;

        // A panel item returns a new out-of-panel source with the same strip and a copy of the
        // food. The new source starts with mFirstDrag true, so the drag that follows places it.
        if (mFirstDrag) {
            mFood.setLocation(new RectF(mCurLoc));
            ret = new FoodSource(mRes, mName, mType, mBitmap,
                    mSpriteLength, false, mFood.copy());
            ret.setId(AddPanel.generateRandomId());
            ret.setLocation(new RectF(mCurLoc));
        } else if (nParts > 0) {
            eatPart();
            mFood.setLocation(new RectF(mCurLoc));
            ret = mFood.copy(this);
        }
        return ret;
    }

    public void eatPart() {
        // Clamped at 0 here, and returnPart clamps at nPartsMax, so nParts always stays a valid
        // frame.
        nParts = Math.max(0, nParts-1);
    }

    public void returnPart() {
        nParts = Math.min(nPartsMax, nParts + 1);
    }

    public Food getFood(String type) {
        // Returns the food only when the type matches and null otherwise.
        return mFood.getType().equals(type) ? mFood : null;
    }

    @Override
    public int getNPartsY() {
        return 0;
    }

    @Override
    public void release() {
        mBitmap = null;
    }

    @Override
    public JSONObject getState() throws JSONException {
        JSONObject state = super.getState();
        // Key "p" holds the portion count. setState reads the same key, so a saved state without
        // it makes getInt throw JSONException.
        state.put("p", nParts);
        return state;
    }

    @Override
    public void setState(JSONObject jsonState) throws JSONException {
        super.setState(jsonState);
        nParts = jsonState.getInt("p");
    }

}
