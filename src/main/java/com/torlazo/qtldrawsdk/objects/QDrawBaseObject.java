package com.torlazo.qtldrawsdk.objects;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class QDrawBaseObject {
	protected String firebase_name;
	
	/**
	 * Set the Firebase name of this object
	 * 
	 * @param _name Name of the object
	 */
	public void setFirebaseName(String _name) {
		this.firebase_name = _name;
	}
	
	/** 
	 * Get the Firebase name of this object
	 * 
	 * @return Name of the object
	 */
	public String getFirebaseName() {
		return this.firebase_name;
	}
	
	
	/**
	 * Subclasses keep the latest touch point here. The eraser draws its dot and finger marker at
	 * this point.
	 */
	protected float mX, mY;
	public abstract void draw(Canvas canvas, Paint paint);
}
