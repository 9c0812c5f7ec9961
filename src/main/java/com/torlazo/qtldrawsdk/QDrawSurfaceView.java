/*
 * A SurfaceView drawing board that turns touches into pen strokes, eraser strokes or text
 * placement, depending on the selected tool. It keeps the drawn objects in an ordered list and
 * repaints them over a white background. Pens and erasers are created by the pen and eraser
 * setting views, which must be set before those tools are used. Text is placed through the text
 * setting view and reaches this view through its add-text callback. Undo and redo move objects
 * between the item list and a redo stack, and an optional history listener is told of adds, undos
 * and redos.
 */
package com.torlazo.qtldrawsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;
import com.torlazo.qtldrawsdk.objects.eraser.QDrawEraser;
import com.torlazo.qtldrawsdk.objects.eraser.QDrawEraserSettingLayout;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPen;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPenSettingLayout;
import com.torlazo.qtldrawsdk.objects.text.QDrawText;
import com.torlazo.qtldrawsdk.objects.text.QDrawTextSettingLayout;

import java.util.ArrayList;
import java.util.List;

public class QDrawSurfaceView extends SurfaceView {
    private Paint mPaint;

    // tool type: 0 = pen, 1 = eraser, 2 = text
    private int mToolType = 1;
    
    // collection of current items to draw
    private List<QDrawBaseObject> mItems;
    /**
     * Redo stack, with its last element on top; it is cleared whenever an object is added, so redo
     * only restores items removed since the last add.
     */
    private List<QDrawBaseObject> mItemsRedo;
    
    // pointer of current pen and eraser
    private QDrawPen mCurPen;
    /**
     * Set on ACTION_DOWN and reused by the move and up events of the same gesture.
     */
    private QDrawEraser mCurEraser;
    
    // ref to settings
    private QDrawPenSettingLayout mPenSettingView;
    private QDrawEraserSettingLayout mEraserSettingView;
    private QDrawTextSettingLayout mTextSettingView;
    
    /**
     * Optional; every place that notifies it checks it for null first.
     */
    private OnHistoryChangeListener mOnHistoryChangeListener;
    
    /* constructors */
    public QDrawSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // One Paint instance is shared by all objects when they draw in onDraw.
        mPaint = new Paint();
        
