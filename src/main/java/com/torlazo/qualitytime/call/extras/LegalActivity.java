/*
 * Legal screen built on CallActivity's hooks: it supplies a layout, finds the back button, and on
 * a click signals the peer through PubnubManager before finishing. A close that arrives from the
 * peer only finishes, so the signal is not sent back.
 */
package com.torlazo.qualitytime.call.extras;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

/**
 * The living room's box: the app's legal notice. Closing it closes the box on the other side too.
 */
public class LegalActivity extends CallActivity {

	private Button vBackButton;

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_legal;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		vBackButton = (Button) findViewById(R.id.backBtn);
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		vBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_BOX", null);
				finish();
			}
		});
	}

	@Override
	public void onCloseBox() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the button so the other side closes as well.
		vBackButton.performClick();
	}
}
