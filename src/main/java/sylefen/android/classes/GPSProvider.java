package sylefen.android.classes;

/**
 * A location provider (LocationManager name, e.g. "gps" or "network") whose last known position
 * the worker reads on each run.
 */
public class GPSProvider {

	public String name;

}
