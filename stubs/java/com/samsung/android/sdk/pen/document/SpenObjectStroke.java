// Stand-in for the S Pen SDK's stroke object: pen, colour, size and the sampled points.
package com.samsung.android.sdk.pen.document;

import android.graphics.PointF;

public class SpenObjectStroke extends SpenObjectBase {
    private String mAdvancedPenSetting;
    private int mColor = 0xff000000;
    private String mPenName = "com.samsung.android.sdk.pen.pen.preload.InkPen";
    private float mPenSize = 10;
    private int mResizeOption;
    private int mToolType;
    private PointF[] mPoints = new PointF[0];
    private float[] mPressures = new float[0];
    private int[] mTimeStamps = new int[0];

    public String getAdvancedPenSetting() {
        return mAdvancedPenSetting;
    }

    public void setAdvancedPenSetting(String setting) {
        mAdvancedPenSetting = setting;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public String getPenName() {
        return mPenName;
    }

    public void setPenName(String name) {
        mPenName = name;
    }

    public float getPenSize() {
        return mPenSize;
    }

    public void setPenSize(float size) {
        mPenSize = size;
    }

    public int getResizeOption() {
        return mResizeOption;
    }

    public void setResizeOption(int option) {
        mResizeOption = option;
    }

    public int getToolType() {
        return mToolType;
    }

    public void setToolType(int toolType) {
        mToolType = toolType;
    }

    /**
     * The three arrays run in parallel, one entry per sampled point.
     */
    public void setPoints(PointF[] points, float[] pressures, int[] timeStamps) {
        if (points.length != pressures.length || points.length != timeStamps.length) {
            throw new IllegalArgumentException("points, pressures and timestamps differ in length");
        }
        mPoints = points.clone();
        mPressures = pressures.clone();
        mTimeStamps = timeStamps.clone();
    }

    public PointF[] getPoints() {
        return mPoints.clone();
    }

    public float[] getPressures() {
        return mPressures.clone();
    }

    public int[] getTimeStamps() {
        return mTimeStamps.clone();
    }
}
