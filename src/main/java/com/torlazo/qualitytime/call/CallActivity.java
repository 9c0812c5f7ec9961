/*
 * Base class for the app's full-screen call screens, which ties the call state, remote broadcasts,
 * music, ads, billing and screenshots together. onCreate sets up the window and wake lock, then
 * asks the subclass for its layout, views and listeners, and finally starts a one-second poll that
 * compares ParseManager.getOther() with the last caller seen and fires onNewCall, onProceedCall or
 * onEndCall. While the screen is resumed, a high-priority receiver turns each action into an empty
 * hook, parsing the JSON "data" extra into typed arguments; onPause unregisters it. The looping
 * music player and mute flag are static, so every call screen shares them.
 */
package com.torlazo.qualitytime.call;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.extras.ScreenShotActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.IabHelper;
import com.torlazo.qualitytime.utils.iab.IabResult;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply the layout id and the setup of views and listeners. onCreate calls
 * getLayoutResourceId first, then setupViews, then setupListeners, so views exist before listeners
 * are attached. They override only the hooks they need.
 */
public abstract class CallActivity extends FragmentActivity {
	
    /**
     * A new receiver is built on every onResume and unregistered on every onPause. It stays null
     * until the first resume.
     */
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    /**
     * Set to false in onCreate and to true in onDestroy; isActivityDestroyed also reports it.
     */
    public boolean mIsDestroyed;
    /**
     * The value of ParseManager.getOther() seen on the previous poll. It is compared by reference
     * (==), so a different ParseUser object counts as a new call even if it describes the same
     * user.
     */
    private ParseUser mCurrentCaller; // the other one
    
    /**
     * Static, so it is shared by every CallActivity instance and outlives any single screen. Music
     * therefore carries on when one call screen replaces another. setupMusicPlayer creates it
     * lazily.
     */
    protected static MediaPlayer mPlayer; // for music
    /**
     * Static, so a mute chosen on one call screen also applies to the next.
     */
    private static boolean mIsMute = false;
    
    /**
     * Keeps the screen fully on while this activity is resumed. It is acquired in onResume and
     * released in both onPause and onStop, each time behind an isHeld check, because releasing an
     * unheld reference-counted lock throws.
     */
    private PowerManager.WakeLock wakeLock;
    
    protected Button vScreenShotButton;
    /**
     * Stays null when the layout has no adView; each use checks for that.
     */
    private AdView vAdView; // Admob
    
    /**
     * The handler and runnable together form the call-status poll loop, which runs until onDestroy
     * removes the callbacks.
     */
    private Handler mCallHandler;
    private Runnable mCallStatusChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsDestroyed = false;

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
        // The layout must be set before setupViews, initialiseAds and initialiseScreenShot,
        // because all three look up views by id.
        setContentView(getLayoutResourceId());
                   
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; onResume acquires it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Full Wake Lock");

        setupViews(savedInstanceState);
        setupListeners(savedInstanceState);
        
        // hasIab returns false unless a subclass overrides it, so by default mHelper stays null.
        if(hasIab()) {
        	setupIab();
        }
        
