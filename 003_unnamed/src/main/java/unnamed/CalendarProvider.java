/*
 * Supplies Calendar objects from a lazily created single provider instance.
 */
package unnamed;

import java.util.Calendar;

public final
class CalendarProvider {
	private static CalendarProvider instance;
	protected Calendar calendar;

	public static Calendar getCalendar() {
		if (instance == null)
			instance = new CalendarProvider();

		CalendarProvider provider = instance;
		// A stored calendar is cloned so each caller gets its own copy instead of the shared one.
		if (provider.calendar != null)
			return (Calendar) provider.calendar.clone();
		else
			return Calendar.getInstance();
	}
}
