/*
 * Body that sends a batch of Event objects for one session.
 */
package sylefen.android.classes.http.requests;

import sylefen.android.classes.Event;

import java.util.List;

public class TrackEventsRequest {

	public String apiKey;

	public String sessionId;

	public List<Event> events;

}
