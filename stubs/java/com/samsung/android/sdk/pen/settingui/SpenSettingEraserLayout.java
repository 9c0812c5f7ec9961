// Stand-in for Samsung's Pen SDK: the eraser settings panel, a plain FrameLayout with plain bodies.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingEraserLayout extends FrameLayout {
    public interface EventListener {
        void onClearAll();
    }

    public SpenSettingEraserLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
        super(context);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
    }

    public void setInfo(SpenSettingEraserInfo info) {
    }

    /**
     * Ignored, so onClearAll never fires; the real panel fires it when clearing all.
     */
    public void setEraserListener(EventListener listener) {
    }

    public void setViewMode(int mode) {
    }

    public void close() {
    }
}
