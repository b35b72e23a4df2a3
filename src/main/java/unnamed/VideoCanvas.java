/*
 * Full-screen viewer for one camera channel of a ClientSession. open sends an INIT event that
 * chooses live or archive mode, and onMessage takes in frames, state messages and error messages.
 * paint draws the latest frame with a timestamp overlay, a position counter, the camera name, a
 * status icon or a state-colored border, and any error text. Key presses become camera-control
 * commands in live mode or playback commands in archive mode, sent through the session. frameLock
 * guards the frame image and overlay text shared between onMessage and paint.
 */
package unnamed;

import app.Main;

import common.CObject;
import common.Event;
import common.Msg;
import common.VideoFrame;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Camera video canvas.
 */
public final class VideoCanvas extends Canvas implements Navigable, CommandListener {

	/**
	 * Incremented once per command below, giving them priorities 1 to 4 in declaration order.
	 */
	private static int commandPriority = 1;
	private static final Command backCommand = new Command(Main.strings.lookup("c.back"), Command.ITEM, commandPriority++);
	/**
	 * Same label as backCommand but of type BACK; commandAction treats the two the same.
	 */
	private static final Command backAltCommand = new Command(Main.strings.lookup("c.back"), Command.BACK, commandPriority++);
	private static final Command disconnectCommand = new Command(Main.strings.lookup("c.disconnect"), Command.ITEM, commandPriority++);
	private static final Command quitCommand = new Command(Main.strings.lookup("c.quit"), Command.STOP, commandPriority++);

	/** Background color. */
	public static int bgColor = 0x60708F;
	/** Alarm color. */
	public static int alarmColor = 0xFF5400;
	/** Warning color. */
	public static int warnColor = 0xFFE400;
	/** Normal color. */
	public static int normalColor = 0x4E7F00;
	/** Canvas text color. */
	public static int textColor = 0xFFFFFF;
	/** Black color. */
	public static int blackColor = 0;

	/** Detached status icon. */
	public static Image detachIcon;
	/** Disabled status icon. */
	public static Image disableIcon;
	/** Signal lost status icon. */
	public static Image signalLostIcon;

	static {
		// All three icons load in one try, so a failure leaves that icon and the ones after it
		// null, and paint then falls back to the no-icon layout.
		try {
			detachIcon = Image.createImage("/img/csdt.png");
			disableIcon = Image.createImage("/img/csds.png");
			signalLostIcon = Image.createImage("/img/cssl.png");
		} catch (IOException ex) {
		}
	}

	private Navigable navigator;

	private ClientSession session;

	private Image frameImage;
	private final Object frameLock = new Object();


	private StringBuffer overlayText;
	private StringBuffer infoText;

	public VideoCanvas(ClientSession session) {
		this.session = session;

		overlayText = new StringBuffer(32);
		infoText = new StringBuffer(7);

		addCommand(backCommand);
		addCommand(backAltCommand);
		addCommand(disconnectCommand);
		addCommand(quitCommand);

		setCommandListener(this);
	}

	private void disconnect() {
		session.disconnect();
		ClientSession.goToMain();
	}

	////////////////////////////////////////////////////////////////////////////
	//////// Commands to Slave

	public final void open(Channel camera, String begin) {
		// paint and the key handlers read the camera set here, so open must run before the canvas
		// is shown.
		this.camera = camera;

		Msg message;

		message = new Event("CLIENT", session.sessionId, "INIT");
		message.setParam("cam", camera.id);

		// mode also decides how keys are handled: 0 routes them to handleKey for camera control, 1
		// to handleMenuKey for playback.
		if (begin == null) {
			// MODE_REALTIME
			mode = 0;
			message.setParam("mode", mode);
		} else {
			// MODE_ARCHIVE
			mode = 1;
			message.setParam("mode", mode);
			message.setParam("time", begin);
		}

		session.send(message);
	}

	private void sendPtz(String action) {
		if (camera != null && camera.isPtz()) {
			// Sent only for a PTZ-capable camera, addressed to its ptz destination, with speed and
			// delay taken from the session profile.
			Msg cmd = new Msg("PTZ", camera.ptz, action);
			cmd.setParam("speed", session.profile.ptzSpeed);
			cmd.setParam("delay", session.profile.ptzDelay);
			session.send(cmd);
		}
	}

