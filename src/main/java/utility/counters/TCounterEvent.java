/*
 * Stamps an event with its creation time in epoch milliseconds, plus a description and optional
 * metadata, readable through getters or directly within the package.
 */
package utility.counters;

public class TCounterEvent {
	long time;
	String Description;
	String Metadata = "";
	public TCounterEvent(String Description) {
		time = new java.util.Date().getTime();
		this.Description = Description;
	}
	public TCounterEvent(String Description, String Metadata) {
		time = new java.util.Date().getTime();
		this.Description = Description;
		this.Metadata = Metadata;
	}
	public long getTime() {
		return time;
	}
	public String getDescription() {
		return Description;
	}
	public String getMetadata() {
		return Metadata;
	}
}
