// Stand-in for Samsung's Pen SDK: the text settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingTextInfo {
    public int color;
    public float size;
}
