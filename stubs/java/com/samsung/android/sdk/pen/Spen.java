// Stand-in for the Samsung S Pen SDK entry class: checks the vendor and reports whether a pen digitizer is present.
package com.samsung.android.sdk.pen;

import android.content.Context;
import android.os.Build;
import android.view.InputDevice;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
    public static final int DEVICE_PEN = 0;

    private boolean mInitialized = false;

    /**
     * Refuses every device that is not made by Samsung, as the real SDK does.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported.",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        mInitialized = true;
    }

    /**
     * DEVICE_PEN is enabled when an input device reports itself as a stylus.
     */
    public boolean isFeatureEnabled(int type) {
        if (!mInitialized) {
            throw new IllegalStateException("Spen is not initialized");
        }
        if (type != DEVICE_PEN) {
            return false;
        }
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null
                    && (device.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
                return true;
            }
        }
        return false;
    }
}
