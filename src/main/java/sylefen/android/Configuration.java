/*
 * Holds the SDK's shared constants: preference keys, local broadcast action names, REST method
 * names and log texts. BACKGROUND_WORK_TIME and MONITOR_LIST_SIZE are mutable statics that
 * Tracker's setters overwrite for the whole process, so every reader sees the latest value.
 */
package sylefen.android;

public class Configuration {

	public static final double MIN_CONFIDENCE = 0.75;

	public static int BACKGROUND_WORK_TIME = 60; // seconds

	public static int MONITOR_LIST_SIZE = 20;

	public static final String REGISTRATION_COMPLETED = "etur_registrationComplete";
	public static final String RECEIVED_RECOMMENDATIONS = "etur_recommendationsRecieved";
	public static final String RECEIVED_GPS_POSITION = "etur_gpsPositionRecieved";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	public static final String ETUR_PRF_SESSIONID = "etur_prf_sessionId";
	public static final String ETUR_PRF_BACKGROUND_SESSIONID = "etur_prf_background_sessionId";
	public static final String ETUR_PRF_APIKEY = "etur_prf_apiKey";
	public static final String ETUR_PRF_MONITOR_LIST_OBJECT = "etur_prf_monitor_object";
	public static final String ETUR_PRF_ACTIVITY_OBJECT = "etur_prf_activity_object";
	public static final String ETUR_PRF_GEO_BUFFER = "etur_prf_geo_buffer";
	public static final String ETUR_PRF_STOP_MONITOR = "etur_prf_stop_monitor";

	public static final String ETUR_TOKEN = "etur_token";

	/**
	 * Each name is appended directly to API_REST_URL to form the endpoint, so API_REST_URL must
	 * end with a slash.
	 */
	protected static final String API_REST_UPSERT_METHOD = "upsert_session";
	protected static final String API_REST_TRACK_EVENTS_METHOD = "track_events";
	protected static final String API_REST_CLOSE_METHOD = "close_session";
	protected static final String API_REST_GET_RECOMMENDATION_METHOD = "get_recommendations";
	protected static final String API_REST_TRACK_DEVICE_METHOD = "track_device";

	public static final String LOG_TITLE = "Sylefen SDK";
	/**
	 * Passed to onError when no session id is stored in the default preferences.
	 */
	public static final String LOG_NOT_UPSERTED = "Not upserted session";

	public static String API_REST_URL = "http://api-test.example:8999/etur/v0/";


}
