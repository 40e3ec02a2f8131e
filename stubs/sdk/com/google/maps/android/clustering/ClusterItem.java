// Stand-in for com.google.maps.android.clustering.ClusterItem of the maps utility library
// (android-maps-utils), which keeps state and draws nothing: something a ClusterManager places on
// the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
