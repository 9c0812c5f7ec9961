// Stand-in for Google Analytics v3 EasyTracker (analytics service): records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker sInstance;

    /**
     * The context is unused, so no analytics settings are read.
     */
    public static EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
