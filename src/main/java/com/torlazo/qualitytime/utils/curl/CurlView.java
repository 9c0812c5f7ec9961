package com.torlazo.qualitytime.utils.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pages of a PageProvider and turns them on a horizontal swipe: to the left for the next
 * page, to the right for the previous one. A plain view, without the OpenGL curl animation.
 * <p/>
 * The view is an open book: the right half shows the front of the current index and the left
 * half the back of the page before it, so the index runs from 0 (cover alone on the right) to the
 * page count (last back alone on the left).
 */
public class CurlView extends View {

    public interface PageProvider {
        public int getPageCount();

        /**
         * Fills page with the images of page index, each side sized width x height.
         */
        public void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface PageChangeListener {
        /**
         * Called after a swipe turned to page index.
         */
        public void onPageChange(int index);
    }

    private PageProvider mPageProvider;
    private PageChangeListener mPageChangeListener;
    private CurlRenderer mRenderer = new CurlRenderer();

    private int mCurrentIndex = 0;

    /** Pages already filled by the provider, by index, all of size mPageWidth x mPageHeight. */
    private SparseArray<CurlPage> mPages = new SparseArray<CurlPage>();
    private int mPageWidth;
    private int mPageHeight;

    private RectF mRect = new RectF();

    private GestureDetector mGestureDetector;
    private float mDownX;
    private float mDownY;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                turnPage(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    /**
     * 2 shows two pages side by side, the one mode this view has.
     */
    public void setViewMode(int viewMode) {
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        mPages.clear();
        mCurrentIndex = bound(mCurrentIndex);
        invalidate();
    }

    public void setPageChangeListener(PageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public CurlRenderer getRenderer() {
        return mRenderer;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Shows page index, kept within the pages there are. The PageChangeListener hears of it only
     * when notifyListener is true.
     */
    public void setCurrentIndex(int index, boolean notifyListener) {
        mCurrentIndex = bound(index);
        invalidate();
        if (notifyListener && mPageChangeListener != null) {
            mPageChangeListener.onPageChange(mCurrentIndex);
        }
    }

    /**
     * Hands what the view shows now to the renderer's CaptureListener as a bitmap.
     */
    public void capture() {
        mRenderer.capture(this);
    }

    private int getMaxIndex() {
        return mPageProvider != null ? mPageProvider.getPageCount() : 0;
    }

    private int bound(int index) {
        if (mPageProvider == null) {
            return Math.max(0, index);
        }
        return Math.max(0, Math.min(getMaxIndex(), index));
    }

    private void turnPage(int step) {
        if (mPageProvider == null) {
            return;
        }
        int index = mCurrentIndex + step;
        if (index >= 0 && index <= getMaxIndex()) {
            setCurrentIndex(index, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // A slow drag over a quarter of the width turns the page too.
                if (!flung) {
                    float dx = event.getX() - mDownX;
                    float dy = event.getY() - mDownY;
                    if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(dy)) {
                        turnPage(dx < 0 ? 1 : -1);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageProvider == null) {
            return;
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        int pageWidth = width / 2;
        if (pageWidth <= 0 || height <= 0) {
            return;
        }
        if (pageWidth != mPageWidth || height != mPageHeight) {
            mPages.clear();
            mPageWidth = pageWidth;
            mPageHeight = height;
        }

        mRect.set(left, top, left + pageWidth, top + height);
        mRenderer.drawPage(canvas, getPage(mCurrentIndex - 1), CurlPage.SIDE_BACK, mRect);
        mRect.offset(pageWidth, 0);
        mRenderer.drawPage(canvas, getPage(mCurrentIndex), CurlPage.SIDE_FRONT, mRect);
    }

    /**
     * Returns page index filled by the provider, or null outside the book. Only the pages on show
     * are kept.
     */
    private CurlPage getPage(int index) {
        if (index < 0 || index >= mPageProvider.getPageCount()) {
            return null;
        }
        CurlPage page = mPages.get(index);
        if (page == null) {
            for (int i = mPages.size() - 1; i >= 0; i--) {
                int key = mPages.keyAt(i);
                if (key != mCurrentIndex && key != mCurrentIndex - 1) {
                    mPages.removeAt(i);
                }
            }
            page = new CurlPage();
            mPageProvider.updatePage(page, mPageWidth, mPageHeight, index);
            mPages.put(index, page);
        }
        return page;
    }
}
