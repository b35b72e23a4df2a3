/*
 * Holds one video frame read from the stream: source and channel identifiers, a capture timestamp,
 * playback position, image geometry and format, and the raw image bytes. read takes the fields in
 * a fixed wire order through StreamUtil, then the payload, then subtitles when the message version
 * is 2. write sends nothing.
 */
package common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StreamUtil;

/**
 * Video frame message.
 */
public class VideoFrame extends CObject {

	/** Slave identifier */
	public String slaveId;
	/** Channel number */
	public int channel;
	/** File identifier */
	public String fileId;
	/** Year */
	public short year;
	/** Month */
	public short month;
	/** Day */
	public short day;
	/** Hour */
	public short hour;
	/** Minute */
	public short minute;
	/** Second */
	public short second;
	/** Millisecond */
	public int millisecond;
	/** Delay */
	public int delay;
	/** Sequence number */
	public int sequenceNumber;
	/** File total count */
	public int fileTotalCount;
	/** Color flag */
	public boolean color;
	/** Frame width */
	public int width;
	/** Frame height */
	public int height;
	/** Image format */
	public int format;
	/** Data size */
	public int dataSize;
	/** Image data */
	public byte[] data;

	/** Subtitles, read only for message version 2 */
	public String subtitles;

	public final String typeName() {
		return "VideoFrame";
	}

	public final short typeId() {
		return 2;
	}

	public final void read(InputStream dis, int messageVersion) throws IOException {
		slaveId = StreamUtil.readString(dis);
		channel = StreamUtil.readInt(dis);
		fileId = StreamUtil.readString(dis);
		year = StreamUtil.readShort(dis);
		month = StreamUtil.readShort(dis);
		day = StreamUtil.readShort(dis);
		hour = StreamUtil.readShort(dis);
		minute = StreamUtil.readShort(dis);
		second = StreamUtil.readShort(dis);
		millisecond = StreamUtil.readInt(dis);
		delay = StreamUtil.readInt(dis);
		sequenceNumber = StreamUtil.readInt(dis);
		// The total is stored as its absolute value, so a negative count on the wire reads as
		// positive.
		fileTotalCount = Math.abs(StreamUtil.readInt(dis));
		color = StreamUtil.readBoolean(dis);
		width = StreamUtil.readInt(dis);
		height = StreamUtil.readInt(dis);
		format = StreamUtil.readInt(dis);
		dataSize = StreamUtil.readInt(dis);

		// A negative size is rejected before any buffer is sized from it.
		if (dataSize < 0) {
			throw new IOException("Invalid frame data size: " + dataSize);
		}

		readData(dis);

		// For any other version subtitles is left untouched, so a reused frame keeps its previous
		// value.
		if(messageVersion == 2) {
			subtitles = StreamUtil.readString(dis);
		}
	}

	/**
	 * Fills data with exactly dataSize bytes and reuses the buffer from earlier reads, so data may
	 * be longer than dataSize and any bytes past it are leftovers. The buffer grows only when it
	 * is full: to twice its length, at least 1024, and at most dataSize plus 1024. Example: length
	 * 1024 and dataSize 3000 grow to 2048, then to 4024, and reading stops at 3000 bytes.
	 */
	private void readData(InputStream dis) throws IOException {
		if (data == null) {
			data = new byte[1024];
		}

		int received = 0;

		while (received < dataSize) {
			if (received == data.length) {
				long target = Math.min(Math.max((long) data.length * 2, 1024L), (long) dataSize + 1024);
				byte[] grown = new byte[(int) target];
				System.arraycopy(data, 0, grown, 0, received);
				data = grown;
			}

			// Reads never go past dataSize, and an end of stream before it fails with EOFException
			// rather than giving a short frame.
			int read = dis.read(data, received, Math.min(data.length, dataSize) - received);

			if (read <= 0) {
				throw new EOFException();
			}

			received += read;
		}
	}

	/**
	 * Not supported; writes nothing.
	 */
	public final void write(OutputStream dos) throws IOException {
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer(typeName())
				.append(" : ")
				.append("slaveId<").append(slaveId).append(">,")
				.append("chan<").append(channel).append(">,")
				.append("fileId<").append(fileId).append(">,")
				.append("delay<").append(delay).append(">,")
				.append("sequenceNumber<").append(sequenceNumber).append(">,")
				.append("fileTotalCount<").append(fileTotalCount).append(">,")
				.append("color<").append(color).append(">,")
				.append("width<").append(width).append(">,")
				.append("height<").append(height).append(">,")
				.append("format<").append(format).append(">,")
				.append("dataSize<").append(dataSize).append(">,")
				.append("subtitles<").append(subtitles).append(">")
		;

		return buf.toString();
	}

}
