// Stand-in for the S Pen SDK's colour picker listener (a colour taken from the page).
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {
    void onChanged(int color, int x, int y);
}
