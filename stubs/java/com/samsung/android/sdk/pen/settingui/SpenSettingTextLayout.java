// Stand-in for the S Pen SDK's text settings panel: a plain FrameLayout that hands its text settings to the canvas.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.util.HashMap;

public class SpenSettingTextLayout extends FrameLayout {
    private final HashMap<String, String> mFonts;
    private SpenSurfaceView mCanvas;
    private SpenSettingTextInfo mInfo = new SpenSettingTextInfo();
    private int mViewMode;

    public SpenSettingTextLayout(Context context, String customImagePath,
            HashMap<String, String> fonts, RelativeLayout canvasLayout) {
        super(context);
        mFonts = fonts;
        setVisibility(GONE);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
        mCanvas = canvas;
    }

    public void setInfo(SpenSettingTextInfo info) {
        mInfo = info;
        if (mCanvas != null) {
            mCanvas.setTextSettingInfo(info);
        }
    }

    public SpenSettingTextInfo getInfo() {
        return mInfo;
    }

    public void setViewMode(int mode) {
        mViewMode = mode;
    }
}
