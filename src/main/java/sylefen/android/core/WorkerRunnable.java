/*
 * Runs as a self-rescheduling task on the main looper: each run re-posts itself with postDelayed
 * until it reads the stop flag, so something must call run or post it once to start the loop. The
 * constructor registers a local broadcast receiver, which run unregisters only when it stops. The
 * receiver and run exchange data only through SharedPreferences, as Gson JSON. A successful send
 * prunes the stored list by Monitor date, so the dates also serve to tell which entries were sent.
 */
package sylefen.android.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import sylefen.android.Configuration;
import sylefen.android.Tracker;
import sylefen.android.classes.GPSProvider;
import sylefen.android.classes.Geo;
import sylefen.android.classes.Monitor;
import sylefen.android.classes.http.handlers.ResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The background loop of the Worker. Every Configuration.BACKGROUND_WORK_TIME seconds it turns the
 * positions gathered since the last run (Tracker.trackPosition broadcasts, kept in
 * ETUR_PRF_GEO_BUFFER, and the last known position of each GPS provider) into one Monitor, keeps at
 * most Configuration.MONITOR_LIST_SIZE of them in ETUR_PRF_MONITOR_LIST_OBJECT, and sends them
 * through Tracker.trackDevice once the list is full. It stops when ETUR_PRF_STOP_MONITOR is set.
 */
public class WorkerRunnable implements Runnable {

	/**
	 * The TypeTokens keep the generic element type, so Gson builds a List of Geo or Monitor
	 * objects rather than a list of maps.
	 */
	private static final Type GEO_LIST = new TypeToken<List<Geo>>() {
	}.getType();
	private static final Type MONITOR_LIST = new TypeToken<List<Monitor>>() {
	}.getType();

	private final Context context;
	/**
	 * Bound to the main looper, so when run is posted here it executes on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Gson gson = new Gson();

	/**
	 * Empty until setGPSProviders is called; until then only broadcast positions are recorded.
	 */
	private List<GPSProvider> gpsProviders = new ArrayList<>();

	private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra holds a Geo as JSON, under the same name as the action.
			Geo geo = gson.fromJson(
					intent.getStringExtra(Configuration.RECEIVED_GPS_POSITION), Geo.class);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Appends to the stored buffer, which the next run empties.
			List<Geo> buffer = readList(preferences, Configuration.ETUR_PRF_GEO_BUFFER, GEO_LIST);
			buffer.add(geo);
			preferences.edit()
					.putString(Configuration.ETUR_PRF_GEO_BUFFER, gson.toJson(buffer))
					.apply();
		}
	};

	/**
	 * The GoogleApiClient is not used: positions come from the broadcasts and the GPS providers.
	 */
	public WorkerRunnable(Context context, GoogleApiClient googleApiClient) {
		this.context = context;

		// Registering at construction buffers positions even before the first run.
		LocalBroadcastManager.getInstance(context).registerReceiver(positionReceiver,
				new IntentFilter(Configuration.RECEIVED_GPS_POSITION));
	}

	public Handler getHandler() {
		return handler;
	}

	public void setGPSProviders(List<GPSProvider> providers) {
		gpsProviders = providers;
	}

	@Override
	public void run() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Returning without postDelayed ends the loop, and unregistering stops any more positions
		// from being buffered.
		if (preferences.getBoolean(Configuration.ETUR_PRF_STOP_MONITOR, false)) {
			Log.i(Configuration.LOG_TITLE, "Worker stopped");
			LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
			return;
		}

		List<Geo> positions = readList(preferences, Configuration.ETUR_PRF_GEO_BUFFER, GEO_LIST);
		// Broadcast positions come first, then one last-known position for each provider that has
		// a fix.
		positions.addAll(providerPositions());

		Monitor monitor = new Monitor();
		monitor.date = System.currentTimeMillis();
		monitor.positions = positions;

		List<Monitor> monitors = readList(preferences,
				Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, MONITOR_LIST);
		monitors.add(monitor);
		// Keeps the newest entries. For example, with a size of 3 and 3 entries stored, adding a
		// fourth removes the oldest one at index 0.
		while (monitors.size() > Configuration.MONITOR_LIST_SIZE) {
			monitors.remove(0);
		}

		// Clearing the buffer in the same edit that stores the new Monitor keeps a position from
		// being counted in two runs.
		preferences.edit()
				.remove(Configuration.ETUR_PRF_GEO_BUFFER)
				.putString(Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, gson.toJson(monitors))
				.apply();

		// The trim keeps the size at most MONITOR_LIST_SIZE, so this holds only when the list is
		// full. From then on, every run sends again until a successful send prunes the list.
		if (monitors.size() >= Configuration.MONITOR_LIST_SIZE) {
			send(preferences.getString(Configuration.ETUR_PRF_APIKEY, null), monitors);
		}

		// Seconds are turned into milliseconds as a long; for example, 60 gives 60000.
		handler.postDelayed(this, Configuration.BACKGROUND_WORK_TIME * 1000L);
	}

	private void send(String apiKey, List<Monitor> monitors) {
		// Entries are appended in run order, so the last entry's date marks the end of this batch.
		final long lastSent = monitors.get(monitors.size() - 1).date;

		Tracker.trackDevice(context, apiKey, monitors, new ResponseHandler() {

			@Override
			public void onDone() {
				// Drops what was sent, keeping what later runs added meanwhile.
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// The list is read again instead of reusing the sent one, because runs during the
				// request may have appended or trimmed entries.
				List<Monitor> pending = readList(preferences,
						Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, MONITOR_LIST);
				Iterator<Monitor> iterator = pending.iterator();
				while (iterator.hasNext()) {
					// Example: the sent dates are 100, 200 and 300, and a later run added 400; the
					// first three are removed and 400 stays.
					if (iterator.next().date <= lastSent) {
						iterator.remove();
					}
				}
				preferences.edit()
						.putString(Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, gson.toJson(pending))
						.apply();
			}

			@Override
			public void onError(String error) {
				// A failed send leaves the stored list as it is, so the next run sends it again
				// together with its own new entry.
				Log.i(Configuration.LOG_TITLE, error);
			}
		});
	}

	private List<Geo> providerPositions() {
		List<Geo> positions = new ArrayList<>();

		// Either permission is enough. With neither, only broadcast positions are used.
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return positions;
		}

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		for (GPSProvider provider : gpsProviders) {
			Location location = locationManager.getLastKnownLocation(provider.name);
			// Providers that have no fix yet are skipped.
			if (location != null) {
				Geo geo = new Geo();
				geo.latitude = location.getLatitude();
				geo.longitude = location.getLongitude();
				// The fix's own time, which can be older than the run.
				geo.date = location.getTime();
				positions.add(geo);
			}
		}
		return positions;
	}

	private <T> List<T> readList(SharedPreferences preferences, String key, Type type) {
		String json = preferences.getString(key, null);
		// A missing key gives an empty, writable list, so callers can add to it at once.
		if (json == null) {
			return new ArrayList<>();
		}
		return gson.fromJson(json, type);
	}

}
