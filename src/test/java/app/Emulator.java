package app;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts app.Main in MicroEmulator's headless host and the video server stand-in of stubs/ on a
 * free loopback port, once per JVM, and drives the program as a user does.
 */
public final class Emulator {

	public static int port;
	private static final java.util.List<String> received = new ArrayList<String>();

	public static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/VideoServer.java",
				"stubs/server.properties", "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening on port ")) {
			fail("the stand-in did not start: " + first);
		}
		port = Integer.parseInt(first.substring("listening on port ".length()));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (received) {
						received.add(line);
					}
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		launch();
	}

	/** Starts app.Main in the headless host, again after it ended. */
	public static void launch() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.Main" });
		await("the main menu", () -> current() instanceof unnamed.MainMenu);
	}

	/** The screen that shows. */
	public static Displayable current() {
		try {
			return Main.getDisplay().getCurrent();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/** Polls the probe until it gives true or a non-null value, for ten seconds at most. */
	@SuppressWarnings("unchecked")
	public static <T> T await(String what, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what + "; showing " + describe(current()));
		return null;
	}

	public static <T extends Displayable> T awaitScreen(final Class<T> type) throws Exception {
		return type.cast(await(type.getSimpleName(), () -> type.isInstance(current()) ? current() : null));
	}

	public static String describe(Displayable d) {
		if (d instanceof List) {
			return d.getClass().getSimpleName() + " " + rows((List) d);
		}
		return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
	}

	public static java.util.List<String> rows(List list) {
		java.util.List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			rows.add(list.getString(i));
		}
		return rows;
	}

	/** Presses the soft key of the screen that has this label. */
	public static void command(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Enumeration<?> e = ((java.util.Vector<?>) commands.invoke(screen)).elements(); e.hasMoreElements();) {
			Command cmd = (Command) e.nextElement();
			if (cmd.getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction(cmd, screen);
				return;
			}
		}
		fail("no command " + label + " on " + describe(screen));
	}

	/** Picks a list row. */
	public static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
	}

	/** The number of lines the stand-in printed so far. */
	public static int mark() {
		synchronized (received) {
			return received.size();
		}
	}

	/** The messages the stand-in received after the mark. */
	public static java.util.List<String> receivedSince(int from) {
		java.util.List<String> lines = new ArrayList<String>();
		synchronized (received) {
			for (String line : received.subList(from, received.size())) {
				if (line.startsWith("recv ")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Waits for a line printed after the mark that holds every part. */
	public static String awaitReceived(final int from, final String... parts) throws Exception {
		return await("the stand-in to print " + java.util.Arrays.toString(parts), () -> {
			synchronized (received) {
				for (String line : received.subList(from, received.size())) {
					boolean all = true;
					for (String part : parts) {
						all &= line.contains(part);
					}
					if (all) {
						return line;
					}
				}
			}
			return null;
		});
	}

	/** Paints a screen and keeps what it drew: texts with their colour, images, the border colour. */
	public static final class Painted extends Graphics {
		public final java.util.List<String> texts = new ArrayList<String>();
		public final java.util.Map<String, Integer> textColors = new java.util.HashMap<String, Integer>();
		public final java.util.List<Image> images = new ArrayList<Image>();
		public Integer border;
		private int color;

		public Painted(unnamed.VideoCanvas canvas) {
			canvas.paint(this);
		}

		public void setColor(int rgb) {
			color = rgb;
		}

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
			textColors.put(text, color);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
		}

		public void drawRect(int x, int y, int width, int height) {
			border = color;
		}

		public void fillRect(int x, int y, int width, int height) {
		}
	}

	private Emulator() {
	}
}
