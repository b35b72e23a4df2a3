package unnamed;

import app.Main;

import common.CObject;
import common.Event;
import common.Msg;
import common.VideoFrame;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ClientSession implements Navigable {
	
	public ConnectionSettings profile;

	private VideoFrame videoFrame;
	
	public String sessionId;
	
	/**
	 * Initial authentification message.
	 */
	private Event helloEvent;
	
	/**
	 * Collection of camera information (Channel).
	 */
	public Vector cameras;
	
	/**
	 * Archive access is available. 
	 */
	public boolean archive;
	
	/**
	 * Connection to the remote host.
	 */
	public SlaveConnection connection;

	/**
	 * User interface.
	 */
	public VideoCanvas videoView;
	public MenuList controller;
	
	private int acpFormat, prefFormat;

	/**
	 * Creates session for specified session data.
	 * @param settings Stores all information needed to stablish connection to remote host.
	 */
	public ClientSession(ConnectionSettings settings) {
		this.profile = settings;
		this.cameras = new Vector(16, 16);
		this.videoView = new VideoCanvas(this);
		this.controller = new MenuList(this);
		
		String url = "socket://" + settings.host;
		if (settings.host.indexOf(":") == -1) {
			url += ":" + settings.port;
		}
		videoFrame = new VideoFrame();
		Random random = new Random();
		sessionId = Integer.toHexString(random.nextInt());
		connection = new SlaveConnection(Integer.toHexString(random.nextInt()), url, this);
		connection.start();
		
		this.acpFormat = Main.splashLoaded ? 132 : 128;
		this.prefFormat = Main.splashLoaded ? 4 : 128;
		
		this.helloEvent = new Event("CLIENT", sessionId, "CONNECTED");
		helloEvent.setParam("acpformat", acpFormat);
		helloEvent.setParam("prefformat", prefFormat);
		helloEvent.setParam("comprate", settings.compressRate);
		helloEvent.setParam("width", videoView.getWidth());
		helloEvent.setParam("height", videoView.getHeight());
		helloEvent.setParam("pwd", settings.password);
	}
	
	public static void goToMain() {
		Main.showHome();
	}
	
	/**
	 * Shows the session's controller screen.
	 */
	public final void show() {
		controller.show();
	}
	
	/**
	 * Opens the session's controller from the given screen.
	 */
	public final void navigate(Navigable screen) {
		controller.open(screen);
	}
	
	/**
	 * Sends hello message.
	 */
	public final void sendHello() throws IOException {
		connection.send(helloEvent);
	}
	
	/**
	 * Returns to the home screen.
	 */
	public final void leave() {
		Main.showHome();
	}
	
	/**
	 * Breaks connection from remote host.
	 */
	public final void disconnect() {
		connection.close();
	}
	
	/**
	 * Handles camera list, interval list and error messages.
	 * @param obj Message received from server or video frame.
	 */
	public final void handleMessage(CObject obj) {
		if (obj instanceof VideoFrame)
			;
		else if (obj instanceof Msg) {
			Msg msg = (Msg)obj;
			if ("SETUP".equals(msg.command)) {
				cameras.removeAllElements();
				archive = msg.getInt("archive") > 0;
				int camCount = Integer.parseInt((String)msg.params.get("cam.count"));
				Hashtable params = msg.params;
				for (int i = 0; i < camCount; i++) {
					Channel cam = new Channel();
					cam.id = (String)params.get("cam." + i + ".id");
					String name = (String)params.get("cam." + i + ".name");
					cam.rights = Integer.parseInt((String)params.get("cam." + i + ".rights"));
					StringBuffer sb = new StringBuffer();
					Localizer.unescapeInto(sb, name.toCharArray(), name.length(), true);
					cam.name = sb.toString();
					cam.ptz = (String)params.get("cam." + i + ".ptz");
					cameras.addElement(cam);
				}
				this.controller.rebuildList();
			} 
			if ("SET_INTERVALSREC".equals(msg.command)) {
				this.controller.saveForm.intervalList.loadIntervals(msg);
			} else if ("ERROR".equals(msg.command)) {
				int errcode = msg.getInt("errcode");
				if (errcode == 2) {
					disconnect();
					Alert alert = new Alert(Main.strings.lookup("error"));
					alert.setType(AlertType.ERROR);
					alert.setString(Main.strings.lookup(Integer.toString(errcode)));
					alert.setTimeout(Alert.FOREVER);
					Main.showAlert(alert);
				}
			}
		} else {
			return;
		}
		videoView.onMessage(obj);
	}
	
	/**
	 * Sends message to remote host immediately.
	 * @param msg Message to be sent.
	 */
	public final void send(Msg msg) {
		connection.send(msg);
	}
	
	public final CObject createObject(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		try {
			if ("VideoFrame".equals(type)) {
				return videoFrame;
			}
			return (CObject)Class.forName("common." + type).newInstance();
		} catch (ClassNotFoundException e) {
			throw new ClassNotFoundException("<common." + type + ">");
		}
	}
	
}
