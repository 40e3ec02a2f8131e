// Stand-in for com.google.android.gms.maps.MapFragment of the Google Maps Android API, which keeps
// state and draws nothing: a framework fragment holding one GoogleMap, shown as an empty
// FrameLayout whose size is the map's size.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attachTo(view);
        return view;
    }

    /** The map is ready from the start, so the callback gets it at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
