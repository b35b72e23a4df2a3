/*
 * Tests rules that need no emulator host: Localizer reading string resources, and the binary form
 * of Event, Msg and VideoFrame. Objects are written to or built in a byte array, then read back
 * with StreamUtil and the classes' read methods; readHeader consumes the object header first,
 * leaving the stream at the body that read(in, version) expects.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import common.Event;
import common.Msg;
import common.VideoFrame;
import unnamed.Localizer;
import unnamed.StreamUtil;

/** The rules under the jobs that need no host: strings, and the wire format. */
public class RulesTest {

	@Test
	public void localizerReadsCrAndCrlfLinesAndEscapes() {
		// The cr and crlf resources must give the same values; a key not found is returned as it
		// is, also when the whole resource is missing.
		for (String name : new String[] { "cr", "crlf" }) {
			Localizer strings = new Localizer("loc", name, "prop");
			assertEquals("one", strings.lookup("a"));
			assertEquals("two\nlines", strings.lookup("b"));
			assertEquals("caf\u00e9", strings.lookup("c"));
			assertEquals("x=y", strings.lookup("d"));
			assertEquals("x\nyz", strings.lookup("f"));
			char[] x = new char[292];
			Arrays.fill(x, 'x');
			assertEquals(new String(x) + "Aend", strings.lookup("long"));
			assertEquals("last", strings.lookup("e"));
			assertEquals("missing", strings.lookup("missing"));
		}
		assertEquals("a", new Localizer("loc", "none", "prop").lookup("a"));
	}

	/** Reads one object as SlaveConnection.readLoop does and returns its version. */
	private static int readHeader(InputStream in, String type) throws IOException {
		// The header is a short -1, a short version, one byte giving the length of the type name,
		// one byte not checked, then that many characters; frame() below writes -1, the version,
		// 10, 0 and VideoFrame in the same way.
		assertEquals(-1, StreamUtil.readShort(in));
		int version = StreamUtil.readShort(in);
		int length = StreamUtil.readUnsignedByte(in);
		StreamUtil.readUnsignedByte(in);
		assertEquals(type, StreamUtil.readChars(in, length));
		return version;
	}

	@Test
	public void msgKeepsStringsOfAnyLengthAndAnyCount() throws IOException {
		Event event = new Event("CLIENT", "id", "CONNECTED");
		// Lengths straddle 255 and 65535, the largest values of one and two unsigned bytes; the
		// 40000 empty parameters added below bring the count to 40008.
		for (int length : new int[] { 0, 254, 255, 300, 40000, 0xFFFF, 70000 }) {
			char[] value = new char[length];
			Arrays.fill(value, 'v');
			event.setParam("p" + length, new String(value));
		}
		event.setParam("pwd", "caf\u00e9");
		for (int i = 0; i < 40000; i++) {
			event.setParam("n" + i, "");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		event.write(out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		Msg read = new Msg();
		read.read(in, readHeader(in, "Event"));
		assertEquals("CONNECTED", read.command);
		assertEquals(event.params.size(), read.params.size());
		for (Object key : event.params.keySet()) {
			// each byte of the text reads as one character
			String sent = new String(((String) event.params.get(key)).getBytes(), "ISO-8859-1");
			assertTrue((String) key, sent.equals(read.params.get(key)));
		}
		// Nothing is left unread, so the reader consumed exactly what was written.
		assertEquals(0, in.available());
	}

	/**
	 * Writes the lowest byte first: 1 gives 01 00 00 00; write keeps only the low 8 bits of its
	 * argument.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 32; i += 8) {
			out.write(value >>> i);
		}
	}

	/**
	 * Builds a VideoFrame object by hand so the version and the data size can be chosen; a
	 * negative size writes no data bytes, and data byte i is the low byte of i.
	 */
	private static byte[] frame(int version, int dataSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeShort(out, (short) -1);
		StreamUtil.writeShort(out, (short) version);
		out.write(10);
		out.write(0);
		out.write("VideoFrame".getBytes());
		StreamUtil.writeString(out, "slave");
		writeInt(out, 1);
		StreamUtil.writeString(out, "file");
		for (int field : new int[] { 2026, 12, 17, 9, 5, 7 }) {
			StreamUtil.writeShort(out, (short) field);
		}
		for (int field : new int[] { 250, 0, 4, -100, 1, 176, 144, 128, dataSize }) {
			writeInt(out, field);
		}
		for (int i = 0; i < Math.max(dataSize, 0); i++) {
			out.write(i);
		}
		StreamUtil.writeString(out, "subtitles");
		return out.toByteArray();
	}

	@Test
	public void videoFrameReadsItsVersionAndRefusesANegativeSize() throws IOException {
		VideoFrame frame = new VideoFrame();
		ByteArrayInputStream in = new ByteArrayInputStream(frame(2, 3000));
		frame.read(in, readHeader(in, "VideoFrame"));
		assertEquals(0, in.available());
		assertEquals("subtitles", frame.subtitles);
		assertEquals(2026, frame.year);
		assertEquals(100, frame.fileTotalCount);
		assertEquals(3000, frame.dataSize);
		// Byte 2999 holds the low byte of 2999.
		assertEquals((byte) 2999, frame.data[2999]);

		frame = new VideoFrame();
		in = new ByteArrayInputStream(frame(1, 10));
		// Version 1 leaves subtitles out: the field stays null and the trailing string is left in
		// the stream.
		frame.read(in, readHeader(in, "VideoFrame"));
		assertNull(frame.subtitles);
		assertEquals("subtitles", StreamUtil.readString(in));

		in = new ByteArrayInputStream(frame(2, -5));
		// A negative size must end the read with an IOException.
		try {
			frame.read(in, readHeader(in, "VideoFrame"));
			fail("a negative data size is read");
		} catch (IOException expected) {
		}
	}
}
