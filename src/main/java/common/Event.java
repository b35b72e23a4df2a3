/*
 * Msg variant whose only change is the type name "Event", written in headers and toString.
 */
package common;

/**
 * Service's event.
 */
public class Event extends Msg {

	public Event() {
	}

	public Event(String source, String destination, String command) {
		super(source, destination, command);
	}

	public final String typeName() {
		return "Event";
	}

}
