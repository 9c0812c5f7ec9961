/*
 * Asks the user to email invitations to two addresses, built on CallActivity's layout, view and
 * listener hooks. setupListeners uses the views found in setupViews, so setupViews must run first.
 * If either address fails validation, that field turns red until the user types again. Only when
 * both are valid does it start an async task with both addresses and the current username, then
 * close. "Later" counts dismissals in default shared preferences; once that count reaches three,
 * the Later button is disabled on the next showing.
 */
package com.torlazo.qualitytime.call;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torlazo.qualitytime.CampaignMonitorHelper;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;
import com.parse.ParseUser;

public class SendInviteActivity extends CallActivity {

	private EditText email1, email2;
	private Button inviteBtn, laterBtn;
	/**
	 * Dismissal count read from preferences when the views are set up; the Later handler stores
	 * this value plus one.
	 */
	private int mTries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A tap outside the window does not finish the activity, so it can't be closed that way.
		setFinishOnTouchOutside(false);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_send_invite;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		email1 = (EditText)findViewById(R.id.invite_email_1);
		email2 = (EditText)findViewById(R.id.invite_email_2);
		inviteBtn = (Button)findViewById(R.id.invite_btn_invite);
		laterBtn = (Button)findViewById(R.id.invite_btn_later);
		
		// Change the error colours when the user types in the edit text.
		email1.addTextChangedListener(mTextWatcher);
		email2.addTextChangedListener(mTextWatcher);
		
		// Don't let them remove the invite screen yet
		mTries = PreferenceManager.getDefaultSharedPreferences(SendInviteActivity.this).getInt("PREFS_INVITES_ASK_COUNT", 0);
		// For example, after three Later taps the stored count is 3, so this screen can then only
		// be left by Invite or by other means.
		if(mTries >= 3) {
			laterBtn.setEnabled(false);
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Guards against callbacks arriving before setupViews has assigned these fields.
			if(email1 == null || email2 == null || inviteBtn == null) {
				return;
			}
			// Any edit in either field resets both to white, clearing the red error mark from a
			// failed invite attempt.
			email1.setTextColor(Color.WHITE);
			email2.setTextColor(Color.WHITE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Do nothing
		}
	};

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String e1 = email1.getText().toString();
				String e2 = email2.getText().toString();
				
				boolean b1 = Utilities.isValidEmailAddress(e1);
				boolean b2 = Utilities.isValidEmailAddress(e2);
				if(!b1) {
					email1.setTextColor(Color.RED);
				}
				if(!b2) {
					email2.setTextColor(Color.RED);
				}
				
				if(b1 && b2) {
					String from = ParseUser.getCurrentUser().getUsername();
					// Argument order (first address, second address, sender username) is what the
					// task receives; the activity finishes right away without waiting for the
					// send.
					new CampaignMonitorHelper.SendInviteEmailAsyncTask(SendInviteActivity.this).execute(e1, e2, from);
					finish();
				}
			}
		});
		
		laterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SendInviteActivity.this);
				SharedPreferences.Editor edit = settings.edit();
				// commit() writes synchronously before finish(), so the next showing reads the
				// updated count.
				edit.putInt("PREFS_INVITES_ASK_COUNT", mTries + 1);
				edit.commit();
				finish();
			}
		});
	}
}
