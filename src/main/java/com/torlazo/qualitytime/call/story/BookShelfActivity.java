/*
 * Shows a grid of purchasable books during a call and tells the other call party about shelf
 * actions. Loading waits for billing setup. onIabSetupSuccess queries the "BOOK" purchase items,
 * fills the adapter, then asks for inventory for their SKUs. Inventory success marks owned items
 * and hides the loading overlay. Tapping an owned book signals CALL_OPEN_BOOK and opens
 * StoryModeActivity locally through onOpenBook. Tapping any other book starts a purchase, and
 * purchase success queries inventory again so the grid shows the new ownership.
 */
package com.torlazo.qualitytime.call.story;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.GridIabAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

public class BookShelfActivity extends CallActivity {
	
	private Button vBackButton;
	private View vWall, vRight;
	private ImageView vShelf;
	private View vOverlay;
	private BookAdapter mAdapter;
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_bookshelf;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		vWall = findViewById(R.id.vWall);
		vBackButton = (Button)findViewById(R.id.buttonBack);
		vShelf = (ImageView)findViewById(R.id.vShelf);
		vOverlay = findViewById(R.id.vOverlay);
		vRight = findViewById(R.id.vRightBound);
		
		Drawable wall = ImageUtils.createDrawableRawResource(this, R.drawable.bookshelf_wall);
		Drawable shelf = ImageUtils.createDrawableRawResource(this, R.drawable.bookshelf_shelf);
		vShelf.setBackground(shelf);
		vWall.setBackground(wall);
		
		// setupListeners registers the item click listener on this adapter, so it must exist
		// before that call.
		mAdapter = new BookAdapter(this);
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		vBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close signal goes out before finish so the other side hears about it even
				// though this screen is going away.
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualityime.CALL_CLOSE_BOOKSHELF", null);
				BookShelfActivity.this.finish();
			}
		});
		
		vRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualityime.CALL_CLOSE_BOOKSHELF", null);
				BookShelfActivity.this.finish();
				// The transition is set right after finish so it applies to this exit, matching a
				// swipe out through the right edge.
				BookShelfActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		mAdapter.setOnItemClickListener(new GridIabAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				if (mAdapter.isBought(position)) {
					ParsePurchaseItem book = (ParsePurchaseItem) mAdapter.getItem(position);
					String bookId = book.getObjectId();
					// Extras are read as key then value, so slot 0 holds the key and slot 1 the
					// book id.
					String[] extras = new String[4];
					extras[0] = "INTENT_KEY_BOOK_ID";
					extras[1] = bookId;
					PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_BOOK", null, extras);
					// The local side opens the same book id the signal just sent, so both parties
					// land in the same book.
					onOpenBook(bookId);
				} else {
					ParsePurchaseItem book = (ParsePurchaseItem) mAdapter.getItem(position);
					
					// Only the purchase path guards against a null item; the owned path relies on
					// isBought having found one.
					if (book != null) {
						purchase(book);
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		vWall.setBackground(null);
		vShelf.setBackground(null);
		// The backgrounds are cleared and the adapter released so the large shelf drawables and
		// adapter resources do not outlive the activity.
		mAdapter.release();
	}

	@Override
	public void onCloseBookShelf() {
		finish();
	}

	@Override
	public void onOpenBook(String bookId) {
		Intent intent = new Intent(this, StoryModeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("INTENT_KEY_BOOK_ID", bookId);
		startActivity(intent);
	}
	
	@Override
	public boolean hasIab() {
		return true;
	}

	@Override
	public void onIabSetupSuccess() {
		// The query runs only after billing setup succeeds, because its result feeds
		// queryInventory, which needs billing ready.
		ParseQuery<ParsePurchaseItem> query = ParseManager.createPurchaseItemQuery("BOOK");
		query.findInBackground(new FindCallback<ParsePurchaseItem>() {

			@Override
			public void done(List<ParsePurchaseItem> books, ParseException error) {
				// An error only raises an alert. The adapter is still given whatever list the
				// callback returned, and the inventory query still runs.
				if (error != null) {
					Utilities.alert(BookShelfActivity.this, "Failed to load the books: " + error.getMessage());
				}
				mAdapter.setItems(books);
				mAdapter.notifyDataSetChanged();
				
				// The SKUs come from the books just loaded, so inventory matches exactly what the
				// grid shows.
				queryInventory(ParsePurchaseItem.createSkuList(books));
			}
		});
	}

	@Override
	public void onIabQueryInventorySuccess(Inventory inventory) {
		mAdapter.setInventory(inventory);
		mAdapter.notifyDataSetChanged();
		
		// The overlay stays up until ownership is known, so the user cannot tap a book before its
		// owned state is set.
		vOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onIabPurchaseSuccess(Purchase purchase) {
		// The adapter's full SKU list is queried again so the bought book switches to owned.
		queryInventory(mAdapter.getSkuList());
	}
}
