/*
 * A draggable table object that can hold one Food. The copy shown in the panel never moves itself:
 * getItemHit on it builds a fresh off-panel Container with a random id at the same place, and that
 * copy then follows touchDown, move and touchUp. During a drag the wash bowl is flagged active
 * while the container is over it, and a drop over the bowl keeps the container out of the table
 * list. Held food is drawn on top, handed out by getItemHit, saved under key "f" and rebuilt
 * through the panel when the state is loaded.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Container extends TableDrawable {
    /**
     * True for the panel template, whose picks produce copies.
     */
    protected boolean mInPanel;
    /**
     * True until the first touchUp. A first drop onto another item leaves the container out of the
     * table list.
     */
    protected boolean mFirstDrag;
    protected boolean mMoving;
    /**
     * Start values hold the centre before a drag, the point a blocked drop returns to; current
     * values track the finger.
     */
    protected float mStartDragX;
    protected float mStartDragY;
    protected float mCurDragX;
    protected float mCurDragY;
    private Food mFood;

    public Container(Resources res, String name, String type, Bitmap bitmap, boolean inPanel) {
        super();
        mRes = res;
        mName = name;
        mType = type;
        mBitmap = bitmap;
        mInPanel = inPanel;
        mFirstDrag = true;
        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();
    }

    @Override
    public void draw(Canvas canvas, Paint paint, boolean renderX) {
        if (mCurLoc != null) {
            if (mInPanel) {
                // A panel template is fitted and centred in the cell the panel assigned; a dragged
                // one is repositioned to the finger.
                Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);
            } else if (mMoving) {
                Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
            }

            canvas.drawBitmap(mBitmap, null, mCurLoc, paint);
            // Food is drawn after the container so it appears on top.
            if (mFood != null) {
                mFood.draw(canvas, paint, false);
            }

            if (renderX) {
                drawX(canvas, paint);
            }
        }
    }

    @Override
    public int isHit(float x, float y, boolean renderX) {
        // The X marker is tested first, so a touch on it returns 2 even inside the body.
        if (renderX && isHitX(x, y)) {
            return 2;
        }
        if (mCurLoc != null && mCurLoc.contains(x, y)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean touchDown(float x, float y) {
        mMoving = true;
        // Records the centre before moving to the finger, so touchUp can restore it.
        mStartDragX = mCurLoc.centerX();
        mStartDragY = mCurLoc.centerY();
        mCurDragX = x;
        mCurDragY = y;
        Utilities.setRectBottom(mCurLoc, mCurDragX, mCurDragY, mBitmapWidth, mBitmapHeight);
        return true;
    }

    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> tableItems) {
        Utilities.playSound(QtlApplication.getInstance(), R.raw.sfx_push_object3);
        mCurDragX = x;
        mCurDragY = y;
        boolean isOver = onTopOfAny(tableItems);
        // The snap back uses the recorded centre; a drop elsewhere keeps the position set while
        // dragging.
        if (isOver) { // Go back to where we started if dropped on top of another item
            Utilities.setRectCentered(mCurLoc, mStartDragX, mStartDragY, mBitmapWidth, mBitmapHeight);
        }
        mMoving = false;
        WashBowl bin = Table.getInstance().getWashBowl();
        // Added to the table list unless it is over the wash bowl, or it is a first drag that
        // landed on another item.
        if (!onTopOf(bin) && !(isOver && mFirstDrag)) {
            tableItems.add(this);
        }
        mFirstDrag = false;
        // The bowl is switched off on every drop.
        Table.getInstance().getWashBowl().setActive(false);
        return true;
    }

    @Override
    public boolean move(float x, float y, List<TableDrawable> tableItems) {
        mCurDragX = x;
        mCurDragY = y;
        WashBowl bin = Table.getInstance().getWashBowl();
        boolean openWashBowl = onTopOf(bin);
        // The bowl stays active only while the container is over it.
        bin.setActive(openWashBowl);
        return true;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> tableItems) {
        if (mInPanel) {
            // The copy gets its own RectF, so moving it does not move the template.
            Container container = new Container(mRes, mName, mType, mBitmap, false);
            container.setId(AddPanel.generateRandomId());
            container.setLocation(new RectF(mCurLoc));
            return container;
        }
        if (mFood != null) {
            // Food with parts left is handed out while staying in the container. Food with
            // leftovers and no parts is taken out and returned. Otherwise the container itself is
            // returned.
            if (mFood.getPartsN() > 0) {
                return mFood;
            }
            if (mFood.hasLeftovers() && mFood.getPartsN() == 0) {
                Food ret = mFood;
                mFood = null;
                return ret;
            }
        }
        return this;
    }

    @Override
    public int getNPartsY() {
        return 0;
    }

    public boolean canPut(Food food) {
        return true;
    }

    public void put(Food food) {
        // Food with the same name as refillable held food refills it, and the passed food is
        // dropped. Any other food replaces what is held.
        if (mFood != null && mFood.isRefillable() && mFood.getName().equals(food.getName())) {
            mFood.refill();
        } else {
            mFood = food;
        }
        RectF foodLoc = Utilities.createRectForBitmap(mCurLoc.centerX(), mCurLoc.centerY(),
                mFood.getBitmapHeight(), mFood.getBitmapWidth());
        mFood.setContainer(this);
        mFood.setLocation(foodLoc);
        // The food is placed at the container's centre and marked as past its first drag.
        mFood.setFirstDrag(false);
    }

    @Override
    public void release() {
        mBitmap = null;
    }

    @Override
    public JSONObject getState() throws JSONException {
        JSONObject state = super.getState();
        if (mFood != null) {
            // Held food is nested under key "f".
            state.put("f", mFood.getState());
        }
        return state;
    }

    @Override
    public void setState(JSONObject state) throws JSONException {
        super.setState(state);
        // Clearing first means a state without "f" leaves the container empty. Otherwise the food
        // is rebuilt through the panel and put back in.
        mFood = null;
        if (state.has("f")) {
            AddPanel panel = Table.getInstance().getPanel();
            List<TableDrawable> tableItems = Table.getInstance().getTableItems();
            JSONObject foodState = state.getJSONObject("f");
            TableDrawable food = panel.createItemFromState(foodState, tableItems);
            this.put((Food) food);
        }
    }
}
