/*
 * The kinds of event that an Event can carry; Gson sends the constant's name.
 */
package sylefen.android.classes;

public enum EventId {

	view,
	checkout

}
