// Stand-in for the S Pen SDK's drawing surface: a plain View that keeps the page, the tool modes and the listeners.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends View {
    public static final int TOOL_FINGER = MotionEvent.TOOL_TYPE_FINGER;
    public static final int TOOL_SPEN = MotionEvent.TOOL_TYPE_STYLUS;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_STROKE = 2;
    public static final int ACTION_ERASER = 3;
    public static final int ACTION_TEXT = 5;

    public static final int REPLAY_STATE_STOPPED = 0;
    public static final int REPLAY_STATE_PLAYING = 1;

    private final SparseIntArray mToolActions = new SparseIntArray();
    private final PointF mPan = new PointF();
    private float mZoom = 1f;
    private int mReplayState = REPLAY_STATE_STOPPED;
    private SpenPageDoc mPageDoc;
    private SpenControlBase mControl;
    private SpenSettingPenInfo mPenInfo;
    private SpenSettingEraserInfo mEraserInfo;
    private SpenSettingTextInfo mTextInfo;
    private SpenTouchListener mTouchListener;
    private SpenColorPickerListener mColorPickerListener;
    private SpenTextChangeListener mTextChangeListener;

    public SpenSurfaceView(Context context) {
        super(context);
        mToolActions.put(TOOL_SPEN, ACTION_STROKE);
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
        mPageDoc = pageDoc;
        if (isUpdate) {
            update();
        }
    }

    public void setToolTypeAction(int toolType, int action) {
        mToolActions.put(toolType, action);
    }

    public int getToolTypeAction(int toolType) {
        return mToolActions.get(toolType, ACTION_NONE);
    }

    public void setPenSettingInfo(SpenSettingPenInfo info) {
        mPenInfo = info;
    }

    public void setEraserSettingInfo(SpenSettingEraserInfo info) {
        mEraserInfo = info;
    }

    public void setTextSettingInfo(SpenSettingTextInfo info) {
        mTextInfo = info;
    }

    public void setTouchListener(SpenTouchListener listener) {
        mTouchListener = listener;
    }

    public void setColorPickerListener(SpenColorPickerListener listener) {
        mColorPickerListener = listener;
    }

    public void setTextChangeListener(SpenTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    /**
     * Redraws the page; an object selected on the page gets an edit control.
     */
    public void update() {
        SpenControlBase control = null;
        if (mPageDoc != null && mPageDoc.getSelectedObject() != null) {
            control = new SpenControlBase(mPageDoc.getSelectedObject());
        }
        mControl = control;
        invalidate();
    }

    public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] infos) {
        update();
    }

    public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] infos) {
        update();
    }

    public SpenControlBase getControl() {
        return mControl;
    }

    public void closeControl() {
        if (mPageDoc != null) {
            mPageDoc.selectObject(null);
        }
        mControl = null;
    }

    public PointF getPan() {
        return new PointF(mPan.x, mPan.y);
    }

    public float getZoomRatio() {
        return mZoom;
    }

    public int getReplayState() {
        return mReplayState;
    }

    public void stopReplay() {
        mReplayState = REPLAY_STATE_STOPPED;
    }

    public void close() {
        mPageDoc = null;
        mControl = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchListener != null && mTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
