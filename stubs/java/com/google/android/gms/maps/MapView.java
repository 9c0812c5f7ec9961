// Stand-in for the Google Maps Android API v2 (map renderer): a plain view holding one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        addSurface();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSurface();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addSurface();
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        addSurface();
    }

    // The map's surface: as on the real map, a child takes the touches of a gesture (it pans nothing here).
    private void addSurface() {
        View surface = new View(getContext());
        surface.setClickable(true);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GoogleMap getMap() {
        return mMap;
    }

    // The stand-in holds no tiles or threads, so the lifecycle calls have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    // The real map reports its first camera once it has been laid out.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 && oldh == 0 && w > 0 && h > 0) {
            mMap.cameraChanged();
        }
    }
}
