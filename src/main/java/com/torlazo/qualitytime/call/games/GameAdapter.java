/*
 * Shows purchasable games as a paged grid of two rows by four columns, with each cell titled by
 * the item's title.
 */
package com.torlazo.qualitytime.call.games;

import android.content.Context;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.views.GridIabAdapter;
import com.torlazo.qualitytime.utils.views.IabAdapter;

public class GameAdapter extends GridIabAdapter {
    public GameAdapter(Context context) {
        super(context);
    }

    @Override
    public int getAdapterLayout() {
        return R.layout.item_game;
    }

    @Override
    public int getMaxItemsPerPage() {
        // Equals getRows() times getCols(), 2 × 4, so one page exactly fills the grid.
        return 8;
    }

    @Override
    public void extraViewSetup(final IabAdapter.ViewHolder holder, ParsePurchaseItem item) {
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getRows() {
        return 2;
    }

    @Override
    public int getCols() {
        return 4;
    }
}
