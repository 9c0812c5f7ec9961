// Stand-in for the Google Maps Android API v2 (map renderer): keeps the camera and the markers, draws no tiles.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mView;
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener mCameraListener;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    /**
     * The real addMarker returns the Marker it adds; this stub returns nothing and only keeps the
     * options.
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void clear() {
        mMarkers.clear();
    }

    /**
     * The real map animates the move; this stub sets the final camera at once.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, mView.getWidth(), mView.getHeight());
        cameraChanged();
    }

    // As on the real map, the listener hears of a move once it has ended, not during the call that started it.
    void cameraChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) mCameraListener.onCameraChange(mCamera);
            }
        });
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
                mView.draw(new Canvas(bmp));
                callback.onSnapshotReady(bmp);
            }
        });
    }
}
