package com.torlazo.qualitytime.call.extras;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;

/**
 * Shows the screen capture taken by CallActivity.captureScreen, passed as the JPEG bytes of the
 * "capture" extra. A tap on the picture or back closes it.
 */
public class ScreenShotActivity extends CallActivity {

	private ImageView vScreenShot;

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_screenshot;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		vScreenShot = (ImageView) findViewById(R.id.screenShotImage);

		byte[] data = getIntent().getByteArrayExtra("capture");
		vScreenShot.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		vScreenShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
