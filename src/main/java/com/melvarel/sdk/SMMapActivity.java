/*
 * Shows a Google map in a screen built on MainActivity and places markers carried by the inherited
 * notification field. onCreate loads the layout and asks the map fragment for the map
 * asynchronously. onMapReady then checks location permission under request code 101, which
 * onRequestPermissionsResult handles, and adds one marker per entry of the notification body. The
 * googleMap field is set in onMapReady and read later by the permission callback and the camera
 * listener.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class SMMapActivity extends MainActivity implements OnMapReadyCallback {

	GoogleMap googleMap;

	/**
	 * Looks the fragment up in the loaded layout, so it only finds it after superOnCreate has set
	 * R.layout.activity_map.
	 */
	MapFragment getMapFragment() {

		return (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
	}

	PermissionManager getPermissionManager() {
		return new PermissionManager(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		superOnCreate(savedInstanceState, R.layout.activity_map);

		MapFragment mapFragment = getMapFragment();
		mapFragment.getMapAsync(this);
	}

	void superOnCreate(Bundle savedInstanceState, int activity) {
		super.onCreate(savedInstanceState, activity);

	}

	@Override
	public void onMapReady(GoogleMap map) {

		PermissionManager manager = getPermissionManager();
		String[] permissionsNeeded = new String[] {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION };
		googleMap = map;

		// A true result means the permissions are already held and the location dot is enabled
		// now; otherwise the answer arrives later in onRequestPermissionsResult under the same
		// code 101.
		if (manager.checkAndManagePermissions(findViewById(R.id.map),
				R.string.sm_permission_explanation_location, permissionsNeeded,
				101) == true)
			googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		if (notification != null && notification.body != null) {
			// A String body carries no markers; any other body is cast to an SMMapMarker array,
			// and a body of another type would throw ClassCastException.
			if (!notification.body.getClass().equals(String.class)) {

				//fill and center markers
				SMMapMarker[] markers = (SMMapMarker[]) notification.body;
				final LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (SMMapMarker marker : markers) {
					LatLng makerCoordinate = new LatLng(marker.latitude,
							marker.longitude);

					builder.include(makerCoordinate);
					googleMap.addMarker(new MarkerOptions().title(marker.title)
							.snippet(marker.description)
							.position(makerCoordinate));
				}

				// Fit the camera to the markers, if any, once the map has been laid out
				if (markers.length > 0) {
					// newLatLngBounds needs a map that already has a size, so the fit waits for
					// the first camera change, pads the bounds by 100 pixels and removes the
					// listener so it runs once.
					googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition arg0) {
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
									builder.build(), 100));
							googleMap.setOnCameraChangeListener(null);
						}
					});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case 101:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				googleMap.setMyLocationEnabled(true);
			} else {
				googleMap.setMyLocationEnabled(false);
			}
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superSelected = false;

		int id = item.getItemId();
		// The Up button closes the screen; any other item goes first to executeButtonAction and
		// then to the parent handler, whose result is returned.
		if (id == android.R.id.home) {
			finish();
			superSelected = true;
		} else {
			executeButtonAction(id);
			superSelected = superOnOptionsItemSelected(item);
		}
		return superSelected;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu, R.menu.menu_map);
	}
}
