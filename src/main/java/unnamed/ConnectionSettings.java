/*
 * Holds one saved connection profile and serializes it field by field. readFrom() and writeTo()
 * handle the same seven fields in the same order, so a change to one must be mirrored in the other
 * or stored profiles will be misread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Values of the connection settings to remote host.
 */
public final class ConnectionSettings {
	
	public static String defaultPort = "5003";
	public static int defaultCompressRate = 4;
	public static int defaultPtzSpeed = 6;
	public static int defaultPtzDelay = 300;
	
	public String sessionName;
	public String password;
	public String host;
	/**
	 * New profiles start from the static defaults, and readFrom() overwrites every one of them.
	 */
	public String port = defaultPort;
	public int compressRate = defaultCompressRate;
	public int ptzSpeed = defaultPtzSpeed;
	public int ptzDelay = defaultPtzDelay;
	
	public final void readFrom(DataInputStream in) throws IOException {
		sessionName = in.readUTF();
		password = in.readUTF();
		host = in.readUTF();
		port = in.readUTF();
		compressRate = in.readInt();
		ptzSpeed = in.readInt();
		ptzDelay = in.readInt();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		// writeUTF needs non-null strings, so sessionName, password and host must be set before
		// writeTo() is called.
		out.writeUTF(sessionName);
		out.writeUTF(password);
		out.writeUTF(host);
		out.writeUTF(port);
		out.writeInt(compressRate);
		out.writeInt(ptzSpeed);
		out.writeInt(ptzDelay);
	}
	
}
