// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API, which keeps
// state and draws nothing: a camera move, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Tile size: the whole world is 256 px wide at zoom 0 and doubles with each zoom level. */
    private static final double WORLD_PX_AT_ZOOM_0 = 256;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    /**
     * target null keeps the camera's target, zoom NaN keeps its zoom. With bounds, the camera
     * fits them into width x height px (0 x 0: the map's own size) less padding on each side.
     */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition applyTo(CameraPosition camera, int mapWidth, int mapHeight) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : camera.target,
                    clamp(Float.isNaN(zoom) ? camera.zoom : zoom));
        }
        int w = width;
        int h = height;
        if (w == 0 && h == 0) {
            if (mapWidth == 0 || mapHeight == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            w = mapWidth;
            h = mapHeight;
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        // Share of the world's width and (Mercator) height that the bounds span.
        double lngShare = (ne.longitude - sw.longitude) / 360;
        double latShare = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = log2(Math.max(w - 2 * padding, 1) / WORLD_PX_AT_ZOOM_0 / lngShare);
        double zoomY = log2(Math.max(h - 2 * padding, 1) / WORLD_PX_AT_ZOOM_0 / latShare);
        // A share of 0 (a single point) gives an infinite zoom, which clamp brings to the closest.
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        return new CameraPosition(center, clamp((float) Math.min(zoomX, zoomY)));
    }

    private static float clamp(float zoom) {
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
