// Stand-in for the Samsung Mobile SDK's ISamsungSdk interface, which each Samsung SDK package implements.
package com.samsung.android.sdk.interfaces;

import android.content.Context;

public interface ISamsungSdk {
    void initialize(Context context);

    String getVersion();

    int getVersionLevel();

    void requestUpdate();
}
