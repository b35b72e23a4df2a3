/*
 * Persists a Vector of objects as an RMS record store, one record per element, and leaves the byte
 * format of each element to a subclass's readRecord and writeRecord. readRecords decodes every
 * record of an existing store and can sort the result with compare. writeRecords deletes the store
 * and writes the list again, so every save replaces all earlier contents. Elements that fail to
 * decode or encode are skipped, and store errors end the call without being reported.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class MyRecordStore {

   public MyRecordStore() {
      super();
   }

   /**
    * Returns an empty Vector when the store is missing, and null when any other RMS error occurs.
    */
   public Vector readRecords(String name, boolean doSort) {
      try {
         // open storage
         boolean createNotExists = false;
         RecordStore rs =
            RecordStore.openRecordStore(name, createNotExists);
         // With no filter and no comparator, records come back in an order the RMS implementation
         // picks, so callers that need an order pass doSort.
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         Vector list = new Vector();

            while (re.hasNextElement()) {
               byte[] raw = re.nextRecord();
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
               try {
                  Object r = readRecord(dis);
                  list.addElement(r);
               }
               catch (IOException e) {}
               dis.close();
            }

            // close storage
            rs.closeRecordStore();
            if (doSort) {
               sortRecords(list);
            }
         return list;
      }
      catch (RecordStoreFullException e) {
      }
      catch (RecordStoreNotFoundException e) {
         // A missing store means nothing has been saved yet; other errors fall through to the null
         // return.
         return new Vector();
      }
      catch (RecordStoreException e) {
      }
      catch (IOException e) {
      }
      catch (IllegalArgumentException e) {
      }
      catch (SecurityException e) {
      }
      return null;
   }

   /**
    * Must consume exactly the bytes that writeRecord produced for one element.
    */
   public abstract Object readRecord(DataInputStream dis) throws IOException;

   /**
    * Insertion sort in place using compare. An element moves left past every neighbour that
    * compares greater or equal, so equal items end up reversed: with the default compare returning
    * 0, [a, b, c] becomes [c, b, a].
    */
   public void sortRecords(Vector list) {
      int listLength = list.size();
      for (int i = 1; i < listLength; i++) {
         Object tmp = list.elementAt(i);
         int j = i;
         while ((j > 0) && (compare(list.elementAt(j - 1), tmp) >= 0)) {
            list.setElementAt(list.elementAt(j - 1), j);
            j = j - 1;
         }
         list.setElementAt(tmp, j);
      }
   }

   public int compare(Object o1, Object o2) {
      return 0;
   }

   public void writeRecords(String name, Vector list) {
      if (list == null) {
         return;
      }
      try {
         // delete storage
         try {
            // Deleting first makes the write a full replacement; a store that does not exist yet
            // is fine, hence the empty catch.
            RecordStore.deleteRecordStore(name);
         }
         catch (RecordStoreNotFoundException e) {
         }
         // open storage
         boolean createIfNotExists = true;
         RecordStore rs =
            RecordStore.openRecordStore(name, createIfNotExists);
            for (int k = 0; k < list.size(); k++) {
               Object r = list.elementAt(k);
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               DataOutputStream dos = new DataOutputStream(bos);
               try {
                  writeRecord(dos, r);
                  dos.close();
                  byte[] raw = bos.toByteArray();
                  rs.addRecord(raw, 0, raw.length);
               }
               catch (IOException e) {}
            }

         // close storage
         rs.closeRecordStore();
      }
      catch (RecordStoreFullException e) {
      }
      catch (RecordStoreNotFoundException e) {
      }
      catch (RecordStoreException e) {
      }
      catch (IllegalArgumentException e) {
      }
      catch (SecurityException e) {
      }
   }

   public abstract void writeRecord(DataOutputStream dos, Object r) throws IOException;
}
