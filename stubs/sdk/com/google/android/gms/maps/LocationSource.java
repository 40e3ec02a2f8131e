// Stand-in for com.google.android.gms.maps.LocationSource of the Google Maps Android API, which
// keeps state and draws nothing: supplies the position of the my-location layer.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    /** Called by the map when its my-location layer starts using this source. */
    void activate(OnLocationChangedListener listener);

    /** Called by the map when its my-location layer stops using this source. */
    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
