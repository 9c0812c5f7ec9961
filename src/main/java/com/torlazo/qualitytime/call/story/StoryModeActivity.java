/*
 * Shows a book as a page-curl view during a call and keeps both parties on the same page. onCreate
 * shows a cancelable progress dialog. It then reads the local archive named "b-" plus the book id,
 * or waits for a download to finish, or fetches the item and downloads it first. startReading
 * creates a StoryBookManager, whose onFinishLoading callback sets up the CurlView, the page
 * listener and the capture hook. Until that happens mCurlView is null, so the handlers check it.
 * Each local page change sends CALL_CHANGE_PAGE and reloads the zoom view's two bitmaps.
 * onChangePage moves the view to a page number it is given.
 */
package com.torlazo.qualitytime.call.story;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.curl.CurlRenderer;
import com.torlazo.qualitytime.utils.curl.CurlView;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.torlazo.qualitytime.utils.views.ScalingImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

public class StoryModeActivity extends CallActivity implements StoryBookManager.Callbacks {
	
	private View vWall, vZoomWrapper, vZoomControls;
	private Button vBackButton, vZoomButton, vNext, vPrev, vMuteButton;
	private ProgressDialog dialog;
	private ImageView mCapture;
	
	private ScalingImageView vZoomView;
	
	private String mBookId;
	
	private String mZipFilePath;
	
	private CurlView mCurlView;
	private StoryBookManager mStoryBookManager;
	
	/**
	 * The receiver reacts to any completed download and does not check which download finished.
	 */
	BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				startReading();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = ProgressDialog.show(this, null, getString(R.string.gettingReady));
		dialog.setCancelable(true);
		
		mBookId = getIntent().getStringExtra("INTENT_KEY_BOOK_ID");

