// Stand-in for Samsung's Mobile SDK: SamsungSdkManager, only what Sif compiles against.
package com.samsung.android.sdk;

public class SamsungSdkManager {
    public void requestUpdate() {
    }
}
