/*
 * Reads and writes little-endian integers, strings stored one byte per character, and counts with
 * a variable-length prefix. Small lengths take one or two bytes, and larger ones escape to a wider
 * field. readString mirrors writeString, and readCount mirrors writeLength.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian stream helpers.
 */
public final class StreamUtil {

	public static void readFully(
			InputStream dis,
			byte[] buffer,
			int offset,
			int length) throws IOException {
		int off = 0;

		// A stream that ends early stops the loop without error and leaves the rest of the buffer
		// as it was.
		while (off != length) {
			int read = dis.read(buffer, offset + off, length - off);

			if (read <= 0) {
				break;
			}

			off += read;
		}
	}

	public static String readChars(InputStream dis, int size) throws java.io.IOException {
		if (size < 0) {
			return null;
		}

		StringBuffer buffer = new StringBuffer(size);

		for (; size > 0; size--) {
			// Each byte becomes the char with the same value, 0 to 255.
			buffer.append((char) readUnsignedByte(dis));
		}

		return buffer.toString();
	}

	public static short readShort(InputStream in) throws java.io.IOException {
		// Low byte first: the bytes 0x34 then 0x12 read as 0x1234.
		return (short) (readUnsignedByte(in) | (readUnsignedByte(in) << 8));
	}

	public static void writeShort(OutputStream out, short value) throws java.io.IOException {
		out.write(value);
		out.write(value >>> 8);
	}

	public static int readUnsignedByte(InputStream in) throws java.io.IOException {
		int value = in.read();

		if (value < 0) {
			throw new EOFException();
		}

		return value;
	}

	public static int readInt(InputStream in) throws java.io.IOException {
		return readUnsignedByte(in) | (readUnsignedByte(in) << 8) | (readUnsignedByte(in) << 16) | (readUnsignedByte(in) << 24);
	}

	private static void writeInt(OutputStream out, int value) throws java.io.IOException {
		out.write(value);
		out.write(value >>> 8);
		out.write(value >>> 16);
		out.write(value >>> 24);
	}

	public static boolean readBoolean(InputStream in) throws java.io.IOException {
		return readInt(in) != 0;
	}

	public static void writeString(OutputStream out, String value) throws java.io.IOException {
		byte[] bytes = value.getBytes();
		int length = bytes.length;

		// Prefix forms: under 255 bytes, one length byte; 255 to 65534, 0xFF and a 2-byte length;
		// larger, 0xFF, then 0xFFFF, then a 4-byte length. Example: a 300-byte string starts FF 2C
		// 01.
		if (length >= 0xFF) {
			out.write(0xFF);

			if (length >= 0xFFFF) {
				writeShort(out, (short) 0xFFFF);
				writeInt(out, length);
			} else {
				writeShort(out, (short) length);
			}
		} else {
			out.write(length);

			// An empty string is written as the single zero byte.
			if (length <= 0) {
				return;
			}
		}

		out.write(bytes);
	}

	public static String readString(InputStream in) throws java.io.IOException {
		int size = readUnsignedByte(in);

		if (size == 0xFF) {
			size = readShort(in) & 0xFFFF;

			if (size == 0xFFFF) {
				size = readInt(in);
			}
		}

		return readChars(in, size);
	}

	/**
	 * Unlike strings, counts have no one-byte form: under 65535 they take two bytes, and larger
	 * ones take 0xFFFF followed by four bytes.
	 */
	public static void writeLength(
			OutputStream out,
			int length) throws IOException {
		if (length >= 0xFFFF) {
			out.write(0xFF);
			out.write(0xFF);
			writeInt(out, length);
		} else {
			writeShort(out, (short) length);
		}
	}

	public static int readCount(
			InputStream in) throws java.io.IOException {
		int count = readShort(in) & 0xFFFF;

		if (count == 0xFFFF) {
			count = readInt(in);
		}

		return count;
	}

}
