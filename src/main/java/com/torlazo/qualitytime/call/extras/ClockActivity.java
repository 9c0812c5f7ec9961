/*
 * Call screen that shows this user's clock beside the partner's. Own name, time and zone are
 * filled once in onCreate. The own clock face is then refreshed every minute by mUpdateTime, which
 * also sends this user's time through PubnubManager, while the partner's time arrives through
 * onReceiveTime. With no partner the second column is hidden. The back button signals the partner
 * to close the clock before finishing, and onCloseClock finishes this side.
 */
package com.torlazo.qualitytime.call.extras;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.ClockWithSetTime;
import com.parse.ParseUser;

import java.util.Calendar;

public class ClockActivity extends CallActivity{

	// Widgets
	private ClockWithSetTime vClock1;
	private ClockWithSetTime vClock2;

	private TextView vName1;
	private TextView vName2;

	private TextView vTime1;
	private TextView vTime2;

	private TextView vTz1;
	private TextView vTz2;
	
	private Button vBackButton;

	private Handler mClockHandler;

	// User
	private ParseUser mUser;
	private ParseUser mOther;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		mUser = ParseUser.getCurrentUser();
		mOther = ParseManager.getOther();
		if (mOther == null) {
			// These calls use the view fields, so setupViews must have run by this point.
			hideOtherDetails();
		}

		// Update own data
		fillOwnDetails();
		if (mOther != null) {
			fillOtherDetails();
		}

		// Set timer for time
		mClockHandler = new Handler();
		// Runs once now. mUpdateTime then reschedules itself every 60 s until onDestroy.
		mClockHandler.post(mUpdateTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending post ends the minute loop, so the handler no longer touches this
		// activity's views.
		mClockHandler.removeCallbacks(mUpdateTime);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.extras_clock;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Set the text widgets
		vName1 = (TextView) findViewById(R.id.clock_name1);
		vName2 = (TextView) findViewById(R.id.clock_name2);

		// Set the clock Widgets
		vClock1 = (ClockWithSetTime) findViewById(R.id.clock_clock1);
		vClock2 = (ClockWithSetTime) findViewById(R.id.clock_clock2);

		// Set time widgets
		vTime1 = (TextView) findViewById(R.id.clock_time1);
		vTime2 = (TextView) findViewById(R.id.clock_time2);

		// Set time zone widgets
		vTz1 = (TextView) findViewById(R.id.clock_tz1);
		vTz2 = (TextView) findViewById(R.id.clock_tz2);

		vBackButton = (Button) findViewById(R.id.backBtn);
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		vBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_CLOCK", null);
				finish();
			}
		});
	}

	private void fillOwnDetails() {
		vName1.setText(ParseManager.getUserName(mUser));

		Calendar cal = Calendar.getInstance();
		// 0-23, shown like the partner's time: 12:05 PM shows as "12:05 PM", 0:05 as "12:05 AM".
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		boolean am = cal.get(Calendar.AM_PM) == Calendar.AM;

		vClock1.setTime(hours, minutes, sec);

		vTime1.setText(String.format("%d:%02d %s", hours % 12 == 0 ? 12 : hours % 12, minutes, am ? "AM" : "PM"));

		// This is the raw offset in whole hours, without daylight saving. Integer division
		// truncates, so +5:30 shows "GMT +5" and a zero offset shows "GMT 0", while negative
		// values carry their own minus sign.
		int hoff = cal.getTimeZone().getRawOffset() / 1000 / 60 / 60;
		vTz1.setText("GMT " + (hoff > 0 ? "+" : "") + hoff);
	}

	private void hideOtherDetails() {
		vName2.setVisibility(View.GONE);
		vClock2.setVisibility(View.GONE);
		vTime2.setVisibility(View.GONE);
		vTz2.setVisibility(View.GONE);
		findViewById(R.id.clock_dashedLine2).setVisibility(View.GONE);
	}

	private void fillOtherDetails() {
		vName2.setText(ParseManager.getUserName(mOther));
	}

	// Clock thread to update
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			Calendar cal = Calendar.getInstance();
			// HOUR is 0-11, unlike HOUR_OF_DAY in fillOwnDetails. Only the clock face is
			// refreshed; the time and zone text keep their onCreate values.
			int hours = cal.get(Calendar.HOUR);
			int minutes = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);

			vClock1.setTime(hours,minutes, sec);

			mClockHandler.postDelayed(mUpdateTime, 60000);
			
			//send the time to other person
			PubnubManager.getInstance().sendTime();
		}
	};

	@Override
	public void onCloseClock() {
		this.finish();
	}

	@Override
	public void onReceiveTime(int hours, int minutes, int sec, int tz)
	{
		vClock2.setTime(hours, minutes, sec);
		
		// The zone number is shown as given, with a plus sign only when it is positive, like the
		// own zone label.
		vTz2.setText("GMT " + (tz > 0 ? "+" : "") + tz);

		// hours is read as 0-23 here: 15 shows "3 PM", 12 shows "12 PM", 0 shows "12 AM".
		boolean am = hours < 12;
		int h = hours % 12 == 0 ? 12 : hours % 12;
		vTime2.setText(String.format("%d:%02d %s", h, minutes, am ? "AM" : "PM"));
	}
}
