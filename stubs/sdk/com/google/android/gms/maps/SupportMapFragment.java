// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API, which
// keeps state and draws nothing: a support-library fragment holding one GoogleMap, shown as an
// empty FrameLayout whose size is the map's size.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attachTo(view);
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
