// Stand-in for the Samsung Mobile SDK's SamsungSdkManager, which sends the user to Samsung Apps to update an SDK package.
package com.samsung.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SamsungSdkManager {
    private final Context mContext;

    public SamsungSdkManager(Context context) {
        mContext = context;
    }

    /**
     * Opens the Samsung Apps page of the calling package.
     */
    public void requestUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("samsungapps://ProductDetail/" + mContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
