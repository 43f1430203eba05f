package utility.counters;

import java.util.ArrayList;

public class TEventCounter {
	String CounterName = "Unnamed";
	public ArrayList<TCounterEvent> arEvents;
	private long Ttl = 0;
	public TEventCounter(String CounterName, long ttl) {
		arEvents = new ArrayList<>();
		this.CounterName = CounterName;
		Ttl = ttl;
	}
	public void dispose() {
		arEvents.clear();
	}
	public String getCounterName() {
		return CounterName;
	}
	public long getTtl() {
		return Ttl;
	}
	public void setTtl(long newValue) {
		Ttl = newValue;
	}
	public synchronized void removeExpiredEvents() {
		long Now = new java.util.Date().getTime();
		while (arEvents.size() > 0) {
			if (Now - arEvents.get(0).time > Ttl) {
				arEvents.remove(0);
			} else {
				break;
			}
		}
	}
	// Clear entire event array
	public synchronized void clearEvents() {
		arEvents.clear();
	}
	// Clear events with matching description
	public synchronized int clearEvent(String Description) {
		int iClearedEvents = 0;
		int x = 0;
		while (x < arEvents.size()) {
			if (arEvents.get(x).Description.equalsIgnoreCase(Description)) {
				arEvents.remove(x);
				++ iClearedEvents;
			} else {
				++x;
			}
		}
		return iClearedEvents;
	}
	public synchronized void addEvent(String Description) {
		arEvents.add(new TCounterEvent(Description));
		removeExpiredEvents();
	}
	public synchronized void addEvent(String Description, String Metadata) {
		arEvents.add(new TCounterEvent(Description, Metadata));
		removeExpiredEvents();
	}

	// ===========================================================================================
	// Getter methods (get event count)
	// ===========================================================================================
	public synchronized int getEventCount() {
		removeExpiredEvents();
		return arEvents.size();
	}

	// Get count of events with matching description that are still within the TTL
	public synchronized int getEventCount(String Description) {
		removeExpiredEvents();
		int iEventCount = 0;
		for (int x = 0; x < arEvents.size(); ++x) {
			if (arEvents.get(x).getDescription().equalsIgnoreCase(Description)) {
				++ iEventCount;
			}
		}
		return iEventCount;
	}

	// Get count of events with matching description that occurred in the past N milliseconds
	public synchronized int getEventCount( String Description, long PastMilliSeconds ) {
		removeExpiredEvents();
		int iEventCount = 0;
		long Now = new java.util.Date().getTime();
		for (int x = arEvents.size()-1; x >= 0; --x) {
			TCounterEvent Event = arEvents.get(x);
			if (Now - Event.time <= PastMilliSeconds) {
				if (Event.getDescription().equalsIgnoreCase(Description)) {
					++iEventCount;
				}
			} else {
				// This event (and any following into the past) are outside the
				// specified parameter. Since our array is in oldest-event-first
				// order we can exit the loop and ignore any older events.
				break;
			}
		}
		return iEventCount;
	}

	// Get events with matching description that occurred within the time range
	public synchronized int getEventCount( String Description, long UTCMilliSecondEarliest, long UTCMilliSecondLatest ) {
		removeExpiredEvents();
		int iEventCount = 0;
		for (int x = 0; x < arEvents.size(); ++x) {
			TCounterEvent Event = arEvents.get(x);
			if (Event.getDescription().equalsIgnoreCase(Description)) {
				if (Event.time >= UTCMilliSecondEarliest && Event.time <= UTCMilliSecondLatest) {
					++iEventCount;
				}
			}
		}
		return iEventCount;
	}

	// Get all events that occurred in the past N milliseconds
	public synchronized int getEventCount( long PastMilliSeconds ) {
		removeExpiredEvents();
		int iEventCount = 0;
		long Now = new java.util.Date().getTime();
		for (int x = arEvents.size()-1; x >= 0; --x) {
			TCounterEvent Event = arEvents.get(x);
			if (Now - Event.time <= PastMilliSeconds) {
				++iEventCount;
			} else {
				// This event (and any following into the past) are outside the
				// specified parameter. Since our array is in oldest-event-first
				// order we can exit the loop and ignore the older events.
				break;
			}
		}
		return iEventCount;
	}

	// Get events that occurred within the time range
	public synchronized int getEventCount( long UTCMilliSecondEarliest, long UTCMilliSecondLatest ) {
		removeExpiredEvents();
		int iEventCount = 0;
		for (int x = 0; x < arEvents.size(); ++x) {
			TCounterEvent Event = arEvents.get(x);
			if (Event.time >= UTCMilliSecondEarliest && Event.time <= UTCMilliSecondLatest) {
				++iEventCount;
			}
		}
		return iEventCount;
	}
}
