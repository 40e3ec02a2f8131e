// Stand-in for com.google.android.gms.maps.MapView of the Google Maps Android API, which keeps state
// and draws nothing: an empty FrameLayout (placed in a layout) holding one GoogleMap, whose size is
// the map's size.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map.attachTo(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    // The owner forwards its lifecycle here; with nothing drawn there is nothing to start, stop or
    // free.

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
}
