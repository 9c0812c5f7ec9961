/*
 * Shows asset images on an ImageView as a StateListDrawable, with a default image and an optional
 * pressed image. With one path, only a default image is set and no click handler is installed.
 * With an even number of paths, they are read as consecutive (default, pressed) pairs. Each click
 * first forwards to the caller's listener, then advances to the next pair, wrapping back to the
 * first.
 */
package com.torlazo.qualitytime.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class LivingRoomItem {
	private Context mContext;
	private ImageView vView;
	private View.OnClickListener mListener;
	private String[] mAssetPaths;

	/**
	 * Index in mAssetPaths of the current default image; its pressed image is at mCurState + 1.
	 */
	private int mCurState;

	public LivingRoomItem(Context context, ImageView view, View.OnClickListener listener,
			String... assetPaths) {
		mContext = context;
		vView = view;
		mListener = listener;
		mAssetPaths = assetPaths;

		mCurState = 0;
		try {
			if(mAssetPaths.length == 0) {
				throw new IllegalArgumentException("Must have atleast 1 state resource");
			}

			if (mAssetPaths.length == 1) {
				setStateDrawable(vView, mAssetPaths[0], null);
			} else {
				// For example, three paths throw here, while two or four are accepted.
				if (mAssetPaths.length % 2 != 0) {
					throw new IllegalArgumentException(
							"Images should come in pairs (default and pressed state)");
				}
				setStateDrawable(vView, mAssetPaths[mCurState],
						mAssetPaths[mCurState + 1]);
				vView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onClick(v);
						}

						mCurState = getNextState();
						try {
							setStateDrawable(vView, mAssetPaths[mCurState],
									mAssetPaths[mCurState + 1]);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setStateDrawable(ImageView view, String assetPath,
			String pressedAssetPath) throws IOException {
		StateListDrawable sld = new StateListDrawable();
		// The empty drawable is set before any asset is opened, so if opening fails the view is
		// left showing an empty or partly filled drawable.
		view.setImageDrawable(sld);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 drops alpha and uses two bytes per pixel; inScaled = false keeps the asset's
		// pixel size instead of density scaling.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;

		if (pressedAssetPath != null) {
			InputStream in = mContext.getAssets().open(pressedAssetPath);
			Drawable d2 = Drawable.createFromResourceStream(
					mContext.getResources(), null, in, "", opts);
			in.close();
			// The pressed entry is added before the wildcard because StateListDrawable uses the
			// first matching entry, and WILD_CARD matches every state.
			sld.addState(new int[] { android.R.attr.state_pressed }, d2);
		}

		if (assetPath != null) {
			InputStream in = mContext.getAssets().open(assetPath);
			Drawable d1 = Drawable.createFromResourceStream(
					mContext.getResources(), null, in, "", opts);
			in.close();

			sld.addState(StateSet.WILD_CARD, d1);
		}
	}
	
	public void release() {
		vView.setImageDrawable(null);
	}

	public int getNextState() {
		// Steps by two so it stays on default-image indices; e.g. with 6 paths and mCurState 4, (4
		// + 2) % 6 = 0 wraps to the first pair.
		return (mCurState + 2) % mAssetPaths.length;
	}

	public void setState(int state) {
		// With more than one path, state must have a partner at state + 1, or the array access
		// throws; state is not checked.
		mCurState = state;
		try {
			setStateDrawable(vView, mAssetPaths[mCurState],
					mAssetPaths.length > 1 ? mAssetPaths[mCurState + 1] : null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
