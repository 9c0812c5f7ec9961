/*
 * Eraser settings bar built on the eraser layout. It adds a Clear All button whose clicks go to a
 * listener the caller sets, and newEraser makes each new eraser with the width currently chosen,
 * for example 50 with the bar at 40.
 */
package com.torlazo.qtldrawsdk.objects.eraser;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.torlazo.qtldrawsdk.R;
import com.torlazo.qtldrawsdk.objects.QDrawBaseSettingLayout;

public class QDrawEraserSettingLayout extends QDrawBaseSettingLayout {
	private OnClearAllListener mOnClearAllListener;
	private Button mClearAllButton;
	
	public QDrawEraserSettingLayout(Context context) {
		super(context);
	}
	
	protected void setupViews() {
		super.setupViews();
		mClearAllButton = (Button) findViewById(R.id.clear_all);
	}
	
	protected void setupListeners() {
		// Runs from the base constructor after setupViews, so the button has already been found;
		// the layout must contain it.
		super.setupListeners();
		mClearAllButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Clicks before a listener is set do nothing.
				if (mOnClearAllListener != null) {
					mOnClearAllListener.clearAll();
				}
				
			}
		});
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.qdraw_settings_eraser;
	}
	
	public QDrawEraser newEraser() {
		QDrawEraser eraser = new QDrawEraser();
		// The width shown in the field is used as-is for the stroke width.
		eraser.setStrokeWidth(getCurrentStrokeWidth());
		return eraser;
	}

	public static abstract class OnClearAllListener {
		protected abstract void clearAll();
	}
	
	public void setOnClearAllListener(OnClearAllListener onClearAllListener) {
		mOnClearAllListener = onClearAllListener;
	}
}
