// Stand-in for the S Pen SDK's text box object: its text and how it is laid out.
package com.samsung.android.sdk.pen.document;

public class SpenObjectTextBox extends SpenObjectBase {
    private int mAutoFitOption;
    private int mBackgroundColor;
    private int mBorderType;
    private int mCursorPos;
    private int mEllipsisType;
    private String mFont = "Roboto-Regular";
    private float mFontSize = 30;
    private int mGravity;
    private String mText;
    private int mTextAlignment;
    private int mTextColor = 0xff000000;
    private int mTextDirection;
    private int mTextInputType;
    private int mTextStyle;

    public int getAutoFitOption() {
        return mAutoFitOption;
    }

    public void setAutoFitOption(int option) {
        mAutoFitOption = option;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBorderType() {
        return mBorderType;
    }

    public void setBorderType(int type) {
        mBorderType = type;
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    public void setCursorPos(int pos) {
        mCursorPos = pos;
    }

    public int getEllipsisType() {
        return mEllipsisType;
    }

    public void setEllipsisType(int type) {
        mEllipsisType = type;
    }

    public String getFont() {
        return mFont;
    }

    public void setFont(String font) {
        mFont = font;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontSize(float size) {
        mFontSize = size;
    }

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getTextAlignment() {
        return mTextAlignment;
    }

    public void setTextAlignment(int alignment) {
        mTextAlignment = alignment;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextDirection() {
        return mTextDirection;
    }

    public void setTextDirection(int direction) {
        mTextDirection = direction;
    }

    public int getTextInputType() {
        return mTextInputType;
    }

    public void setTextInputType(int type) {
        mTextInputType = type;
    }

    public int getTextStyle() {
        return mTextStyle;
    }

    public void setTextStyle(int style) {
        mTextStyle = style;
    }
}
