// Stand-in for the S Pen SDK's eraser settings panel: a plain FrameLayout with a "Clear all" button.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingEraserLayout extends FrameLayout {
    public interface EventListener {
        void onClearAll();
    }

    private SpenSurfaceView mCanvas;
    private SpenSettingEraserInfo mInfo = new SpenSettingEraserInfo();
    private EventListener mListener;
    private int mViewMode;

    public SpenSettingEraserLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
        super(context);
        setVisibility(GONE);
        Button clearAll = new Button(context);
        clearAll.setText("Clear All");
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClearAll();
                }
            }
        });
        addView(clearAll);
    }

    public void setCanvasView(SpenSurfaceView canvas) {
        mCanvas = canvas;
    }

    public void setInfo(SpenSettingEraserInfo info) {
        mInfo = info;
        if (mCanvas != null) {
            mCanvas.setEraserSettingInfo(info);
        }
    }

    public void setEraserListener(EventListener listener) {
        mListener = listener;
    }

    public void setViewMode(int mode) {
        mViewMode = mode;
    }

    public void close() {
        mCanvas = null;
        mListener = null;
        removeAllViews();
    }
}