	private void sendCommand(String command) {
		session.send(new Msg("CLIENT", session.sessionId, command));
	}

	////////////////////////////////////////////////////////////////////////////
	//////// Events from slave

	private static void appendPadded2(StringBuffer buffer, int value) {
		// digits is 0 for zero, 1 for 1 to 9, 2 for 10 to 99 and 3 above, so 7 gives 07 and 0
		// gives 00.
		int digits = value < 100 ? value < 10 ? value != 0 ? 1 : 0 : 2 : 3;

		if (digits == 2) {
			buffer.append(value);
		} else if (digits == 1) {
			buffer.append('0').append(value);
		} else {
			buffer.append('0').append('0');
		}
	}

	/**
	 * Pads to three digits: 45 gives 045 and 0 gives 000, while values of 100 or more are appended
	 * as they are.
	 */
	private static void appendPadded3(StringBuffer buffer, int value) {
		int digits = value < 100 ? value < 10 ? value != 0 ? 1 : 0 : 2 : 3;

		if (digits == 3) {
			buffer.append(value);
		} else if (digits == 2) {
			buffer.append('0').append(value);
		} else if (digits == 1) {
			buffer.append('0').append('0').append(value);
		} else {
			buffer.append('0').append('0').append('0');
		}
	}

	/**
	 * Camera shown on this canvas; STATE messages update its status flags.
	 */
	private Channel camera = null;
	/**
	 * Set from errcode by an ERROR message; each incoming message first resets it to 0.
	 */
	private int errorCode;

	public final void onMessage(CObject message) {
		errorCode = 0;

		if (message instanceof VideoFrame) {
			synchronized (frameLock) {
				VideoFrame frame = (VideoFrame) message;

				// Frames of 4 bytes or fewer are ignored, which keeps the previous image and
				// overlay.
				if (frame.dataSize > 4) {
					// A payload ending in the letters PNG has those 3 bytes cut off, and any other
					// payload loses its last 4. Example: 5000 bytes ending in PNG decode from the
					// first 4997.
					if (frame.data[frame.dataSize - 3] == 'P' && frame.data[frame.dataSize - 2] == 'N' && frame.data[frame.dataSize - 1] == 'G') {
						frameImage = Image.createImage(frame.data, 0, frame.dataSize - 3);
					} else {
						frameImage = Image.createImage(frame.data, 0, frame.dataSize - 4);
					}

					frameWidth = frame.width;
					frameHeight = frame.height;

					// offset the image when it is smaller than the canvas
					imageX = this.getWidth() > frameWidth ? (this.getWidth() - frameWidth) >> 2 : 0;
					// Each offset is a quarter of the spare space, not half: a 176-pixel-wide
					// frame on a 240-pixel canvas lands at x = 16.
					imageY = this.getHeight() > frameHeight ? (this.getHeight() - frameHeight) >> 2 : 0;

					// The overlay reads year.MM.dd HH:mm:ss.mmm, then the size in KB with two
					// fraction digits in hundredths: 2560 bytes give 2, then (512 * 100 / 1024) =
					// 50, so 2,50 followed by the kb string.
					overlayText.delete(0, overlayText.length());
					overlayText.append(frame.year).append('.');
					appendPadded2(overlayText, frame.month);
					overlayText.append('.');
					appendPadded2(overlayText, frame.day);
					overlayText.append(' ');
					appendPadded2(overlayText, frame.hour);
					overlayText.append(':');
					appendPadded2(overlayText, frame.minute);
					overlayText.append(':');
					appendPadded2(overlayText, frame.second);
					overlayText.append('.');
					appendPadded3(overlayText, frame.millisecond);
					overlayText.append(" ");
					overlayText.append(frame.dataSize / 1024).append(',');
					appendPadded2(overlayText, (frame.dataSize % 1024) * 100 / 1024);
					overlayText.append(Main.strings.lookup("kb"));

					infoText.delete(0, infoText.length());
					// The position is shown 1-based, so sequence 0 of 12 reads 1/12; with no total
					// the text stays empty and paint skips it.
					if (frame.fileTotalCount > 0) {
						infoText.append(frame.sequenceNumber + 1).append('/').append(frame.fileTotalCount);
					}
				}
			}
		} else if (message instanceof Msg) {
			Msg msg = (Msg) message;

			if ("ERROR".equals(msg.command)) {
				errorCode = msg.getInt("errcode");
			} else if ("STATE".equals(msg.command)) {
				errorCode = 0;

				camera.armed = msg.getBool("arm");
				camera.alarmed = msg.getBool("alarm");
				camera.detached = msg.getBool("detach");
				camera.disabled = msg.getBool("disable");
				camera.siglost = msg.getBool("siglost");
				camera.rec = msg.getBool("rec");
			}
		} else {
			// Other message types skip the repaint, although errorCode has already been reset
			// above.
			return;
		}

		this.repaint();
		// serviceRepaints blocks until the pending paint has run, so each message is drawn before
		// onMessage returns.
		this.serviceRepaints();

	}

