/*
 * Keeps the saved sessions in a static Vector that is loaded once from the "smsess" store, sorted
 * by alias, and written back in full after every change. Callers address sessions by their index
 * in this in-memory list. A newly added session sits at the end rather than in alias order.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SessionManager extends MyRecordStore {
   /**
    * Single instance, used only for its record-store methods and compare.
    */
   private static SessionManager store = new SessionManager();
   private static Vector sessions;

   public int compare(Object o1, Object o2) {
      SessionSpec r1 = (SessionSpec) o1;
      SessionSpec r2 = (SessionSpec) o2;
      // Orders by alias with String.compareTo, which is case-sensitive.
      return r1.alias.compareTo(r2.alias);
   }

   public static Vector getSessions() {
      if (sessions == null) {
         // Cached after the first successful read; a failed read leaves null, so the next call
         // reads again.
         sessions = store.readRecords("smsess", true);
      }
      return sessions;
   }

   private static void saveSessions() {
      store.writeRecords("smsess", sessions);
   }

   public static void addSession(SessionSpec spec) {
      // getSessions returns null when the store could not be read: the local new Vector is then
      // lost, not saved, and the stored sessions are kept.
      Vector vect = getSessions();
      if (vect == null) {
         vect = new Vector();
      }
      vect.addElement(spec);
      saveSessions();
   }

   public static SessionSpec getSession(int index) {
      if (index < 0) return null;
      Vector vect = getSessions();
      if ((vect != null) && (index < vect.size())) {
         return (SessionSpec) vect.elementAt(index);
      }
      return null;
   }

   public static void deleteSession(int index) {
      if (index < 0) return;
      Vector vect = getSessions();
      if ((vect != null) && (index < vect.size())) {
         vect.removeElementAt(index);
         saveSessions();
         return;
      }
      return;
   }

   public static void replaceSession(int index, SessionSpec spec) {
      if (index < 0) return;
      Vector vect = getSessions();
      if (vect == null) {
         vect = new Vector();
      }
      // An index at or past the end appends instead of replacing.
      if (index >= vect.size()) {
         vect.addElement(spec);
      } else {
         vect.setElementAt(spec, index);
      }
      saveSessions();
   }

   public Object readRecord(DataInputStream dis) throws IOException {
      SessionSpec r = new SessionSpec();
      r.read(dis);
      return r;
   }

   public void writeRecord(DataOutputStream dos, Object r) throws IOException {
      ((SessionSpec) r).write(dos);
   }
}
