package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Localizer;
import unnamed.MainMenu;

/**
 * Application entry point.
 * <p>
 * Shows the main menu when the MIDlet is started.
 */
public class Main extends MIDlet {

	/** Whether the splash image resource could be loaded. */
	public static boolean splashLoaded = true;

	static {
		try {
			Image.createImage("/img/sp.jpg");
		} catch (Exception e) {
			splashLoaded = false;
		}
	}

	private static Main instance;
	private static MainMenu home;
	private static boolean paused;

	/** Localization string resources. */
	public static Localizer strings;

	/** The same string resources, read by the app.session, gui and common screens. */
	public static Resources resource;

	static {
		strings = new Localizer("txt", "text", "prop");
		resource = new Resources("txt", "text", "prop");
	}

	public Main() {
		instance = this;
		home = new MainMenu();
	}

	public final void startApp() {
		if (!paused) {
			show(home);
		}

		paused = false;
	}

	public final void pauseApp() {
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		paused = false;
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static void show(Displayable screen) {
		getDisplay().setCurrent(screen);
	}

	public static Display getDisplay() {
		return Display.getDisplay(instance);
	}

	public static void showHome() {
		show(home);
	}

	public static void showAlert(final Alert alert) {
		// Queued behind the screen changes asked for before it, so none of them hides the alert.
		getDisplay().callSerially(new Runnable() {
			public void run() {
				getDisplay().setCurrent(alert, home);
			}
		});
	}

}
