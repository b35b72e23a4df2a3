/*
 * Keeps the saved connection settings as one list in the record store "smsess". Every static
 * method shares one cached Vector, which getSessions loads on first use; each change rewrites the
 * whole list through save. readRecord and writeRecord turn single entries into ConnectionSettings
 * and back for the codec.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SessionStore extends RecordStoreCodec {
    private static SessionStore store = new SessionStore();
    private static Vector sessions;
    
    /**
     * Orders settings by sessionName with String.compareTo, which compares by character code and
     * so is case-sensitive.
     */
    public final int compare(Object a, Object b) {
        ConnectionSettings connA = (ConnectionSettings) a;
        ConnectionSettings connB = (ConnectionSettings) b;
        return connA.sessionName.compareTo(connB.sessionName);
    }

    /**
     * Loaded from the record store once it can be read (null until then); later calls return the
     * same cached Vector, which every mutator edits in place.
     */
    public static Vector getSessions() {
        if (sessions == null) {
            sessions = store.load("smsess", true);
        }
        return sessions;
    }

    private static boolean save() {
        return store.save("smsess", sessions);
    }

    /**
     * Every mutation rewrites the whole list to the record store straight away. When that fails,
     * addSession and setSession undo their change, in the list and in the store, and return false.
     */
    public static boolean addSession(ConnectionSettings session) {
        Vector list = getSessions();
        
        if (list == null) {
            list = new Vector();
        }
        
        list.addElement(session);
        if (save()) {
            return true;
        }
        // removeElement drops the first equal entry, and the follow-up save writes the list back
        // to its state before the add.
        list.removeElement(session);
        save();
        return false;
    }

    /**
     * A negative or too-large index gives null instead of throwing.
     */
    public static ConnectionSettings getSession(int index) {
        if (index < 0) {
            return null;
        }
        
        Vector list = getSessions();
        if ((list == null) || (index >= list.size())) {
            return null;
        }
        return ((ConnectionSettings) list.elementAt(index));
    }

    public static void removeSession(int index) {
        if (index < 0) {
            return;
        }
        
        Vector list = getSessions();
        if ((list == null) || (index >= list.size())) {
            return;
        }
        
        list.removeElementAt(index);
        save();
    }

    public static boolean setSession(int index, ConnectionSettings session) {
        if (index < 0) {
            return false;
        }
        
        Vector list = getSessions();
        
        if (list == null) {
            list = new Vector();
        }
        // Keeps the replaced entry so the change can be undone if saving fails.
        Object old = index < list.size() ? list.elementAt(index) : null;
        
        // An index at or past the end appends, so index 7 on a three-entry list stores the entry
        // at position 3.
        if (index >= list.size()) {
            list.addElement(session);
        } else {
            list.setElementAt(session, index);
        }
        
        if (save()) {
            return true;
        }
        // No old entry means the session was appended, so it is removed again instead of being put
        // back.
        if (old == null) {
            list.removeElement(session);
        } else {
            list.setElementAt(old, index);
        }
        save();
        return false;
    }

    public final Object readRecord(DataInputStream reader) throws IOException {
        ConnectionSettings session = new ConnectionSettings();
        session.readFrom(reader);
        return session;
    }

    public final void writeRecord(DataOutputStream writer, Object object) throws IOException {
        ConnectionSettings session = (ConnectionSettings) object;
        session.writeTo(writer);
    }
}
