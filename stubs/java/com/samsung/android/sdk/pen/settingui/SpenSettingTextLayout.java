// Stand-in for Samsung's Pen SDK: the text settings panel, a plain FrameLayout with plain bodies.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.util.HashMap;

public class SpenSettingTextLayout extends FrameLayout {
    public SpenSettingTextLayout(Context context, String customImagePath,
            HashMap<String, String> fonts, RelativeLayout canvasLayout) {
        super(context);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
    }

    public void setInfo(SpenSettingTextInfo info) {
    }

    /**
     * Always null, ignoring setInfo; the real panel returns its current text settings.
     */
    public SpenSettingTextInfo getInfo() {
        return null;
    }

    public void setViewMode(int mode) {
    }

    public void close() {
    }
}
