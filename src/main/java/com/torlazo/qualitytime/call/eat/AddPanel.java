/*
 * Draws and drives a pull-down panel at the top of the canvas that holds a paged strip of items,
 * five per page. Touches arrive through touchDown, move and touchUp. A press on the handle starts
 * a vertical flap drag that opens or closes the panel, a press on an arrow steps the page, and any
 * other press starts a horizontal swipe that may change page. draw places the flap and arrows from
 * the current state and captures the canvas rectangle on its first call, so it must run before
 * drawItems, touchUp or the hit tests, and setItems must come before draw. Items taken from the
 * panel or rebuilt from saved JSON come out through each item's own getItemHit.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPanel extends TableDrawable {
    /**
     * Shared by every call to generateRandomId.
     */
    private static final Random RAND = new Random();
    /**
     * Slots used: 0 button background, 1 open flap, 2 closed flap, 4 left arrow, 5 right arrow.
     */
    private Bitmap[] mPanelBmps;
    private List<TableDrawable> mPanelItems;

    /**
     * Null until the first draw, which fills it from the canvas clip bounds.
     */
    private Rect mCanvasRect;
    /**
     * Arrow hit and draw areas, re-centred on every draw.
     */
    private RectF mLeftRect;
    private RectF mRightRect;

    // 0 = closed, 1 = open, 2 = dragging open, 3 = dragging closed
    private int mFlapDragState;
    /**
     * Start and current points of a gesture: X for a page swipe, Y for a flap drag.
     */
    private float mStartDragX;
    private float mStartDragY;
    private float mCurDragX;
    private float mCurDragY;

    // 0 = idle, 1 = swiping, 2 = sliding back
    private int mPanelSwipeState;
    private float mSlideDist;

    /**
     * Sizes are the bitmaps' sizes scaled to the display density.
     */
    private int panelWidth;
    private int panelHeight;
    private int buttonHeight;
    private int mArrowWidth;

    /**
     * Current page, kept within 0 to (items - 1) / 5. With 12 items that is 11 / 5 = 2, so pages 0
     * to 2; with one item it is 0.
     */
    private int mOffset;

    protected List<ParsePurchaseItem> mPurchaseItems;

    /**
     * While this is null, isBought reports nothing as bought.
     */
    protected Inventory mInventory;

    public AddPanel(Resources res, SparseArray<Bitmap> images) {
        mRes = res;
        mPanelBmps = new Bitmap[6];
        mPanelBmps[0] = images.get(R.drawable.add_button_bg);
        mPanelBmps[2] = images.get(R.drawable.add_panel_flap_closed);
        mPanelBmps[1] = images.get(R.drawable.add_panel_flap_open);
        mPanelBmps[4] = images.get(R.drawable.add_panel_flap_left);
        mPanelBmps[5] = images.get(R.drawable.add_panel_flap_right);
        buttonHeight = mPanelBmps[0].getScaledHeight(mRes.getDisplayMetrics());
        panelHeight = mPanelBmps[1].getScaledHeight(mRes.getDisplayMetrics());
        panelWidth = mPanelBmps[1].getScaledWidth(mRes.getDisplayMetrics());
        mArrowWidth = mPanelBmps[4].getScaledWidth(mRes.getDisplayMetrics());
        // The flap starts closed.
        mFlapDragState = 0;

    }

    @Override
    public String getName() {
        return "Panel";
    }

    @Override
    public void draw(Canvas canvas, Paint paint, boolean renderX) {
        // On first use mCurLoc spans the canvas width with zero height at the canvas top; left
        // works out to the canvas's own left edge.
        if (null == mCanvasRect) {
            mCanvasRect = canvas.getClipBounds();
            float left = mCanvasRect.centerX() - 0.5f * mCanvasRect.width();
            float right = left + mCanvasRect.width();
            mCurLoc = new RectF(left, mCanvasRect.top, right, mCanvasRect.top);
            mLeftRect = new RectF(mCanvasRect.left, mCurLoc.top, mCanvasRect.left + 100, mCurLoc.bottom);
            mRightRect = new RectF(mCanvasRect.right - 100, mCurLoc.top, mCanvasRect.right, mCurLoc.bottom);
        }
        switch (mFlapDragState) {
            case 0:
                // Closed: only the button strip shows, and the rest of the panel sits above the
                // canvas. With panelHeight 300, buttonHeight 60 and canvas top 0, the flap spans
                // -240 to 60.
                mCurLoc.bottom = mCanvasRect.top + buttonHeight;
                mCurLoc.top = mCurLoc.bottom - panelHeight;
                canvas.drawBitmap(mPanelBmps[2], null, mCurLoc, paint);
                break;
            case 1:
                mCurLoc.top = mCanvasRect.top;
                mCurLoc.bottom = mCurLoc.top + panelHeight;
                canvas.drawBitmap(mPanelBmps[1], null, mCurLoc, paint);
                break;
            case 2: {
                // Downward travel is clamped to 0..panelHeight - buttonHeight. In the example, a
                // 500 px drag clamps to 240, giving top 0 + 60 + 240 - 300 = 0, the fully open
                // position.
                float dy = Utilities.bound(0, panelHeight - buttonHeight, mCurDragY - mStartDragY);
                float top = mCanvasRect.top + buttonHeight + dy - panelHeight;
                mCurLoc.top = top;
                mCurLoc.bottom = top + panelHeight;
                canvas.drawBitmap(mPanelBmps[2], null, mCurLoc, paint);
                break;
            }
            case 3: {
                // Closing measures upward travel. At the full 240 the top is -240, the same place
                // as the closed state.
                float dy = Utilities.bound(0, panelHeight - buttonHeight, mStartDragY - mCurDragY);
                float top = mCanvasRect.top - dy;
                mCurLoc.top = top;
                mCurLoc.bottom = top + panelHeight;
                canvas.drawBitmap(mPanelBmps[1], null, mCurLoc, paint);
                break;
            }
        }
        // Vertical middle of the part of the panel above the button strip; both arrows are centred
        // on it, 40 px in from each canvas edge.
        float panelCenter = mCurLoc.top + (panelHeight - buttonHeight) * 0.5f;
        Utilities.setRectCentered(mLeftRect, mCanvasRect.left + 40, panelCenter, mArrowWidth, mCurLoc.height());
        Utilities.setRectCentered(mRightRect, mCanvasRect.right - 40, panelCenter, mArrowWidth, mCurLoc.height());
        // The left arrow shows only when an earlier page exists, and the right arrow only while a
        // later one does.
        if (mOffset > 0) {
            canvas.drawBitmap(mPanelBmps[4], null, mLeftRect, paint);
        }
        if (mOffset < (mPanelItems.size() - 1) / 5) {
            canvas.drawBitmap(mPanelBmps[5], null, mRightRect, paint);
        }
    }


    @Override
    public int isHit(float x, float y, boolean renderX) {
        // Only the arrows and the handle count as hits. A touch elsewhere on the panel returns 0.
        if (mCurLoc.contains(x, y)) {
            if (mLeftRect.contains(x, y)) {
                return 1;
            }
            if (mRightRect.contains(x, y)) {
                return 1;
            }
            if (isHandleHit(x, y)) {
                return 1;
            }
        }
        return 0;
    }

    private boolean isHandleHit(float x, float y) {
        // The handle is the bottom button strip, within 100 px either side of the panel's
        // horizontal centre.
        return y < mCurLoc.bottom && y > mCurLoc.bottom - buttonHeight && Math.abs(x - mCurLoc.centerX()) < 100;
    }

    @Override
    public boolean touchDown(float x, float y) {
        boolean handled = true;
        if (mLeftRect.contains(x, y)) {
            // Arrow presses step the page and clamp it at both ends.
            mOffset = Math.max(0, mOffset - 1);
        } else if (mRightRect.contains(x, y)) {
            mOffset = Math.min((mPanelItems.size() - 1) / 5, mOffset + 1);
        } else if (isHandleHit(x, y)) {
            switch (mFlapDragState) {
                case 0:
                    mFlapDragState = 2;
                    mCurDragY = mStartDragY = y;
                    break;
                case 1:
                    mFlapDragState = 3;
                    mCurDragY = mStartDragY = y;
                    break;
                default:
                    // A handle press during a drag already in progress is left unhandled.
                    handled = false;
            }

        } else {
            // Any other press starts a page swipe and is reported as handled.
            mPanelSwipeState = 1;
            mCurDragX = x;
            mStartDragX = x;
        }
        return handled;
    }

    @Override
    public boolean touchUp(float x, float y, List<TableDrawable> tableItems) {
        boolean handled = true;
        if (mPanelSwipeState == 1) {
            // On release the strip always goes into the slide-back state, which drawItems
            // animates.
            mPanelSwipeState = 2;
            mSlideDist = mCurDragX - mStartDragX;
            float thresh = mCanvasRect.width() * 0.25f;
            // A page changes only if the drag crossed the vertical centre line (XOR of the two
            // sides), went more than a quarter of the width and a page lies that way.
            boolean changePage = mCurDragX > mCanvasRect.centerX() ^ mStartDragX > mCanvasRect.centerX();

            if (changePage && mSlideDist > thresh && mOffset > 0) {
                mOffset = Math.max(0, mOffset - 1);
                // Shifting the start by one canvas width keeps the items where the finger left
                // them. With width 1000 and a +400 swipe, the new page's items gain +1000 from the
                // offset, and dx becomes 400 - 1000 = -600, a net +400. drawItems then eases dx to
                // 0.
                mStartDragX += mCanvasRect.width();
            } else if (changePage && mSlideDist < -thresh && mOffset < (mPanelItems.size() - 1) / 5) {
                mOffset = Math.min((mPanelItems.size() - 1) / 5, mOffset + 1);
                mStartDragX -= mCanvasRect.width();
            }
        } else {
            // A release on the handle finishes the drag whatever its length, so a simple tap on
            // the handle toggles the flap.
            if (isHandleHit(x, y)) {
                if (mFlapDragState == 2) {
                    mFlapDragState = 1;
                    return true;
                } else if (mFlapDragState == 3) {
                    mFlapDragState = 0;
                    return true;
                }
            }
            switch (mFlapDragState) {
                case 2:
                case 3:
                    // Otherwise the release height decides: below the midpoint of the travel it
                    // opens. With panelHeight 300 and buttonHeight 60 that is 120 px under the
                    // canvas top.
                    if (y > mCanvasRect.top + (panelHeight - buttonHeight) * 0.5) {
                        mFlapDragState = 1;
                    } else {
                        mFlapDragState = 0;
                    }
                    return true;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean move(float x, float y, List<TableDrawable> tableItems) {
        if (mPanelSwipeState == 1) {
            mCurDragX = x;
        } else if (mFlapDragState == 2 || mFlapDragState == 3) {
            mCurDragY = y;
        }
        // Touch moves are always reported as handled, even when no drag is active.
        return true;
    }

    public void drawItems(List<TableDrawable> panelItems, Canvas canvas, Paint paint) {
        // Horizontal swipe displacement, applied to every item this frame.
        float dx = mCurDragX - mStartDragX;
        // Margins and cell width are fixed fractions of the canvas width, so the layout scales
        // with the screen.
        int panelLeftM = (int) (0.08108108108108109 * canvas.getWidth());
        int cellMargin = (int) (0.01756756756756757 * canvas.getWidth());
        int cellWidth = (int) (0.12702702702702703 * canvas.getWidth());
        for (int i = 0; i < panelItems.size(); i++) {
            TableDrawable item = panelItems.get(i);
            if (item != null) {
                // Each page of five takes one canvas width, shifted so the current page starts at
                // 0. Item 7 on page 0 sits one full width to the right.
                int offset = (i / 5) * canvas.getWidth() - mOffset * canvas.getWidth();
                int per5 = i % 5;
                // Column c starts after panelLeftM, plus a margin on both sides of each earlier
                // cell and one margin before itself: (2c + 1) margins plus c cell widths.
                float left = mCanvasRect.left + panelLeftM + (2 * per5 + 1) * cellMargin + per5 * cellWidth + offset + dx;
                float right = left + cellWidth;
                // Items fill the band from 15 px below the panel top to 15 px above the button
                // strip.
                RectF rect = new RectF(left, mCurLoc.top + 15, right, mCurLoc.bottom - buttonHeight - 15);
                // The location is reset every frame, so getItemHit tests against the positions
                // just drawn.
                item.setLocation(rect);
                item.draw(canvas, paint, false);
                if (item.isPurchasable() && !isBought(item)) {
                    item.drawBuyPin(canvas, paint, rect);
                }
            }
        }
        // Stop sliding if close enough
        if (mPanelSwipeState == 2) {
            // Each frame closes a third of the remaining gap: -600, -400, -267 and so on. Once it
            // is within 10 px it snaps to rest and the swipe goes idle.
            if (Math.abs(dx) < 10) {
                mCurDragX = mStartDragX;
                mPanelSwipeState = 0;
            } else {
                mCurDragX += (mStartDragX - mCurDragX) / 3.0f;
            }
        }
    }

    @Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> tableItems) {
        // The first item hit in list order wins. A free or bought item is asked for its own hit
        // result, for example a fresh copy from a panel Container; a purchasable item not yet
        // bought is returned itself.
        for (TableDrawable item : mPanelItems) {
            if (item != null && item.isHit(x, y, false) == 1) {
                // Get a copy or original item
                if (!item.isPurchasable() || isBought(item)) {
                    item = item.getItemHit(x, y, tableItems);
                }
                return item;
            }
        }
        // A touch on the panel that misses every item returns the panel itself, and one outside it
        // returns null.
        if (mCurLoc.contains(x, y)) {
            return this;
        }
        return null;
    }

    public void setItems(List<TableDrawable> tPanelItems) {
        mPanelItems = tPanelItems;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    public boolean isOpen() {
        return mFlapDragState == 1;
    }

    public boolean isOpenOrOpenning() {
        // True while the flap is open or being dragged in either direction.
        return mFlapDragState != 0;
    }

    public TableDrawable getItem(int position) {
        return mPanelItems.get(position);
    }

    @Override
    public void release() {
        // Releases each non-null item, then drops the references to the item list and the bitmaps.
        for (TableDrawable item : mPanelItems) {
            if (item != null) {
                item.release();
            }
        }
        mPanelItems = null;
        for (int i = 0; i < mPanelBmps.length; i++) {
            mPanelBmps[i] = null;
        }
        mPanelBmps = null;
    }

    public static String generateRandomId() {
        // Three characters drawn independently from 62 letters and digits, giving 62^3 = 238,328
        // possible ids.
        char[] id = new char[3];
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < id.length; i++) {
            id[i] = chars.charAt(RAND.nextInt(chars.length()));
        }
        return new String(id);
    }

    public TableDrawable createItemFromState(JSONObject itemState, List<TableDrawable> tableItems)
            throws JSONException {
        // The type is read from key "t". The first panel item whose own type matches is used;
        // failing that, the first food source that offers food of that type.
        String type = itemState.getString("t");
        for (TableDrawable item : mPanelItems) {
            if (item == null) {
                continue;
            }
            if (item.getType().equals(type)) {
                return newItem(item, itemState, tableItems);
            } else if (item instanceof FoodSource) {
                FoodSource fs = ((FoodSource) item);
                if (fs.getFood(type) != null) {
                    return newFood(fs.getFood(type), itemState, tableItems);
                }
            }
        }
        // Null when no panel item or food source knows the type.
        return null;
    }

    private TableDrawable newFood(Food f, JSONObject itemState, List<TableDrawable> tableItems) {
        // Works on a copy so the panel's food stays untouched. A JSONException while applying the
        // state is printed, and the copy is still returned.
        Food food = f.copy();
        try {
            food.setState(itemState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return food;
    }

    private TableDrawable newItem(TableDrawable item, JSONObject itemState, List<TableDrawable> tableItems)
            throws JSONException {
        RectF curLoc = item.getLocation();
        float x = curLoc.centerX();
        float y = curLoc.centerY();
        // Replays a tap at the panel item's centre: getItemHit yields the new item, and touchDown,
        // move and touchUp at the same point send it through its normal drop path (a Container
        // adds itself to tableItems there). The saved state is applied afterwards and overrides
        // that placement.
        TableDrawable newItem = item.getItemHit(x, y, tableItems);
        newItem.touchDown(x, y);
        newItem.move(x, y, tableItems);
        newItem.touchUp(x, y, tableItems);

        newItem.setState(itemState);

        return newItem;
    }

    public void setPurchaseItems(List<ParsePurchaseItem> purchaseItems) {
        mPurchaseItems = purchaseItems;
    }

    public void setInventory(Inventory inventory) {
        mInventory = inventory;
    }

    public boolean isBought(TableDrawable item) {
        // An item counts as bought only if the inventory holds a purchase under its IAB id and
        // Utilities.verifyDeveloperPayload accepts that purchase. A null item or inventory gives
        // false.
        if (item != null && mInventory != null) {
            Purchase purchase = mInventory.getPurchase(item.getIabId());
            return purchase != null && Utilities.verifyDeveloperPayload(purchase);
        }
        return false;
    }
}
