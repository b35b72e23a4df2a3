/*
 * Tests rules under the screens inside the shared emulator host: SessionStore against record
 * stores, the archive date check, the records list, messages sent from several threads,
 * VideoCanvas painting and key rights. Most tests build a ClientSession directly against the
 * server process instead of going through menus, call its handlers and canvas methods, and check
 * the printed lines after a mark(); each test that connects ends with disconnect().
 */
package app;

import static app.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import common.Msg;
import common.VideoFrame;
import unnamed.Channel;
import unnamed.ClientSession;
import unnamed.ConnectionSettings;
import unnamed.IntervalList;
import unnamed.SaveForm;
import unnamed.SessionStore;
import unnamed.VideoCanvas;

/** The rules under the jobs that run in the host: storage, the archive date, records, video. */
public class ScreensTest {

	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	private static ClientSession connect() throws Exception {
		ConnectionSettings settings = new ConnectionSettings();
		settings.sessionName = "Stand-in";
		settings.host = "localhost";
		settings.port = Integer.toString(port);
		settings.password = "secret";
		final ClientSession session = new ClientSession(settings);
		await("the cameras", () -> session.cameras.size() == 2);
		return session;
	}

	private static ConnectionSettings settings(String name) {
		// No port is set: these settings are only stored, never connected with.
		ConnectionSettings settings = new ConnectionSettings();
		settings.sessionName = name;
		settings.password = "";
		settings.host = "localhost";
		return settings;
	}

