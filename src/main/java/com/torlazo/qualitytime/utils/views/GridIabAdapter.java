/*
 * Binds purchase items to a fixed grid of views already present in the activity's layout, rather
 * than producing list rows. The constructor walks each column of w_iab_grid and w_iab_grid_pins
 * and stores icon, title and pin views in row-major arrays, at index mCols * row + col. setItems
 * fills icons and titles, setInventory puts a pin image on items not bought, and release clears
 * images and drops the icon and pin arrays. A click on an icon reports its grid index to the
 * listener, and subclasses supply getRows and getCols.
 */
package com.torlazo.qualitytime.utils.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.qualitytimelab.dinnertime.simplified.R;

import java.util.List;

public abstract class GridIabAdapter extends IabAdapter {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * These field initializers call getRows and getCols during construction, before a subclass's
     * own fields are set. A subclass therefore needs to return values that don't depend on its
     * fields.
     */
    private int mRows = getRows();
    private int mCols = getCols();

    private ImageView[] vItems;
    private TextView[] vTexts;
    private ImageView[] vPins;

    private OnItemClickListener mListener;


    public GridIabAdapter(Context context) {
        super(context);

        vItems = new ImageView[mRows * mCols];
        vTexts = new TextView[mRows * mCols];
        vPins = new ImageView[mRows * mCols];

        // The context must be an Activity whose content already holds both grid layouts. Otherwise
        // the cast fails or the child lookups below fail.
        ViewGroup grid = (ViewGroup) ((Activity) context).findViewById(R.id.w_iab_grid);
        ViewGroup gridPin = (ViewGroup) ((Activity) context).findViewById(R.id.w_iab_grid_pins);

        for (int i = 0; i < mCols; i++) {
            ViewGroup column = (ViewGroup) grid.getChildAt(i);
            ViewGroup columnPin = (ViewGroup) gridPin.getChildAt(i);
            for (int j = 0; j < mRows; j++) {
                // 1st is icon
                // 2nd is title
                vItems[mCols * j + i] = (ImageView) column.getChildAt(j * 3 + 1);
                // Each row takes three children in a column, with the icon at 3j+1 and the title
                // at 3j+2, so row 1 uses children 4 and 5. With 3 columns, row 1 of column 2 is
                // stored at index 3 * 1 + 2 = 5.
                vTexts[mCols * j + i] = (TextView) column.getChildAt(j * 3 + 2);
                // Pin columns hold two children per row, with the pin at 2j+1.
                vPins[mCols * j + i] = (ImageView) columnPin.getChildAt(j * 2 + 1);
            }
        }

        for (int i = 0; i < vItems.length; i++) {
            // Copied into a final local so each listener reports its own slot.
            final int index = i;
            vItems[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(index);
                    }
                }
            });
        }
    }

    @Override
    public int getMaxItemsPerPage() {
        return getRows() * getCols();
    }

    @Override
    public void setItems(List<ParsePurchaseItem> items) {
        super.setItems(items);

        if (items != null && vItems != null) {
            // Item i goes to grid slot i, so the list can hold at most rows * cols items. A longer
            // list would index past the arrays.
            for (int i = 0; i < items.size(); i++) {
                mImageLoader.displayImage((items.get(i)).getIconUrl(), vItems[i]);
                vTexts[i].setText((items.get(i)).getTitle());
            }
        }
    }

    @Override
    public void setInventory(Inventory inventory) {
        super.setInventory(inventory);

        if (mItems != null && vPins != null) {
            for (int i = 0; i < mItems.size(); i++) {
                // Pins are only ever set here, never cleared. isBought counts free items and items
                // with a verified purchase as owned.
                if (!isBought(i) && vPins[i] != null) {
                    Drawable pin = ImageUtils.createDrawableRawResource(mContext, R.drawable.ic_pin);
                    vPins[i].setImageDrawable(pin);
                }
            }
        }
    }

    public void release() {
        for (int i = 0; i < vItems.length; i++) {
            if (vItems[i] != null)
                vItems[i].setImageDrawable(null);
            if (vPins[i] != null)
                vPins[i].setImageDrawable(null);
        }
        // After release, setItems and setInventory skip their drawing because they check for null
        // arrays. vTexts is kept.
        vItems = null;
        vPins = null;
    }

    public abstract int getRows();

    public abstract int getCols();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaces IabAdapter's inflating getView with null, because items are shown through the
        // fixed grid views instead.
        return null;
    }


}
