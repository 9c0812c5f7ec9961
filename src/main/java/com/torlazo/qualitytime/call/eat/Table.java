/*
 * Runs the shared meal table: init builds a fixed catalogue of tablecloths, plates, cups, pots and
 * foods from a static bitmap cache, and wraps it in an add panel next to a trash bin and a wash
 * bowl. onTouchEvent picks one held item when a finger goes down: the panel itself, an item taken
 * from the panel, or the topmost table item. It then forwards move and up events to that item, and
 * after release broadcasts the whole table through PubnubManager. setState applies incoming table
 * state by id, and render and capture draw the result. init must run before any touch, render or
 * setState call, because it creates the lists and the panel they use.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.torlazo.qualitytime.call.games.GamePanel;
import com.torlazo.qualitytime.utils.DummyCallbacks;
import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.margaritov.preference.colorpicker.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Table extends GamePanel {
	
	/**
	 * Decoded once in loadTableImages next to the cache and kept static so other classes can draw
	 * them without a Table reference.
	 */
	public static Bitmap mClose;
	public static Bitmap mBuyPin;
	
	/**
	 * Id of the active cloth, written by TableCloth.changeTableCloth and sent with every
	 * broadcast; setState matches an incoming "cloth" value against panel item ids.
	 */
	public String mCurTableCloth;
	/**
	 * Drawable resource of the active cloth, which capture decodes again at full size to paint
	 * behind the items.
	 */
	public int mClothResId;
	private AddPanel tAddPanel;
	private TrashBin tTrashBin;
	private WashBowl tWashBowl;
	/**
	 * Items on the table in draw order: the last one is drawn topmost, so touch hit-testing walks
	 * the list backwards.
	 */
	private List<TableDrawable> tTableItems;
	/**
	 * Catalogue in panel order; null entries keep their slots, and setState skips them with a null
	 * check.
	 */
	private List<TableDrawable> tPanelItems;
	/**
	 * Item receiving the current gesture; while held it is taken out of tTableItems and render
	 * draws it last.
	 */
	private TableDrawable curHeldItem;
	/**
	 * Set by init, so it refers to the most recently initialised Table; TableCloth reaches the
	 * view through it.
	 */
	private static Table singleton;
	/**
	 * Bitmaps keyed by drawable resource id, shared by every instance until release clears it.
	 */
	private static SparseArray<Bitmap> mImages;
	private Resources mRes;
	/**
	 * Purchase data and inventory may arrive before init; they are kept here so init can hand them
	 * to the new panel, while the setters forward them directly once the panel exists.
	 */
	private List<ParsePurchaseItem> mPurchaseItems;
	private Inventory mInventory;
	/**
	 * Clip bounds taken at the first render; capture sizes its bitmap from them, so capture needs
	 * at least one render to have run.
	 */
	private Rect canvasRect;

	/**
	 * Starts as DummyCallbacks so onTouchEvent can call back before setCallback is used.
	 */
	private Callbacks mCallbacks = DummyCallbacks.getInstance();
	
	public Table(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Table(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Table(Context context) {
		super(context);
	}
	
	/**
	 * Returns null until some Table has run init.
	 */
	public static Table getInstance() {
		return singleton;
	}

	@Override
	public void init() {	
		super.init();
		// Must be set before the default cloth is applied at the end of init, because
		// changeTableCloth goes through getInstance.
		singleton = this;
				
		mRes = this.getContext().getResources();
		
		// Runs after mRes is set and before the catalogue is built; every constructor below takes
		// its bitmaps from mImages, and SparseArray.get returns null for an id that was never
		// cached.
		loadTableImages();
		
		tTableItems = new ArrayList<TableDrawable>();
		tPanelItems = new ArrayList<TableDrawable>();
		tPanelItems.add(new TableCloth(mRes, R.drawable.eat_tablecloth_1, "Tablecloth 1", "tc", "1", mImages.get(R.drawable.eat_tablecloth_icon_1), mImages.get(R.drawable.eat_tablecloth_1)));
		tPanelItems.add(new TableCloth(mRes, R.drawable.eat_tablecloth_2, "Tablecloth 2", "tc", "2", mImages.get(R.drawable.eat_tablecloth_icon_2), mImages.get(R.drawable.eat_tablecloth_2)));
		tPanelItems.add(new TableCloth(mRes, R.drawable.eat_tablecloth_3, "Tablecloth 3", "tc", "3", mImages.get(R.drawable.eat_tablecloth_icon_3), mImages.get(R.drawable.eat_tablecloth_3)));
		tPanelItems.add(new TableCloth(mRes, R.drawable.eat_tablecloth_4, "Tablecloth 4", "tc", "4", mImages.get(R.drawable.eat_tablecloth_icon_4), mImages.get(R.drawable.eat_tablecloth_4)));
		tPanelItems.add(new TableCloth(mRes, R.drawable.eat_tablecloth_5, "Tablecloth 5", "tc", "5", mImages.get(R.drawable.eat_tablecloth_icon_5), mImages.get(R.drawable.eat_tablecloth_5)));
		tPanelItems.add(new Container(mRes, "Plate 1", "pl1", mImages.get(R.drawable.eat_plate_1), true));
		tPanelItems.add(new Container(mRes, "Plate 2", "pl2", mImages.get(R.drawable.eat_plate_2), true));
		tPanelItems.add(new Container(mRes, "Plate 3", "pl3", mImages.get(R.drawable.eat_plate_3), true));
		tPanelItems.add(new Container(mRes, "Plate 4", "pl4", mImages.get(R.drawable.eat_plate_4), true));
		tPanelItems.add(new Container(mRes, "Plate 5", "pl5", mImages.get(R.drawable.eat_plate_5), true));
		tPanelItems.add(new DrinkContainer(mRes, "Coffee cup", "ccup", mImages.get(R.drawable.eat_cup_coffee), 8, 4, true));
		tPanelItems.add(new DrinkContainer(mRes, "Tea cup", "tcup", mImages.get(R.drawable.eat_cup_tea), 8, 4, true));
		tPanelItems.add(new DrinkContainer(mRes, "Water cup", "wcup", mImages.get(R.drawable.eat_cup_water), 8, 4, true));
		tPanelItems.add(null);
		tPanelItems.add(null);
		tPanelItems.add(new DrinkSource(mRes, "Coffee pot", mImages.get(R.drawable.eat_coffee_pot), mImages.get(R.drawable.eat_coffee_pot_tilt), "cpot", 1, true));
		tPanelItems.add(new DrinkSource(mRes, "Tea pot", mImages.get(R.drawable.eat_tea_pot), mImages.get(R.drawable.eat_tea_pot_tilt), "tpot", 2, true));
		tPanelItems.add(new DrinkSource(mRes, "Water jar", mImages.get(R.drawable.eat_water_jar), mImages.get(R.drawable.eat_water_jar_tilt), "wpot", 0, true));
		tPanelItems.add(new DrinkSource(mRes, "Milk jar", mImages.get(R.drawable.eat_milk_jar), mImages.get(R.drawable.eat_milk_jar_tilt), "mpot", 4, true));
		tPanelItems.add(null);
        tPanelItems.add(new MultiFoodSource(mRes, "Pizza", "pz", mImages.get(R.drawable.eat_pizza), 9, true,
				new Food(mRes, "Pizza 7", "pz7", mImages.get(R.drawable.eat_pizza_slice_7), 4, false, false),
				new Food(mRes, "Pizza 6", "pz6", mImages.get(R.drawable.eat_pizza_slice_6), 4, false, false),
				new Food(mRes, "Pizza 5", "pz5", mImages.get(R.drawable.eat_pizza_slice_5), 4, false, false),
				new Food(mRes, "Pizza 4", "pz4", mImages.get(R.drawable.eat_pizza_slice_4), 4, false, false),
				new Food(mRes, "Pizza 3", "pz3", mImages.get(R.drawable.eat_pizza_slice_3), 4, false, false),
				new Food(mRes, "Pizza 2", "pz2", mImages.get(R.drawable.eat_pizza_slice_2), 4, false, false),
				new Food(mRes, "Pizza 1", "pz1", mImages.get(R.drawable.eat_pizza_slice_1), 4, false, false),
				new Food(mRes, "Pizza 0", "pz0", mImages.get(R.drawable.eat_pizza_slice_0), 4, false, false)));
		tPanelItems.add(new FoodSource(mRes, "Pasta", "pa", mImages.get(R.drawable.eat_pasta_pot), 5, true, 
				new Food(mRes, "Pasta", "pas", mImages.get(R.drawable.eat_pasta), 5, true, false)));
		tPanelItems.add(new FoodSource(mRes, "Salad", "sa", mImages.get(R.drawable.eat_salad_bowl), 5, true,
				new Food(mRes, "Salad", "sas", mImages.get(R.drawable.eat_salad), 5, true, false)));
		tPanelItems.add(new MultiFoodSource(mRes, "Fruit Platter", "fp", mImages.get(R.drawable.eat_fruit_platter), 6, true,
				new Food(mRes, "Fruit 0", "fp0", mImages.get(R.drawable.eat_fruit_red), 5, false, true),
				new Food(mRes, "Fruit 1", "fp1", mImages.get(R.drawable.eat_fruit_orange), 5, false, true),
				new Food(mRes, "Fruit 2", "fp2", mImages.get(R.drawable.eat_fruit_yellow), 4, false, true),
				new Food(mRes, "Fruit 3", "fp3", mImages.get(R.drawable.eat_fruit_red), 5, false, true),
				new Food(mRes, "Fruit 4", "fp4", mImages.get(R.drawable.eat_fruit_orange), 5, false, true)));
		tPanelItems.add(new FoodSource(mRes, "Cake", "ca", mImages.get(R.drawable.eat_cake), 9, true, 
				new Food(mRes, "Cake Slice", "cas", mImages.get(R.drawable.eat_cake_slice), 5, false, false)));
		tPanelItems.add(new FoodSource(mRes, "Donuts", "do", mImages.get(R.drawable.eat_donut_box), 4, true, 
				new Food(mRes, "Donut", "dos", mImages.get(R.drawable.eat_donut), 5, false, false)));
		tPanelItems.add(new FoodSource(mRes, "Cookies", "co", mImages.get(R.drawable.eat_cookie_jar), 6, true, 
				new Food(mRes, "Cookie", "cos", mImages.get(R.drawable.eat_cookie), 6, true, false)));
		tPanelItems.add(new StandAloneFood(mRes, "Ice Cream", "ic", mImages.get(R.drawable.eat_ice_cream), 7, false, true));
		
		// The birthday cake and turkey are added only when the app_name string contains "Ads Free"
		// or "adfree"; otherwise the catalogue ends with the ice cream.
		String appName = getContext().getString(R.string.app_name);
		if(appName.contains("Ads Free") || appName.contains("adfree")) {
			MultiFoodSource fBdayCake = new MultiFoodSource(mRes, "Birthday Cake", 
					"bca", mImages.get(R.drawable.eat_birthday_cake), 10, true,
					new Food(mRes, "Birthday Cake Slice 0", "bcas0", mImages.get(R.drawable.eat_birthday_cake_slice_0), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 1", "bcas1", mImages.get(R.drawable.eat_birthday_cake_slice_1), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 2", "bcas2", mImages.get(R.drawable.eat_birthday_cake_slice_2), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 3", "bcas3", mImages.get(R.drawable.eat_birthday_cake_slice_3), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 4", "bcas4", mImages.get(R.drawable.eat_birthday_cake_slice_4), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 5", "bcas5", mImages.get(R.drawable.eat_birthday_cake_slice_5), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 6", "bcas6", mImages.get(R.drawable.eat_birthday_cake_slice_6), 5, false, false),
					new Food(mRes, "Birthday Cake Slice 7", "bcas7", mImages.get(R.drawable.eat_birthday_cake_slice_7), 5, false, false), null);
			tPanelItems.add(fBdayCake);
			MultiFoodSource fTurkey = new MultiFoodSource(mRes, "Turkey", 
					"tu", mImages.get(R.drawable.eat_turkey), 28, true,
					new Food(mRes, "Turkey Part 26", "tp26", mImages.get(R.drawable.eat_turkey_part_26), 4, false, false),
					new Food(mRes, "Turkey Part 25", "tp25", mImages.get(R.drawable.eat_turkey_part_25), 4, false, false),
					new Food(mRes, "Turkey Part 24", "tp24", mImages.get(R.drawable.eat_turkey_part_24), 4, false, false),
					new Food(mRes, "Turkey Part 23", "tp23", mImages.get(R.drawable.eat_turkey_part_23), 4, false, false),
					new Food(mRes, "Turkey Part 22", "tp22", mImages.get(R.drawable.eat_turkey_part_22), 4, false, false),
					new Food(mRes, "Turkey Part 21", "tp21", mImages.get(R.drawable.eat_turkey_part_21), 4, false, false),
					new Food(mRes, "Turkey Part 20", "tp20", mImages.get(R.drawable.eat_turkey_part_20), 4, false, false),
					new Food(mRes, "Turkey Part 19", "tp19", mImages.get(R.drawable.eat_turkey_part_19), 4, false, false),
					new Food(mRes, "Turkey Part 18", "tp18", mImages.get(R.drawable.eat_turkey_part_18), 4, false, false),
					new Food(mRes, "Turkey Part 17", "tp17", mImages.get(R.drawable.eat_turkey_part_17), 4, false, false),
					new Food(mRes, "Turkey Part 16", "tp16", mImages.get(R.drawable.eat_turkey_part_16), 4, false, false),
					new Food(mRes, "Turkey Part 15", "tp15", mImages.get(R.drawable.eat_turkey_part_15), 4, false, false),
					new Food(mRes, "Turkey Part 14", "tp14", mImages.get(R.drawable.eat_turkey_part_14), 4, false, false),
					new Food(mRes, "Turkey Part 13", "tp13", mImages.get(R.drawable.eat_turkey_part_13), 4, false, false),
					new Food(mRes, "Turkey Part 12", "tp12", mImages.get(R.drawable.eat_turkey_part_12), 4, false, false),
					new Food(mRes, "Turkey Part 11", "tp11", mImages.get(R.drawable.eat_turkey_part_11), 4, false, false),
					new Food(mRes, "Turkey Part 10", "tp10", mImages.get(R.drawable.eat_turkey_part_10), 4, false, false),
					new Food(mRes, "Turkey Part 9", "tp9", mImages.get(R.drawable.eat_turkey_part_9), 4, false, false),
					new Food(mRes, "Turkey Part 8", "tp8", mImages.get(R.drawable.eat_turkey_part_8), 5, false, false),
					new Food(mRes, "Turkey Part 7", "tp7", mImages.get(R.drawable.eat_turkey_part_7), 5, false, false),
					new Food(mRes, "Turkey Part 6", "tp6", mImages.get(R.drawable.eat_turkey_part_6), 5, false, false),
					new Food(mRes, "Turkey Part 5", "tp5", mImages.get(R.drawable.eat_turkey_part_5), 5, false, false),
					new Food(mRes, "Turkey Part 4", "tp4", mImages.get(R.drawable.eat_turkey_part_4), 5, false, false),
					new Food(mRes, "Turkey Part 3", "tp3", mImages.get(R.drawable.eat_turkey_part_3), 5, false, false),
					new Food(mRes, "Turkey Part 2", "tp2", mImages.get(R.drawable.eat_turkey_part_2), 5, false, false),
					new Food(mRes, "Turkey Part 1", "tp1", mImages.get(R.drawable.eat_turkey_part_1), 6, false, true),
					new Food(mRes, "Turkey Part 0", "tp0", mImages.get(R.drawable.eat_turkey_part_0), 6, false, true));
					tPanelItems.add(fTurkey);
		}
		
		// The panel shares the image cache and the catalogue list itself; purchase data and
		// inventory received before init are handed over here.
		tAddPanel = new AddPanel(mRes, mImages);
		tAddPanel.setItems(tPanelItems);
        if(mPurchaseItems != null) {
        	tAddPanel.setPurchaseItems(mPurchaseItems);
        }
        if(mInventory != null) {
        	tAddPanel.setInventory(mInventory);
        }
		tTrashBin = new TrashBin(mRes, mImages.get(R.drawable.eat_trash_closed), mImages.get(R.drawable.eat_trash_open));
		tWashBowl = new WashBowl(mRes, mImages.get(R.drawable.eat_wash_bowl));
		
		//default tablecloth
		((TableCloth)tAddPanel.getItem(2)).changeTableCloth();
	}

	/**
	 * Decodes each id in resIds once per process, logging a running index with each id; later
	 * inits reuse the cache until release sets it to null. Any drawable that init looks up but
	 * resIds omits comes back null.
	 */
	private void loadTableImages() {
		if(mImages == null) {
			mImages = new SparseArray<Bitmap>();

			int i = 0;
			for(int resId : resIds) {
				Utilities.logD(i++ + " " + resId);
				mImages.put(resId, ImageUtils.decodeResource(mRes, resId));
			}
			
			mClose = BitmapFactory.decodeResource(mRes, R.drawable.eat_close);
			mBuyPin = BitmapFactory.decodeResource(mRes, R.drawable.eat_buy_pin);
		}
	}
	
	public AddPanel getPanel() {
		return tAddPanel;
	}

	public TrashBin getTrashBin() {
		return tTrashBin;
	}
	
	public WashBowl getWashBowl() {
		return tWashBowl;
	}

	public List<TableDrawable> getTableItems() {
		return tTableItems;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A hit code of 1 on the panel itself means the panel takes the whole gesture.
			if(tAddPanel.isHit(x, y, tAddPanel.isOpen()) == 1) {
				curHeldItem = tAddPanel;
			} else {
				// Returns an item for the touched panel entry, or null when no entry was hit.
				TableDrawable panelItemHit = tAddPanel.getItemHit(x, y, tTableItems);
						
				if(panelItemHit == null) { //didn't hit a panel item
					// Starts at the end so the item drawn on top wins. A code of 1 picks it up
					// through its own getItemHit; a code of 2 deletes it and broadcasts at once.
					ListIterator<TableDrawable> topIter = tTableItems.listIterator(tTableItems.size());
					while(topIter.hasPrevious()) {
						TableDrawable d = topIter.previous();
						int isHit = d.isHit(x, y, tAddPanel.isOpen());
						if(isHit == 1) {
							curHeldItem = d.getItemHit(x, y, tTableItems);
							break;
						} else if(isHit == 2) {
							// Removing while iterating is allowed here only because the loop
							// breaks straight after.
							tTableItems.remove(d);
							sendState();
							break;
						}
					}
					if(curHeldItem != null) {
						// If getItemHit returned an object that is not in the list, remove leaves
						// the list unchanged.
						tTableItems.remove(curHeldItem); //held item is drawn separately on top of table items
					}
				} else {
					curHeldItem = panelItemHit;
					
					//purchase
					if(curHeldItem.isPurchasable() && !tAddPanel.isBought(curHeldItem)) {
						mCallbacks.onPurchase(curHeldItem.getIabId());
						return super.onTouchEvent(event);
					}
				}
			}
			if(curHeldItem != null) {
				// The item's touchDown result decides whether the down event is consumed.
				return curHeldItem.touchDown(x, y);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(curHeldItem != null) {
				return curHeldItem.move(x, y, tTableItems);
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(curHeldItem != null) {
				// Whatever touchUp returns, ret is set to true below, so an up event is always
				// consumed while an item is held. After each release the state is broadcast and
				// the panel's open state is reported.
				ret = curHeldItem.touchUp(x, y, tTableItems);
				curHeldItem = null;
				sendState();
				if(tAddPanel != null) {
					mCallbacks.onPanelUpdate(tAddPanel.isOpenOrOpenning());
				}
				ret = true;
			}
			break;
		}
		
		// Events no held item consumed fall through to GamePanel.
		if (!ret) {
			return super.onTouchEvent(event);
		}
		
		return true;
	}
	
	@Override
    public void update() {
    	
    }
	
	@Override
	public void render(Canvas canvas) {
		// A null canvas ends the frame with nothing drawn.
		if(canvas == null) return;
		if(canvasRect == null) {
			canvasRect = canvas.getClipBounds();
		}
		
		// Wipes the previous frame's pixels so moved items leave no trails.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint();
		
		boolean panelOpen = tAddPanel.isOpen();

		try {
			for(TableDrawable table_item : tTableItems) {
				// Only drink sources get true as the third argument, and only while the panel is
				// open; every other item gets false.
				table_item.draw(canvas, paint, table_item instanceof DrinkSource && panelOpen);
			}
		} catch(ConcurrentModificationException e) {
			e.printStackTrace();
		}

		// The fixtures, the panel and its items are drawn after the table items, and the held item
		// last, so a held item always sits on top.
		tWashBowl.draw(canvas, paint, false);
		tTrashBin.draw(canvas, paint, false);

		tAddPanel.draw(canvas, paint, false);
		tAddPanel.drawItems(tPanelItems, canvas, paint);
		
		// A held AddPanel is skipped because the panel was already drawn above.
		if(curHeldItem != null && !(curHeldItem instanceof AddPanel)) {
			curHeldItem.draw(canvas, paint, false);
		}
	}
	
	/**
	 * Drops the background, the panel, both item lists and the static cache; the next init decodes
	 * every image again, and render or touch handling before that would meet null lists.
	 */
	public void release() {
		this.setBackground(null);
		tAddPanel.release();
		tPanelItems = null;
		
		try {
			for(TableDrawable td : tTableItems) {
				td.release();
			}
		} catch(ConcurrentModificationException e) {
			e.printStackTrace();
		}
		tTableItems = null;
		mImages = null;
		
		System.gc();
	}
	
	private void sendState() {
		// Sends the current cloth id and the full item list.
		PubnubManager.getInstance().sendTableState(mCurTableCloth, tTableItems);
	}
	
	/**
	 * Expects a "cloth" id and an "items" string that holds a JSON object keyed by item id. Local
	 * items missing from it are removed, matching ones get their own entry, and unseen keys become
	 * new items. Example: local items a and b with incoming b and c remove a, update b and create
	 * c.
	 */
	public void setState(JSONObject message) {
		try {
			String sCloth = message.getString("cloth");
			// The first non-null panel item whose id equals the cloth value is cast to TableCloth
			// and applied.
			for(TableDrawable d : tPanelItems) {
				if(d != null && d.mId != null && d.mId.equals(sCloth)){
					((TableCloth)d).changeTableCloth();
					break;
				}
			}
			
			Set<String> keys = new HashSet<String>();
			List<TableDrawable> toRemove = new ArrayList<TableDrawable>();
			
			// Items arrive as a JSON string and are parsed here, not read as a nested object.
			JSONObject itemObj = new JSONObject(message.getString("items"));
			for(TableDrawable td : tTableItems) {
				if(!itemObj.has(td.getId())) {
					toRemove.add(td);
				} else {
					keys.add(td.getId());
					JSONObject tdo = itemObj.getJSONObject(td.getId());
					td.setState(tdo);
				}
			}

			// Removal happens after the loop so the list is not changed while it is being
			// iterated.
			tTableItems.removeAll(toRemove);
			
			@SuppressWarnings("unchecked")
			Iterator<String> itRaw = itemObj.keys();
			while(itRaw.hasNext()) {
				String key = itRaw.next();
				if(!keys.contains(key)) {
					Object o = itemObj.get(key);
					// Keys whose value is not a JSON object are skipped.
					if(o instanceof JSONObject) {
						JSONObject tdObj = itemObj.getJSONObject(key);
						// The panel builds the item from its state; the key then becomes its id,
						// so the next message matches it.
						TableDrawable td = tAddPanel.createItemFromState(tdObj, tTableItems);
						td.setId(key);
						// Skips the add when the list already holds the returned item.
						if(!tTableItems.contains(td)) tTableItems.add(td);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the list for a later init and also passes it to an existing panel.
	 */
	public void setPurchaseFoods(List<ParsePurchaseItem> foods) {
		mPurchaseItems = foods;
		if(tAddPanel != null) {
			tAddPanel.setPurchaseItems(mPurchaseItems);
		}
	}
	
	public List<String> getSkuList(){
		// Builds the list from whatever setPurchaseFoods last stored.
		return ParsePurchaseItem.createSkuList(mPurchaseItems);
	}
	
	/**
	 * onPanelUpdate fires after each release of a held item with the panel's open or opening flag;
	 * onPurchase fires with the item's billing id when an unbought purchasable panel item is
	 * touched.
	 */
	public static interface Callbacks {
        public void onPanelUpdate(boolean isOpenOrOpenning);
        public void onPurchase(String skuId);
    }

	/**
	 * Stored for a later init and passed on at once if the panel already exists.
	 */
	public void setInventory(Inventory inventory) {
		mInventory = inventory;
		if(tAddPanel != null) {
			tAddPanel.setInventory(mInventory);
		}
	}

	public void setCurClothResId(int resId) {
		mClothResId = resId;
	}
	
	/**
	 * Every drawable init reads from mImages must appear here; the order only changes the index
	 * printed in the decode log.
	 */
	private static final int[] resIds = {
		R.drawable.add_button_bg, R.drawable.add_panel_flap_closed, R.drawable.add_panel_flap_left,
		R.drawable.add_panel_flap_open, R.drawable.add_panel_flap_right, R.drawable.eat_trash_closed,
		R.drawable.eat_trash_open, R.drawable.eat_wash_bowl, R.drawable.eat_tablecloth_1,
		R.drawable.eat_tablecloth_2, R.drawable.eat_tablecloth_3, R.drawable.eat_tablecloth_4,
		R.drawable.eat_tablecloth_5, R.drawable.eat_tablecloth_icon_1,
		R.drawable.eat_tablecloth_icon_2, R.drawable.eat_tablecloth_icon_3,
		R.drawable.eat_tablecloth_icon_4, R.drawable.eat_tablecloth_icon_5, R.drawable.eat_plate_1,
		R.drawable.eat_plate_2, R.drawable.eat_plate_3, R.drawable.eat_plate_4, R.drawable.eat_plate_5,
		R.drawable.eat_cup_coffee, R.drawable.eat_cup_tea, R.drawable.eat_cup_water,
		R.drawable.eat_coffee_pot, R.drawable.eat_coffee_pot_tilt, R.drawable.eat_tea_pot,
		R.drawable.eat_tea_pot_tilt, R.drawable.eat_water_jar, R.drawable.eat_water_jar_tilt,
		R.drawable.eat_milk_jar, R.drawable.eat_milk_jar_tilt, R.drawable.eat_birthday_cake,
		R.drawable.eat_birthday_cake_slice_0, R.drawable.eat_birthday_cake_slice_1,
		R.drawable.eat_birthday_cake_slice_2, R.drawable.eat_birthday_cake_slice_3,
		R.drawable.eat_birthday_cake_slice_4, R.drawable.eat_birthday_cake_slice_5,
		R.drawable.eat_birthday_cake_slice_6, R.drawable.eat_birthday_cake_slice_7,
		R.drawable.eat_cake, R.drawable.eat_cake_slice, R.drawable.eat_donut, R.drawable.eat_donut_box,
		R.drawable.eat_cookie, R.drawable.eat_cookie_jar, R.drawable.eat_ice_cream,
		R.drawable.eat_pizza, R.drawable.eat_pizza_slice_0, R.drawable.eat_pizza_slice_1,
		R.drawable.eat_pizza_slice_2, R.drawable.eat_pizza_slice_3, R.drawable.eat_pizza_slice_4,
		R.drawable.eat_pizza_slice_5, R.drawable.eat_pizza_slice_6, R.drawable.eat_pizza_slice_7,
		R.drawable.eat_pasta_pot, R.drawable.eat_pasta, R.drawable.eat_salad_bowl,
		R.drawable.eat_salad, R.drawable.eat_turkey, R.drawable.eat_turkey_part_0,
		R.drawable.eat_turkey_part_1, R.drawable.eat_turkey_part_2, R.drawable.eat_turkey_part_3,
		R.drawable.eat_turkey_part_4, R.drawable.eat_turkey_part_5, R.drawable.eat_turkey_part_6,
		R.drawable.eat_turkey_part_7, R.drawable.eat_turkey_part_8, R.drawable.eat_turkey_part_9,
		R.drawable.eat_turkey_part_10, R.drawable.eat_turkey_part_11, R.drawable.eat_turkey_part_12,
		R.drawable.eat_turkey_part_13, R.drawable.eat_turkey_part_14, R.drawable.eat_turkey_part_15,
		R.drawable.eat_turkey_part_16, R.drawable.eat_turkey_part_17, R.drawable.eat_turkey_part_18,
		R.drawable.eat_turkey_part_19, R.drawable.eat_turkey_part_20, R.drawable.eat_turkey_part_21,
		R.drawable.eat_turkey_part_22, R.drawable.eat_turkey_part_23, R.drawable.eat_turkey_part_24,
		R.drawable.eat_turkey_part_25, R.drawable.eat_turkey_part_26, R.drawable.eat_fruit_platter,
		R.drawable.eat_fruit_orange, R.drawable.eat_fruit_red, R.drawable.eat_fruit_yellow,
		R.drawable.eat_table_extra_4, R.drawable.eat_table_extra_1, R.drawable.eat_table_extra_2,
		R.drawable.eat_table_extra_3
	};

	@Override
	public Bitmap capture() {
		// Output size comes from the clip bounds cached by the first render.
		Bitmap b = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
	
		Canvas canvas = new Canvas(b);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		// Decoded fresh at full size from the current cloth resource, not taken from the shared
		// cache.
		Bitmap bg = BitmapFactory.decodeResource(getResources(), mClothResId, opt);
		
		render(canvas);
		// render clears to transparent, so the cloth goes in after it, behind the items.
		Paint behind = new Paint();
		behind.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		// DST_OVER paints the cloth only under existing pixels, stretched to the full canvas rect.
		canvas.drawBitmap(bg, null, canvasRect, behind);

		return b;
	}

	/**
	 * Replaces the placeholder callbacks used until this is called.
	 */
	public void setCallback(Callbacks callbacks) {
		mCallbacks = callbacks;
	}
}