        // The poll starts only after the subclass's views and listeners exist, because its hooks
        // may touch them.
        setupCallManager();
        initialiseAds();
        initialiseScreenShot();
    }
    
    abstract public void setupViews(Bundle savedInstanceState);
    abstract public void setupListeners(Bundle savedInstanceState);
    abstract public int getLayoutResourceId();
    
    /**
     * Each tick compares the latest caller with the one stored from the last tick. Example: stored
     * null, getOther returns A, so onNewCall(A) runs. The next tick returns the same A, so
     * onProceedCall(A) runs. If B then appears, onNewCall(B) runs. If null appears instead,
     * onEndCall(A) runs. When both values are null, nothing fires.
     */
    private void setupCallManager() {
    	mCallStatusChecker = new Runnable() {
            @Override 
            public void run() {
                ParseUser caller = ParseManager.getOther();
            	
            	// The hooks run before mCurrentCaller is updated, so during a hook the field still
            	// holds the previous caller.
            	if(mCurrentCaller != null && mCurrentCaller == caller) {
            		// on call
            		onProceedCall(caller);
            	}
            	else if(mCurrentCaller != null && caller != null) {
            		// call ended and now on new call, get the new caller
            		onNewCall(caller);
            	}
            	else if(mCurrentCaller != null) {
            		// call ended
            		onEndCall(mCurrentCaller);
            	}
            	else if(caller != null) {
            		// call about to start
            		onNewCall(caller);
            	}

            	// The new value is stored after dispatch. This way, one tick that moves from A to
            	// B fires onNewCall(B) once, not on every later tick.
            	mCurrentCaller = caller;
                // The runnable posts itself again, giving one check per second until onDestroy
                // removes it.
                mCallHandler.postDelayed(mCallStatusChecker, 1000);
            }
          };
          
          // The no-argument Handler binds to the looper of the thread running onCreate, the main
          // thread, so every tick and hook runs on the UI thread.
          mCallHandler = new Handler();
          mCallHandler.postDelayed(mCallStatusChecker, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utilities.logD("ON STOP ON CALLACTIVITY");
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Paired with the activityStart and onStartSession calls in onStart.
        EasyTracker.getInstance(this).activityStop(this);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logD("ON PAUSE ON CALLACTIVITY");
        // Paired with the registerReceiver in onResume, so call broadcasts are only handled while
        // this screen is in the foreground.
        if (receiver != null)
            unregisterReceiver(receiver);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // When the activity is finishing, the shared player is paused even if the next screen
        // belongs to this app.
        if( (isFinishing()) && mPlayer != null ) {
            mPlayer.pause();
        }
        // This also pauses the music when another app's activity has come to the front.
        pauseMusicIfLeaving();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }  
        
        // The player is created only once, but the mute volume is applied again on each resume.
        setupMusicPlayer();
        startMusic(); //begin BG music
        
        
        // The receiver maps each action to one hook. Actions that carry arguments read a JSON
        // string from the "data" extra and parse its fields. On a JSONException the stack trace is
        // printed and that hook is skipped.
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An intent without an action dispatches nothing but still reaches abortBroadcast.
                if (action != null) {
                    if (action.equals("com.torlazo.qualitytime.CALL_PING")) {
                        onCallPing();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_REQUEST")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							// "fromId" identifies the user asking to call. It is passed on as a
							// plain string, not a ParseUser.
							String otherId = data.getString("fromId");
							onCallRequest(otherId);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_ACCEPT")) {
                    	onCallAccept();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_REJECT")) {
                    	onCallReject();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_END")) {
                    	onCallEnd();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_GAMES")) {
                    	onOpenGameChooser();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_GAMES")) {
                    	onCloseGameChooser();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_MAP")) {
                    	onOpenMap();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_MAP")) {
                    	onCloseMap();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_CLOCK")) {
                    	onOpenClock();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_CLOCK")) {
                    	onCloseClock();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_SEND_TIME")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							// Every time field arrives as a string and is parsed to int before
							// onReceiveTime is called.
							int hour = Integer.parseInt(data.getString("INTENT_KEY_OTHER_HOUR"));
							int minute = Integer.parseInt(data.getString("INTENT_KEY_OTHER_MINUTE"));
							int second = Integer.parseInt(data.getString("INTENT_KEY_OTHER_SECOND"));
							int tz = Integer.parseInt(data.getString("INTENT_KEY_OTHER_TZ"));
							onReceiveTime(hour, minute, second, tz);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }    
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_TV")) {
                    	onOpenTv();
                    }   
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_TV")) {
                    	onCloseTv();
                    }   
                    else if (action.equals("com.torlazo.qualityime.CALL_OPEN_BOOKSHELF")) {
                    	onOpenBookShelf();
                    }   
                    else if (action.equals("com.torlazo.qualityime.CALL_CLOSE_BOOKSHELF")) {
                    	onCloseBookShelf();
                    }  
                    else if (action.equals("com.torlazo.qualitytime.CALL_START_GAME")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							String gameClassName = data.getString("INTENT_KEY_GAME_CLASS");
							String gameState = data.getString("INTENT_KEY_GAME_STATE");
							onStartGame(gameClassName, gameState);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_END_GAME")) {
                    	onEndGame();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_PLAY_GAME")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							String gameState = data.getString("INTENT_KEY_GAME_STATE");
							onPlayGame(gameState);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_TABLE")) {
                    	onOpenTable();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_TABLE")) {
                    	onCloseTable();

                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_BOOK")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							String bookId = data.getString("INTENT_KEY_BOOK_ID");
							onOpenBook(bookId);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_BOOK")) {
                    	onCloseBook();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CHANGE_PAGE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							int page = Integer.parseInt(data.getString("INTENT_KEY_PAGE"));
							onChangePage(page);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_MAP_MOVE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							// Five string fields are parsed into a single CameraPosition, so
							// onMapMove receives the remote camera in one object.
							float bearing = Float.parseFloat(data.getString("INTENT_KEY_MAP_BEARING"));
							float zoom = Float.parseFloat(data.getString("INTENT_KEY_MAP_ZOOM"));
							float tilt = Float.parseFloat(data.getString("INTENT_KEY_MAP_TILT"));
							double lat = Double.parseDouble(data.getString("INTENT_KEY_MAP_LAT"));
							double lon = Double.parseDouble(data.getString("INTENT_KEY_MAP_LON"));
							LatLng target = new LatLng(lat,lon);
							CameraPosition pos = CameraPosition.builder().bearing(bearing).zoom(zoom).tilt(tilt).target(target).build();
							onMapMove(pos);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_LAMP_STATE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							int state = Integer.parseInt(data.getString("INTENT_KEY_LAMP_STATE"));
							onChangeLampState(state);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_WINDOW_STATE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							int state = Integer.parseInt(data.getString("INTENT_KEY_WINDOW_STATE"));
							onChangeWindowState(state);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_TABLE_STATE")) {
                    	try {
							// For table state, the whole data object is handed over instead of a
							// parsed field.
							JSONObject state = new JSONObject(intent.getStringExtra("data"));
							onChangeTableState(state);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_LEFT_LEG_STATE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							int state = Integer.parseInt(data.getString("INTENT_KEY_LEFT_LEG_STATE"));
							onChangeLeftLegState(state);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_RIGHT_LEG_STATE")) {
                    	try {
							JSONObject data = new JSONObject(intent.getStringExtra("data"));
							int state = Integer.parseInt(data.getString("INTENT_KEY_RIGHT_LEG_STATE"));
							onChangeRightLegState(state);
                    	} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_DRAW")) {
                    	onOpenDraw();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_DRAW")) {
                    	onCloseDraw();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_DRAW_UPDATE")) {
                    	onDrawUpdate();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_OPEN_BOX")) {
                    	onOpenBox();
                    }
                    else if (action.equals("com.torlazo.qualitytime.CALL_CLOSE_BOX")) {
                    	onCloseBox();
                    }
                    else if (action.equals("com.torlazo.qualitytime.SHOW_INTERSTITIAL")) {
                        // Each SHOW_INTERSTITIAL broadcast builds a new request and a new
                        // interstitial ad.
                        AdRequest adRequest = createAdRequest();
                        showInterstitialAd(adRequest);
                    }
                }
                // abortBroadcast stops an ordered broadcast from reaching lower-priority
                // receivers. Because of the SYSTEM_HIGH_PRIORITY filter, this receiver is among
                // the first to see it.
                abortBroadcast();
            }
        };
        // An action reaches the receiver only if it is added here as well as handled above.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.torlazo.qualitytime.CALL_PING");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_REQUEST");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_ACCEPT");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_REJECT");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_END");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_GAMES");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_GAMES");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_MAP");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_MAP");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_CLOCK");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_CLOCK");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_SEND_TIME"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_TV");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_TV");
        intentFilter.addAction("com.torlazo.qualityime.CALL_OPEN_BOOKSHELF");
        intentFilter.addAction("com.torlazo.qualityime.CALL_CLOSE_BOOKSHELF");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_START_GAME");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_PLAY_GAME");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_END_GAME");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_TABLE"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_TABLE"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_BOOK"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_BOOK"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CHANGE_PAGE"); 
        intentFilter.addAction("com.torlazo.qualitytime.CALL_MAP_MOVE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_LAMP_STATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_WINDOW_STATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_TABLE_STATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_LEFT_LEG_STATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_RIGHT_LEG_STATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_DRAW");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_DRAW");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_DRAW_UPDATE");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_OPEN_BOX");
        intentFilter.addAction("com.torlazo.qualitytime.CALL_CLOSE_BOX");
        intentFilter.addAction("com.torlazo.qualitytime.SHOW_INTERSTITIAL");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        
        // Registered on each resume and unregistered in onPause, so the two calls stay balanced.
        registerReceiver(receiver, intentFilter);
    }
    
    /**
     * mHelper is null unless setupIab ran. The purchase flow launched with request code 1001
     * returns here, and handleActivityResult forwards it to the purchase listener.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Utilities.logD("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * onBackPressed is overridden below, so exit calls the superclass version to actually leave
     * the screen, after checking whether the music should pause.
     */
    protected void exit() {
    	pauseMusicIfLeaving();
    	super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
    	// Back is routed through the exit view's click handler so both paths share one exit logic.
    	// If the layout has no vExitGame, back does nothing.
    	View v = findViewById(R.id.vExitGame);
    	if(v != null) v.performClick();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Opens the Flurry session that onStop ends.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mIsDestroyed = true;
    	// Without this, the runnable would keep posting itself every second and calling hooks on a
    	// destroyed activity.
    	mCallHandler.removeCallbacks(mCallStatusChecker);
    }
    
    public boolean isActivityDestroyed() {
    	return mIsDestroyed;
    }
    
    /**
     * The hooks below are empty by default. The receiver calls them on the main thread, and
     * subclasses override the ones their screen needs.
     */
    public void onCallPing() {
    	
    }
    
    public void onCallRequest(String otherId) {
    	
    }

    public void onCallAccept() {
    	
    }
    
    public void onCallReject() {
    	
    }
    
    public void onCallEnd() {
    	
    }
    
    public void onOpenGameChooser() {
    	
    }
    
    public void onCloseGameChooser() {
    	
    }
    
    public void onOpenMap() {
    	
    }
    
    public void onCloseMap() {
    	
    }
    
    public void onOpenClock() {
    	
    }
    
    /**
     * All four values were parsed from strings; tz is an int whose unit is set by the sender.
     */
    public void onReceiveTime(int hour, int minute, int second, int tz) {
    	
    }
    
    public void onCloseClock() {
    	
    }
    
    public void onOpenTv() {
    	
    }
    
    public void onCloseTv() {
    	
    }
    
    public void onOpenBookShelf() {
    	
    }
    
    public void onCloseBookShelf() {
    	
    }
    
    public void onStartGame(String gameClassName, String gameState) {
    	
    }
    
    public void onEndGame() {
    	
    }
    
    public void onPlayGame(String state) {
    	
    }
    
    public void onCloseTable() {
    	
    }
    
    public void onOpenTable() {
    	
    }

    public void onCloseBook() {
    	
    }
    
    public void onOpenBook(String id) {
    	
    }
    
    public void onChangePage(int page) {
    	
    }
    
    public void onMapMove(CameraPosition pos) {
    	
    }
    
    public void onChangeWindowState(int state) {
    	
    }
    
    public void onChangeLampState(int state) {
    	
    }
    
    /**
     * Receives the whole data object from CALL_TABLE_STATE, not a single field.
     */
    public void onChangeTableState(JSONObject table) {
    	
    }

    public void onChangeRightLegState(int state) {
    	
    }
    
    public void onChangeLeftLegState(int state) {
    	
    }
    
    public void onOpenDraw() {
    	
    }
    
    public void onCloseDraw() {
    	
    }
    
    public void onDrawUpdate() {
    	
    }
    
    public void onOpenBox() {
    	
    }
    
    public void onCloseBox() {
    	
    }
    
    /**
     * Delegates to ParseManager, the same shared state that the poll reads through getOther.
     */
    protected boolean isOnCall() {
    	return ParseManager.isOnCall();
    }
    
    /**
     * By default this records the caller in ParseManager. An override that skips super leaves
     * getOther unchanged.
     */
    public void onNewCall(ParseUser other) {
        ParseManager.setOther(other);
    	
    }

    public void onProceedCall(ParseUser other) {
    	
    }
    
    /**
     * Clearing the other user here means the next poll reads null and does not call onEndCall
     * again.
     */
    public void onEndCall(ParseUser other) {
        ParseManager.setOther(null);
    }
    
    // IAB STUFF
    // The helper object
    private IabHelper mHelper;
    /**
     * Returns false by default, so only subclasses that return true get billing set up in
     * onCreate.
     */
    public boolean hasIab() {
    	return false;
    }
    /**
     * Setup runs asynchronously. onIabSetupSuccess fires only on success; a failure shows an alert
     * and stops there. queryInventory and purchase use mHelper, so they need this to have run
     * first, or mHelper is null.
     */
    public void setupIab() {
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	
    	// Create the helper, passing it our context and the public key to verify signatures with
    	mHelper = new IabHelper(this, base64EncodedPublicKey);
    	 
    	// enable debug logging (for a production application, you should set this to false).
    	mHelper.enableDebugLogging(false);
    	
    	// Start setup. This is asynchronous and the specified listener
    	// will be called once setup completes.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    	    public void onIabSetupFinished(IabResult result) {
    	        if (!result.isSuccess()) {
    	            // Oh noes, there was a problem.
    	            Utilities.alert(CallActivity.this, "Problem setting up in-app billing: " + result);
    	            return;
    	        }
    	        else {
    	            // IAB is fully set up.
    	        	Utilities.logD("Setup successful. Querying inventory.");
    	        	onIabSetupSuccess();
    	        }
    	    }
    	});
    }
    
    /**
     * The result arrives through the listener: a failure shows an alert, and success hands the
     * Inventory to onIabQueryInventorySuccess.
     */
    public void queryInventory(final List<String> skuList) {
    	mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
    	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    	    	Utilities.logD("Query inventory finished.");

    	        // Is it a failure?
    	        if (result.isFailure()) {
    	            Utilities.alert(CallActivity.this, "Failed to query inventory: " + result);
    	            return;
    	        }
    	        
    	        Utilities.logD("Query inventory was successful.");
    	        onIabQueryInventorySuccess(inventory);
    	    }
    	});        
    }
    
    public void purchase(ParsePurchaseItem item) {
    	// The item's IAB id is used as the SKU.
    	purchase(item.getIabId());
    }
    
    public void purchase(String sku) {
    	String item = sku;
    
    	// payload checked by Utilities.verifyDeveloperPayload()
    	String payload = "YOUR_DEVELOPER_PAYLOAD";
    	
    	// Request code 1001 routes the result back through onActivityResult to this listener. The
    	// payload is attached so that verifyDeveloperPayload can check it afterwards.
    	mHelper.launchPurchaseFlow(this, item, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
    	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    	        Utilities.logD("Purchase finished: " + result + ", purchase: " + purchase);

    	        if (result.isFailure()) {
    	            Utilities.alert(CallActivity.this, "Error purchasing: " + result);
    	            return;
    	        }
    	        // A purchase that billing reports as successful is still rejected if the payload
    	        // check fails, and then onIabPurchaseSuccess is not called.
    	        if (!Utilities.verifyDeveloperPayload(purchase)) {
    	            Utilities.alert(CallActivity.this, "Error purchasing. Authenticity verification failed.");
    	            return;
    	        }

    	        Utilities.logD("Purchase successful.");
    	        onIabPurchaseSuccess(purchase);
    	            
    	    }
    	}, payload);
    }
    
    // callbacks from activity
    public void onIabSetupSuccess() {
    	
    }
    
    public void onIabQueryInventorySuccess(Inventory inventory) {
    	
    }
    
    public void onIabPurchaseSuccess(Purchase purchase) {
    	
    }

    // MUSIC STUFF
    protected void setupMusicPlayer() {
        // Because mPlayer is static, the track is created and set to loop only once per process.
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(this, R.raw.happy_funny_music_loop);
            mPlayer.setLooping(true);
        }
        // Volume is 0 on both channels when muted and 0.5 otherwise. Applying it on every call
        // lets onToggleMute take effect at once.
        if (mIsMute){
            mPlayer.setVolume(0, 0);
        }
        else {
            mPlayer.setVolume(.5f, .5f);
        }
    }
    protected void startMusic() {
        if (mPlayer != null) mPlayer.start();
    }
    /**
     * Checks the top activity of the foreground task. Example: if the user presses Home, the
     * launcher's package differs from this app's, so the music pauses. Opening ScreenShotActivity
     * keeps this app's package on top, so the music keeps playing.
     */
    protected void pauseMusicIfLeaving() {
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        // With no task info, the music is left as it is.
        if(taskInfo.isEmpty()) return;
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if(!componentInfo.getPackageName().equals(context.getPackageName())) {
            if (mPlayer != null) mPlayer.pause();
        }
    }
    
    protected void onToggleMute() {
        // Flipping the static flag and reapplying the volume mutes or unmutes at once, for every
        // call screen.
        mIsMute = !mIsMute;
        setupMusicPlayer();
    }
    
    private void initialiseAds() {
        // The ad view is optional; layouts without one skip ad loading entirely.
        vAdView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = createAdRequest();

        // Start loading the ad.
        if (vAdView != null) {
        	vAdView.loadAd(adRequest);
        	String appName = getString(R.string.app_name);
        	// Builds whose app name contains either marker still load the banner but hide it.
        	if(appName.contains("Ads Free") || appName.contains("adfree")) {
        		vAdView.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * The same request type is used for the banner and for interstitials. It registers this
     * device's id as a test device.
     */
    private AdRequest createAdRequest() {
      TelephonyManager tm = (TelephonyManager) getBaseContext()
        .getSystemService(Context.TELEPHONY_SERVICE);
      String deviceID = tm.getDeviceId();

      AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

      adRequestBuilder.addTestDevice(deviceID);
      return adRequestBuilder.build();
    }
    
    private void showInterstitialAd(AdRequest adRequest) {
      // The interstitial is shown as soon as it loads; it must be final so the listener can reach
      // it.
      final InterstitialAd interstitial = new InterstitialAd(this);
      interstitial.setAdUnitId(getResources().getString(R.string.ad_unit));

      interstitial.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          interstitial.show();
        }
      });
      interstitial.loadAd(adRequest);
    }
    
    private void initialiseScreenShot() {
        // The button is optional; if the layout has none, no capture listener is attached.
        vScreenShotButton = (Button) this.findViewById(R.id.vScreenShot);

        if (vScreenShotButton != null) {
        	vScreenShotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	captureScreen();
                }
            });
        }
    }
    
    /**
     * Hides the banner, copies the content view's drawing cache, stamps the logo and title, and
     * restores the banner. It then sends the image to ScreenShotActivity as JPEG bytes, or shows a
     * toast if there was no cache.
     */
    protected void captureScreen() {
    	if(vAdView != null) vAdView.setVisibility(View.GONE);
    	View v1 = getWindow().getDecorView().findViewById(android.R.id.content);
    	v1.setDrawingCacheEnabled(true);
    	Bitmap cache = v1.getDrawingCache();
    	// The copy is needed because disabling the drawing cache on the next line destroys the
    	// cached bitmap.
    	Bitmap bmp = cache == null ? null : Bitmap.createBitmap(cache);
    	v1.setDrawingCacheEnabled(false);
	
		// add logo and title
		if(bmp != null) addLogoAndTitle(bmp);

    	if(vAdView != null) vAdView.setVisibility(View.VISIBLE);

    	if(bmp != null) {
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 40 keeps the byte array small enough to travel as an intent extra.
            bmp.compress(Bitmap.CompressFormat.JPEG, 40, out);
            byte[] data = out.toByteArray();

	    	Intent intent = new Intent(this, ScreenShotActivity.class);
	    	intent.putExtra("capture", data);
	    	startActivity(intent);
    	}
    	else {
    		Toast.makeText(this, "Screen Capture Failed", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Draws the logo and the title side by side, centred along the bottom edge. Example: with a
     * 720x1280 canvas, a 96x96 logo, a 200x48 title and 10 spacing, the logo goes at (207, 1174)
     * and the title at (313, 1198). This leaves 207 on each side of the 306-wide pair.
     */
    private void addLogoAndTitle(Bitmap bitmap) {
    	// draw logo and title centred along the bottom edge
    	Canvas canvas = new Canvas(bitmap);
    	Paint paint = new Paint();
    	Bitmap appTitleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_title);
    	Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    	
    	float canvasWidth = canvas.getWidth();
    	float canvasHeight = canvas.getHeight();
    	
    	float titleWidth = appTitleBitmap.getWidth();
    	float titleHeight = appTitleBitmap.getHeight();
    	
    	float logoWidth = logoBitmap.getWidth();
    	float logoHeight = logoBitmap.getHeight();
    	
    	float spacing = 10.0F;
    	
    	// Half the width left over after the logo, the title and one gap gives the left margin
    	// that centres the pair.
    	float sourceLeft = 0.5F * ( canvasWidth - titleWidth - logoWidth - spacing);
    	float sourceTop = canvasHeight - logoHeight - spacing;

    	canvas.drawBitmap(logoBitmap, sourceLeft, sourceTop, paint);

    	sourceLeft += logoWidth + spacing;
    	// Moves the title down by half the height difference so it is vertically centred against
    	// the logo.
    	sourceTop += 0.5F * ( logoHeight - titleHeight );
    	canvas.drawBitmap(appTitleBitmap, sourceLeft, sourceTop, paint);
    }
}
