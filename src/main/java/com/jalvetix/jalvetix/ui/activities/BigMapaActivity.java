/*
 * Shows a full-screen map with the user's position and every location of the deal or coupon passed
 * in the intent. onCreate reads the "deal" extra first and tries "cupon" only when no deal was
 * obtained; the chosen object supplies both the pin list and closeLocation, which DibujaMapa then
 * uses. DibujaMapa adds the user marker when a device location is available, drops one pin per
 * location and then fits the camera. Any exception while drawing closes the screen with the same
 * slide-down animation used by the close button and the back key.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.Loc;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

public class BigMapaActivity extends MyFragmentActivityExtended{

	RobotoTextView closemap;
	GoogleMap mapa;
	Deal currentDeal;
	Coupon currentCupon;
	LatLng latLng;
	/**
	 * Listado de localizaciones del cup√≥n
	 */
	private ArrayList<Loc> locations;
	
	/**
	 * Location used with the user's position to frame the camera when a device location exists.
	 */
	private Loc closeLocation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bigmapa);

		mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bigMap)).getMap();

		// A missing extra or a failed cast leaves currentDeal null, which sends the code to the
		// coupon branch below. If the deal is read but reading its locations throws, currentDeal
		// stays set and no coupon is tried.
		try {
			currentDeal = (Deal) getIntent().getExtras().get("deal");
			locations = currentDeal.getArrayGeoLocations();
			closeLocation = currentDeal.getLocation();

		} catch (Exception e) {

		}
		if (currentDeal == null) {
			try {
				currentCupon = (Coupon) getIntent().getExtras().get("cupon");
				locations = currentCupon.getCuponLocations();
				closeLocation = currentCupon.getClosestLocation();

			} catch (Exception e) {

			}
		}


		closemap  = (RobotoTextView)findViewById(R.id.closexmapa);
		closemap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tiraenrera();
			}
		});
		// Drawing failures, including an empty set of bounds points, end the activity instead of
		// leaving a half-built map.
		try {
			DibujaMapa();
		} catch (Exception e) {
			tiraenrera();
		}
	}
	
	public void tiraenrera(){
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
		
	}

	/**
	 * Keeps arrayCord as a list of every marker placed, with the user marker first when present,
	 * so the camera can be fitted to them when no device location exists.
	 */
	public void DibujaMapa() {

		ArrayList<MarkerOptions> arrayCord = new ArrayList<MarkerOptions >();
		ArrayList<LatLng> arrayPoints = new ArrayList<LatLng>();




		// Used only to give the bounds their first point. It takes the user marker only when the
		// device location is read without error.
		MarkerOptions myMarker = new MarkerOptions();
		// When AppConfig holds no location, the call on it throws. The catch then skips the user
		// marker, the compass and zoom settings and the first zoom, and pins are still drawn
		// below.
		try {
			latLng = new LatLng(AppConfig.getInstance().getLocation()
					.getLatitude(), AppConfig.getInstance().getLocation()
					.getLongitude());

			mapa.addMarker(new MarkerOptions()
			.position(latLng).snippet("me")
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.icosituacion)));

			mapa.getUiSettings().setCompassEnabled(true);
			mapa.getUiSettings().setZoomControlsEnabled(true);
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

			// The same user marker is stored in arrayCord so it counts among the bounds points in
			// the else branch.
			arrayCord.add(new MarkerOptions()
			.position(latLng).snippet("me")
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.icosituacion)));


			myMarker = arrayCord.get(0);

		} catch (Exception e) {
		}
		// Drop Pins
		if(locations!=null){
			for (int i = 0; i < locations.size(); i++) {
				LatLng position = new LatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude());
				
				MarkerOptions marker;
				
				
				// A pin is added only for the object that was actually loaded, and its snippet is
				// that object's product id.
				if (currentDeal == null) {
					if (currentCupon != null) {
						marker = new MarkerOptions().position(position).snippet(currentCupon.getProductId())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_ubicacion_jalvetix));
						mapa.addMarker(marker);
						arrayCord.add(marker);
					}
				}
				else {
					marker = new MarkerOptions().position(position).snippet(currentDeal.getProductId())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_ubicacion_jalvetix));
					mapa.addMarker(marker);
					arrayCord.add(marker);
				}
				
				
			
			}
	

			// With a device location, the bounds cover only the user and closeLocation, so the
			// other pins may fall outside the view. The bounds use a 480 by 200 size and a padding
			// of 15.
			if (AppConfig.getInstance().getLocation() != null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(myMarker.getPosition());
				LatLng minLatlng = new LatLng(closeLocation.getLatitude(),
						closeLocation.getLongitude());
				builder.include(minLatlng);
				LatLngBounds bounds = builder.build();
				int padding = 15; 
				mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						480, 200, padding));

			}else{
				// Without a device location, the bounds span every pin. If there are none,
				// LatLngBounds.Builder.build throws, and onCreate's catch closes the screen.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (MarkerOptions m : arrayCord)
					builder.include(m.getPosition());
				LatLngBounds bounds = builder.build();
				int padding = 15; 
				mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 480,200,padding));
				// A single pin gives zero-size bounds, so an explicit zoom of 15 is applied
				// instead of keeping the bounds zoom.
				if (arrayCord.size() == 1) {
					mapa.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
				}
			}
		};

	
	}

	



}