	////////////////////////////////////////////////////////////////////////////
	//////// Rendering

	/** Frame width */
	private int frameWidth;
	/** Frame height */
	private int frameHeight;
	/** Image position X */
	private int imageX;
	/** Image position Y */
	private int imageY;

	/**
	 * Draws back to front: the background or the frame with its overlay, then the camera name and
	 * status, then any error text.
	 */
	public final void paint(Graphics g) {
		if (frameImage != null) {
			// clear background
			g.setColor(blackColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			synchronized (frameLock) {
				g.drawImage(frameImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);

				// draw info
				g.setColor(blackColor);
				// Each text is drawn twice, first in black one pixel down and right, then in
				// textColor, to give it a shadow.
				g.drawString(overlayText.toString(), 3, 3, Graphics.LEFT | Graphics.TOP);
				g.setColor(textColor);
				g.drawString(overlayText.toString(), 2, 2, Graphics.LEFT | Graphics.TOP);

				if (infoText.length() > 0) {
					g.setColor(blackColor);
					g.drawString(infoText.toString(), this.getWidth() - 1, this.getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
					g.setColor(textColor);
					g.drawString(infoText.toString(), this.getWidth() - 2, this.getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		} else {
			g.setColor(bgColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());


		}

		// camera status
		synchronized (frameLock) {
			// Later checks override earlier ones, so detached outranks disabled, which outranks
			// signal lost.
			Image statusImage = null;

			if (camera.siglost) {
				statusImage = signalLostIcon;
			}

			if (camera.disabled) {
				statusImage = disableIcon;
			}

			if (camera.detached) {
				statusImage = detachIcon;
			}

			if (statusImage != null) {
				// The name starts at x 24 to clear the icon drawn at the left edge.
				g.drawImage(statusImage, 2, this.getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(blackColor);
				g.drawString(camera.name, 25, this.getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(textColor);
				g.drawString(camera.name, 24, this.getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				g.setColor(blackColor);
				g.drawString(camera.name, 3, this.getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
				// Without an icon, the name turns alarmColor while recording, and the border color
				// shows alarmed first, then armed, then normal.
				g.setColor(camera.rec ? alarmColor : textColor);
				g.drawString(camera.name, 2, this.getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);

				g.setColor(camera.alarmed ? alarmColor : (camera.armed ? warnColor : normalColor));
				g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
			}
		}

		if (errorCode > 0) {
			g.setColor(alarmColor);

			// The message is looked up in the localizer with the numeric code as its key, so code
			// 3 uses key "3".
			g.drawString(Main.strings.lookup(Integer.toString(errorCode)), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//////// Action

	public final void show() {
		Main.show(this);
	}

	public final void showWith(Navigable navigator) {
		// Stored for the back command, which returns to this screen unless the connection has
		// closed.
		this.navigator = navigator;

		show();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == disconnectCommand) {
			disconnect();
		} else if (c == quitCommand) {
			disconnect();
			Main.exit();
		} else if (c == backAltCommand || c == backCommand) {
			// Playback is stopped on the server before leaving; if the connection is already
			// closed, the home screen is shown instead of navigator, which showWith must have set.
			sendCommand("STOP_ALL");

			if (session.connection.closed) {
				Main.showHome();
			} else {
				navigator.show();
			}
		}
	}

	/**
	 * 0 for live, 1 for archive; keyPressed tests only its lowest bit.
	 */
	private int mode;

	private int mapGameAction(int code) {
		int action = getGameAction(code);

		int key = code;

		// Directional game actions become number keys, up 2, down 5, left 1 and right 3, so arrows
		// act as those keys in either mode; other codes pass through unchanged.
		switch (action) {
			case Canvas.UP:
				key = Canvas.KEY_NUM2;
				break;
			case Canvas.DOWN:
				key = Canvas.KEY_NUM5;
				break;
			case Canvas.LEFT:
				key = Canvas.KEY_NUM1;
				break;
			case Canvas.RIGHT:
				key = Canvas.KEY_NUM3;
				break;
		}

		return key;
	}

	private void handleMenuKey(int code) {
		switch (code) {
			case Canvas.KEY_STAR:		// Back to realtime
				open(camera, null);
				break;
			case Canvas.KEY_NUM1:		// Rewind
				sendCommand("REW");
				break;
			case Canvas.KEY_NUM2:		// Play
				sendCommand("PLAY");
				break;
			case Canvas.KEY_NUM3:		// Fast forward
				sendCommand("FF");
				break;
			case Canvas.KEY_NUM5:		// Pause
				sendCommand("PAUSE");
				break;
			case Canvas.KEY_NUM8:		// Stop
				sendCommand("STOP");
				break;
		}
	}

	private void handleKey(int code) {
		// Live-mode keys do nothing unless the camera reports that it can be controlled.
		if (!camera.canControl()) {
			return;
		}

		switch (code) {
			case Canvas.KEY_STAR:			// pick archive time
				// The archive start time comes from the date in the session controller's saveForm,
				// and opening with it switches mode to 1.
				String begin = session.controller.saveForm.getFormattedDate(true, true);
				open(camera, begin);
				break;
			case Canvas.KEY_NUM1:	// turn left
				sendPtz("LEFT");
				break;
			case Canvas.KEY_NUM3: // turn right
				sendPtz("RIGHT");
				break;
			case Canvas.KEY_NUM2: // tilt up
				sendPtz("UP");
				break;
			case Canvas.KEY_NUM5: // tilt down
				sendPtz("DOWN");
				break;
			case Canvas.KEY_NUM7: // arm
				sendCommand("ARM");
				break;
			case Canvas.KEY_NUM9: // ZOOM_OUT
				sendPtz("ZOOM_OUT");
				break;
			case Canvas.KEY_NUM6: // ZOOM_IN
				sendPtz("ZOOM_IN");
				break;
			case Canvas.KEY_NUM4: // REC/STOP
				sendCommand("REC");
				break;
			default:
				break;
		}
	}

	public final void keyPressed(int code) {
		// Only keys other than digits, # and * go through the game-action mapping, so number keys
		// keep their own codes.
		if ((code != Canvas.KEY_NUM0)
				&& (code != Canvas.KEY_NUM1)
				&& (code != Canvas.KEY_NUM2)
				&& (code != Canvas.KEY_NUM3)
				&& (code != Canvas.KEY_NUM4)
				&& (code != Canvas.KEY_NUM5)
				&& (code != Canvas.KEY_NUM6)
				&& (code != Canvas.KEY_NUM7)
				&& (code != Canvas.KEY_NUM8)
				&& (code != Canvas.KEY_NUM9)
				&& (code != Canvas.KEY_POUND)
				&& (code != Canvas.KEY_STAR)) {
			code = mapGameAction(code);
		}

		// Keys with no case in the chosen handler, such as 0 and #, have no effect.
		if ((mode & 1) == 0) {
			handleKey(code);
		} else {
			handleMenuKey(code);
		}
	}

	public final void keyReleased(int code) {
	}

}
