// Stand-in for the S Pen SDK's pen settings panel: a plain FrameLayout that hands its pen settings to the canvas.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends FrameLayout {
    private SpenSurfaceView mCanvas;
    private SpenSettingPenInfo mInfo = new SpenSettingPenInfo();
    private int mViewMode;

    public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
        super(context);
        setVisibility(GONE);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
        mCanvas = canvas;
    }

    public void setInfo(SpenSettingPenInfo info) {
        mInfo = info;
        if (mCanvas != null) {
            mCanvas.setPenSettingInfo(info);
        }
    }

    public SpenSettingPenInfo getInfo() {
        return mInfo;
    }

    public void setViewMode(int mode) {
        mViewMode = mode;
    }

    public void close() {
        mCanvas = null;
        removeAllViews();
    }
}
