/*
 * A drawable text object that is painted as a bitmap snapshot of an off-screen TextView at its
 * inherited mX/mY position. The setters only record values. init needs a Context and must run
 * after them to build the TextView whose drawing cache draw paints. A property changed after init
 * does not change what draw shows until init runs again.
 */
package com.torlazo.qtldrawsdk.objects.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;

public class QDrawText extends QDrawBaseObject {

    private CharSequence mText;
    private int mColor = Color.BLACK;
    private int mTextSize = 40;
    /**
     * Style bits as built by setTextStyle: 1 for bold, 2 for italic and 4 for underline.
     */
    private int mTextStyle;
    /**
     * A style resource id taken from TYPEFACES, not a Typeface; it is applied through
     * setTextAppearance.
     */
    private int mTypeFace = QDrawTextSettingLayout.TYPEFACES[0];
    private Context mContext;
    private ViewGroup.LayoutParams mLayoutParams;
    private TextView mTextHolder;

    public QDrawText() {

    }

    public QDrawText(Context context) {
        this.mContext = context;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Log.d("DEBUG", ">>> mTextHolder = " + mTextHolder);
        // draw paints nothing until init has created the holder.
        if (mTextHolder != null) {
            Bitmap bitmap = mTextHolder.getDrawingCache();
            // If drawing throws a NullPointerException, the trace is printed and nothing is
            // painted for this call.
            try {
                canvas.drawBitmap(bitmap, mX, mY, paint);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public float getCurX() {
        return mX;
    }

    public float getCurY() {
        return mY;
    }

    public CharSequence getText() {
        return mText;
    }

    public void setText(CharSequence text) {
        this.mText = text;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
    }

    public void setPosition(float x, float y) {
        this.mX = x;
        this.mY = y;
    }

    public int getTypeFace() {
        return mTypeFace;
    }

    public void setTypeFace(int typeFace) {
        this.mTypeFace = typeFace;
    }

    public void setTextHolderLayoutParams(ViewGroup.LayoutParams layoutParams) {
        this.mLayoutParams = layoutParams;
    }

    public int getTextStyle() {
        return mTextStyle;
    }

    public void init() {
        mTextHolder = new TextView(mContext);
        mTextHolder.setLayoutParams(mLayoutParams);
        mTextHolder.setText(mText);
        mTextHolder.setTextColor(mColor);
        // setTextSize runs after setTextAppearance, so mTextSize takes effect over any size the
        // style sets; TextView reads this float as sp.
        mTextHolder.setTextAppearance(mContext, mTypeFace);
        mTextHolder.setTextSize(mTextSize);
        mTextHolder.setDrawingCacheEnabled(true);
        mTextHolder.buildDrawingCache();
        // The view is given a fixed width of 350 and a height of 2.6 times the size plus 10, so a
        // size of 40 gives 114.
        mTextHolder.layout(0, 0, 350, (int) (2.6f * mTextSize + 10));
    }

    public boolean hasContext() {
        return mContext != null;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Typeface.BOLD is 1 and Typeface.ITALIC is 2, and underline uses 4. Bold plus underlined
     * therefore gives 5, which matches the bits that the settings layout decodes.
     */
    public void setTextStyle(boolean isBold, boolean isItalic, boolean isUnderlined) {
        mTextStyle = 0;
        mTextStyle |= (isBold ? Typeface.BOLD : 0);
        mTextStyle |= (isItalic ? Typeface.ITALIC : 0);
        mTextStyle |= isUnderlined ? 4 : 0;
    }

    /**
     * Position and context are not compared. Two texts with equal color, text, size, style and
     * typeface are equal wherever they are placed.
     */
    @Override
    public boolean equals (Object o) {
        if (o instanceof QDrawText) {
            QDrawText text = (QDrawText) o;
            if (this.mColor == text.mColor
                    && this.mText.equals(text.mText)
                    && this.mTextSize == text.mTextSize
                    && this.mTextStyle == text.mTextStyle
                    && this.mTypeFace == text.mTypeFace) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
