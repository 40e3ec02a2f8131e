// Stand-in for com.google.maps.android.clustering.Cluster of the maps utility library
// (android-maps-utils), which keeps state and draws nothing: items close together on screen at the
// current zoom, grouped by a ClusterManager.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
