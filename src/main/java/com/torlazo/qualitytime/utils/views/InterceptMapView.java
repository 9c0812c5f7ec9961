/*
 * Map view that, whenever a touch gesture over it ends, reads the camera's bearing, zoom, tilt and
 * target and sends them as a call signal through the shared PubnubManager instance. Touch handling
 * itself stays with MapView: the override only watches for ACTION_UP and then hands every event on
 * to the superclass, so panning and zooming behave as usual.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

public class InterceptMapView extends MapView {
    public InterceptMapView(Context context) {
        super(context);
    }

    public InterceptMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InterceptMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Share the camera position with the other side of the call once the gesture ends
                CameraPosition position = getMap().getCameraPosition();
                // Extras are a flat list of alternating keys and values, each number turned into
                // text by string concatenation, so a zoom of 15.5 is sent as the text 15.5.
                String[] extras = {
                        "INTENT_KEY_MAP_BEARING", "" + position.bearing,
                        "INTENT_KEY_MAP_ZOOM", "" + position.zoom,
                        "INTENT_KEY_MAP_TILT", "" + position.tilt,
                        "INTENT_KEY_MAP_LAT", "" + position.target.latitude,
                        "INTENT_KEY_MAP_LON", "" + position.target.longitude
                };
                PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_MAP_MOVE", null, extras);
                break;
            }
        }


        // The superclass result is returned unchanged, so sending the signal never changes whether
        // this view claims the gesture.
        return super.onInterceptTouchEvent(ev);
    }
}
