/*
 * Shows a tablecloth choice as a small icon on the panel; tapping it makes its full cloth bitmap
 * the Table's background. A touch on the panel entry yields a copy at the same location. Releasing
 * that copy inside its own rect calls changeTableCloth, which writes the id, the resource id and
 * the background into the Table singleton.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

public class TableCloth extends TableDrawable {
	
	private Bitmap mIcon;
	private int mResId;
	
	public TableCloth(Resources r, int bitmapId, String name, String type, String id, Bitmap icon, Bitmap cloth) {
		mRes = r;
		mResId = bitmapId;
		mName = name;
		mType = type;
		mId = id;
		mIcon = icon;
		mBitmap = cloth;
		// Size is taken from the icon, not the cloth, because only the icon is ever drawn by this
		// item.
		mBitmapHeight = mIcon.getHeight();
		mBitmapWidth = mIcon.getWidth();
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, boolean panelOpen) {
		if(mCurLoc != null) {
			Utilities.setRectFitCentered(mCurLoc, mBitmapHeight, mBitmapWidth);
			canvas.drawBitmap(mIcon, null, mCurLoc, paint);
		}
	}

	@Override
	public int isHit(float x, float y, boolean panelOpen) {
		return mCurLoc != null && mCurLoc.contains(x, y) ? 1 : 0;
	}

	@Override
	public boolean touchDown(float x, float y) {
		return true;
	}

	@Override
	public boolean touchUp(float x, float y, List<TableDrawable> tableItems) {
		if(mCurLoc.contains(x, y)) {
			changeTableCloth();
		}
		return true;
	}
	
	@Override
	public boolean move(float x, float y, List<TableDrawable> tableItems) {
		// Places the rect's top-left one bitmap width left and one height above the finger.
		float bx = x - mBitmapWidth;
		float by = y - mBitmapHeight;
		
		mCurLoc.offsetTo(bx, by);

		return true;
	}

	@Override
	public TableDrawable getItemHit(float x, float y, List<TableDrawable> tableItems) {
		// Hands out a fresh copy so the panel's own entry keeps its place while the copy is
		// dragged.
		TableDrawable td = copy();
		td.setLocation(getLocation());
		return td;
	}

	@Override
	public Bitmap getBitmap() {
		// Returns null; the cloth bitmap reaches the Table only through changeTableCloth.
		return null;
	}
	
	private TableDrawable copy() {
		return new TableCloth(mRes, mResId, mName, mType, mId, mIcon, mBitmap);
	}
	
	/**
	 * Needs a Table to have run init first, since getInstance returns null before that.
	 */
	public void changeTableCloth() {
		Table.getInstance().mCurTableCloth = mId;
		Table.getInstance().setCurClothResId(mResId);
		Table.getInstance().setBackground(new BitmapDrawable(mRes, mBitmap));
	}

	@Override
	public void release() {
		mBitmap = null;
		mIcon = null;
	}
}
