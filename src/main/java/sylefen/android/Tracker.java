/*
 * Entry point of the SDK: it stores the API key, listens for local broadcasts about push
 * registration and received recommendations, and runs the background Worker service. The
 * constructor saves the key, registers both receivers and starts RegistrationIntentService when
 * Play services are available. startMonitor upserts a session, then starts and binds the Worker,
 * which receives the GPS providers once bound. trackEvent and trackDevice post event lists under
 * the foreground and background session ids kept in default SharedPreferences, and push listeners
 * are told about each recommendation broadcast.
 */
package sylefen.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import sylefen.android.classes.Event;
import sylefen.android.classes.GPSProvider;
import sylefen.android.classes.Geo;
import sylefen.android.classes.Monitor;
import sylefen.android.classes.Recommendations;
import sylefen.android.classes.http.handlers.AsyncResponseHandler;
import sylefen.android.classes.http.handlers.ResponseHandler;
import sylefen.android.classes.http.requests.TrackDeviceRequest;
import sylefen.android.classes.http.requests.TrackEventsRequest;
import sylefen.android.classes.http.responses.RecommendationsResponse;
import sylefen.android.core.HttpClient;
import sylefen.android.core.Tools;
import sylefen.android.notifications.IPushListener;
import sylefen.android.notifications.RegistrationIntentService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Tracker {

	/**
	 * Set only while the service is bound: null before onServiceConnected and again after
	 * onServiceDisconnected.
	 */
	Worker worker;
	List<GPSProvider> gpsProviders = new ArrayList<>();

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			worker = ((Worker.ServiceBinder) service).getService();
			bound = true;
			// The list held at binding time is handed over; a later setGPSProviders on this
			// Tracker does not reach a worker that is already bound.
			worker.setGPSProviders(gpsProviders);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			worker = null;
			bound = false;
		}
	};

	boolean bound;
	private Context appContext;
	public String apiKey;

	private List<IPushListener> listeners;

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private BroadcastReceiver mNotificationRecibed;

	private boolean isReceiverRegistered;
	private boolean mNotificationRecibedCreated;

	/**
	 * Creates the list on first use; adding the same listener twice makes it notified twice per
	 * broadcast.
	 */
	public void setPushListener(IPushListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IPushListener>();
		}

		listeners.add(listener);
	}

	/**
	 * List.remove drops only the first matching entry, so a listener added twice stays registered
	 * once.
	 */
	public void removePushListener(IPushListener listener) {
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(listener);
		}
	}

	public Tracker(Context context, String apiKey) {
		// With a null argument the object is left with no context, no key and no registered
		// receivers.
		if (context == null || apiKey == null) {
			return;
		}

		this.appContext = context;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored in preferences as well as in the field, overwriting any key saved by an earlier
		// Tracker.
		preferences.edit().putString(Configuration.ETUR_PRF_APIKEY, apiKey)
				.apply();
		this.apiKey = apiKey;

        mNotificationRecibed = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (listeners != null) {
                    try {
                        // The extra holds JSON text; a missing extra parses to null, and the
                        // resulting NullPointerException falls into the catch below, where it is
                        // only logged.
                        String recommendations = intent.getStringExtra(
                                Configuration.RECEIVED_RECOMMENDATIONS
                        );

                        Gson gson = new Gson();
                        RecommendationsResponse result = gson.fromJson(
                                recommendations, RecommendationsResponse.class
                        );

                        Recommendations recommendationsData = new Recommendations();
                        recommendationsData.kind = result.kind;
                        recommendationsData.items = result.items;

                        // Listeners run in registration order; an exception from one is caught
                        // outside the loop, so the listeners after it are skipped for that
                        // broadcast.
                        for (IPushListener listers : listeners) {
                            listers.onRecommendationReceived(recommendationsData);
                        }
                    } catch (Exception e) {
                        Log.i(Configuration.LOG_TITLE, "Malformed recommendations JSON recieved");
                    }
                }
            }
        };

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Only reports; the SENT_TOKEN_TO_SERVER flag is read from the default preferences
                // and nothing is retried here.
                boolean sentToken = sharedPreferences
                        .getBoolean(Configuration.SENT_TOKEN_TO_SERVER, false);
                if (!sentToken) {
                    Log.i(Configuration.LOG_TITLE, "GCM not initialized");
                }
            }
        };

        // Both receivers must already exist when they are registered, which is why they are built
        // first in the constructor.
        registerReceiverBroadcast();
        registerNotificationBroadcast();

        // Without Play services the registration service is skipped and no error is raised.
        if (checkPlayServices()) {
            Intent intent = new Intent(appContext, RegistrationIntentService.class);
            appContext.startService(intent);
        }
    }

	public void startMonitor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		preferences.edit()
				.putBoolean(Configuration.ETUR_PRF_STOP_MONITOR, false)
				.apply();

		// The session is upserted before the worker starts; the third argument is 1 here and in
		// trackDevice.
		Session.upsert(appContext, apiKey, 1);

		startWorker();
	}

	/**
	 * Only writes the flag; the worker is neither stopped nor unbound here.
	 */
	public void stopMonitor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		preferences.edit()
				.putBoolean(Configuration.ETUR_PRF_STOP_MONITOR, true)
				.apply();
	}

	/**
	 * Uses the context and key passed in rather than the Tracker's own fields, together with the
	 * foreground session id; a null or empty list is rejected before any request is made.
	 */
	public void trackEvent(final Context context, String apiKey,
			List<Event> events, final ResponseHandler responseHandler) {

		try {

			if (events == null || events.size() == 0) {
				if (responseHandler != null) {
					responseHandler.onError("Empty events list");
				}
				return;

			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			String sessionId = sharedPref.getString(Configuration.ETUR_PRF_SESSIONID, null);

			if (sessionId != null) {
				TrackEventsRequest requestObject = new TrackEventsRequest();
				requestObject.apiKey = apiKey;
				requestObject.sessionId = sessionId;
				requestObject.events = events;

				Gson gson = new Gson();
				String json = gson.toJson(requestObject);

				Log.i(Configuration.LOG_TITLE, "Call Track Events");
				Log.i(Configuration.LOG_TITLE, json);

				// The entity is tagged as UTF-8 JSON, so non-ASCII event text is sent unchanged.
				StringEntity entity = new StringEntity(json, "application/json", "UTF-8");

				AsyncResponseHandler handler = new AsyncResponseHandler(context) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						if (responseHandler != null) {
							responseHandler.onDone();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						if (responseHandler != null) {
							responseHandler.onError("Track Events ERROR: "
									+ error.getMessage());
						}
					}

				};

				HttpClient.doPost(context, Configuration.API_REST_URL + Configuration.API_REST_TRACK_EVENTS_METHOD,
						"application/json", entity, handler);
			} else {
				// Without a session the caller only gets LOG_NOT_UPSERTED and no upsert is
				// attempted, unlike trackDevice.
				if (responseHandler != null) {
					responseHandler
							.onError(Configuration.LOG_NOT_UPSERTED);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static, so it can be called without a Tracker; it reports under the background session id,
	 * not the foreground one.
	 */
	public static void trackDevice(final Context context, String apiKey,
			List<Monitor> events, final ResponseHandler responseHandler) {

		try {

			if (events == null || events.size() == 0) {
				if (responseHandler != null) {
					responseHandler.onError("Empty events list");
				}
				return;
			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			String sessionId = sharedPref.getString(
					Configuration.ETUR_PRF_BACKGROUND_SESSIONID, null
			);

			if (sessionId != null) {
				TrackDeviceRequest requestObject = new TrackDeviceRequest();
				requestObject.apiKey = apiKey;
				requestObject.sessionId = sessionId;
				requestObject.events = events;

				Gson gson = new Gson();
				String json = gson.toJson(requestObject);

				Log.i(Configuration.LOG_TITLE, "Call Track Device");
				Log.i(Configuration.LOG_TITLE, json);

				StringEntity entity = new StringEntity(json, "application/json", "UTF-8");

				AsyncResponseHandler handler = new AsyncResponseHandler(context) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						if (responseHandler != null) {
							responseHandler.onDone();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						if (responseHandler != null) {
							responseHandler.onError("Track Device ERROR: "
									+ error.getMessage());
						}
					}

				};

				HttpClient.doPost(context, Configuration.API_REST_URL + Configuration.API_REST_TRACK_DEVICE_METHOD,
						"application/json", entity, handler);

				// After the REST post, the same JSON is also passed to Tools.post whenever Tools
				// reports connectivity.
				if (Tools.hasConectivity(context)) {
					Tools.post("Track Device", json);
				}

			} else {
				// A missing background session triggers an upsert instead of an error;
				// responseHandler is not called on this path and these events are not sent.
				Session.upsert(context, apiKey, 1);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * startService keeps the worker running regardless of binding, and bindService then gives this
	 * Tracker a reference to it through serviceConnection.
	 */
	private void startWorker() {
		Intent mServiceIntent = new Intent(appContext,
				Worker.class);
		appContext.startService(mServiceIntent);

		doBindService();

	}

	void doBindService() {

		// BIND_AUTO_CREATE creates the service if it is not running yet.
		appContext.bindService(new Intent(appContext,
				Worker.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void registerReceiverBroadcast() {

		// The flag keeps a second call from registering the same receiver again.
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(appContext).registerReceiver(
					mRegistrationBroadcastReceiver,
					new IntentFilter(Configuration.REGISTRATION_COMPLETED)
			);
            isReceiverRegistered = true;
		}
	}

	private void registerNotificationBroadcast() {

		if (!mNotificationRecibedCreated) {
			LocalBroadcastManager.getInstance(appContext).registerReceiver(
					mNotificationRecibed,
					new IntentFilter(Configuration.RECEIVED_RECOMMENDATIONS)
			);
            mNotificationRecibedCreated = true;
		}
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(appContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	/**
	 * Writes a process-wide static, so the value applies to every Tracker and to every reader of
	 * Configuration.MONITOR_LIST_SIZE.
	 */
	public void setMonitorsBufferSize(int size) {
		Configuration.MONITOR_LIST_SIZE = size;
	}

	public void setBackgroundWorkTime(int seconds) {
		Configuration.BACKGROUND_WORK_TIME = seconds;
	}

	/**
	 * Serializes the position and sends it as a local broadcast whose action and extra key are
	 * both RECEIVED_GPS_POSITION; only receivers in this process registered through
	 * LocalBroadcastManager receive it.
	 */
	public void trackPosition(Geo geo) {
		Gson gson = new Gson();
		String geoJson = gson.toJson(geo);

		Intent recieved = new Intent(Configuration.RECEIVED_GPS_POSITION);
		recieved.putExtra(Configuration.RECEIVED_GPS_POSITION, geoJson);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(recieved);
	}

	/**
	 * Replaces the list handed to the worker at the next binding; a worker that is already bound
	 * keeps the old list.
	 */
	public void setGPSProviders(List<GPSProvider> providers){
		gpsProviders = providers;
	}

}
