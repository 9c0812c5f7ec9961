/*
 * Builds a horizontal settings bar for drawing tools from a layout that each subclass picks, with
 * optional stroke-width controls and a color palette. The constructor inflates that layout, looks
 * up the controls and wires their listeners, then records itself as the latest instance.
 * Subclasses that override setupViews or setupListeners must call the base versions. Stroke width
 * is held by the seek bar, and the text field shows 10 more than the bar. Palette cells are filled
 * from one of three color sets, and clicking a cell stores its color as current and rings that
 * cell.
 */
package com.torlazo.qtldrawsdk.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torlazo.qtldrawsdk.R;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.lang.ref.WeakReference;

public abstract class QDrawBaseSettingLayout extends LinearLayout {
	/**
	 * Color chosen through the custom picker dialog; the extra cell shows it whichever set is on
	 * screen.
	 */
	private int mExtraColor = Color.BLACK;
	private int mCurrentColor = Color.BLACK;
	/**
	 * Index into COLORS of the set shown now. It starts at the middle of the three sets, and the
	 * arrow buttons keep it within 0..2.
	 */
	private int mCurrentColorSet = 1;
	
	/**
	 * Each row is one palette, read in cell order by fillColors. The extra cell also uses up an
	 * entry but shows mExtraColor instead.
	 */
	private static final int[][] COLORS = {
			{0xFFFCE33C, 0xFFFAC74B, 0xFFCBE36C, 0xFF5BDD38, 0xFF41A526, 
				0xFF0E8019, 0xFF667F2A, 0xFF0E8064, 0xFF139B69, 0xFF055975, 
				0xFF114B9D, 0xFF0A296C, 0xFF000000, 0xFF000000},
				
			{0xFFFFFFFF, 0xFFFDFF2D, 0xFFFF835D, 0xFFFF3B5B, 0xFFFF49C9, 
				0xFFCC85FF, 0xFF7A37DE, 0xFF01942E, 0xFF38A8FF, 0xFF3367FD, 
				0xFFA6A5A5, 0xFF000000, 0xFF000000, 0xFF000000},
				
			{0xFFFFCDC1, 0xFFF9A48F, 0xFFF57E60, 0xFFFF95A5, 0xFFF54D67, 
				0xFFED1A3B, 0xFFBC0421, 0xFF8B007C, 0xFFBC045B, 0xFF8C537A, 
				0xFF594254, 0xFF66300A, 0xFF000000, 0xFF000000}
	};
	
	private View mClose;
	private SeekBar mStrokeAdjustBar;
	private View mStrokeAdjustMinus;
	private EditText mStrokeAdjustEdit;
	private View mStrokeAdjustPlus;
	
	private LinearLayout mColorPickerWrapper;
	private View mColorPickerLeft;
	private View mColorPickerRight;
	private View mExtraColorCell;
	
	/**
	 * Holds the most recently constructed instance, weakly so that it does not keep a closed
	 * screen alive. Each new layout replaces it.
	 */
	private static WeakReference<QDrawBaseSettingLayout> singleton =
			new WeakReference<QDrawBaseSettingLayout>(null);
	
	public QDrawBaseSettingLayout(Context context) {
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayoutResourceId(), this, true);
		setupViews();
		setupListeners();
		
