// Stand-in for Samsung's Pen SDK: the text box object, with plain bodies.
package com.samsung.android.sdk.pen.document;

public class SpenObjectTextBox extends SpenObjectBase {
    public int getAutoFitOption() {
        return 0;
    }

    public void setAutoFitOption(int option) {
    }

    public int getBackgroundColor() {
        return 0;
    }

    public void setBackgroundColor(int color) {
    }

    public int getBorderType() {
        return 0;
    }

    public void setBorderType(int type) {
    }

    public int getCursorPos() {
        return 0;
    }

    public void setCursorPos(int pos) {
    }

    public int getEllipsisType() {
        return 0;
    }

    public void setEllipsisType(int type) {
    }

    public String getFont() {
        return null;
    }

    public void setFont(String font) {
    }

    public float getFontSize() {
        return 0;
    }

    public void setFontSize(float size) {
    }

    public int getGravity() {
        return 0;
    }

    public void setGravity(int gravity) {
    }

    /**
     * Always null here, and setText stores nothing; the real text box returns the text it holds.
     */
    public String getText() {
        return null;
    }

    public void setText(String text) {
    }

    public int getTextAlignment() {
        return 0;
    }

    public void setTextAlignment(int alignment) {
    }

    public int getTextColor() {
        return 0;
    }

    public void setTextColor(int color) {
    }

    public int getTextDirection() {
        return 0;
    }

    public void setTextDirection(int direction) {
    }

    public int getTextInputType() {
        return 0;
    }

    public void setTextInputType(int type) {
    }

    public int getTextStyle() {
        return 0;
    }

    public void setTextStyle(int style) {
    }
}
