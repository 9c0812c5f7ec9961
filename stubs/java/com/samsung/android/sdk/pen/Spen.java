// Stand-in for Samsung's Pen SDK: Spen, the entry class; never initialized at run time.
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
    public static final int DEVICE_PEN = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
