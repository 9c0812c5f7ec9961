// Stand-in for the S Pen SDK's pen settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo {
    public int color = 0xff000000;
    public float size = 10;
}
