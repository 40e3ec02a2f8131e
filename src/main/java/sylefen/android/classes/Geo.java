package sylefen.android.classes;

/**
 * A position; date in epoch milliseconds.
 */
public class Geo {

	public double latitude;

	public double longitude;

	public long date;

}
