/*
 * Sets up the shared purchase grid adapter to show books from list_item_bookshelf in a grid of
 * four rows by three columns.
 */
package com.torlazo.qualitytime.call.story;

import android.content.Context;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.views.GridIabAdapter;

public class BookAdapter extends GridIabAdapter {

	public BookAdapter(Context context) {
		super(context);
	}

	@Override
	public int getRows() {
		return 4;
	}

	@Override
	public int getCols() {
		return 3;
	}

	@Override
	public int getAdapterLayout() {
		return R.layout.list_item_bookshelf;
	}
}
