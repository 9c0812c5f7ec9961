/*
 * Dialog-styled screen where the signed-in Parse user edits their display name, password and
 * profile picture. A picture comes from the camera or the gallery, goes through a 1:1 crop request
 * that returns a 256x256 bitmap, and is then shown and handed to ParseManager.setUserPic. Saving
 * takes one of two paths. With an empty new password, only the name is saved. Otherwise both new
 * entries must match, the old password is checked by logging in again, and only then is the new
 * password set. updateAccountDetails runs after super.onCreate and uses the bound views, so the
 * views must be set up by the time the base class's onCreate returns.
 */
package com.torlazo.qualitytime.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;

/**
 * Utility Activity to allow a user to edit their accounts settings including
 * name, image etc.  
 */
public class EditAccountActivity extends CallActivity {

	private ParseUser mUser;

	private ImageView vUserPic;
	private EditText vUserName;
	private EditText vOldPass;
	private EditText vNewPass;
	private EditText vRepeatPass;
	private Button vSaveButton;
	private Button vCancelButton;
	private Button vBackButton;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set, so it comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUser = ParseUser.getCurrentUser();

		updateAccountDetails();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request codes chain together: 2000 (camera) and 2001 (gallery) both start the same crop
		// request, and its result comes back as 2002.
		switch (requestCode) {
			case 2000: // Camera

				if (resultCode == Activity.RESULT_OK) {
					// The camera wrote the picture where the capture intent asked; its result
					// carries no data URI.
					Uri selectedImage = Uri.fromFile(new File(getExternalFilesDir(null), "capture.jpg"));
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					cropIntent.setDataAndType(selectedImage, "image/*");
					cropIntent.putExtra("crop", "true");
					// Sets a square aspect ratio with 256x256 output. return-data true makes the
					// crop activity put the bitmap in the result extras under "data", which case
					// 2002 reads.
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					cropIntent.putExtra("outputX", 256);
					cropIntent.putExtra("outputY", 256);
					cropIntent.putExtra("return-data", true);
					startActivityForResult(cropIntent, 2002);
				}
				break;
			case 2001: // Phone Gallery
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					cropIntent.setDataAndType(selectedImage, "image/*");
					cropIntent.putExtra("crop", "true");
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					cropIntent.putExtra("outputX", 256);
					cropIntent.putExtra("outputY", 256);
					cropIntent.putExtra("return-data", true);
					startActivityForResult(cropIntent, 2002);
				}
				break;
			case 2002: // Cropped
				if (resultCode == Activity.RESULT_OK) {

					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						vUserPic.setImageBitmap(photo);
						// The bitmap is shown at once and then uploaded. The null callback means
						// the upload's outcome is not reported here.
						ParseManager.setUserPic(this, photo, null);
					}
				}
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_edit_account;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setupViews(Bundle savedInstanceState) {

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		// Fixes the width at 520 sp converted to pixels. Together with dim-behind and a
		// transparent background, this makes the activity float like a dialog.
		wmlp.width = Utilities.spToPx(this, 520);

		getWindow().setAttributes(wmlp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		vUserPic = (ImageView) findViewById(R.id.act_account_edit_user_pic);
		vUserName = (EditText) findViewById(R.id.act_account_edit_user_name);
		vOldPass = (EditText) findViewById(R.id.act_account_edit_user_old_password);
		vNewPass = (EditText) findViewById(R.id.act_account_edit_user_password);
		vRepeatPass = (EditText) findViewById(R.id.act_account_edit_user_password_retry);
		vSaveButton = (Button) findViewById(R.id.act_account_edit_save);
		vCancelButton = (Button) findViewById(R.id.act_account_edit_cancel);
		vBackButton = (Button) findViewById(R.id.include_btn_back);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setupListeners(Bundle savedInstanceState) {

		vUserPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Utilities.logD("Here onClick");

				AlertDialog alert = new AlertDialog.Builder(EditAccountActivity.this)
						.setTitle("Change Profile Picture")
						.setItems(choices, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case 0: // Camera

										// The output file here must match the capture.jpg path
										// that case 2000 reads back, since the camera result
										// itself carries no image URI.
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(getExternalFilesDir(null), "capture.jpg")));
										startActivityForResult(intent, 2000);

										break;

									case 1: // Gallery
										Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(photoPickerIntent, 2001);

										break;
								}
							}
						}).create();

				alert.show();
			}
		});

		vSaveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button is disabled to block repeat taps while requests run. Each outcome
				// re-enables it: name saved or failed, passwords mismatched, login failed, or
				// password save finished.
				vSaveButton.setEnabled(false);

				final String name = vUserName.getText().toString();
				final String oldPass = vOldPass.getText().toString();
				final String newPass = vNewPass.getText().toString();
				final String repeatPass = vRepeatPass.getText().toString();

				// getText().toString() does not return null, so this branch really tests for an
				// empty field. In that case the old-password field is ignored.
				if (newPass == null || newPass.length() <= 0) { // Only changing name

					EditAccountActivity.this.mUser.put("Name", name);
					// A lowercase copy is stored next to Name, for example "Ann Lee" becomes "ann
					// lee", so both fields must be updated together.
					EditAccountActivity.this.mUser.put("name_low", name.toLowerCase());
					EditAccountActivity.this.mUser.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {

							vSaveButton.setEnabled(true);

							if (e == null) {

								Intent intent = new Intent(EditAccountActivity.this, DialogActivity.class);
								intent.putExtra("INTENT_KEY_ALERT_TITLE", "Account updated");
								intent.putExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", true);

								startActivity(intent);
							}
							else {
								e.printStackTrace();
							}
						}
					});
				}
				else {

					// The new password and its repeat are compared exactly, so case matters.
					if (!newPass.equals(repeatPass)) { // Passwords don't match - ABORT!

						vSaveButton.setEnabled(true);

						Intent intent = new Intent(EditAccountActivity.this, DialogActivity.class);
						intent.putExtra("INTENT_KEY_ALERT_TITLE", "Passwords do not match");
						intent.putExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", true);

						startActivity(intent);
					}
					else {
						// Logging in again with the stored username verifies the old password. Any
						// ParseException, network errors included, is reported as a wrong old
						// password.
						ParseUser.logInInBackground(EditAccountActivity.this.mUser.getUsername(), oldPass, new LogInCallback() {

							@Override
							public void done(ParseUser user, ParseException e) {

								if (e == null) { // Attemping password change

									// The new password is set on the user returned by the fresh
									// login, and only that save completes the change.
									user.setPassword(newPass);
									user.saveInBackground(new SaveCallback() {

										@Override
										public void done(ParseException e) {

											vSaveButton.setEnabled(true);

											if (e == null) {

												Intent intent = new Intent(EditAccountActivity.this, DialogActivity.class);
												intent.putExtra("INTENT_KEY_ALERT_TITLE", "Account updated");
												intent.putExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", true);

												startActivity(intent);
											}
											else {
												e.printStackTrace();
											}
										}
									});
								} else { // Unable to re-log in user with old pass - your old pass must be wrong!

									vSaveButton.setEnabled(true);

									Intent intent = new Intent(EditAccountActivity.this, DialogActivity.class);
									intent.putExtra("INTENT_KEY_ALERT_TITLE", "Your old password is incorrect");
									intent.putExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", true);

									startActivity(intent);
								}
							}
						});
					}
				}
			}
		});

		vCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Entry order must match the picker's switch: index 0 is camera and index 1 is gallery.
	 */
	private static final String[] choices = {"Capture from camera", "Choose from Gallery"};

	public void updateAccountDetails() {
		// Fills the name field and picture from mUser. This needs both the views and mUser set
		// before it is called.
		vUserName.setText(ParseManager.getUserName(mUser));
		ParseManager.getUserPic(vUserPic);
	}
}
