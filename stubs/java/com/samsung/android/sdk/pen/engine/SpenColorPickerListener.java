// Stand-in for Samsung's Pen SDK: the colour picker listener.
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {
    void onChanged(int color, int x, int y);
}
