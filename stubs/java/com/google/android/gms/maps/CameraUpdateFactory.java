// Stand-in for the Google Maps Android API v2: makes camera moves; bounds are fitted in Web Mercator with 256-pixel tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    // Centres on the bounds at the largest zoom that shows them inside the padding, facing north and flat.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                LatLng sw = bounds.southwest, ne = bounds.northeast;
                double dx = (ne.longitude - sw.longitude) / 360;
                double dy = mercatorY(sw.latitude) - mercatorY(ne.latitude);
                double scale = Math.min(Math.max(1, width - 2 * padding) / dx, Math.max(1, height - 2 * padding) / dy) / 256;
                float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
                LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
                return new CameraPosition(center, zoom, 0, 0);
            }
        };
    }

    // The world's height from 0 (north edge) to 1 (south edge) at this latitude.
    private static double mercatorY(double latitude) {
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }
}