        mItems = new ArrayList<QDrawBaseObject>();
        mItemsRedo = new ArrayList<QDrawBaseObject>();
    }

    public QDrawSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        
        mItems = new ArrayList<QDrawBaseObject>();
        mItemsRedo = new ArrayList<QDrawBaseObject>();
    }

    public QDrawSurfaceView(Context context) {
        super(context);

        mPaint = new Paint();
        
        mItems = new ArrayList<QDrawBaseObject>();
        mItemsRedo = new ArrayList<QDrawBaseObject>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The background is painted first and items follow in insertion order, so later items are
        // drawn over earlier ones.
        canvas.drawColor(Color.WHITE);
        
        for (QDrawBaseObject obj: mItems) {
            obj.draw(canvas, mPaint);
        }
    }
    
    /*
     * drawing ops
     */
    private void touch_start(float x, float y) {
        // Pen and eraser strokes join mItems right away with notification off, so they appear
        // while still being drawn; the listener hears of them only in touch_up.
        switch(mToolType) {
        case 0 :
            mCurPen = mPenSettingView.newPen();
            mCurPen.touch_start(x, y);
            addQDrawObject(mCurPen, false);
            break;
            
        case 1 :
            mCurEraser = mEraserSettingView.newEraser();
            mCurEraser.touch_start(x, y);
            addQDrawObject(mCurEraser, false);
            break;
            
        case 2 :
            // The edit text is hidden and then shown at the touch point; the text itself is added
            // later through the add-text listener, not here.
            mTextSettingView.hideEditText();
            mTextSettingView.showEditText(x, y);
            break;

        default:
            break;
        }
    }

    private void touch_move(float x, float y) {
        switch(mToolType) {
        case 0 :
            mCurPen.touch_move(x, y);
            break;
            
        case 1 :
            mCurEraser.touch_move(x, y);
            break;
            
        case 2 :
            // Each move position is passed on, so the edit text follows the finger.
            mTextSettingView.showEditText(x, y);
            break;
            
        default:
            break;
        }
    }

    private void touch_up() {
        switch(mToolType) {
        case 0 :
            // The finished stroke is reported here because touch_start added it without notifying
            // the listener.
            mCurPen.touch_end();
            if (mOnHistoryChangeListener != null) {
                mOnHistoryChangeListener.onItemAdded(mCurPen);
            }
            break;
            
        case 1 :
            mCurEraser.touch_end();
            if (mOnHistoryChangeListener != null) {
                mOnHistoryChangeListener.onItemAdded(mCurEraser);
            }
            break;
            
        case 2 :
            // touch up in text does nothing
            break;
            
        default:
            break;
        }
    }
    /* end of drawing ops */
    
    /*
     * touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first pointer's coordinates are read. Cancel and secondary-pointer actions
        // match no case, and true is still returned so the view keeps receiving the gesture.
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_start(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            touch_move(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            touch_up();
            invalidate();
            break;
        }
        return true;
    }
    
    /*
     * tool types
     */
    public int getToolTypeAction() {
        return mToolType;
    }
    
    /**
     * 0 selects pen, 1 eraser and 2 text; any other value makes touches do nothing. The default is
     * 1, the eraser.
     */
    public void setToolTypeAction(int toolType) {
        mToolType = toolType;
    }
    
    /* items */
    public List<QDrawBaseObject> getItems() {
        // Returns the live list, so a caller's changes alter what is drawn and what undo can
        // remove.
        return mItems;
    }
    
    /**
     * The removed object is pushed onto the redo stack, so redo can restore it; no repaint or
     * listener call is made here.
     */
    public void removeItem(QDrawBaseObject obj) {
        mItems.remove(obj);
        mItemsRedo.add(obj);
    }
    
    /*
     * settings
     */
    public void setPenSettingView(QDrawPenSettingLayout settingView) {
        mPenSettingView = settingView;
    }
    
    public void setEraserSettingView(QDrawEraserSettingLayout settingView) {
        mEraserSettingView = settingView;
        
        // Clearing empties the item list but keeps the redo stack, so redo can still bring back
        // items that were undone earlier.
        mEraserSettingView.setOnClearAllListener(new QDrawEraserSettingLayout.OnClearAllListener() {
            
            @Override
            protected void clearAll() {
                mItems.clear();
                invalidate();
                mEraserSettingView.setVisibility(View.GONE);
            }
        });
    }
    
    public void setTextSettingView(QDrawTextSettingLayout settingView) {
        mTextSettingView = settingView;
        
        // Text is added with notification on, since text has no touch_up step that would report
        // it.
        mTextSettingView.setOnAddTextListener(new QDrawTextSettingLayout.OnAddTextListener() {
            
            @Override
            public void onTextAdded(QDrawText text) {
                addQDrawObject(text, true);
                invalidate();
            }
        });
    }
    
    public void addQDrawObject(QDrawBaseObject obj, boolean byPassHistory) {
        // A text object is given this view's Context when it has none yet, before it is stored and
        // drawn.
        if (obj instanceof QDrawText) {
            QDrawText tObj = (QDrawText) obj;
            if (!tObj.hasContext()) {
                tObj.setContext(getContext());
            }
        }
        
        mItems.add(obj);
        Log.d("DEBUG", ">>> mItems = " + mItems);
        // Any new object discards the redo stack, so older undone items can no longer be redone.
        mItemsRedo.clear();
        
        if (byPassHistory && mOnHistoryChangeListener != null) {
            mOnHistoryChangeListener.onItemAdded(obj);
        }
    }
    
    /**
     * Undo pops the newest item: items [A,B,C] become [A,B] with redo [C], and redo then appends C
     * back to the end.
     */
    public void undo() {
        if (!mItems.isEmpty()) {
            int idx = mItems.size() - 1;
            QDrawBaseObject obj = mItems.remove(idx);
            mItemsRedo.add(obj);
            invalidate();
        
            if (mOnHistoryChangeListener != null) {
                mOnHistoryChangeListener.onUndo(obj);
            }
        }
    }
    
    public void redo() {
        if (!mItemsRedo.isEmpty()) {
            int idx = mItemsRedo.size() - 1;
            QDrawBaseObject obj = mItemsRedo.remove(idx);
            mItems.add(obj);
            invalidate();
        
            if (mOnHistoryChangeListener != null) {
                mOnHistoryChangeListener.onRedo(obj);
            }
        }
    }
    
    /**
     * listeners
     */
    public abstract static class OnHistoryChangeListener {
        public abstract void onItemAdded(QDrawBaseObject item);
        
        public abstract void onUndo(QDrawBaseObject item);

        public abstract void onRedo(QDrawBaseObject item);
    }
    
    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        mOnHistoryChangeListener = listener;
    }
    
    /**
     * capture
     */
    @SuppressLint("WrongCall")
    public Bitmap capture() {
        // The drawing cache supplies a bitmap the size of the view. onDraw is then called directly
        // on a Canvas over that bitmap to paint the background and all items, which is why the
        // WrongCall lint warning is suppressed.
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(getDrawingCache());
        Canvas c = new Canvas(bmp);
        onDraw(c);
        return bmp;
    }
}