	private static byte[] record(String name) throws Exception {
		// The bytes writeTo produces, as addRecord stores them.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		settings(name).writeTo(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void sessionStoreLoadsSortedAndSkipsBrokenRecords() throws Exception {
		// Records are added out of order with a three-byte record that is not a whole session
		// among them; loading gives only the three good sessions, sorted by name, and a store that
		// does not exist gives an empty list.
		RecordStore store = RecordStore.openRecordStore("codec", true);
		for (byte[] data : new byte[][] { record("b"), record("c"), { 0, 5, 'x' }, record("a") }) {
			store.addRecord(data, 0, data.length);
		}
		store.closeRecordStore();
		Vector<?> loaded = new SessionStore().load("codec", true);
		String[] names = new String[loaded.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((ConnectionSettings) loaded.elementAt(i)).sessionName;
		}
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(names));
		assertTrue(new SessionStore().load("none", true).isEmpty());
	}

	@Test
	public void aSessionThatCannotBeWrittenIsRefusedAndTheStoreKept() throws Exception {
		// A session that fails to write is refused by both addSession and setSession, and neither
		// the cached list nor the smsess record store changes.
		assertTrue(SessionStore.addSession(settings("kept")));
		// writeUTF refuses a name of more than 65535 bytes
		ConnectionSettings tooLong = settings(new String(new char[70000]).replace('\0', 'x'));
		assertFalse(SessionStore.addSession(tooLong));
		assertFalse(SessionStore.setSession(0, tooLong));
		for (Vector<?> list : new Vector<?>[] { SessionStore.getSessions(), new SessionStore().load("smsess", true) }) {
			assertEquals(1, list.size());
			assertEquals("kept", ((ConnectionSettings) list.elementAt(0)).sessionName);
		}
	}

	@Test
	public void archiveDateMustBeAValidTimeFrom1970To2069() throws Exception {
		ClientSession session = connect();
		// Picks the first camera as current directly, in place of a menu selection, and mode 0 so
		// OK asks for the records.
		session.controller.current = (Channel) session.cameras.elementAt(0);
		SaveForm form = session.controller.saveForm;
		TextField date = (TextField) form.get(0);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		// Refused: years outside 1970 to 2069, month 0, day 32, hour 24, minute 60, second 60,
		// other separators, a one-digit day and a letter in the month.
		String[] invalid = { "1969.12.31 23:59:59", "2070.01.01 00:00:00", "2026.00.10 10:00:00",
				"2026.12.32 10:00:00", "2026.12.10 24:00:00", "2026.12.10 10:60:00", "2026.12.10 10:00:60",
				"2026-12-10 10:00:00", "2026.12.10T10:00:00", "2026.12.10 10.00:00", "2026.12.1 10:00:00",
				"2026.1a.10 10:00:00" };
		for (String value : invalid) {
			// The form is shown again each round because the alert or the records list replaces
			// it.
			form.show();
			awaitScreen(SaveForm.class);
			date.setString(value);
			command(form, "OK");
			Alert alert = awaitScreen(Alert.class);
			assertEquals(value, "Invalid date", alert.getString());
			command(alert, "OK");
		}
		// Both ends of the range pass, and the records request carries the date as
		// getFormattedDate(true, false) formats it.
		for (String value : new String[] { "1970.01.01 00:00:00", "2069.12.31 23:59:59" }) {
			form.show();
			awaitScreen(SaveForm.class);
			date.setString(value);
			int from = mark();
			command(form, "OK");
			awaitScreen(IntervalList.class);
			awaitReceived(from, "ARCH_GET_INTERVALSREC", "date=" + form.getFormattedDate(true, false));
		}
		session.disconnect();
	}

	@Test
	public void intervalListIgnoresAReplyBeforeAnyRequest() throws Exception {
		ClientSession session = connect();
		// A SET_INTERVALSREC reply that no request asked for leaves the records list empty and the
		// connection open.
		Msg reply = new Msg("SERVER", "cam1", "SET_INTERVALSREC");
		reply.setParam("intervals", "08:00:00..08:30:00");
		session.handleMessage(reply);
		assertEquals(0, session.controller.saveForm.intervalList.size());
		assertFalse(session.connection.closed);
		session.disconnect();
	}

	@Test
	public void messagesSentAtOnceAllArrive() throws Exception {
		final ClientSession session = connect();
		int from = mark();
		// Four threads send five messages each, 20 in all, each tagged n=senderT.i; all 20 must
		// show up after the mark. The threads are not joined; the wait covers them.
		Thread[] senders = new Thread[4];
		for (int t = 0; t < senders.length; t++) {
			final String name = "sender" + t;
			senders[t] = new Thread(() -> {
				for (int i = 0; i < 5; i++) {
					Msg msg = new Msg("CLIENT", session.sessionId, "STOP");
					msg.setParam("n", name + "." + i);
					session.send(msg);
				}
			});
			senders[t].start();
		}
		await("every message", () -> receivedSince(from).stream().filter(l -> l.contains("n=sender")).count() == 20);
		session.disconnect();
	}

	/**
	 * Encodes a black 40x30 image with ImageIO in the given format and appends the tag text after
	 * the encoded bytes; width and height are set to match.
	 */
	private static VideoFrame frame(String format, String tag) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, format, data);
		data.write(tag.getBytes());
		VideoFrame frame = new VideoFrame();
		frame.data = data.toByteArray();
		frame.dataSize = frame.data.length;
		frame.width = 40;
		frame.height = 30;
		return frame;
	}

	private static Msg state(String... flags) {
		// Sets each of the six flags, 1 when named and 0 otherwise, so every STATE message carries
		// all of them.
		Msg state = new Msg("SERVER", "cam1", "STATE");
		for (String flag : new String[] { "arm", "alarm", "detach", "disable", "siglost", "rec" }) {
			state.setParam(flag, Arrays.asList(flags).contains(flag) ? 1 : 0);
		}
		return state;
	}

	@Test
	public void videoCanvasDrawsFramesStateIconsAndBorder() throws Exception {
		ClientSession session = connect();
		VideoCanvas canvas = session.videoView;
		// Each frame, PNG or JPEG, must decode to an image of the frame's 40x30 size.
		canvas.open((Channel) session.cameras.elementAt(0), null);
		for (String[] kind : new String[][] { { "png", "PNG" }, { "jpg", "JPEG" } }) {
			canvas.onMessage(frame(kind[0], kind[1]));
			Image drawn = new Painted(canvas).images.get(0);
			assertEquals(40, drawn.getWidth());
			assertEquals(30, drawn.getHeight());
		}

		// Each row holds the STATE message, the icon expected or null for none, the border colour
		// or null for no border, and the colour of the camera name. No flags give the normal
		// border, arm alone the warning border, and arm, alarm and rec together the alarm colour
		// for border and name; siglost gives the signal lost icon and no border, adding disable
		// gives the disable icon, and adding detach and alarm gives the detach icon.
		Object[][] cases = { { state(), null, VideoCanvas.normalColor, VideoCanvas.textColor },
				{ state("arm"), null, VideoCanvas.warnColor, VideoCanvas.textColor },
				{ state("arm", "alarm", "rec"), null, VideoCanvas.alarmColor, VideoCanvas.alarmColor },
				{ state("siglost"), VideoCanvas.signalLostIcon, null, VideoCanvas.textColor },
				{ state("siglost", "disable"), VideoCanvas.disableIcon, null, VideoCanvas.textColor },
				{ state("siglost", "disable", "detach", "alarm"), VideoCanvas.detachIcon, null, VideoCanvas.textColor } };
		for (Object[] c : cases) {
			canvas.onMessage((Msg) c[0]);
			Painted painted = new Painted(canvas);
			assertEquals(c[0].toString(), c[1] != null, painted.images.contains(c[1]));
			assertEquals(c[0].toString(), c[2], painted.border);
			assertEquals(c[0].toString(), c[3], painted.textColors.get("Gate"));
		}
		session.disconnect();
	}

	@Test
	public void liveKeysAreIgnoredWithoutControlRights() throws Exception {
		ClientSession session = connect();
		// Camera 1 comes with rights 0; giving it a PTZ name means the keys can only be held back
		// by the rights.
		Channel noRights = (Channel) session.cameras.elementAt(1);
		assertEquals(0, noRights.rights);
		noRights.ptz = "ptz1";
		int from = mark();
		session.videoView.open(noRights, null);
		// In live video these keys pan, record, zoom, arm and switch to playback.
		for (int key : new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_STAR }) {
			session.videoView.keyPressed(key);
		}
		// the connection keeps the order: anything the keys sent arrives before this second INIT
		session.videoView.open(noRights, null);
		java.util.List<String> lines = await("two messages", () -> receivedSince(from).size() >= 2 ? receivedSince(from) : null);
		// Two INIT lines in a row show that no key sent anything between them.
		assertTrue(lines.toString(), lines.get(0).contains("/INIT") && lines.get(1).contains("/INIT"));
		session.disconnect();
	}
}
