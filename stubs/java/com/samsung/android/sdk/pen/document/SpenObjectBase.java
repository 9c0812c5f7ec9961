// Stand-in for Samsung's Pen SDK: the base page object, with plain bodies.
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

public abstract class SpenObjectBase {
    public RectF getRect() {
        return null;
    }

    public void setRect(RectF rect, boolean regionOnly) {
    }

    public float getRotation() {
        return 0;
    }

    public void setRotation(float rotation) {
    }
}
