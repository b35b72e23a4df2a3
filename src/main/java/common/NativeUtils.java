/*
 * Static little-endian readers and writers for the wire format, including length-prefixed strings
 * and element counts that escalate through 0xFF and 0xFFFF markers. Every read goes through
 * readByte, which throws EOFException at the end of the stream, except readBigBuf, which simply
 * stops.
 */
package common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NativeUtils {
	/**
	 * Read as a short, -1 is the bytes FF FF; Slave.read expects it before each object.
	 */
	public static final short MFC_OBJ_DELIM = -1;
	
	public static void readBigBuf(InputStream in, byte[] buf, int offset, int size) throws IOException {
		// The loop ends early when read returns zero or less, leaving the rest of the range
		// unfilled.
		for (int r, totalRcv=0; totalRcv!=size; ) {
			if ( (r=in.read(buf,offset+totalRcv,size-totalRcv)) <= 0 ) break;
			totalRcv += r;
		}
	}	
		
	public static String readString(InputStream in, int len) throws IOException {
		if ( len < 0 ) {
			return null;
		} else {
			final StringBuffer buf = new StringBuffer();
			for ( ; len>0; len-- ) {
				final int b = readByte(in);
				if ( b < 0 )
					throw new EOFException();
				// Each byte becomes one char of the same value from 0 to 255, with no charset
				// decoding.
				buf.append((char)b);
			}
			return buf.toString();
		} // else
	}
	
	public static short readShort(InputStream in) throws IOException {
		// Low byte first: the bytes 0x34 then 0x12 give 0x1234.
		return (short)(readByte(in)|(readByte(in)<<8));
	}
	
	public static void writeShort(OutputStream out, short value) throws IOException {
		out.write(value);
		out.write(value>>>8);
	}
	
	public static int readByte(InputStream in) throws IOException {
		final int b = in.read();
		if ( b < 0 )
			throw new EOFException();
		return b;
	}
	
	public static int readInt(InputStream in) throws IOException {
		return readByte(in)|(readByte(in)<<8)|(readByte(in)<<16)|(readByte(in)<<24);
	}
	
	public static void writeInt(OutputStream out, int value) throws IOException {
		out.write(value);
		out.write(value>>>8);
		out.write(value>>>16);
		out.write(value>>>24);
	}
	
	public static boolean readBoolean(InputStream in) throws IOException {		
		return readInt(in)!=0;
	}
	
	public static void writeMFCString(OutputStream out, String value) throws IOException {
		final byte[] bytes = value.getBytes();
		int len = bytes.length;
		// Prefix examples: a 10-byte string gets the single byte 10, 300 bytes get FF then 2C 01,
		// and 70000 bytes get FF, FF FF, then a four-byte length.
		if ( len >= 0xFF ) {
			out.write(0xFF);
			if ( len >= 0xFFFF ) {
				writeShort(out,(short)0xFFFF);
				writeInt(out,len);
				out.write(bytes);
			} else {
				writeShort(out,(short)len);
				out.write(bytes);				
			}
		} else {
			out.write(len);
			if ( len>0 ) out.write(bytes);
		}
	}
	
	public static String readMFCString(InputStream in) throws IOException {
		int chLen = readByte(in);
		// The short is masked to unsigned so that FF FF compares equal to 0xFFFF rather than -1.
		if ( chLen == 0xFF )
			if ( (chLen=readShort(in) & 0xFFFF) == 0xFFFF )
				chLen = readInt(in);			
		return readString(in,chLen);
	}
	
	public static void writeMFCElementsCount(OutputStream out, int count) throws IOException {
		// Counts have no single-byte form: under 0xFFFF they take two bytes, otherwise FF FF
		// followed by a four-byte count.
		if ( count >= 0xFFFF ) {
			out.write(0xFF);
			out.write(0xFF);
			writeInt(out,count);
		} else
			writeShort(out,(short)count);
	}
	
	public static int readMFCElementsCount(InputStream in) throws IOException {
		int count = readShort(in) & 0xFFFF;
		if ( count == 0xFFFF )
			return readInt(in);
		return count;
	}
	
}