		singleton = new WeakReference<QDrawBaseSettingLayout>(this);
	}
	
	/**
	 * Returns null when no layout has been built yet or the last one has been garbage-collected.
	 */
	public static QDrawBaseSettingLayout getInstance() {
		return singleton.get();
	}
	
	protected abstract int getLayoutResourceId();
	
	/**
	 * Any lookup may return null, so a subclass layout can leave out the stroke or palette
	 * controls, and the null checks below then skip them.
	 */
	protected void setupViews() {
		mClose = findViewById(R.id.setting_close);
		
		mStrokeAdjustBar = (SeekBar) findViewById(R.id.adjust_stroke_bar);
		mStrokeAdjustMinus = findViewById(R.id.adjust_stroke_minus);
		mStrokeAdjustPlus = findViewById(R.id.adjust_stroke_plus);
		mStrokeAdjustEdit = (EditText) findViewById(R.id.adjust_stroke_value);
		
		if (mStrokeAdjustBar != null) {
			// The bar listener is not attached yet, so the field is set by hand to match 10 + 40.
			mStrokeAdjustBar.setProgress(40);
			mStrokeAdjustEdit.setText("50");
		}
		
		mColorPickerWrapper = (LinearLayout) findViewById(R.id.color_picker_wrapper);
		mColorPickerLeft = findViewById(R.id.color_picker_left);
		mColorPickerRight = findViewById(R.id.color_picker_right);
	
		// This check is needed because fillColors walks the wrapper's children without checking
		// for null.
		if (mColorPickerWrapper != null) {
			fillColors();
		}		
	}
	
	protected void setupListeners() {
		if (mClose != null) {
			mClose.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					QDrawBaseSettingLayout.this.setVisibility(GONE);	
				}
			});
		}
		
		if (mStrokeAdjustBar != null) {
			mStrokeAdjustBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
					
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
					
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Keeps the field in step with every bar change, including the ones made by
					// the plus, minus and field handlers below.
					mStrokeAdjustEdit.setText("" + (10 + progress));	
				}
			});
		}
		
		if (mStrokeAdjustMinus != null) {
			mStrokeAdjustMinus.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Uses the bar without a check, so a layout with the minus or plus button must
					// also have the bar. setProgress then fires the bar listener, which updates
					// the field.
					int progress = mStrokeAdjustBar.getProgress();
					// Steps down by one and never goes below 0.
					if (--progress < 0) {
						progress = 0;
					}
					mStrokeAdjustBar.setProgress(progress);
				}
			});
		}
			
		if (mStrokeAdjustPlus != null) {
			mStrokeAdjustPlus.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					int progress = mStrokeAdjustBar.getProgress();
					// Steps up by one and never goes above 150.
					if (++progress > 150) {
						progress = 150;
					}
					mStrokeAdjustBar.setProgress(progress);
				}
			});
		}
		
		if (mStrokeAdjustEdit != null) {
			mStrokeAdjustEdit.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					String text = mStrokeAdjustEdit.getText().toString();
					if (text != null && text.length() > 0) {
						// The value is clamped to 10..160 and shifted back by 10. For example,
						// "200" gives progress 150, and the bar listener then writes "160". Too
						// many digits for an int count as above the limit.
						int x;
						try {
							x = Integer.parseInt(text);
						} catch (NumberFormatException e) {
							x = 160;
						}
						if (x < 10) {
							x = 10;
						}
						if (x > 160) {
							x = 160;
						}
						mStrokeAdjustBar.setProgress(x - 10);
						QDrawBaseSettingLayout.this.requestFocus();
					}
				}
			});
		}
		
		if (mColorPickerLeft != null && mColorPickerRight != null) {
			OnClickListener btnListener = new OnClickListener() {
				@Override
				public void onClick(View v) {					
					// The arrows are told apart by view id. At either end the set stays the same;
					// for example, at set 2 the right arrow does nothing and is disabled below.
					if (v.getId() == mColorPickerLeft.getId()) {						
						if (mCurrentColorSet > 0) {
							--mCurrentColorSet;
							fillColors();
						}
					} else if (v.getId() == mColorPickerRight.getId()) {
						if (mCurrentColorSet < COLORS.length - 1) {
							++mCurrentColorSet;
							fillColors();
						}
					}
					
					// The enabled state is only refreshed after an arrow click, so until then it
					// is whatever the layout declares.
					mColorPickerLeft.setEnabled(mCurrentColorSet > 0);
					mColorPickerRight.setEnabled(mCurrentColorSet < COLORS.length - 1);
				}
			};
			
			mColorPickerLeft.setOnClickListener(btnListener);
			mColorPickerRight.setOnClickListener(btnListener);
		}
	}
	
	private void fillColors() {
		// Clears every ring first, so after a refill only a cell matching the current color is
		// ringed.
		clearColorCellSelection();
		
		// Palette index. It advances for every cell except the picker button at row 1, cell 6, so
		// the slot at row 1, cell 5 uses up one entry without showing it.
		int kColor = 0;
		for (int i = 0; i < mColorPickerWrapper.getChildCount(); ++i) {
			final LinearLayout colorRowWrapper = (LinearLayout) mColorPickerWrapper.getChildAt(i);
			
			for (int j = 0; j < colorRowWrapper.getChildCount(); ++j) {
				final View v = colorRowWrapper.getChildAt(j);
				
				// Positions are fixed. Row 1, cell 5 comes before cell 6 in the walk, so
				// mExtraColorCell is set before the picker button can be used.
				if (i == 1 && j == 6) {
					// This cell opens the custom color picker
					Drawable btnBg = getContext().getResources().getDrawable(R.drawable.qdraw_settings_color_picker_btn_bg);
					v.setBackground(btnBg);
					
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The dialog opens on the current color. Choosing a color stores it as
							// the extra color, repaints the extra cell and clicks it, which makes
							// it the current color and rings it.
							ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), getCurrentColor());
							colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {	
								@Override
								public void onColorChanged(int color) {
									mExtraColor = color;
									prepareColorCell(mExtraColorCell, color);
									mExtraColorCell.performClick();
								}
							});
							colorPickerDialog.show();
						}
					});
				} else {
					int[] set = COLORS[mCurrentColorSet];
					int color = set[kColor++];
					
					// This cell shows the custom picked color
					if (i == 1 && j == 5) {
						mExtraColorCell = v;
						color = mExtraColor;
					}
					
					prepareColorCell(v, color);
					
					// Reselects the cell holding the current color. Several cells can share a
					// color (the sets repeat black), and each click clears the other rings, so the
					// last matching cell in the walk keeps the ring.
					if (color == getCurrentColor()) {
						v.performClick();
					}
				}
			}
		}
	}
	
	private void prepareColorCell(View cell, int color) {
		// The cell background must be a LayerDrawable with the inner color layer, otherwise this
		// method throws.
		LayerDrawable layerDrawable = (LayerDrawable) cell.getBackground();
		final GradientDrawable colorPreview = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.color_picker_cell_inner_color);
		
		colorPreview.setColor(color);
		cell.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Order matters: every ring is first reset to thin black, then this cell gets a
				// 5-pixel ring in a contrasting color.
				setCurrentColor(color);
				clearColorCellSelection();
				colorPreview.setStroke(5, getStrokeColor(color));
			}
		});
	}
	
	private int getStrokeColor(int color) {
		// A black cell gets a white ring and any other color a black one, so the ring stays
		// visible on black.
		return (color == Color.BLACK) ? Color.WHITE : Color.BLACK;
	}
	
	private void clearColorCellSelection() {
		for (int i = 0; i < mColorPickerWrapper.getChildCount(); ++i) {
			LinearLayout colorRowWrapper = (LinearLayout) mColorPickerWrapper.getChildAt(i);
					
			for (int j = 0; j < colorRowWrapper.getChildCount(); ++j) {
				final View v = colorRowWrapper.getChildAt(j);
				
				Drawable drawable = v.getBackground();
				// Cells whose background is not a LayerDrawable are skipped.
				if (drawable instanceof LayerDrawable) {
					LayerDrawable layerDrawable = (LayerDrawable) drawable;
					GradientDrawable colorPreview = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.color_picker_cell_inner_color);
					colorPreview.setStroke(1, Color.BLACK);
				}
			}
		}
	}
	
	/**
	 * Requires the stroke bar; for example, a bar at 40 gives 50.
	 */
	protected int getCurrentStrokeWidth() {
		// The width shown in the field, 10 more than the bar.
		return 10 + mStrokeAdjustBar.getProgress();
	}
	
	protected int getCurrentColor() {
		return mCurrentColor;
	}
	
	protected void setCurrentColor(int currentColor) {
		mCurrentColor = currentColor;
	}
}
