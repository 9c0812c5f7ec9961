// Stand-in for the S Pen SDK's eraser settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {
    public float size = 30;
}
