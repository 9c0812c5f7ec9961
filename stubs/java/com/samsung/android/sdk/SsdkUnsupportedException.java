// Stand-in for Samsung's Mobile SDK: SsdkUnsupportedException, only what PenSDKUtils compiles against.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public static final int LIBRARY_UPDATE_IS_RECOMMENDED = 4;

    public int getType() {
        return 0;
    }
}
