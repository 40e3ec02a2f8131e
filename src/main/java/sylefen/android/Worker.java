/*
 * Background service that runs a WorkerRunnable on that runnable's own handler and accepts GPS
 * providers from the bound Tracker. Each start command builds a new runnable from the stored
 * providers, and setGPSProviders forwards later lists to the current runnable. Providers therefore
 * arrive whether binding happens before or after the start command.
 */
package sylefen.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import sylefen.android.classes.GPSProvider;
import sylefen.android.core.WorkerRunnable;

import java.util.List;

public class Worker extends Service {

	private static final String TAG = "Sylefen Worker";

	private final IBinder binder = new ServiceBinder();

	GoogleApiClient googleApiClient;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Configuration.LOG_TITLE, "Worker Sender start, id " + startId
				+ ": " + intent);

		workerRunnable = new WorkerRunnable(getApplicationContext(), googleApiClient);
		if (gpsProviders != null) workerRunnable.setGPSProviders(gpsProviders);
		// A delay of 0 queues the first run at once on the runnable's handler; START_STICKY asks
		// the system to restart the service after it is killed.
		workerRunnable.getHandler().postDelayed(workerRunnable, 0);

		return START_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	WorkerRunnable workerRunnable;

	/** Kept for the runnable that a later start command creates. */
	List<GPSProvider> gpsProviders;

	public class ServiceBinder extends Binder {

		public Worker getService() {
            return Worker.this;
		}

	}

	public void setGPSProviders(List<GPSProvider> providers) {
		gpsProviders = providers;
		if (workerRunnable != null) workerRunnable.setGPSProviders(providers);
	}

}
