/*
 * Requests location updates from the network and GPS providers for one supplied listener, and
 * after about five one-second ticks removes those updates and reports "TIMEOUT" through the
 * listener's onProviderDisabled. Construct it with a Context and then call localizate, which
 * creates the Handler that the locationTimer Runnable posts to. The static locationManager and
 * providersEnabled fields are shared by every instance. Static helpers compute great-circle
 * distances with the spherical law of cosines.
 */
package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;

import java.util.List;

public class Localizator {
	
	/**
	 * The `what` code the timer sends to the handler to trigger the timeout branch.
	 */
	protected static final int TIMEOUT_MESSAGE = 256;
	public static LocationManager locationManager=null;
	public static boolean providersEnabled=true;
	
	private Handler locationTimeoutHandler;
	private int locationTimeCount = 0;
	private int locationTimeout = 5;
	Context c;
	
	public void localizate(final LocationListener listener) throws JalvetixAppException{
		
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		List<String> provs=locationManager.getProviders(true);
		// Reports "ALL" when no provider is enabled or only the passive one is. Execution still
		// goes on to the checks below, which register nothing in that case.
		if(provs.size() == 0|| (provs.size() == 1 && provs.get(0).equals(LocationManager.PASSIVE_PROVIDER))){
			listener.onProviderDisabled("ALL");
			providersEnabled=false;
		}
		
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
			providersEnabled=true;
		}
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
			providersEnabled=true;
		}
		
		// A Handler built without a Looper binds to the calling thread's looper, so localizate
		// must run on a thread that has one, such as the main thread.
		locationTimeoutHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMEOUT_MESSAGE:
					locationManager.removeUpdates(listener);
					listener.onProviderDisabled("TIMEOUT");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// The first tick comes one second after localizate returns.
		locationTimeoutHandler.postDelayed(locationTimer, 1000);
	}
	
    private Runnable locationTimer = new Runnable() {
        public void run() {          
                // With locationTimeout 5, ticks 1 to 4 repost themselves. Tick 5, at about 5 s,
                // sends TIMEOUT_MESSAGE. The counter is kept across calls on the same instance.
                locationTimeCount++;               
                if (locationTimeCount < locationTimeout) {
                        locationTimeoutHandler.postDelayed(this, 1000);
                } else {
                        locationTimeoutHandler.removeCallbacks(this);
                        Message msg = new Message();
                        msg.what = TIMEOUT_MESSAGE;
                        locationTimeoutHandler.sendMessage(msg); 
                }
        }
    };
    
    
	/**
	 * Returns 99999 when l1 is null or when lat2 or lon2 is exactly zero. Otherwise the central
	 * angle in degrees is multiplied by 60 × 1.1515 to give miles, then by 1.609344 for "K" or by
	 * 0.8684 for "M". Any other unit returns miles. Example: two points one degree of latitude
	 * apart give 69.09 miles, which becomes 111.19 with "K".
	 */
	public static double calculateDistance(Location l1, double lat2, double lon2, String unit){
		double dist;
		if(l1==null){
			dist = 99999;
		}else{
			double lat1 = l1.getLatitude();
			double lon1 = l1.getLongitude();

			if(lat2!=0d && lon2!=0d){

				double theta = lon1 - lon2;
				dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
				dist = Math.acos(dist);
				dist = rad2deg(dist);
				dist = dist * 60 * 1.1515;
				if ("K".equals(unit)) {
					dist = dist * 1.609344;
				} else if ("M".equals(unit)) {
					dist *= 0.8684;
				}
			} else {
				dist = 99999;
			}

		}

		return dist;
	}
	
	/**
	 * Always returns kilometres. l2 must be non-null, because its getters are called directly.
	 */
	public static double calculateDistance(Location l1, Location l2){
		return calculateDistance(l1, l2.getLatitude(), l2.getLongitude(), "K");
	}


	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	public Localizator(Context context) {
		c=context;
	}
	
	public boolean localizado = false;
}
