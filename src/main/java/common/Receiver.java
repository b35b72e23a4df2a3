/*
 * Callbacks a Slave uses to get objects by class name, hand them over, and report connect and
 * disconnect.
 */
package common;

import java.io.IOException;

public interface Receiver {
		
	public void onReceive(CObject obj);
	
	public void onConnect() throws IOException;
	
	public void onDisconnect();
	
	public CObject getReusableObject(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

}
