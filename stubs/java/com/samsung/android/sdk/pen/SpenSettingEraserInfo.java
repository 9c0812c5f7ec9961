// Stand-in for Samsung's Pen SDK: the eraser settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {
    public float size;
}
