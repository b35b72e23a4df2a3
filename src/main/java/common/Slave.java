/*
 * Runs one stream connection with two threads and a one-slot outbox. connect starts the writer
 * thread, which opens the connection and then starts the reader. The reader first sends the
 * slave's own CONNECTED event, calls receiver.onConnect, then loops decoding objects and handing
 * them to the receiver. sendMsg and the writer share pendingMessage under lock, so at most one
 * message waits at a time. close, reached from either thread's end or from disconnect, sets
 * disconnecting and closes the streams, which ends both loops.
 */
package common;

import app.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class Slave {
    /**
     * The writer's wait timeout; when it runs out with nothing pending, the loop only checks again
     * and waits once more.
     */
    public static int keepAliveTime = 60000; // ms
		
    private String id;
    private String address;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;

    private final Object lock = new Object();
    public boolean disconnecting;
    private Event connectEvent;
    private Receiver receiver;
    private Thread readerThread;
    private Thread writerThread;
    /**
     * Filled by sendMsg and set back to null by the writer after writing; null means the writer is
     * free.
     */
    private CObject pendingMessage;

    public Slave(String id,String address,Receiver receiver) {
        this.id = id;
        this.address = address;
        this.receiver = receiver;
        this.input = null;
        this.output = null;

        // Create connect event
        connectEvent = new Event("SLAVE",id,"CONNECTED");
        connectEvent.setParam("platform","midp2");
        connectEvent.setParam("version","4.6.0.0");
        // The encoding sent is the device's microedition.encoding system property.
        connectEvent.setParam("encoding",System.getProperty("microedition.encoding"));

        // Read thread
        readerThread = new Thread() {
            public void run() {
                try {
                    // Init reader
                    sendMsg(connectEvent);
                    // Runs only after the slave's own event has been written, because sendMsg
                    // waits for that, so the receiver's first message follows it on the stream.
                    Slave.this.receiver.onConnect();
                    // Cycle
                    read();
                    // Close
                    close();
                } catch ( Exception ioe ) {
                    // Any failure lands here, including the IOException read throws when the
                    // stream is closed; alertError stays silent if disconnecting was already set.
                    alertError("Reader ",ioe);
                    close();
                }
            } // run
        };

        // Write thread
        writerThread = new Thread() {
            public void run() {
                try {
                    // Open connection to manager
                    openConnection();
                    // Start reader at first
                    readerThread.start();
                    // Cycle
                    writeLoop();
                    // Close
                    close();
                } catch ( Exception ioe ) {
                    alertError("Writer ",ioe);
                    close();
                }
            } // run
        };
    }
	
	/**
	 * Closes first, then tells the receiver; a Session receiver returns to the home screen.
	 */
	public void disconnect() {
		close();
		receiver.onDisconnect();
	}
	
	private void close() {		
		// Disconnect
	    if ( !disconnecting ){
        // notifyAll below wakes the writer and any blocked sender so that they see disconnecting
        // and leave their loops.
        synchronized ( lock ) {	      
          disconnecting = true;	      
          try {
            if ( input != null ) input.close();
            if ( output != null ) output.close();
            if ( connection != null ) connection.close();
          } catch (IOException e) {
          	alertError("Disconnect",e);
          }
          // Release locks
          lock.notifyAll();	      
        }
	    }
	}
	
	public void connect() {
		writerThread.start();
	}
	
	/**
	 * Clears the outbox and the disconnecting flag before opening, so a Slave starts from a clean
	 * state; the false argument asks Connector for no timeout exceptions.
	 */
	private boolean openConnection() throws IOException {
		pendingMessage = null;
		disconnecting = false;
		connection = (StreamConnection)Connector.open(address,Connector.READ_WRITE,false);
		input = connection.openInputStream();
		output = connection.openOutputStream();	    
		return true;
	}
	
	public void read() throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException  {
    while ( !disconnecting ) {
      // Do read: waits for data; the end of the stream or close() throws an IOException
      if (NativeUtils.readShort(input) != NativeUtils.MFC_OBJ_DELIM )
        throw new IOException("Bad stream format");
      // Each object starts with the delimiter, a two-byte version, a one-byte name length and one
      // skipped byte, then the class name; the object reads its own body.
      short version = NativeUtils.readShort(input);
      int nameLen = NativeUtils.readByte(input);
      NativeUtils.readByte(input); // skip Next Class To Store
      // The receiver decides whether a fresh or a shared instance is filled.
      CObject obj = receiver.getReusableObject(NativeUtils.readString(input,nameLen));
      obj.read(input,version);
      receiver.onReceive(obj);
    } // cycle
  } // read

  private void writeLoop() throws IOException {
    while ( !disconnecting ) {
      synchronized ( lock ) {        
    		// wait releases lock, letting sendMsg enter and fill the slot.
    		while ( pendingMessage == null && !disconnecting ) {
    			try { lock.wait(keepAliveTime); } catch (InterruptedException e) {}
    		} // no command loop
    		//  Send command
    		if ( pendingMessage != null && !disconnecting ) {
    			// Sending something
    			pendingMessage.write(output);
    			// Flushing inside the lock puts the whole message on the stream before the slot is
    			// freed.
    			output.flush();
    			pendingMessage = null;
    		} // command else effectively keep alive 
    	} // sync
    }
  } // write
	
	public void sendMsg(Msg msg) {	
		// Every message is tagged with this slave's id, including those a Session sends.
		msg.setParam("slave_id",id);
		synchronized ( lock ) {
			// a message still waiting for the writer is not replaced
			while ( pendingMessage != null && !disconnecting )
				try { lock.wait(200); } catch ( InterruptedException ie ) {}
			// If a message is already pending, this caller polls every 200 ms until the writer has
			// taken it, so messages are written in the order they get the slot.
			pendingMessage = msg;
			// Wakes the writer; the caller then polls until the slot is cleared, so sendMsg
			// returns only after this message is written or the link is closing.
			lock.notifyAll();
		} // sync
		// wait last command
		while (pendingMessage != null && !disconnecting)
			try { Thread.sleep(200); } catch ( InterruptedException ie ) {} 
	}

	private void alertError(String msg, Throwable ex) {
		ex.printStackTrace();
		// No alert appears once a close has begun, so errors caused by closing the streams only
		// print a stack trace.
		if ( !disconnecting ) {
			Alert alert = new Alert(Main.resource.get("error"));
			alert.setType(AlertType.ERROR);
			String errStr = ex.getMessage();
			if ( errStr == null )
				errStr = ex.toString();
			alert.setString(msg+": "+errStr);
			Main.showAlert(alert);
			System.out.println("alertBackToMain");
		}
	}
	
}
