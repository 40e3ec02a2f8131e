// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps Android API,
// which keeps state and draws nothing: where the camera of a map looks and how close.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
