package com.torlazo.qualitytime.call.draw;

import android.app.Activity;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Helpers around the Samsung Pen SDK.
 */
public class PenSDKUtils {

    /**
     * Tells the user why the Pen SDK cannot be used. Returns true when the screen cannot go on and
     * has been closed; false when the SDK still works (only an update is recommended), so the
     * caller carries on.
     */
    public static boolean processUnsupportedException(Activity activity, SsdkUnsupportedException e) {
        e.printStackTrace();
        if (e.getType() == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            Toast.makeText(activity, "An update of the Pen SDK is recommended.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        Toast.makeText(activity, "This device does not support the Pen SDK.",
                Toast.LENGTH_SHORT).show();
        activity.finish();
        return true;
    }
}
