/*
 * Ties one server connection to the viewer screens. The constructor builds the connection string,
 * starts the Slave and prepares a CONNECTED event, which onConnect sends once the Slave reports
 * that the link is open. Incoming video frames go to the monitor. SETUP messages rebuild the
 * camera list and the archive and control flags, then initialise the mode menu, and every message
 * is also forwarded to the monitor.
 */
package app.session;

import app.Main;
import app.Resources;
import app.SessionSpec;

import common.CObject;
import common.Cam;
import common.Event;
import common.Msg;
import common.Receiver;
import common.Slave;
import common.VideoFrame;

import gui.Activatable;
import gui.connect.ModeMenu;
import gui.video.Monitor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class Session implements Receiver, Activatable {
	public SessionSpec spec;
	private VideoFrame videoFrame;
	public String id;
	private Event connectEvent;
	private Vector cams;
	private boolean archiveEnabled;
	private boolean controlEnabled;
	public Slave slave;
	public Monitor monitor;
	public ModeMenu modeMenu;
	private int acpFormat;
	private int prefFormat;
	
	public Session(SessionSpec spec) {
		this.spec = spec;
		cams = new Vector(16,16);
		monitor = new Monitor(this);
		modeMenu = new ModeMenu(this);
		
		// Init Slave
		String connStr = "socket://"+spec.host;
		if ( spec.host.indexOf(":") == -1 )
			connStr = connStr+":"+spec.port;
		
		videoFrame = new VideoFrame();
		Random random = new Random();
		// The session id and the slave id are two separate random ints written as hex.
		id = Integer.toHexString(random.nextInt());
		slave = new Slave(Integer.toHexString(random.nextInt()),connStr,this);
		slave.connect();

		// The accepted format set and the preferred format depend on whether the splash loaded:
		// bits 2 and 7 are accepted with bit 2 preferred, otherwise bit 7 alone is used for both.
		if ( Main.splashLoaded ) {
			acpFormat = (1<<2)|(1<<7);
			prefFormat = (1<<2);
		} else {
			acpFormat = (1<<7);
			prefFormat = (1<<7);
		}
			
		connectEvent = new Event("CLIENT",id,"CONNECTED");
		connectEvent.setParam("acpformat",acpFormat);
		connectEvent.setParam("prefformat",prefFormat);
		connectEvent.setParam("comprate",spec.comprate);
		connectEvent.setParam("width",monitor.getWidth());
		connectEvent.setParam("height",monitor.getHeight());
		connectEvent.setParam("pwd",spec.password);
	}
	
	public Vector getCams() {
		return cams;
	}
	
	public boolean isArchiveEnabled() {
		return archiveEnabled;
	}
	
	public boolean isControlEnabled() {
		return controlEnabled;
	}
	
	public void goMainMenu() {		
		Main.showHome();
	}
	
	// View Interface	
	// Start from main menu
	public void activate() {
		modeMenu.activate();
	}
	// Activate
	public void activate(Activatable existingView) {
		modeMenu.activate(existingView);
	}
	
	// Receiver Inteface
	public void onConnect() throws IOException {
		slave.sendMsg(connectEvent);
	}
	
	public void onDisconnect() {
		Main.showHome();
	}
	
	public void onReceive(CObject obj) {		
		if ( obj instanceof VideoFrame ) {
			monitor.onReceive(obj);
		} else if ( obj instanceof Msg ) {
			Msg msg = (Msg)obj;
			
			if ( "SETUP".equals(msg.command) ) {
				// Each SETUP replaces the whole camera list; cam.count must be present, or
				// parseInt throws.
				cams.removeAllElements();				
				archiveEnabled = msg.getInt("archive")>0;
				controlEnabled = msg.getInt("control")>0;
				final Hashtable keys = msg.params;
				final int camCount = Integer.parseInt((String)keys.get("cam.count"));
				
				for ( int c=0; c<camCount; c++ ) {
					Cam cam = new Cam();
					// Keys are indexed from 0, so for a cam.count of 2 the loop reads cam.0.* and
					// cam.1.*; a missing ptz key leaves ptz null and isPtz false.
					cam.id = (String)keys.get("cam."+c+".id");
					String camName1251 = (String)keys.get("cam."+c+".name");
					StringBuffer camName = new StringBuffer();
					// The raw name passes through Resources.decodeUnicode into the buffer, and the
					// buffer's text is stored as the camera name.
					Resources.decodeUnicode(camName,camName1251.toCharArray(),camName1251.length(),true);
					cam.name = camName.toString();
					cam.ptz  = (String)keys.get("cam."+c+".ptz");
					cams.addElement(cam);
				} // cams cycle
								
				modeMenu.init();
			} // SETUP
				
			if ( "SET_INTERVALSREC".equals(msg.command) ) {
				modeMenu.dateForm.intervalsList.init(msg);	
			} else if ( "ERROR".equals(msg.command) ) {
				int errCode = msg.getInt("errcode");
				// Only error code 2 disconnects and shows an alert that stays until dismissed,
				// with text looked up in the resources by the code as a string; other error codes
				// reach only the monitor.
				if ( errCode == 2 ) {
					// Closing the slave calls onDisconnect, which returns to the home screen
					// before the alert is shown.
					disconnect();
					
					Alert alert = new Alert(Main.resource.get("error"));
					alert.setType(AlertType.ERROR);
					alert.setString(Main.resource.get(Integer.toString(errCode)));
					alert.setTimeout(Alert.FOREVER);
					Main.showAlert(alert);
				}	
			}
			
			// Every Msg, SETUP and ERROR included, is passed on to the monitor after the handling
			// above.
			monitor.onReceive(obj);
		}		
	}
	
	public void disconnect() {		
		slave.disconnect();
	}
	
	public void sendMsg(Msg msg) {
		slave.sendMsg(msg);
	}
	
	public CObject getReusableObject(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		try {
			// The same VideoFrame instance is returned each time, so each decoded frame overwrites
			// the previous one; any other name is created fresh from package common by its
			// no-argument constructor.
			return "VideoFrame".equals(className) ? videoFrame : (CObject)Class.forName("common."+className).newInstance();
		} catch ( ClassNotFoundException cnfe ) {
			throw new ClassNotFoundException("<common."+className+">");
		}
	}
}
