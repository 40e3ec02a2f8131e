// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API, which keeps
// state and draws nothing: a marker on a GoogleMap, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> markersOnMap;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    /**
     * markersOnMap is the map's list of markers, which remove() takes this marker out of.
     */
    public Marker(MarkerOptions options, Collection<Marker> markersOnMap) {
        this.markersOnMap = markersOnMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        markersOnMap.remove(this);
    }
}
