package sylefen.android.classes;

import java.util.List;

/**
 * One run of the background worker: when it ran (epoch milliseconds) and the positions gathered
 * since the previous run.
 */
public class Monitor {

	public long date;

	public List<Geo> positions;

}
