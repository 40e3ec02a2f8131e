package sylefen.android.classes;

import java.util.Date;
import java.util.List;

/**
 * One tracked event, sent inside TrackEventsRequest. The date travels as epoch milliseconds.
 */
public class Event {

	private EventId eventId;
	private ItemType itemType;
	private List<Item> items;
	private long date;

	public Event(EventId eventId, ItemType itemType, List<Item> items, Date date) {
		this.eventId = eventId;
		this.itemType = itemType;
		this.items = items;
		this.date = date.getTime();
	}

}
