/*
 * Call screen that plays a fixed YouTube playlist over a TV-room wall. setupViews starts setting
 * up the player fragment and, during a call, puts a VideoFragment in the title area.
 * onInitializationSuccess keeps the player, and a remote-control item then steps through the
 * playlist with it. The inherited music player is muted here, the back button signals the partner
 * to close the TV before finishing, and onCloseTv finishes this side.
 */
package com.torlazo.qualitytime.call.extras;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.LivingRoomItem;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

import java.util.NoSuchElementException;

public class TvActivity extends CallActivity implements YouTubePlayer.OnInitializedListener {

	// request code of the recovery dialog for player initialization errors
	private static final int RECOVERY_DIALOG_REQUEST = 1;
	
	private Button vBackButton;

	private View vWall;
	
    private YouTubePlayer mYoutubePlayer;
    private YouTubePlayerSupportFragment youtubeFragment;
    
	@Override
	public int getLayoutResourceId() {
		return R.layout.extras_background;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {

		vWall = findViewById(R.id.extraWall);
		vBackButton = (Button) findViewById(R.id.backBtn);
		
		//set the video background
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 without density scaling keeps the wall bitmap at two bytes per pixel and at its
		// file size.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;
		
		Drawable wall = Drawable.createFromResourceStream(getResources(), null, 
				getResources().openRawResource(R.drawable.extras_tv_bg), "", opts);
		
		vWall.setBackground(wall);
		
		
		//initialize the YouTube player
		youtubeFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager()
				.findFragmentById(R.id.youtubeFragment);
		// Initialisation is asynchronous; the result comes back to this activity through
		// onInitializationSuccess or onInitializationFailure.
		youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);

		// Check's the state of the call
		if (isOnCall()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			VideoFragment fragment = new VideoFragment();
			fragment.setResId(R.layout.extras_tv_middle);
			ft.replace(R.id.extraTitles, fragment);
			ft.commit();
		}
	}

	
	@Override
	protected void setupMusicPlayer() {
		
		super.setupMusicPlayer();
		// Silences the player set up by CallActivity so that only the video is heard.
		mPlayer.setVolume(0.0F, 0.0F);
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		// Set back button listener
		vBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_TV", null);
				finish();
			}
		});
		
		new LivingRoomItem(this, (ImageView) findViewById(R.id.extraItem),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicks do nothing until the player has been initialised.
						if (mYoutubePlayer != null) {
							if (mYoutubePlayer.hasNext()){
								try{
									mYoutubePlayer.next();
								}catch(NoSuchElementException nsee){
									// If next throws NoSuchElementException, it is only logged and
									// playback is left as it is.
									nsee.printStackTrace();
								}
								
							}else{
								//a silly loop hack
								mYoutubePlayer.loadPlaylist("PL7JAWfzwSLLgR_-MtNGjvyV4g_2-lxoiW");
							}
						}	
					}
				}, "tv_remote.png", "tv_remote_clicked.png");
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Retries initialisation whenever the recovery dialog opened with this request code
		// returns, whatever the result code.
		if (requestCode == RECOVERY_DIALOG_REQUEST){
			youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
		}
	}
	
	@Override
	public void onCloseTv() {
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		youtubeFragment = null;
	}
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()){
			// Recoverable errors show the player's own dialog, whose result comes back to
			// onActivityResult with RECOVERY_DIALOG_REQUEST.
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		}else{
			// Other errors show the reason in a long toast, formatted into the error_player
			// string.
			String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}



	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean fromRestore) {
		Utilities.logD("initialization success");
		this.mYoutubePlayer = player;
		
		// When the player restores its own state, the playlist is not loaded again, so a restored
		// player keeps its place.
		if (!fromRestore){
			player.loadPlaylist("PL7JAWfzwSLLgR_-MtNGjvyV4g_2-lxoiW");
		}
	}

}
