// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API, which
// keeps state and draws nothing: told the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
