/*
 * A RelativeLayout that sizes itself to a width:height ratio read from layout attributes. Height
 * and width default to 1 and force defaults to 2. onMeasure takes one dimension from the parent's
 * spec, derives the other, and measures the children inside that fixed box by passing both sizes
 * on as EXACTLY specs.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.qualitytimelab.dinnertime.simplified.R;

/**
 * A RelativeLayout that constrains its width and height according to a ratio.
 * Specify in your layout a width and height according to a ratio, and specify
 * which dimension should be changed
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

    /**
     * =========================================================================
     * Private Members =========================================================
     * =========================================================================
     */
    private float mHeight; /* Aspect ratio height */
    private float mWidth; /* Aspect ratio width */
    private int mForce; /* 1: height, 2: width */

    /**
     * =========================================================================
     * Constructor =============================================================
     * =========================================================================
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    /**
     * =========================================================================
     * Initialization ==========================================================
     * =========================================================================
     */
    private void init(Context context, AttributeSet attrs) {
        // Attributes are read through the theme with no default style. recycle in finally returns
        // the TypedArray even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AspectRatioRelativeLayout, 0, 0);
        try {
            // Stored as floats, so the ratio divisions below keep fractions until the int cast
            // truncates them.
            mHeight = a.getInt(R.styleable.AspectRatioRelativeLayout_aspectRatioHeight, 1);
            mWidth = a.getInt(R.styleable.AspectRatioRelativeLayout_aspectRatioWidth, 1);
            mForce = a.getInt(R.styleable.AspectRatioRelativeLayout_aspectRatioForce, 2);
        } finally {
            a.recycle();
        }
    }

    /**
     * =========================================================================
     * Overrides ===============================================================
     * =========================================================================
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // register new values
        switch (mForce) {
            // Force 1 derives the height from the parent's width. Width 720 with height 1 and
            // width 2 gives a height of 360.
            case 1:
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = (int) (width * mHeight / mWidth);

                break;

            // Force 2 derives the width from the parent's height. Height 100 with width 3 and
            // height 2 gives a width of 150.
            case 2:
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = (int) (height * mWidth / mHeight);
                break;

            // Any other force value keeps both parent sizes.
            default:
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }

        // register new dimension
        setMeasuredDimension(width, height);

        // RelativeLayout.onMeasure lays out its children and sets its own measured size, so the
        // EXACTLY specs fix that size to the computed values. getSize ignores the spec mode, so an
        // AT_MOST or UNSPECIFIED size is taken as given.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }

}
