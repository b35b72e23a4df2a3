package unnamed;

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

/**
 * Provides functionality to save and load a vector of data items 
 * to pesristent storage (record store).
 */
public abstract class RecordStoreCodec {
	
	/** 
	 * Loads records saved to a record store with name <code>recordStoreName</code>
 	 * using save(). Each record is read with the <code>readRecord()</code> method;
 	 * records that cannot be read are skipped.
	 * @param recordStoreName Name of the record store to open.
	 * @param sorted Whether the loaded records are sorted with sort().
	 * @return Vector of records read from the record store, an empty vector when the store does
	 * not exist, or null when it could not be read.
	 */
	public final Vector load(String recordStoreName, boolean sorted) {
		RecordStore recordStore = null;
		Vector result;
		try {
			// 'False' means the record store is not created if it doesn't exist.
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
			result = new Vector();
			while (en.hasNextElement()) {
				byte[] rawData = en.nextRecord();
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(rawData));
				try {
					result.addElement(readRecord(dataIn));
				} catch(IOException e) {
				}
				dataIn.close();
			}
			recordStore.closeRecordStore();
			if (sorted) {
				sort(result);
			}
			return result;
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
			result = new Vector();
			return result;
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		}
		return null;
	}
	
	/**
	 * Sorts elements in the specified vector of elements. The function uses Insertion sort. </p>
	 * Default compare method can be overriden in derived classes.
	 */
	public final void sort(Vector objs) {
		int n = objs.size();
		for (int i = 1; i < n; i++) {
			// insert objs[i] into a sorted sequence objs[0, ..., i-1]

			// save objs[i], make a hole at position i
			Object item = objs.elementAt(i);

			// shift larger items up before inserting objs[i]
			int j;
			for (j = i; j > 0; j--) {
				if (compare(objs.elementAt(j - 1), item) < 0) {
					// no more items have to be moved to make the hole at position j
					break;
				}
				objs.setElementAt(objs
						.elementAt(j - 1), j); // move item up
			}
			// put saved item back into the hole at position j
			objs.setElementAt(item, j);
		}
	}

	/**
	 * Default comparing method. Treats all objects as equal. </p>
	 * Should be overriden in derived classes that need sorting.
	 * @return 
	 * <ul>
	 * <li> less than zero if obj1 < obj2
	 * <li> zero if obj1 equals obj2
	 * <li> greater than zero if obj1 > obj2
	 * </ul>
	 */
	public int compare(Object obj1, Object obj2) {
		return 0;
	}
	
	/** 
	 * Saves the items of the <code>items</code> vector to a record store with
	 * name <code>recordStoreName</code> using the <code>writeRecord()</code>
	 * method. The previous record store content is deleted.
	 * @return Whether every record was written.
	 */
	public final boolean save(String recordStoreName, Vector items) {
		if (items == null)
			return false;
		RecordStore rs = null;
		boolean saved = true;
		try {
			// 'True' means 'create it if it doesn't exist'.
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (RecordStoreNotFoundException e) {
			}
			rs = RecordStore.openRecordStore(recordStoreName, true);
			int size = items.size();
			for (int i = 0; i < size; i++) {
				Object item = items.elementAt(i);
				ByteArrayOutputStream rawData = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(rawData);
				try {
					writeRecord(dataOut, item);
					dataOut.close();
					byte[] record = rawData.toByteArray();
					rs.addRecord(record, 0, record.length);
				} catch(IOException e) {
					saved = false;
				}
			}
			rs.closeRecordStore();
			return saved;
		} catch(RecordStoreFullException e) {
		} catch(RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		}
		try {
			// left open, the store could not be deleted by the next save
			if (rs != null)
				rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		return false;
	}
	
	public abstract Object readRecord(DataInputStream din) throws IOException;
	/**
	 * Must be implemented in each derived class. Each record is saved into special file 
	 * in persistent storage using this method.
	 * @param dos Output stream to write to.
	 * @param obj Object to be serialized to the <code>dos</code> stream.
	 * @throws IOException If error in stream happens.
	 */
	public abstract void writeRecord(DataOutputStream dos, Object obj) throws IOException;
	
}