		// The archive can be present but partly written, so a file that exists is read only once
		// its stored download id reports finished.
		if (isBookInExternalStorage(mBookId)) {
			if (Utilities.isFinishedDownloading(this, ParsePurchaseItem.getDownloadIdKey(mBookId))) {
				startReading();
			} else {
				registerReceiver(mDownloadReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		} else {
			ParseQuery<ParsePurchaseItem> query = ParseQuery.getQuery(ParsePurchaseItem.class);
			// The book is not on disk, so its purchase item is fetched to start the download, and
			// reading begins when the download completes.
			query.getInBackground(mBookId, new GetCallback<ParsePurchaseItem>() {

				@Override
				public void done(ParsePurchaseItem book, ParseException error) {
					// On error nothing else happens. The progress dialog stays until the user
					// cancels it.
					if (null == error) {
						Utilities.download(StoryModeActivity.this, book);
						registerReceiver(mDownloadReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					}
				}
			});
		}
	}

	private boolean isBookInExternalStorage(String bookId) {
		boolean isExisted = false;
		// This name must match the path built in startReading, or a downloaded book is never
		// found.
		String fName = "b-" + bookId;
		
		// Only the top level of the app's external files directory is scanned, matching exact
		// names.
		for (String child : getExternalFilesDir(null).list()) {
			if (child.equals(fName)) {
				isExisted = true;
				break;
			}
		}
		
		return isExisted;
	}

	private void startReading() {
		// create book file path
		mZipFilePath = getExternalFilesDir(null) + "/" + "b-" + mBookId;
		
		// open book
		mStoryBookManager = new StoryBookManager(this, mZipFilePath);
		mStoryBookManager.openBook();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_storymode;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		vWall = findViewById(R.id.vWall);
		vBackButton = (Button) findViewById(R.id.buttonBack);
		vZoomButton = (Button) findViewById(R.id.zoomButton);
		vZoomWrapper = findViewById(R.id.vZoomWrapper);
		vZoomControls = findViewById(R.id.vZoomControls);
		vZoomView = (ScalingImageView) findViewById(R.id.vZoomImage);
		vNext = (Button) findViewById(R.id.buttonNext);
		vPrev = (Button) findViewById(R.id.buttonPrev);
		vMuteButton = (Button) findViewById(R.id.muteButton);
		mCapture = (ImageView) findViewById(R.id.vCapture);
		
		Drawable wall = ImageUtils.createDrawableRawResource(this, R.drawable.storymode_wall);
		vWall.setBackground(wall);
		
		// The video panel is added only during a call. Outside a call the video wrapper is left
		// empty.
		if (isOnCall()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			VideoFragment fragment = new VideoFragment();
			fragment.setResId(R.layout.fragment_video_bounded);
			ft.replace(R.id.vVideoWrapper, fragment);
			ft.commit();
		}
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		vBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back first closes an open zoom view. Otherwise it asks for exit confirmation,
				// and onActivityResult handles that answer under request code 14.
				if (vZoomWrapper != null && vZoomWrapper.isShown()) {
					vZoomWrapper.setVisibility(View.GONE);
					vZoomControls.setVisibility(View.GONE);
					vZoomButton.setVisibility(View.VISIBLE);
				} else {
					Intent newIntent = new Intent(StoryModeActivity.this, DialogActivity.class);
					newIntent.putExtra("INTENT_KEY_ALERT_TITLE", "Are you sure you want to exit?");
					newIntent.putExtra("INTENT_KEY_ALERT_POSITIVE", "Yes");
					newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "No");
					startActivityForResult(newIntent, 14);
				}
			}
		});
		
		vZoomButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utilities.logD(">>> onClick zoomButton " + String.valueOf(vZoomView));
				// Nothing to zoom until the book has loaded (the progress dialog can be cancelled).
				if (vZoomWrapper != null && mCurlView != null) {
					
					if (vZoomWrapper.isShown()) {
						vZoomWrapper.setVisibility(View.GONE);
						vZoomControls.setVisibility(View.GONE);
						vZoomButton.setVisibility(View.VISIBLE);
					} else {
						vZoomWrapper.setVisibility(View.VISIBLE);
						vZoomControls.setVisibility(View.VISIBLE);
						vZoomButton.setVisibility(View.GONE);
						
						// Bitmaps are loaded only on the first opening. After that, every page
						// change refreshes the zoom view through sendChangePageSignal, so it is
						// already current.
						if (mFirstZoomOpen) {
							int x = mCurlView.getCurrentIndex();
							mCurlView.setCurrentIndex(x, false);
							Bitmap[] bmps = mStoryBookManager.getCurrentPages(x);
							vZoomView.setBitmaps(bmps[0], bmps[1]);
							vZoomView.invalidate();
							mFirstZoomOpen = false;
						}
					}
				}
			}
		});
		
		vNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No page to turn until the book has loaded (the progress dialog can be cancelled).
				if (mCurlView == null) return;
				int x = mCurlView.getCurrentIndex();
				// Utilities.bound keeps the new index between 0 and the page count. Pressing next
				// on the last page repeats the same index and still sends a signal.
				x = Utilities.bound(0, mStoryBookManager.getPageCount(), x + 1);
				mCurlView.setCurrentIndex(x, false);
				
				Bitmap[] bmps = mStoryBookManager.getCurrentPages(x);
				vZoomView.setBitmaps(bmps[0], bmps[1]);
				vZoomView.invalidate();
				
				// sendChangePageSignal also reloads the zoom bitmaps, so this page's images are
				// decoded twice.
				sendChangePageSignal(x);
			}
		});
		
		vPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurlView == null) return;
				int x = mCurlView.getCurrentIndex();
				x = Utilities.bound(0, mStoryBookManager.getPageCount(), x - 1);
				mCurlView.setCurrentIndex(x, false);
				
				Bitmap[] bmps = mStoryBookManager.getCurrentPages(x);
				vZoomView.setBitmaps(bmps[0], bmps[1]);
				vZoomView.invalidate();
				
				sendChangePageSignal(x);
			}
		});
		
		vMuteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onToggleMute();
			}
		});
                        
	}
	
	protected boolean mFirstZoomOpen = true;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Request code 14 is the exit confirmation started by the back button. Only a positive
		// answer closes the book.
		case 14:
			if (resultCode == Activity.RESULT_OK) {
				// The close is signalled before finish so the other party also leaves the book.
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_BOOK", null);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vWall.setBackground(null);
		// The receiver was registered only if the book had to be downloaded; else this throws.
		try {
			unregisterReceiver(mDownloadReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onFinishLoading() {
		if (dialog != null) {
			dialog.dismiss();
		}
		
		mCurlView = (CurlView) findViewById(R.id.vCurl);

		mCurlView.setViewMode(2);
		mCurlView.setBackgroundColor(Color.WHITE);

		// The page provider is attached only here, after openBook has filled the file list, so the
		// view never asks for pages of an unopened book.
		mCurlView.setPageProvider(mStoryBookManager);

		mCurlView.setPageChangeListener(new CurlView.PageChangeListener() {
			
			@Override
			public void onPageChange(int index) {
				sendChangePageSignal(index);
			}
		});
		
		
		mCurlView.getRenderer().setCaptureListener(new CurlRenderer.CaptureListener() {
			
			@Override
			public void onCapture(final Bitmap bmp) {
				// The capture result is posted to the UI thread because the code that follows
				// changes views.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The captured page is shown in mCapture before the base capture runs and
						// cleared afterwards, so the screen capture includes the curl page image
						// only for that moment.
						mCapture.setImageBitmap(bmp);
						superCaptureScreen();
						mCapture.setImageBitmap(null);
					}
				});
			}
		});
	}
	
	public void sendChangePageSignal(final int index) {
		// The page index is sent as text under INTENT_KEY_PAGE.
		String[] extras = { "INTENT_KEY_PAGE", "" + index };
		PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CHANGE_PAGE", null, extras);
		
		// This is posted to the UI thread because it may be called from the curl view's page
		// listener, and it updates a view.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap[] bmps = mStoryBookManager.getCurrentPages(index);
				vZoomView.setBitmaps(bmps[0], bmps[1]);
				vZoomView.invalidate();
			}
		});
	}
	
	@Override
	public void onChangePage(int page) {
		if (mCurlView != null) {
			Utilities.playSound(getApplicationContext(), R.raw.se_page_transition);
			// Nothing happens before the book has loaded. The move uses no animation, with the
			// page sound played instead.
			mCurlView.setCurrentIndex(page, false);
		}
	}

	@Override
	public void onCloseBook() {
		finish();
	}
	
	@Override
	protected void captureScreen() {
		// No page to capture until the book has loaded.
		if (mCurlView != null) {
			// Only the renderer capture is started here. The base capture runs later, in the
			// onCapture callback, once the page bitmap is available.
			mCurlView.capture();
		}
	}
	
	/**
	 * Lets the capture callback run the base capture after the page image is in place, because
	 * captureScreen itself is overridden to start the renderer capture.
	 */
	protected void superCaptureScreen() {
		super.captureScreen();
	}
}
