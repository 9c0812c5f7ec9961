/*
 * Call screen that shows this user and the partner as markers on a Google map. The activity
 * forwards its lifecycle to the MapView. Markers are cleared on pause and drawn again on resume
 * and after the first camera change, and onMapMove animates the camera to a position passed in.
 * During a call a VideoFragment fills the title area, and captureScreen swaps the live map for a
 * snapshot image before running CallActivity's capture.
 */
package com.torlazo.qualitytime.call.extras;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.InterceptMapView;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

public class MapActivity extends CallActivity {  

	private GoogleMap map;  
	private InterceptMapView vMapView;
	private ImageView mCapture;
	
	private View vWall;
	private Button vBackButton;

	@Override
	public int getLayoutResourceId() {
		return R.layout.extras_map;
	}

	@Override
	public void setupViews(Bundle savedInstanceState) {
		// Initiate the views
		vWall = findViewById(R.id.extraWall);
		vBackButton = (Button) findViewById(R.id.backBtn);
		vMapView = (InterceptMapView) findViewById(R.id.mapView);
		// MapView needs the activity's lifecycle calls forwarded, starting with onCreate here and
		// continuing in onResume, onPause, onDestroy and onLowMemory.
		vMapView.onCreate(savedInstanceState);
		mCapture = (ImageView) findViewById(R.id.extraBitmap);

		// Initiate the Google Maps
		try {
			// This sets up the Maps factories used later through CameraUpdateFactory and
			// BitmapDescriptorFactory; on failure the error is only logged.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		// Load the frame
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 without density scaling stores two bytes per pixel and keeps the images at their
		// file size.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;
		Drawable mapFrame = Drawable.createFromResourceStream(getResources(), null, 
				getResources().openRawResource(R.drawable.extras_map_frame), "", opts);
		Drawable wall = Drawable.createFromResourceStream(getResources(), null, 
				getResources().openRawResource(R.drawable.extras_map_bg), "", opts);
		
		// Set frame on call layout
		vWall.setBackground(wall);
		vMapView.setBackground(mapFrame);

		// Check's the state of the call
		if (isOnCall())
		{
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			VideoFragment fragment = new VideoFragment();
			fragment.setResId(R.layout.extras_map_middle);
			ft.replace(R.id.extraTitles, fragment);
			ft.commit();
		} 
	}

	@Override
	public void setupListeners(Bundle savedInstanceState) {
		// Set back button listener
		vBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_MAP", null);
				finish();
			}
		});
	}
	
	@Override
	public void onCloseMap() {
		finish();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		vMapView.onResume();
		// The camera listener calls addMarkers, and addMarkers removes it. So markers are drawn
		// now and again after the first camera change, once the view has returned a map.
		setupMapIfNeeded();
		if (map != null) {
			addMarkers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (map != null) {
			// Markers are dropped while paused; onResume adds them again.
			map.clear();
		}
		vMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the large backgrounds lets their bitmaps be freed along with the activity.
		vWall.setBackground(null);
		vMapView.setBackground(null);
		if (map != null) {
			map.clear();
		}
		vMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    if (map != null) {
	    	map.clear();
	    }
	    vMapView.onLowMemory();
		System.gc();
	}

	private void setupMapIfNeeded() {

		if (map == null) {
			// getMap can return null until the map is available. In that case no listener is set,
			// and the markers wait for a later onResume.
			map = vMapView.getMap();
		} 

		if (map != null){
			// The listener is set again on every call, so each resume gets one more redraw after
			// the camera first moves.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					addMarkers();
				}
			});
		}
	}


	private void addMarkers() {
		// Clearing first keeps repeated calls from stacking duplicate markers.
		map.clear();

		try
		{
			ParseUser self = ParseUser.getCurrentUser();
			ParseUser other = ParseManager.getOther();

			if (other != null) { 
				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				addToBuilder(self, builder, R.drawable.extras_map_marker_boy); 
				addToBuilder(other, builder, R.drawable.extras_map_marker_girl);
				
				// The bounds cover whichever of the two users have a location, with 10 pixels of
				// padding. If neither has one, build throws IllegalStateException, as does
				// bounds-based animation before the map is laid out.
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
			} else if (ParseManager.hasUserLocation(self)) {
				// Alone, the view centres on this user at zoom 15. Without a stored location
				// it shows no marker.
				addMarker(self, R.drawable.extras_map_marker_boy); 

				map.animateCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(self), 15));
			}
			// This line is reached only when nothing above threw. After a failure the camera
			// listener stays in place, and addMarkers runs again on the next camera change.
			map.setOnCameraChangeListener(null);
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
		}
	}

	protected LatLng getLatLng(ParseUser user){ 
		// Callers check hasUserLocation first, because the returned point is dereferenced
		// directly.
		ParseGeoPoint userPos = ParseManager.getUserLocation(user); 
		return new LatLng(userPos.getLatitude(), userPos.getLongitude());
	}

	private void addMarker(ParseUser user, int imageRes) {
		LatLng latlng = getLatLng(user);
		MarkerOptions marker = new MarkerOptions().position(latlng).title(ParseManager.getUserName(user)).icon(BitmapDescriptorFactory.fromResource(imageRes));
		map.addMarker(marker);
	}



	private void addToBuilder(ParseUser user, LatLngBounds.Builder builder, int imageRes) {

		// A user without a location gets neither a marker nor a bounds point.
		if (ParseManager.hasUserLocation(user)) {

			LatLng latlng = getLatLng(user);
			addMarker(user, imageRes);
			builder.include(latlng);

		} 

	}

	@Override
	public void onMapMove(CameraPosition pos) {
		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
		}
	}

	@Override
	protected void captureScreen() {

		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap bmp) {
				
				try{
				// hide the map
				vMapView.setVisibility(View.GONE);

				//set image from snapshot 
				mCapture.setImageBitmap(bmp);
				
				// The map stays hidden while the base capture runs, and mCapture shows the
				// snapshot in its place.
				superCaptureScreen();

				// show the map
				vMapView.setVisibility(View.VISIBLE);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
 
		// build the snapshot from our map
		map.snapshot(callback);
	}
	
	/**
	 * Inside the anonymous callback, super would refer to the callback's own superclass, so this
	 * helper reaches CallActivity's captureScreen.
	 */
	protected void superCaptureScreen(){
		super.captureScreen();
	}
}
