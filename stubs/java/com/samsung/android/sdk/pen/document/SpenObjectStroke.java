// Stand-in for Samsung's Pen SDK: the stroke object, with plain bodies.
package com.samsung.android.sdk.pen.document;

import android.graphics.PointF;

/**
 * Setters here ignore their arguments and getters return null or 0; the real stroke keeps and
 * returns what is set.
 */
public class SpenObjectStroke extends SpenObjectBase {
    public String getAdvancedPenSetting() {
        return null;
    }

    public void setAdvancedPenSetting(String setting) {
    }

    public int getColor() {
        return 0;
    }

    public void setColor(int color) {
    }

    public String getPenName() {
        return null;
    }

    public void setPenName(String name) {
    }

    public float getPenSize() {
        return 0;
    }

    public void setPenSize(float size) {
    }

    public int getResizeOption() {
        return 0;
    }

    public void setResizeOption(int option) {
    }

    public int getToolType() {
        return 0;
    }

    public void setToolType(int toolType) {
    }

    public void setPoints(PointF[] points, float[] pressures, int[] timeStamps) {
    }

    public PointF[] getPoints() {
        return null;
    }

    public float[] getPressures() {
        return null;
    }

    public int[] getTimeStamps() {
        return null;
    }
}
