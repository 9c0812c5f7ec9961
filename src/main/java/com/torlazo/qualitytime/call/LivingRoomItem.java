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

/**
 * Shows asset images on an ImageView. The paths come in pairs: a default image, then its pressed
 * image. The current pair starts at index mCurState.
 */
public class LivingRoomItem {
	private Context mContext;
	private ImageView vView;
	private View.OnClickListener mListener;
	private String[] mResIds;

	private int mCurState;

	public LivingRoomItem(Context context, ImageView view, View.OnClickListener listener,
			String... res) {
		mContext = context;
		vView = view;
		mListener = listener;
		mResIds = res;

		mCurState = 0;
		try {
			if(mResIds.length == 0) {
				throw new IllegalArgumentException("Must have atleast 1 state resource");
			}

			// A single path gives a fixed image with no pressed variant and no click handling.
			if (mResIds.length == 1) {
				setStateDrawable(vView, mResIds[0], null);
			} else {
				if (mResIds.length % 2 != 0) {
					throw new IllegalArgumentException(
							"Images should come in pairs (default and pressed state)");
				}
				setStateDrawable(vView, mResIds[mCurState],
						mResIds[mCurState + 1]);
				vView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onClick(v);
						}

						// The caller's listener runs before the state advances, so it sees the
						// pair being left.
						mCurState = getNextState();
						try {
							setStateDrawable(vView, mResIds[mCurState],
									mResIds[mCurState + 1]);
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

	private void setStateDrawable(ImageView view, String resId,
			String resIdClicked) throws IOException {
		StateListDrawable sld = new StateListDrawable();
		view.setImageDrawable(sld);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 has no alpha channel, and inScaled false keeps the asset's pixel size with no
		// density scaling.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;

		if (resIdClicked != null) {
			InputStream in = mContext.getAssets().open(resIdClicked);
			Drawable d2 = Drawable.createFromResourceStream(
					mContext.getResources(), null, in, "", opts);
			in.close();
			// The pressed entry must be added before the wildcard. StateListDrawable uses the
			// first match, and the wildcard matches every state.
			sld.addState(new int[] { android.R.attr.state_pressed }, d2);
		}

		if (resId != null) {
			InputStream in = mContext.getAssets().open(resId);
			Drawable d1 = Drawable.createFromResourceStream(
					mContext.getResources(), null, in, "", opts);
			in.close();

			sld.addState(StateSet.WILD_CARD, d1);
		}
	}
	
	public void release() {
		vView.setImageDrawable(null);
	}

	/**
	 * Steps by two so the index stays on the first path of a pair and wraps around, e.g. with 6
	 * paths: 0, 2, 4, 0.
	 */
	public int getNextState() {
		return (mCurState + 2) % mResIds.length;
	}

	/**
	 * Pass the index of a default image, i.e. an even number below the path count, or the default
	 * and pressed images will be taken from different pairs.
	 */
	public void setState(int state) {
		mCurState = state;
		try {
			setStateDrawable(vView, mResIds[mCurState],
					mResIds.length > 1 ? mResIds[mCurState + 1] : null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
