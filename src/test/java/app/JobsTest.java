package app;

import static app.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import common.Msg;
import unnamed.IntervalList;
import unnamed.MainMenu;
import unnamed.MenuList;
import unnamed.MessageForm;
import unnamed.SaveForm;
import unnamed.ServerForm;
import unnamed.SessionListForm;
import unnamed.SessionStore;
import unnamed.VideoCanvas;

/** One test for each job of the program, in the order a user meets them; Quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Matches a drawn text made of a time stamp with milliseconds and a size, such as 2026.12.17
	 * 09:05:07.123 12,4 KB; awaitFrame takes a drawn string of this form as proof that a frame was
	 * painted.
	 */
	private static final String FRAME_TEXT = "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+,\\d+ KB";

	@BeforeClass
	public static void boot() throws Exception {
		// start() returns at once when a port is already set, so this class and ScreensTest share
		// one server process and one MIDlet within a JVM.
		start();
	}

	private static MainMenu home() throws Exception {
		// Returns to the main menu from wherever the previous test left off; the switch is seen
		// through the display's current screen, so awaitScreen polls for it.
		Main.showHome();
		return awaitScreen(MainMenu.class);
	}

	private static SessionListForm sessions() throws Exception {
		// Row 0 of the main menu is Sessions, as j01 checks.
		select(home(), 0);
		return awaitScreen(SessionListForm.class);
	}

	private static TextField field(Form form, int index) {
		// Items are read by position: on ServerForm 0 is the name, 1 the host, 2 the port, 3 the
		// password and 4 the quality choice; on SaveForm 0 is the date and 1 the mode.
		return (TextField) form.get(index);
	}

	private static String text(Form form) {
		// A MessageForm holds its whole text in its first item.
		return ((StringItem) form.get(0)).getText();
	}

	private static void addSession(String name, int serverPort, String password) throws Exception {
		// The quality choice keeps its default. The wait needs both conditions: the same
		// SessionListForm object is current again and it holds the new row, which Save puts at the
		// end of the list rather than in sorted place, as j05 shows.
		final SessionListForm list = sessions();
		command(list, "New");
		ServerForm form = awaitScreen(ServerForm.class);
		field(form, 0).setString(name);
		field(form, 1).setString("localhost");
		field(form, 2).setString(Integer.toString(serverPort));
		field(form, 3).setString(password);
		command(form, "Save");
		await("the new session", () -> current() == list && rows(list).contains(name));
	}

	private static void open(String name) throws Exception {
		// Selecting a session row starts the connection; no screen is awaited here because it may
		// end on the camera list or on an error alert.
		SessionListForm list = sessions();
		select(list, rows(list).indexOf(name));
	}

	private static MenuList connect(String name) throws Exception {
		open(name);
		return awaitScreen(MenuList.class);
	}

	private static MenuList cameras() throws Exception {
		// The list first shows a waiting row (see j09), so the wait asks for exactly the two
		// camera names the server reports.
		final MenuList menu = connect("Stand-in");
		await("the cameras", () -> rows(menu).equals(Arrays.asList("Gate", "Caf\u00e9 hall")));
		return menu;
	}

	private static VideoCanvas live(MenuList menu, int camera) throws Exception {
		// The same MenuList changes its rows: the first selection picks the camera and turns the
		// list into Live video and Archive, the second picks Live video.
		select(menu, camera);
		select(menu, 0);
		return awaitScreen(VideoCanvas.class);
	}

	private static SaveForm archiveForm(MenuList menu) throws Exception {
		// Camera 0, then row 1, Archive.
		select(menu, 0);
		select(menu, 1);
		return awaitScreen(SaveForm.class);
	}

	/** Fills in the archive form and presses OK: mode 0 lists the records, 1 plays. */
	private static void submit(SaveForm form, String date, int mode) throws Exception {
		// The date is entered as yyyy.MM.dd HH:mm:ss, the form the archive form shows by default
		// (see j15).
		field(form, 0).setString(date);
		((ChoiceGroup) form.get(1)).setSelectedIndex(mode, true);
		command(form, "OK");
	}

	/** Back from the camera menu and from the camera list: disconnects. */
	private static void hangUp(MenuList menu) throws Exception {
		command(menu, "Back");
		command(menu, "Back");
	}

	private static Painted awaitFrame(final VideoCanvas canvas) throws Exception {
		// A new Painted each poll paints the canvas again, since one Painted records only a single
		// paint pass; the first one holding a frame text is returned for the caller's checks.
		return await("a frame", () -> {
			Painted painted = new Painted(canvas);
			return painted.texts.stream().anyMatch(t -> t.matches(FRAME_TEXT)) ? painted : null;
		});
	}

	private static String alertText() throws Exception {
		// OK dismisses the alert so the screen behind it shows again before the next step.
		Alert alert = awaitScreen(Alert.class);
		String text = alert.getString();
		command(alert, "OK");
		return text;
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free loopback port, which is read and then closed;
		// nothing listens there afterwards, so j11 gets a refused connection.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static void press(VideoCanvas canvas, int key, String... received) throws Exception {
		// The mark is taken before the key so only lines printed after this key can match. A digit
		// key is passed as its character: '1' is 49, the value of Canvas.KEY_NUM1.
		int from = mark();
		canvas.keyPressed(key);
		awaitReceived(from, received);
	}

	@Test
	public void j01StartShowsTheMainMenu() throws Exception {
		MainMenu menu = home();
		assertEquals("Video client", menu.getTitle());
		// These rows fix the indexes used below: 0 Sessions, 1 Help, 2 Info, 3 Quit.
		assertEquals(Arrays.asList("Sessions", "Help", "Info", "Quit"), rows(menu));
	}

	@Test
	public void j02HelpTellsTheKeysAndReturns() throws Exception {
		select(home(), 1);
		MessageForm help = awaitScreen(MessageForm.class);
		// Both OK and Back on the help text lead back to the main menu, so the help is opened
		// twice to try each.
		assertTrue(text(help).contains("Live video:\n1 or Left: pan left\n"));
		assertTrue(text(help).contains("8: stop\n*: back to live video"));
		command(help, "OK");
		select(awaitScreen(MainMenu.class), 1);
		command(awaitScreen(MessageForm.class), "Back");
		awaitScreen(MainMenu.class);
	}

	@Test
	public void j03InfoShowsTheDevice() throws Exception {
		select(home(), 2);
		String[] lines = text(awaitScreen(MessageForm.class)).split("\n");
		// Each line is a label, a non-breaking space and a value; profile, locale and encoding
		// come from the host's system properties, and JPEG support shows + only when the splash
		// image loaded.
		assertEquals("Profile:\u00a0" + System.getProperty("microedition.profiles"), lines[0]);
		assertTrue(lines[1], lines[1].matches("Free memory:\u00a0\\d+ KB"));
		assertEquals("Locale:\u00a0" + System.getProperty("microedition.locale"), lines[2]);
		assertEquals("Encoding:\u00a0" + System.getProperty("microedition.encoding"), lines[3]);
		assertEquals("JPEG support:\u00a0" + (Main.splashLoaded ? "+" : "-"), lines[4]);
	}

	@Test
	public void j05SessionsAreSortedWhenLoadedAndKept() throws Exception {
		// Rows show in the order the sessions were added, Zeta before Alpha.
		addSession("Zeta", 5003, "");
		addSession("Alpha", 5003, "");
		assertEquals(Arrays.asList("Zeta", "Alpha"), rows(awaitScreen(SessionListForm.class)));
		// a restart: the list is read again from the record store
		Field cache = SessionStore.class.getDeclaredField("sessions");
		cache.setAccessible(true);
		// Clearing the private static cache, with a null target since the field is static, makes
		// the next read load the record store again, and loading sorts by name.
		cache.set(null, null);
		assertEquals(Arrays.asList("Alpha", "Zeta"), rows(sessions()));
	}

	@Test
	public void j06NewSessionIsSavedAndEmptyFieldsRefused() throws Exception {
		// A new session starts with an empty name, port 5003 and Normal quality.
		command(sessions(), "New");
		ServerForm form = awaitScreen(ServerForm.class);
		assertEquals("", field(form, 0).getString());
		assertEquals("5003", field(form, 2).getString());
		ChoiceGroup quality = (ChoiceGroup) form.get(4);
		assertEquals("Normal", quality.getString(quality.getSelectedIndex()));
		field(form, 1).setString("localhost");
		// Saving with the name still empty is refused with an Error alert, and OK on it returns to
		// the same form.
		command(form, "Save");
		Alert alert = awaitScreen(Alert.class);
		assertEquals("Error", alert.getTitle());
		command(alert, "OK");
		awaitScreen(ServerForm.class);
		field(form, 0).setString("Stand-in");
		field(form, 2).setString(Integer.toString(port));
		field(form, 3).setString("secret");
		// Quality index 2 is stored as compressRate 3, which the server later receives as
		// comprate=3 (j09).
		quality.setSelectedIndex(2, true);
		command(form, "Save");
		SessionListForm list = awaitScreen(SessionListForm.class);
		// The row index is used as the store index, so list rows and stored sessions must be in
		// the same order.
		int index = rows(list).indexOf("Stand-in");
		assertEquals(3, SessionStore.getSession(index).compressRate);
		assertEquals("secret", SessionStore.getSession(index).password);
	}

	@Test
	public void j07EditSessionReplacesItsValues() throws Exception {
		SessionListForm list = sessions();
		int index = rows(list).indexOf("Alpha");
		// Edit works on the selected row, so the row is selected first.
		list.setSelectedIndex(index, true);
		command(list, "Edit");
		ServerForm form = awaitScreen(ServerForm.class);
		assertEquals("Alpha", field(form, 0).getString());
		assertEquals("localhost", field(form, 1).getString());
		field(form, 1).setString("camera.example");
		command(form, "Save");
		awaitScreen(SessionListForm.class);
		// Editing keeps the session at its index and replaces its host.
		assertEquals("camera.example", SessionStore.getSession(index).host);
	}

	@Test
	public void j08DeleteSession() throws Exception {
		SessionListForm list = sessions();
		int count = SessionStore.getSessions().size();
		list.setSelectedIndex(rows(list).indexOf("Zeta"), true);
		// Delete updates the list at once, with no wait, and removes one session from the store.
		command(list, "Delete");
		assertFalse(rows(list).contains("Zeta"));
		assertEquals(count - 1, SessionStore.getSessions().size());
	}

	@Test
	public void j09ConnectWaitsThenListsTheCameras() throws Exception {
		// Nothing ever accepts on this socket, so the connection gets through but no reply comes:
		// the camera list keeps its waiting row and selecting that row changes nothing. The socket
		// closes at the end of the block.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			addSession("Silent", silent.getLocalPort(), "");
			MenuList waiting = connect("Silent");
			select(waiting, 0);
			assertEquals(Arrays.asList("Waiting for the cameras..."), rows(waiting));
			command(waiting, "Back");
		}
		// Connecting sends two CONNECTED events, one as SLAVE naming the platform and one as
		// CLIENT carrying the stored password and compression; both are looked for after the mark.
		int from = mark();
		cameras();
		awaitReceived(from, "recv Event SLAVE/", "/CONNECTED", "platform=midp2");
		awaitReceived(from, "recv Event CLIENT/", "/CONNECTED", "pwd=secret", "comprate=3");
	}

	@Test
	public void j10WrongPasswordEndsTheConnection() throws Exception {
		// With the server's port and a wrong password the program shows Invalid password, closes
		// the connection and returns to the main menu.
		addSession("Wrong", port, "nope");
		int from = mark();
		open("Wrong");
		assertEquals("Invalid password", alertText());
		awaitScreen(MainMenu.class);
		awaitReceived(from, "connection closed");
	}

	@Test
	public void j11UnreachableServerShowsTheReason() throws Exception {
		// The alert names the side that failed before the reason: a refused connect is reported by
		// the writer.
		addSession("Nowhere", freePort(), "");
		open("Nowhere");
		assertEquals("Writer : Connection refused", alertText());
		awaitScreen(MainMenu.class);
		// Here the connection is accepted and its output shut down at once, so the program's
		// reader meets the end of the stream and reports it with a Reader prefix; the reason after
		// the prefix is not checked.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			addSession("Closing", server.getLocalPort(), "");
			open("Closing");
			try (Socket closing = server.accept()) {
				closing.shutdownOutput();
				assertTrue(alertText().startsWith("Reader : "));
				awaitScreen(MainMenu.class);
			}
		}
	}

	@Test
	public void j12CameraMenuAndBack() throws Exception {
		final MenuList menu = cameras();
		// The first Back from the camera menu returns to the camera list; the second leaves the
		// session, closes the connection and shows the session list.
		select(menu, 0);
		assertEquals(Arrays.asList("Live video", "Archive"), rows(menu));
		command(menu, "Back");
		assertEquals("Gate", menu.getString(0));
		int from = mark();
		command(menu, "Back");
		awaitScreen(SessionListForm.class);
		awaitReceived(from, "connection closed");
	}

	@Test
	public void j13LiveVideoShowsFramesAndState() throws Exception {
		int from = mark();
		MenuList menu = cameras();
		VideoCanvas canvas = live(menu, 0);
		// Live video is asked for with INIT for cam1 in mode 0.
		awaitReceived(from, "/INIT", "cam=cam1", "mode=0");
		Painted painted = awaitFrame(canvas);
		assertTrue(painted.texts.contains("Gate"));
		// A live frame draws the camera name, one image and a border in the normal colour.
		assertEquals(Integer.valueOf(VideoCanvas.normalColor), painted.border);
		assertTrue(painted.images.size() == 1);

		// An ERROR message with errcode 2 is handed to the canvas directly and is drawn as Invalid
		// password.
		Msg error = new Msg("SERVER", "cam1", "ERROR");
		error.setParam("errcode", 2);
		canvas.onMessage(error);
		assertTrue(new Painted(canvas).texts.contains("Invalid password"));

		// Back leaves the video for the camera menu and the next Back returns to the camera list
		// so camera 1 can be chosen; for that camera the test expects the signal lost icon, with
		// the name still drawn.
		command(canvas, "Back");
		command(awaitScreen(MenuList.class), "Back");
		final VideoCanvas lost = live(menu, 1);
		await("the signal lost icon", () -> new Painted(lost).images.contains(VideoCanvas.signalLostIcon));
		assertTrue(new Painted(lost).texts.contains("Caf\u00e9 hall"));
		command(lost, "Disconnect");
	}

	@Test
	public void j14LiveKeysControlTheCamera() throws Exception {
		MenuList menu = cameras();
		final VideoCanvas canvas = live(menu, 0);
		awaitFrame(canvas);
		// Each digit key sends a PTZ message to ptz1 with delay 300 and speed 6; the trailing
		// space in the expected text makes the command name match whole.
		String[][] ptz = { { "1", "LEFT" }, { "2", "UP" }, { "3", "RIGHT" }, { "5", "DOWN" }, { "6", "ZOOM_IN" },
				{ "9", "ZOOM_OUT" } };
		for (String[] key : ptz) {
			press(canvas, key[0].charAt(0), "recv Msg PTZ/ptz1/" + key[1] + " ", "delay=300", "speed=6");
		}
		// Arrow keys are turned into key codes through getKeyCode of their game actions and move
		// the same way as 1, 2, 3 and 5.
		int[] arrows = { Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN };
		String[] moves = { "LEFT", "UP", "RIGHT", "DOWN" };
		for (int i = 0; i < arrows.length; i++) {
			press(canvas, canvas.getKeyCode(arrows[i]), "PTZ/ptz1/" + moves[i] + " ");
		}
		// 7 sends ARM and the border turns to the warning colour; 4 sends REC and the camera name
		// turns to the alarm colour. Pressing each again sends the same command again.
		press(canvas, Canvas.KEY_NUM7, "recv Msg CLIENT/", "/ARM ");
		await("the armed border", () -> new Painted(canvas).border == VideoCanvas.warnColor);
		press(canvas, Canvas.KEY_NUM4, "recv Msg CLIENT/", "/REC ");
		await("the recording name", () -> new Painted(canvas).textColors.get("Gate") == VideoCanvas.alarmColor);
		press(canvas, Canvas.KEY_NUM7, "/ARM ");
		press(canvas, Canvas.KEY_NUM4, "/REC ");
		// In live video * switches to playback in mode 1 from the archive form's date, as
		// getFormattedDate(true, true) formats it.
		press(canvas, Canvas.KEY_STAR, "/INIT", "mode=1", "time=" + menu.saveForm.getFormattedDate(true, true));
		command(canvas, "Disconnect");
	}

	@Test
	public void j15ArchiveFormPlaysFromItsDate() throws Exception {
		MenuList menu = cameras();
		SaveForm form = archiveForm(menu);
		TextField date = field(form, 0);
		// The default date is the current time with seconds; only the date part is compared, so a
		// minute turning over during the test does not matter.
		String now = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date());
		assertTrue(date.getString(), date.getString().matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(date.getString().substring(0, 10).equals(now.substring(0, 10)));
		// OK with the mode left as shown opens the records list.
		command(form, "OK");
		awaitScreen(IntervalList.class);
		command(current(), "Back");
		awaitScreen(SaveForm.class);

		// Month 13 is refused with Invalid date and the form stays.
		submit(form, "2026.13.16 08:00:00", 0);
		assertEquals("Invalid date", alertText());
		awaitScreen(SaveForm.class);

		int from = mark();
		// Playback sends the date reordered: 2026.12.16 08:00:00 becomes time=16.12.26 08:00:00.
		submit(form, "2026.12.16 08:00:00", 1);
		VideoCanvas canvas = awaitScreen(VideoCanvas.class);
		awaitReceived(from, "/INIT", "cam=cam1", "mode=1", "time=16.12.26 08:00:00");
		// Back from playback returns to the archive form, and Back from the form returns to the
		// camera menu.
		command(canvas, "Back");
		awaitScreen(SaveForm.class);
		command(form, "Back");
		awaitScreen(MenuList.class);
		hangUp(menu);
	}

	@Test
	public void j16RecordsListPlaysARecord() throws Exception {
		MenuList menu = cameras();
		SaveForm form = archiveForm(menu);
		int from = mark();
		// The records request names the day only, as 16.12.26, and the server's two intervals
		// become two rows.
		submit(form, "2026.12.16 10:00:00", 0);
		final IntervalList records = awaitScreen(IntervalList.class);
		awaitReceived(from, "recv Msg CAM/cam1/ARCH_GET_INTERVALSREC", "date=16.12.26");
		await("the records", () -> rows(records).equals(Arrays.asList("08:00:00..08:30:00", "12:15:00..12:45:00")));
		assertEquals("16.12.26 Records", records.getTitle());
		from = mark();
		// Row 1 plays from its start, 12:15:00.
		select(records, 1);
		VideoCanvas canvas = awaitScreen(VideoCanvas.class);
		awaitReceived(from, "/INIT", "mode=1", "time=16.12.26 12:15:00");
		command(canvas, "Back");
		awaitScreen(IntervalList.class);
		command(records, "Back");
		awaitScreen(SaveForm.class);

		// For a day without records the same list object shows one row naming the camera, and
		// selecting that row does nothing.
		submit(form, "2026.12.18 10:00:00", 0);
		await("no records", () -> rows(records).equals(Arrays.asList("No records for\u00a0Gate")));
		awaitScreen(IntervalList.class);
		select(records, 0);
		assertSame(records, current());
		hangUp(menu);
	}

	@Test
	public void j17PlaybackKeys() throws Exception {
		submit(archiveForm(cameras()), "2026.12.16 08:00:00", 1);
		final VideoCanvas canvas = awaitScreen(VideoCanvas.class);
		// Playback draws a count of the form n/100.
		await("n/total", () -> new Painted(canvas).texts.stream().anyMatch(t -> t.matches("\\d+/100")));
		// Keys 1, 2, 3, 5 and 8 send REW, PLAY, FF, PAUSE and STOP.
		String[][] keys = { { "1", "REW" }, { "2", "PLAY" }, { "3", "FF" }, { "5", "PAUSE" }, { "8", "STOP" } };
		for (String[] key : keys) {
			press(canvas, key[0].charAt(0), "recv Msg CLIENT/", "/" + key[1] + " ");
		}
		// * leaves playback for live video, INIT in mode 0.
		press(canvas, Canvas.KEY_STAR, "/INIT", "mode=0");
		command(canvas, "Disconnect");
	}

	@Test
	public void j18VideoScreenCommands() throws Exception {
		MenuList menu = cameras();
		VideoCanvas canvas = live(menu, 0);
		int from = mark();
		// Back from the video stops the streams with STOP_ALL and shows the same MenuList object,
		// now on the camera menu, so row 0 opens live video again.
		command(canvas, "Back");
		awaitReceived(from, "/STOP_ALL ");
		assertSame(menu, awaitScreen(MenuList.class));
		select(menu, 0);
		from = mark();
		// Disconnect goes straight to the main menu and closes the connection.
		command(awaitScreen(VideoCanvas.class), "Disconnect");
		awaitScreen(MainMenu.class);
		awaitReceived(from, "connection closed");

		canvas = live(cameras(), 0);
		from = mark();
		// Quit on the video ends the MIDlet and closes the connection; launch() starts it again so
		// the tests after this one find a main menu.
		command(canvas, "Quit");
		await("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
		awaitReceived(from, "connection closed");
		launch();
	}

	@Test
	public void z04QuitEndsTheMidlet() throws Exception {
		// The z prefix makes NAME_ASCENDING run this after every j test: row 3 ends the MIDlet,
		// then after a relaunch the Quit soft key on the main menu ends it too, and it stays
		// ended.
		select(home(), 3);
		await("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
		launch();
		command(home(), "Quit");
		await("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
	}
}
