// Stand-in for the S Pen SDK's text settings record.
package com.samsung.android.sdk.pen;

public class SpenSettingTextInfo {
    public int color = 0xff000000;
    public float size = 30;
}
