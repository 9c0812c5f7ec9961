package com.torlazo.qualitytime.call.draw;

import android.app.Activity;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Helpers around the Samsung Pen SDK.
 */
public class PenSDKUtils {

    /**
     * Tells the user that the Pen SDK cannot be used and closes the screen; returns true, as the
     * screen cannot go on.
     */
    public static boolean processUnsupportedException(Activity activity, SsdkUnsupportedException e) {
        e.printStackTrace();
        Toast.makeText(activity, "This device does not support the Pen SDK.",
                Toast.LENGTH_SHORT).show();
        activity.finish();
        return true;
    }
}
