/*
 * Body that sends the worker's buffered Monitor runs for one session.
 */
package sylefen.android.classes.http.requests;

import sylefen.android.classes.Monitor;

import java.util.List;

public class TrackDeviceRequest {

	public String apiKey;

	public String sessionId;

	public List<Monitor> events;

}
