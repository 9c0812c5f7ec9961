package com.torlazo.qualitytime.utils.curl;

import android.graphics.Bitmap;

/**
 * One sheet of a book as CurlView shows it: a front image and a back image. The page provider
 * fills it in updatePage. Like a real sheet seen from behind, the back image is expected mirrored
 * horizontally; CurlView turns it the right way round when it shows it as a left page.
 */
public class CurlPage {

    /** Side flags for setTexture; they may be or-ed to set both sides to the same image. */
    static final int SIDE_FRONT = 1;
    static final int SIDE_BACK = 2;

    private Bitmap mFront;
    private Bitmap mBack;

    /**
     * Sets the image of one side (1 = front, 2 = back, 3 = both). A null texture clears it.
     */
    public void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            mFront = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            mBack = texture;
        }
    }

    Bitmap getTexture(int side) {
        return side == SIDE_BACK ? mBack : mFront;
    }
}
