// Stand-in for Samsung's Pen SDK: the drawing surface, a plain View with plain bodies.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends View {
    public static final int TOOL_FINGER = 1;
    public static final int TOOL_SPEN = 2;

    public static final int ACTION_STROKE = 2;
    public static final int ACTION_ERASER = 3;
    public static final int ACTION_TEXT = 5;

    public static final int REPLAY_STATE_PLAYING = 1;

    public SpenSurfaceView(Context context) {
        super(context);
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
    }

    public void setToolTypeAction(int toolType, int action) {
    }

    public int getToolTypeAction(int toolType) {
        return 0;
    }

    public void setPenSettingInfo(SpenSettingPenInfo info) {
    }

    public void setEraserSettingInfo(SpenSettingEraserInfo info) {
    }

    public void setTextSettingInfo(SpenSettingTextInfo info) {
    }

    public void setTouchListener(SpenTouchListener listener) {
    }

    public void setColorPickerListener(SpenColorPickerListener listener) {
    }

    public void setTextChangeListener(SpenTextChangeListener listener) {
    }

    public void update() {
    }

    public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] infos) {
    }

    public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] infos) {
    }

    public SpenControlBase getControl() {
        return null;
    }

    public void closeControl() {
    }

    /**
     * Always null in this stub; the real surface returns its current pan offset.
     */
    public PointF getPan() {
        return null;
    }

    /**
     * Fixed at 0 here, while the real surface reports its current zoom ratio.
     */
    public float getZoomRatio() {
        return 0;
    }

    public int getReplayState() {
        return 0;
    }

    public void stopReplay() {
    }

    public void close() {
    }
}
