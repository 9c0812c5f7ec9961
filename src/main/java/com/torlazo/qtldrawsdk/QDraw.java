/*
 * Holds a single Android Context, which is set by calling init.
 */
package com.torlazo.qtldrawsdk;

import android.content.Context;

public class QDraw {
    private Context mContext;
    
    public void init(Context c) {
        mContext = c;
    }
}
