package com.jalvetix.jalvetix.utils;

import java.util.Date;

/**
 * The time left until a deal ends, as the deal lists show it.
 */
public class TimeCalculator {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The whole days, hours and minutes from now until end, e.g. "2 días 5h 30m", "1 día 0h 15m"
	 * or, under a day, "5h 30m". A deal that has ended shows "0h 0m". Empty when the deal has no
	 * end date.
	 */
	public String calcTime(Date now, Date end) {
		if (end == null) {
			return "";
		}
		long left = end.getTime() - now.getTime();
		if (left < 0) {
			left = 0;
		}
		long days = left / DAY;
		long hours = (left % DAY) / HOUR;
		long minutes = (left % HOUR) / MINUTE;

		String time = hours + "h " + minutes + "m";
		if (days == 1) {
			return "1 día " + time;
		} else if (days > 1) {
			return days + " días " + time;
		}
		return time;
	}
}
