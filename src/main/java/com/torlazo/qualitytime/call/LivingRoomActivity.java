/*
 * The living room screen of a call: tappable scene items each send a named call signal through
 * PubnubManager and then open their own screen, while remote callbacks set the lamp, window and
 * couch-leg items to a given state. Creation registers an online-indicator alarm, coarse location
 * updates forwarded to ParseManager, one-time onboarding checks, and the rate and invite prompts,
 * and each resume schedules the PubnubAlarm broadcast. The call callbacks from CallActivity show
 * or hide the caller's name and put the video fragment into its frame or remove it. Results from
 * the logout, hang-up and callee-picker screens return through onActivityResult under request
 * codes 9, 7 and 8. onDestroy assumes onCreate and setupViews have run, since it uses the alarm,
 * location, clock and item fields without null checks except for mDial.
 */
package com.torlazo.qualitytime.call;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.torlazo.qualitytime.CampaignMonitorHelper;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.auth.GooglePlusHelper;
import com.torlazo.qualitytime.auth.LoginActivity;
import com.torlazo.qualitytime.auth.RateActivity;
import com.torlazo.qualitytime.call.draw.DrawActivity;
import com.torlazo.qualitytime.call.eat.EatTogetherActivity;
import com.torlazo.qualitytime.call.extras.ClockActivity;
import com.torlazo.qualitytime.call.extras.LegalActivity;
import com.torlazo.qualitytime.call.extras.MapActivity;
import com.torlazo.qualitytime.call.extras.TvActivity;
import com.torlazo.qualitytime.call.games.ChooseGameActivity;
import com.torlazo.qualitytime.call.story.BookShelfActivity;
import com.torlazo.qualitytime.contacts.ChooseCalleeActivity;
import com.torlazo.qualitytime.utils.PrefsManager;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubAlarm;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.ClockWithSetTime;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.torlazo.qualitytime.utils.views.LogoutDialogActivity;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LivingRoomActivity extends CallActivity {
	
	/**
	 * Static, so the object registered in afterLoginSetup is the same one removeUpdates receives
	 * in onDestroy. Each fix goes straight to ParseManager.updateUserLocation, and the provider
	 * callbacks do nothing.
	 */
	private static LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			ParseManager.updateUserLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	private GooglePlusHelper mGplusHelper;
	/**
	 * Set by the first back press and reset 2000 ms later by a delayed runnable in onBackPressed.
	 */
	private boolean doubleBackToExitPressedOnce;
	/**
	 * Created in setupViews and drives mUpdateTime; onDestroy removes its pending callbacks.
	 */
	private Handler mClockHandler;
	/**
	 * Holds every LivingRoomItem built in setupViews so onDestroy can release them all.
	 */
	private List<LivingRoomItem> mItems;
	/**
	 * The four items below are kept apart from mItems because their click handlers read
	 * getNextState and the onChange*State callbacks set their state.
	 */
	private LivingRoomItem vWindow;
	private LivingRoomItem vLamp;
	private LivingRoomItem vLeftLegs;
	private LivingRoomItem vRightLegs;
	
	private Button vLogoutButton;
	private Button vMuteButton;
	private TextView vCallIndicator;
    
    private ClockWithSetTime mClock;
	/**
	 * Created on the first call callback and reused for every later call, including after
	 * onEndCall removes it.
	 */
	private VideoFragment videoFragment;
	/** Dial sound played by the telephone in the simplified app */
	protected MediaPlayer mDial;
	
	/**
	 * Broadcast for the online-indicator alarm, built once in afterLoginSetup and cancelled in
	 * onDestroy.
	 */
	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;
	private LocationManager locationManager;
	
    /**
     * Redraws the clock, then reschedules itself every 60 000 ms until onDestroy, so seconds are
     * set only once a minute. Calendar.HOUR is the 12-hour field, 0–11.
     */
    Runnable mUpdateTime = new Runnable() {
        @Override
		public void run() {
        	Calendar cal = Calendar.getInstance();
        	int hours = cal.get(Calendar.HOUR);
        	int minutes = cal.get(Calendar.MINUTE);
        	int seconds = cal.get(Calendar.SECOND);
        	
        	mClock.setTime(hours, minutes, seconds);
        	mClockHandler.postDelayed(mUpdateTime, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The returned instance is not used here.
		PubnubManager.getInstance();
		
		afterLoginSetup();
    }
    
    /**
     * Steps in order: bind the Parse installation to the current user, start the 30 s online
     * alarm, request location updates, run the one-time and daily checks, set up Google+ sign-in,
     * then possibly show the rating prompt.
     */
    private void afterLoginSetup() {

		ParseManager.setUserInstallation(ParseUser.getCurrentUser());
		
		// Request code 0 with no flags, so a matching existing PendingIntent is reused rather than
		// replaced.
		alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, 
				new Intent("com.torlazo.qualitytime.ONLINE_INDICATOR_ALARM"), 0);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; the first broadcast is due immediately, then
		// one every 30 000 ms.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 
				30000L, alarmIntent);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to enabled providers; null means none fits, and then no
		// location updates are requested at all.
		String provider = locationManager.getBestProvider(criteria, true);
		// 300000 ms is a five-minute minimum interval, and 0 means no minimum distance between
		// updates.
		if(provider != null)
			locationManager.requestLocationUpdates(provider, 300000, 0, mLocationListener);

		checkIfPersonAdded();
		checkIfInvitesSent();

		mGplusHelper = new GooglePlusHelper(this);
		mGplusHelper.init();
		showRateIfApplicable();
    }
    
    /**
     * Prompts on every fifth open count until PREFS_HAS_RATED is true. A missing count reads as 0,
     * and 0 % 5 == 0, so it prompts then; counts 1 to 4 do not, while 5 and 10 do.
     */
    private void showRateIfApplicable() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean hasRated = prefs.getBoolean("PREFS_HAS_RATED", false);
    	if(!hasRated) {
    		int appOpenCount = prefs.getInt("PREFS_APP_OPEN_COUNT", 0);
    		if(appOpenCount % 5 == 0) {
    			Intent intent = new Intent(this, RateActivity.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	
    		}
    	}
    }
    
    /**
     * Runs CampaignMonitorHelper.addPerson once per install. The flag is written only after
     * addPerson returns, so if it throws, the next onCreate tries again; commit writes
     * synchronously.
     */
    private void checkIfPersonAdded() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean personAdded = prefs.getBoolean("PREFS_PERSON_ADDED", false);
    	if(!personAdded) {
			CampaignMonitorHelper.addPerson();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PREFS_PERSON_ADDED", true);
			editor.commit();
		}
    }
    
    /**
     * Shows the invite screen at most once per day of the year, only once the open count exceeds
     * 1, and one minute after this check. The stored day defaults to 0, which never equals a real
     * DAY_OF_YEAR (1–366), so the first eligible open prompts. A prompt on day 40 blocks further
     * prompts on day 40, and the next day, 41, prompts again.
     */
    private void checkIfInvitesSent() {
    	PrefsManager prefs = PrefsManager.getInstance(this);
    	boolean invitesSent = prefs.getBooleanPref("PREFS_INVITES_SENT", false);
    	int appOpenCount = prefs.getIntPref("PREFS_APP_OPEN_COUNT", 0);
    	if(!invitesSent && appOpenCount > 1) {
    		int lastPrompt = prefs.getIntPref("PREFS_INVITES_LAST_PROMPT", 0);
    		int curDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    		if(curDay != lastPrompt) {
    			// The day is saved before the delay elapses, so it counts as prompted even if the
    			// screen opens later or not at all.
    			prefs.setIntPref("PREFS_INVITES_LAST_PROMPT", curDay);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
		    			Intent intent = new Intent(LivingRoomActivity.this, SendInviteActivity.class);
						startActivity(intent);
					}
				}, 60 * 1000); // 1 min
    		}
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
		startPubnubService();
    }
    
    /**
     * RTC_WAKEUP wakes the device; the first broadcast is due now, then every 300 000 ms. This
     * runs on every resume, and FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
     * PubnubAlarm intent before a new one is made.
     */
    private void startPubnubService() {
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(LivingRoomActivity.this, PubnubAlarm.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(LivingRoomActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000, pendingIntent);  //5 minutes
 	}
   
    /**
     * Tear-down mirrors setup: the online alarm, the location listener, the clock runnable, the
     * dial player (present only after a simplified-app phone tap) and every item's resources.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	alarmManager.cancel(alarmIntent);
    	locationManager.removeUpdates(mLocationListener);
    	mClockHandler.removeCallbacks(mUpdateTime);
    	if (mDial != null)
    		mDial.release();
    	for(LivingRoomItem item : mItems)
    		item.release();
        Log.d("QTL_DEBUG", "Living Room: On Destroy");
    }

    @Override
    protected void onPause() {
    	super.onPause();
        Log.d("QTL_DEBUG", "Living Room: On Pause");
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_living_room;
    }
        
    /**
     * Each LivingRoomItem gets its view, a click listener (null for decorative items) and image
     * asset names; clickable items list them as plain and _clicked pairs.
     */
    @Override
    public void setupViews(Bundle savedInstanceState) {

        mItems = new ArrayList<LivingRoomItem>();
        
        //Living Room Bg Background

        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomBg),
                    null,
                    "lr_wall.png"));

        //Floor
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomFloor),
                    null,
                    "lr_floor.png"));

        //Box

        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomBox),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                    		// The call signal goes out first, then the screen opens locally; the
                    		// bookshelf, games, draw, map, table, TV and clock handlers follow the
                    		// same pattern.
                    		PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_BOX", null);
                            onOpenBox();
                        }
                    },
                    "lr_box.png", "lr_box_clicked.png"));

        //BookShelf

        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomBookshelf),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualityime.CALL_OPEN_BOOKSHELF", null);
                            onOpenBookShelf();
                        }
                    },
                    "lr_shelf.png", "lr_shelf_clicked.png"));

        // Games
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomGames),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_GAMES", null);
                            onOpenGameChooser();
                        }
                    },
                    "lr_games.png", "lr_games_clicked.png"));
        
        // Draw
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomDraw),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_DRAW", null);
                            onOpenDraw();
                        }
                    },
                    "lr_draw.png", "lr_draw_clicked.png"));
        
        // Map
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomMap),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_MAP", null);
                            onOpenMap();
                        }
                    },
                    "lr_map.png", "lr_map_clicked.png"));
        
        // Table
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomTable),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_TABLE", null);
                        onOpenTable();
                    }
                },
                "lr_table.png", "lr_table_clicked.png"));

        // Telephone
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomPhone),
                    new View.OnClickListener() {

                        // Three outcomes: in a package whose name contains "simplified" it only
                        // plays the dial sound; otherwise, with another user set, it asks to hang
                        // up (request 7); with none, it opens the callee chooser (request 8). This
                        // handler sends no call signal.
                        @Override
                        public void onClick(View v) {
                        	// In the simplified app the telephone only plays the dial sound
                        	if(getPackageName().contains("simplified")) {
                    			// Created on the first tap and reused afterwards; onDestroy
                    			// releases it.
                    			if (mDial == null) {
                    				mDial = MediaPlayer.create(getApplicationContext(), R.raw.pho_button);
                    				mDial.setLooping(false);
                    			}
                    			// A tap during playback is ignored instead of restarting the
                    			// sound.
                    			if (!mDial.isPlaying())
                    				mDial.start();
                        	}
                        	else {
	                        	ParseUser other = ParseManager.getOther();
	                        	if(other != null) {
		                        	// In call, send dialog to hangup
		                			Intent newIntent = new Intent(LivingRoomActivity.this, DialogActivity.class);
		                			newIntent.putExtra("INTENT_KEY_ALERT_TITLE", "Are you sure you want to end the call?");
		                			newIntent.putExtra("INTENT_KEY_ALERT_POSITIVE", "End call");
		                			newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "Cancel");
		                			startActivityForResult(newIntent, 7);
	                        	}
	                        	else {
		                        	// Call request
		                			Intent newIntent = new Intent(LivingRoomActivity.this, ChooseCalleeActivity.class);
		                			startActivityForResult(newIntent, 8);
	                        	}
                        	}
                        }
                    },
                    "lr_telephone.png", "lr_telephone_clicked.png"));

        // TV
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomTv),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_TV", null);
                            onOpenTv();
                        }
                    },
                    "lr_tv.png", "lr_tv_clicked.png"));

        
        // Plant
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomPlant),
                    null,
                    "lr_plant.png"));

        // Clock
        mClock = (ClockWithSetTime) findViewById(R.id.imgLivingRoomClock);
        mClock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_OPEN_CLOCK", null);
                onOpenClock();
			}
		});
        // The Handler is bound to the UI thread, and post runs mUpdateTime right away; after that
        // the runnable reposts itself.
        mClockHandler = new Handler();
        mClockHandler.post(mUpdateTime); 
        
        // Window
        mItems.add(vWindow = new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomWindow),
                new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// vWindow is not changed here; only the next state goes out, as a key followed by
            	// its value string, and the image changes when onChangeWindowState is called. The
            	// lamp and both leg handlers work the same way.
            	String[] extras = new String[] {"INTENT_KEY_WINDOW_STATE", vWindow.getNextState() + ""};
            	PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_WINDOW_STATE", null, extras);
            }
        },
        "lr_window_night.png", "lr_window_night_clicked.png",
        "lr_window_night_rain.png", "lr_window_night_rain_clicked.png",
        "lr_window_autumn.png", "lr_window_autumn_clicked.png",
        "lr_window_autumn_rain.png", "lr_window_autumn_rain_clicked.png",        
        "lr_window_winter.png","lr_window_winter_clicked.png",
        "lr_window_day.png", "lr_window_day_clicked.png",
        "lr_window_day_rain.png", "lr_window_day_rain_clicked.png"
        ));

        // Lamp
        mItems.add(vLamp = new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomLamp),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The switch sound plays locally at once, while the lamp image waits for
                        // onChangeLampState.
                        Utilities.playSound(getApplicationContext(), R.raw.lr_sfx_lampswitch);
                        
                        String[] extras = new String[] {"INTENT_KEY_LAMP_STATE", vLamp.getNextState() + ""};
                    	PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_LAMP_STATE", null, extras);
                    }
                },
                "lr_lamp.png", "lr_lamp_clicked.png",
                "lr_lamp_off.png", "lr_lamp_off_clicked.png"));

        //Couch
        // Left side is parent, right side is child
        // legs
        mItems.add(vLeftLegs = new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomCouchLeftLegs),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] extras = new String[] {"INTENT_KEY_LEFT_LEG_STATE", vLeftLegs.getNextState() + ""};
                    	PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_LEFT_LEG_STATE", null, extras);
                    }
                },
                "lr_leg_mother.png",
                "lr_leg_mother_clicked.png",
                "lr_leg_grandma.png",
                "lr_leg_grandma_clicked.png",
                "lr_leg_father.png",
                "lr_leg_father_clicked.png",
                "lr_leg_grandpa.png",
                "lr_leg_grandpa_clicked.png"));

        mItems.add(vRightLegs = new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomCouchRightLegs),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] extras = new String[] {"INTENT_KEY_RIGHT_LEG_STATE", vRightLegs.getNextState() + ""};
                    	PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_RIGHT_LEG_STATE", null, extras);
                    }
                },
                "lr_leg_child_1.png",
                "lr_leg_child_1_clicked.png",
                "lr_leg_child_2.png",
                "lr_leg_child_2_clicked.png",
                "lr_leg_child_3.png",
                "lr_leg_child_3_clicked.png"));

        // seats
        mItems.add(new LivingRoomItem(this, (ImageView) findViewById(R.id.imgLivingRoomCouch),
                null,
                "lr_couch.png"));

        // setupListeners attaches handlers to these views, so it depends on setupViews having
        // found them first.
        vLogoutButton = (Button) findViewById(R.id.btnLivingRoomLogout);
        vMuteButton = (Button) findViewById(R.id.btnLivingRoomMute);
        vCallIndicator = (TextView) findViewById(R.id.vLivingRoomCallIndicator);
    }
    
    @Override
    public void setupListeners(Bundle savedInstanceState) {
		// Opens the exit/logout dialog under request 9; onActivityResult tells exiting (RESULT_OK)
		// from logging out (RESULT_FIRST_USER).
		vLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	Intent newIntent = new Intent(LivingRoomActivity.this, LogoutDialogActivity.class);
				newIntent.putExtra("INTENT_KEY_ALERT_TITLE", "Are you sure you want to exit the app?");
				newIntent.putExtra("INTENT_KEY_ALERT_POSITIVE", "Yes");
				newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "Cancel");
				startActivityForResult(newIntent, 9);
			}
		});
		vMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		onToggleMute();
            }
        });
    }

	/**
	 * vCallIndicator is null until setupViews assigns it, so the check lets a call callback arrive
	 * earlier without failing.
	 */
	@Override
	public void onNewCall(ParseUser caller) {
		super.onNewCall(caller);
		if(vCallIndicator != null) {
			vCallIndicator.setText(ParseManager.getUserName(caller));
			vCallIndicator.setVisibility(View.VISIBLE);
		}

		if(videoFragment == null)
			videoFragment = new VideoFragment(R.layout.fragment_video);
		FragmentManager fm = getFragmentManager();
        // commitAllowingStateLoss lets call events that arrive after the state is saved still swap
        // the fragment. The isActivityDestroyed check skips the transaction once the activity is gone.
        if(!isActivityDestroyed()) {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.replace(R.id.frameLivingRoomVideo, videoFragment);
	        ft.commitAllowingStateLoss();
        }
	}

	/**
	 * Same steps as onNewCall: show the caller's name and place the shared videoFragment in the
	 * video frame.
	 */
	@Override
	public void onProceedCall(ParseUser caller) {
		super.onProceedCall(caller);
		if(vCallIndicator != null) {
			vCallIndicator.setText(ParseManager.getUserName(caller));
			vCallIndicator.setVisibility(View.VISIBLE);
		}
		if(videoFragment == null)
			videoFragment = new VideoFragment(R.layout.fragment_video);
		FragmentManager fm = getFragmentManager();
        if(!isActivityDestroyed()) {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.replace(R.id.frameLivingRoomVideo, videoFragment);
	        ft.commitAllowingStateLoss();
        }
	}

	/**
	 * Uses GONE, so the indicator also gives up its layout space. The fragment is removed but the
	 * field keeps it, so the next call reuses the same instance.
	 */
	@Override
	public void onEndCall(ParseUser prevCaller) {
		super.onEndCall(prevCaller);
		if(vCallIndicator != null) {
			vCallIndicator.setVisibility(View.GONE);
		}
		if(videoFragment != null) {
			FragmentManager fm = getFragmentManager();
			if(!isActivityDestroyed()) {
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.remove(videoFragment);
		        ft.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Only requests 9, 7 and 8 are handled, and only for the result codes tested; RESULT_CANCELED
	 * and the results of requests 10 and 5 go no further than super.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
    	case 9:
    		if(resultCode == Activity.RESULT_OK) {
    	        mPlayer.pause();
				finish();
			}
			else if(resultCode == Activity.RESULT_FIRST_USER) {
				// Log out
				Session.getActiveSession().closeAndClearTokenInformation();
				mGplusHelper.disconnect();
		    	
				ParseUser.logOut();
		        mPlayer.pause();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
    		break;
		case 7:
			if(resultCode == Activity.RESULT_OK) {
				// End call
				onCallEnd();
			}
			break;
		case 8:
			if(resultCode == Activity.RESULT_OK) {
				// On RESULT_OK, ChooseCalleeActivity must return an Intent, since data is read
				// without a null check.
				String otherId = data.getStringExtra("INTENT_KEY_OTHER_USER_ID");
				
				//Send call request to calling activity
    			Intent newIntent = new Intent(this, CallingActivity.class);
    			newIntent.putExtra("INTENT_KEY_OTHER_USER_ID", otherId);
    			// Marked as caller; in onCallRequest the same screen opens without this extra, for
    			// an incoming request.
    			newIntent.putExtra("INTENT_KEY_IS_CALLER", true);
				startActivityForResult(newIntent, 10);
			}
			break;
    	}
	}

	/**
	 * An incoming request opens CallingActivity under request 5, which onActivityResult does not
	 * handle.
	 */
	@Override
	public void onCallRequest(String otherId) {
		Utilities.logD("onCallRequest " + otherId);
		Intent newIntent = new Intent(this, CallingActivity.class);
		newIntent.putExtra("INTENT_KEY_OTHER_USER_ID", otherId);
		startActivityForResult(newIntent, 5);
	}
	
	/**
	 * Same two steps as onCallEnd: send CALL_END and clear the stored other user.
	 */
	@Override
	public void onCallReject() {
		PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_END", null);
		ParseManager.setOther(null);
	}

	@Override
	public void onCallEnd() {
		PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_END", null);
		ParseManager.setOther(null);
	}

	/**
	 * Every onOpen* method launches with NEW_TASK | CLEAR_TOP. If the target is already in the
	 * task, the activities above it close, and because SINGLE_TOP is not set, the target itself is
	 * recreated.
	 */
	@Override
	public void onOpenGameChooser() {
        Intent intent = new Intent(LivingRoomActivity.this, ChooseGameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	public void onOpenMap() {
        Intent intent = new Intent(LivingRoomActivity.this, MapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	public void onOpenClock() {
        Intent intent = new Intent(LivingRoomActivity.this, ClockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	public void onOpenTv() {
        Intent intent = new Intent(LivingRoomActivity.this, TvActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	/**
	 * The box leads to LegalActivity.
	 */
	@Override
	public void onOpenBox() {
        Intent intent = new Intent(LivingRoomActivity.this, LegalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	public void onOpenBookShelf() {
        Intent intent = new Intent(LivingRoomActivity.this, BookShelfActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	public void onOpenTable() {
        Intent intent = new Intent(LivingRoomActivity.this, EatTogetherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	@Override
	public void onOpenDraw() {
        Intent intent = new Intent(LivingRoomActivity.this, DrawActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	/**
	 * The four onChange*State methods pass the state number straight to their item; the null
	 * checks cover a callback that arrives before setupViews has built the items.
	 */
	@Override
	public void onChangeLampState(int state) {
		if(vLamp != null)
			vLamp.setState(state);
	}

	@Override
	public void onChangeWindowState(int state) {
		if(vWindow != null)
			vWindow.setState(state);
	}

	@Override
	public void onChangeLeftLegState(int state) {
		if(vLeftLegs != null)
			vLeftLegs.setState(state);
	}

	@Override
	public void onChangeRightLegState(int state) {
		if(vRightLegs != null)
			vRightLegs.setState(state);
	}

	/**
	 * A second press within 2000 ms calls exit. For example, presses at 0 s and 1.5 s exit;
	 * presses at 0 s and 2.5 s only show the toast again, since the flag reset at 2 s.
	 */
	@Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
        	super.exit();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }
}
