/*
 * Carries a command from a source to a destination, with string parameters keyed by name. write
 * emits the CObject header, then source, destination, command, a parameter count and each key and
 * value pair. read expects the stream to sit just past the header and consumes the same fields in
 * the same order. Integer and boolean parameters are stored as decimal strings and parsed back on
 * access.
 */
package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StreamUtil;

/**
 * Service's network message.
 */
public class Msg extends CObject {

	private String source;
	private String destination;
	public String command;
	public Hashtable params = new Hashtable();

	public Msg() {
	}

	public Msg(String source, String destination, String command) {
		this.source = source;
		this.destination = destination;
		this.command = command;
	}

	/**
	 * Hashtable rejects null values, so a null value is dropped and any earlier value for that
	 * name stays.
	 */
	public final void setParam(String name, String value) {
		if (value != null) {
			params.put(name, value);
		}
	}

	public final void setParam(String name, int value) {
		params.put(name, Integer.toString(value));
	}

	public final String getParam(String name) {
		String value = (String) params.get(name);
		return value == null ? "" : value;
	}

	/**
	 * A missing parameter reads as the empty string, which Integer.parseInt rejects with
	 * NumberFormatException; getBool does the same and treats any nonzero number as true.
	 */
	public final int getInt(String name) {
		return Integer.parseInt(getParam(name));
	}

	public final boolean getBool(String name) {
		return Integer.parseInt(getParam(name)) != 0;
	}

	public String typeName() {
		return "Msg";
	}

	public final short typeId() {
		return 1;
	}

	public final void read(InputStream dis, int messageVersion) throws IOException {
		source = StreamUtil.readString(dis);
		destination = StreamUtil.readString(dis);
		command = StreamUtil.readString(dis);

		int size = StreamUtil.readCount(dis);

		// Pairs are added to the existing table, so a key repeated in the stream keeps its last
		// value.
		for (; size > 0; size--) {
			String key = StreamUtil.readString(dis);
			String value = StreamUtil.readString(dis);

			params.put(key, value);
		}
	}

	public final void write(OutputStream dos) throws IOException {
		super.write(dos);

		StreamUtil.writeString(dos, source);
		StreamUtil.writeString(dos, destination);
		StreamUtil.writeString(dos, command);

		StreamUtil.writeLength(dos, params.size());

		// write hash
		Enumeration keys = params.keys();

		// Hashtable order is unspecified, so the pairs go out in no fixed order, and read does not
		// depend on their order.
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			StreamUtil.writeString(dos, (String) key);
			StreamUtil.writeString(dos, (String) params.get(key));
		}
	}

	/**
	 * Example: source A, destination B, command GO and one param x=1 give "Msg : A|B|GO|x<1>".
	 */
	public final String toString() {
		StringBuffer buf = new StringBuffer(typeName())
				.append(" : ").append(source)
				.append('|').append(destination)
				.append('|').append(command)
				.append("|");
		Enumeration keys = params.keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			buf.append(key).append('<').append(params.get(key)).append('>');
			if (keys.hasMoreElements()) {
				buf.append(',');
			}
		}

		return buf.toString();
	}
}
