// Stand-in for Samsung's Pen SDK: the page capture, with plain bodies.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenCapturePage {
    public SpenCapturePage(Context context) {
    }

    public void setPageDoc(SpenPageDoc pageDoc) {
    }

    public Bitmap captureRect(RectF rect) {
        return null;
    }

    public void close() {
    }
}
