// Stand-in for Samsung's Pen SDK: the touch listener on the drawing surface.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenTouchListener {
    boolean onTouch(View view, MotionEvent event);
}
