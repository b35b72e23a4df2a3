package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StreamUtil;

/**
 * Service's network message.
 */
public abstract class CObject {

	public abstract String typeName();

	/**
	 * Returns type identifier.
	 */
	public abstract short typeId();

	/**
	 * Writes the message header: marker, type ID and type name.
	 * 
	 * @param dos - data out stream
	 * @throws IOException if write operation fails
	 */
	public void write(OutputStream dos) throws IOException {
		StreamUtil.writeShort(dos, NativeUtils.MFC_OBJ_DELIM);
		StreamUtil.writeShort(dos, typeId());
		dos.write(typeName().length());
		dos.write(0);
		dos.write(typeName().getBytes());
	}

	/**
	 * Reads message content from data input stream.
	 * 
	 * @param dis - data input stream
	 * @throws IOException if read operation fails
	 */
	public abstract void read(InputStream dis, int messageVersion) throws IOException;

}
