// Stand-in for the S Pen SDK's base page object: its bounding rect and rotation.
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

public abstract class SpenObjectBase {
    private final RectF mRect = new RectF();
    private float mRotation;

    public RectF getRect() {
        return new RectF(mRect);
    }

    /**
     * regionOnly is kept for the SDK's signature; the rect is stored either way.
     */
    public void setRect(RectF rect, boolean regionOnly) {
        mRect.set(rect);
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
