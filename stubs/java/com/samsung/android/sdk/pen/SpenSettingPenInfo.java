// Stand-in for Samsung's Pen SDK: the pen settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo {
    public int color;
    public float size;
}
