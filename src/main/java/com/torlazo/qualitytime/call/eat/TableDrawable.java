/*
 * Base for items drawn on a table canvas, each with a bitmap, a location rectangle, and a type and
 * id that decide equality. Subclasses supply drawing, hit testing and touch handling. This class
 * adds a close marker and a buy pin drawn from shared Table bitmaps, saves and restores position
 * as JSON, and tests overlap with other items through Utilities.isColliding.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TableDrawable{
	
	protected String mId, mType;
	
	/**
	 * drawX, isHitX, getState and setState all read this rectangle, so it must be set before any
	 * of them is called.
	 */
	protected RectF mCurLoc;
	
	protected Bitmap mBitmap;
	
	protected String mName;

	//iab id
	protected String mIabId;
	
	protected Resources 	mRes;

	/**
	 * Own size in collision tests; the other item's size is read from its bitmap instead.
	 */
	protected int mBitmapHeight, mBitmapWidth;
	
	
  
	public String getName()
	{
		return mName;
	}
	
	
	
	public void setLocation(RectF mCurLoc) {
		this.mCurLoc = mCurLoc;
	}

	public RectF getLocation() {
		return mCurLoc;
	}
	
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	public int getNPartsY()
	{
		return 0;
	}
	
	private int getNPartsX()
	{
		return 0;
	}
	
	public int getPixelAt(float x, float y){
		return 0;
	}
	
	
	abstract public int isHit(float x,float y, boolean renderX);
	
	abstract public void draw(Canvas c, Paint p, boolean renderX);
	
	abstract public void release();
	
	abstract public boolean touchDown(float x, float y);
	abstract public boolean touchUp(float x, float y, List<TableDrawable> tableItems);
	abstract public boolean move(float x, float y, List<TableDrawable> tableItems);
	abstract public TableDrawable getItemHit(float x,float y, List<TableDrawable> tableItems);

	/**
	 * The marker is centred on the point Utilities.getLocationX gives for this bitmap, taken
	 * relative to the item's top-left corner.
	 */
	public void drawX(Canvas c, Paint p){
		Point tmpPoint = Utilities.getLocationX(this.getBitmap());

		RectF loc  = this.getLocation();
		
		float l = loc.left + tmpPoint.x - ( Table.mClose.getWidth() * 0.5F);
		float t= loc.top + tmpPoint.y - ( Table.mClose.getHeight() * 0.5F);
		
		c.drawBitmap(Table.mClose, l, t, p);
	}
	
	public boolean isHitX(float x, float y) {

		Point pnt = Utilities.getLocationX(this.getBitmap());

		RectF loc  = this.getLocation();

		float w = Table.mClose.getWidth() * 0.5F;
		float h = Table.mClose.getHeight() * 0.5F;

		float pntx = loc.left + pnt.x;
		float pnty = loc.top + pnt.y;

		// The box has the same centre as drawX uses: with a 40-pixel-wide marker, left 100 and
		// point x 30, it spans x 110 to 150.
		RectF xrect = new RectF(pntx - w, pnty - h, pntx + w, pnty + h );

		return xrect.contains(x, y);
	}
	
	public void drawBuyPin(Canvas c, Paint p, RectF parentLoc){
		
		// The offset scales with canvas width and is truncated, so a 1000-pixel canvas gives 17.
		// The pin is centred on the parent's top-right corner, then moved left and down by this
		// offset.
		int off = (int) (0.01756756756756757 * c.getWidth());
		float l = parentLoc.right  - 	( Table.mBuyPin.getWidth() * 0.5F      	   	) - off ;
		float t = parentLoc.top  - 	( Table.mBuyPin.getHeight() * 0.5F         	) + off ;
		
		c.drawBitmap(Table.mBuyPin, l,t, p);
		
	}
	
	@Override
	public boolean equals(Object obj) {
		
		boolean eq = false;
		// Only objects of the same runtime class can match, and this item's mType and mId must be
		// non-null or the comparison throws NullPointerException.
		if (obj instanceof TableDrawable && getClass().equals(obj.getClass())){
			
			TableDrawable other = (TableDrawable) obj;
			eq =  this.mType.equals(other.mType);
			eq = (eq && this.mId.equals(other.mId));
		}
		
		return eq;
	}
	
	public JSONObject getState() throws JSONException {
		
		JSONObject j = new JSONObject();
		
		j.put("t", this.mType);
		// The casts truncate, so a left of 12.7 is saved as 12.
		j.put("x", (int)getLocation().left);
		j.put("y", (int)getLocation().top);
		
		return j;
	}
	
	public void setState(JSONObject j) throws JSONException{
		
		int x = j.getInt("x");
		int y = j.getInt("y");
		// offsetTo keeps the width and height, so only the corner is restored; the saved type is
		// not read here.
		mCurLoc.offsetTo(x, y);
	}

	protected void setId(String id){
		this.mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getType() {
		return mType;
	}
	
	public boolean isPurchasable() {
		return mIabId != null;
	}
	
	public String getIabId() {
		return mIabId;
	}
	
	/*
	 * here starts our bounding box collision logic
	 */
	
	protected boolean onTopOfAny(List<TableDrawable> tableItems){
		// Stops at the first overlap; an empty list gives false.
		for (TableDrawable item : tableItems){
			if (onTopOf(item)){
				return true;
			}
		}
		
		return false;
	}
	
	protected boolean onTopOf(TableDrawable item, int bPartX, int bPartY){
		Bitmap bm = item.getBitmap();
		// getNPartsX always gives 0 here, and getNPartsY gives 0 unless overridden. The item's
		// bitmap must be non-null because its size is read directly.
		return Utilities.isColliding(
								getLocation(), getBitmap(), getNPartsX(), getNPartsY(), mBitmapHeight, mBitmapWidth,
								 item.getLocation(), bm, bPartX, bPartY, bm.getHeight(), bm.getWidth());
	}
	
	protected boolean onTopOf(TableDrawable item){
		return onTopOf(item, 0, 0);
	}
}
