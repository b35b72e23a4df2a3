package unnamed;

import app.Main;

import common.CObject;
import common.Event;
import common.Msg;
import common.NativeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class SlaveConnection {
	
	public static int waitTimeout = 1000 * 60;
	
	/**
	 * Slave unique id.
	 */
	private String slaveId;
	
	/**
	 * Network URL.
	 */
	private String url;
	
	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	
	private final Object lock = new Object();
	/**
	 * Connection has been closed.
	 */
	public boolean closed;
	
	/**
	 * Event sent to the remote host once the connection is open.
	 */
	private Event helloEvent;
	
	/**
	 * Session listener who is informed about received messages.
	 */
	private ClientSession session;
	
	/**
	 * Connection reader thread.
	 */
	private Thread readerThread;
	
	/**
	 * Connection writer thread.
	 */
	private Thread writerThread; 
	
	/**
	 * Next message to be sent. 
	 */
	private CObject pendingMessage;
	
	/**
	 * Creates default stopped connection.
	 */
	public SlaveConnection(String slaveId, String url, ClientSession session) {
		this.slaveId = slaveId;
		this.url = url;
		this.session = session;
		this.input = null;
		this.output = null;
		
		this.helloEvent = new Event("SLAVE", slaveId, "CONNECTED");
		this.helloEvent.setParam("platform", "midp2");
		this.helloEvent.setParam("version", "4.6.0.0");
		this.helloEvent.setParam("encoding", System.getProperty("microedition.encoding"));
		
		this.readerThread = new ReaderThread(this);
		this.writerThread = new WriterThread(this);
	}
	
	public final void close() {
		closeStreams();
		session.leave();
	}
	
	/**
	 * Closes input and output streams of connection. Does nothing if connection is already
	 * closed.
	 */
	private void closeStreams() {
		if (!closed) {
			synchronized (lock) {
				closed = true;
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (IOException e) {
					showError("Disconnect", e);
				}
				lock.notifyAll();
			}
		}
	}
	
	public final void start() {
		writerThread.start();
	}
	
	private boolean openConnection() throws IOException {
		pendingMessage = null;
		closed = false;
		connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false); 
		input = connection.openInputStream();
		output = connection.openOutputStream();
		return true;
	}
	
	/**
	 * Reads messages from the stream until it is closed. Each read waits for data; the end of the
	 * stream, or close() from another thread, ends it with an IOException.
	 */
	public final void readLoop() throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		while (!closed) {
			if (StreamUtil.readShort(input) == NativeUtils.MFC_OBJ_DELIM) {
				short version = StreamUtil.readShort(input);
				int nameLength = StreamUtil.readUnsignedByte(input);
				StreamUtil.readUnsignedByte(input); // skipped
				String type = StreamUtil.readChars(input, nameLength);
				CObject obj = session.createObject(type);
				obj.read(input, version);
				session.handleMessage(obj);
			} else {
				throw new IOException("Bad stream format");
			}
		} 
	}
	
	private void writeLoop() throws IOException {
		while (!closed) {
			synchronized (lock) {
				while (pendingMessage == null && !closed) {
					try {
						lock.wait(waitTimeout);
					} catch (InterruptedException e) {}
				}
				if (pendingMessage != null && !closed) {
					pendingMessage.write(output);
					output.flush();
					pendingMessage = null;
				}
			}
		}
	}
	
	/**
	 * Sends message to the connected host and waits until it is written or the
	 * connection is closed.
	 * @param msg Message to be sent. Its slave_id parameter is set to slaveId.
	 */
	public final void send(Msg msg) {
		msg.setParam("slave_id", slaveId);
		synchronized (lock) {
			// a message still waiting for the writer is not replaced
			while (pendingMessage != null && !closed) {
				try {
					lock.wait(200);
				} catch (InterruptedException ex) {}
			}
			pendingMessage = msg;
			lock.notifyAll();
		}
		while (pendingMessage != null && !closed) {
			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) {}
		}
	}
	
	/**
	 * Prints the stack trace and, unless the connection is already closed,
	 * shows an error alert to the user.
	 */
	private void showError(String title, Throwable ex) {
		ex.printStackTrace();
		if (!closed) {
			Alert alert = new Alert(Main.strings.lookup("error"));
			alert.setType(AlertType.ERROR);
			String exMsg = ex.getMessage();
			if (exMsg == null) {
				exMsg = ex.toString();
			}
			alert.setString(title + ": " + exMsg);
			Main.showAlert(alert);
			System.out.println("alertBackToMain");
		}
	}

	public static final class ReaderThread extends Thread {
		
		private final SlaveConnection slave;
		
		private ReaderThread(SlaveConnection slave) {
			this.slave = slave;
		}

		@Override
		public final void run() {
			try {
				slave.send(slave.helloEvent);
				slave.session.sendHello();
				slave.readLoop();
				slave.closeStreams();
			} catch (Exception ex) {
				slave.showError("Reader ", ex);
				slave.closeStreams();
			}
		}
		
	}

	public static final class WriterThread extends Thread {
		
		private final SlaveConnection slave;
		
		private WriterThread(SlaveConnection slave) {
			this.slave = slave;
		}

		public final void run() {
			try {
				slave.openConnection();
				slave.readerThread.start();
				slave.writeLoop();
				slave.closeStreams();
			} catch (Exception ex) {
				slave.showError("Writer ", ex);
				slave.closeStreams();
			}
		}

	}

}
