// Stand-in for Samsung's Pen SDK: the pen settings panel, a plain FrameLayout with plain bodies.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends FrameLayout {
    public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
        super(context);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
    }

    public void setInfo(SpenSettingPenInfo info) {
    }

    public SpenSettingPenInfo getInfo() {
        return null;
    }

    public void setViewMode(int mode) {
    }

    public void close() {
    }
}
