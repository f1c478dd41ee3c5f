/*
 * A fixed pair of a backend event id and its data map, built by EventHandler and handed to each
 * listener; the map is kept as given, not copied.
 */
package com.valriza.event;

import java.util.Map;

/**
 * One event from the backend: its id and its data, e.g. event "0001" with "url", "md5",
 * "needTwoConfirmationPay" and "needTwoConfirmationBack".
 */
public class EventEntry {
	private final String eventId;
	private final Map<String, Object> events;

	public EventEntry(String eventId, Map<String, Object> events) {
		this.eventId = eventId;
		this.events = events;
	}

	public String getEventId() {
		return eventId;
	}

	public Map<String, Object> getEvents() {
		return events;
	}

	@Override
	public String toString() {
		// Used in logs, e.g. "0001 {url=..., md5=...}".
		return eventId + " " + events;
	}
}
