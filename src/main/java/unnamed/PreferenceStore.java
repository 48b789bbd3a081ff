/*
 * Persists app data in two MIDP record stores named by a shared prefix. The Global store holds one
 * record with a single int, and the List store holds one record per string key with an int value.
 * All state is static, so the constructor must set the prefix before the static methods run; each
 * of those opens a store, reads or writes it, and closes it. Failures are printed rather than
 * thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PreferenceStore
{
	public static String storePrefix;
	public static RecordStore globalStore;

	public PreferenceStore(String storePrefix)
	{
		try
		{
			PreferenceStore.storePrefix = storePrefix;
			globalStore = RecordStore.openRecordStore(storePrefix+"Global", true);
		}
		catch(RecordStoreFullException e)
		{
			e.printStackTrace();
		}
		catch(RecordStoreNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Matches the device's store names exactly, so loads can return defaults without creating an
	 * empty store.
	 */
	private static boolean storeExists(String name)
	{
		String[] stores = RecordStore.listRecordStores();
		for (int i=0; i < stores.length; i++)
		{
			if (stores[i].compareTo(name) == 0)
				return true;
		}
		return false;
	}

	public synchronized static int loadGlobalValue()
	{
		if(!storeExists(storePrefix+"Global"))
		{
			return -1;
		}
		try
		{
			globalStore = RecordStore.openRecordStore(storePrefix+"Global", true);
			// -1 is returned both for a missing store and for an empty one.
			if(globalStore.getNumRecords() == 0)
			{
				return -1;
			}
			RecordEnumeration enumeration = globalStore.enumerateRecords(null, null, false);
			int id = enumeration.nextRecordId();
			// Each record is read into a fixed 400-byte buffer, and a stream over that buffer
			// decodes it.
			byte[] buffer = new byte[400];
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			globalStore.getRecord(id, buffer, 0);
			int version = dis.readInt();
			globalStore.closeRecordStore();
			return version;
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return -1;
	}

	public synchronized static void saveGlobalValue(int val)
	{
		try
		{
			globalStore = RecordStore.openRecordStore(storePrefix+"Global", true);
			RecordEnumeration enumeration = globalStore.enumerateRecords(null, null, false);
			int id = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The first record's id is taken when one exists, and setRecord then overwrites that
			// record, so the store keeps a single value.
			if(enumeration.hasNextElement())
			{
				id = enumeration.nextRecordId();
			}
			dos.writeInt(val);
			if(globalStore.getNumRecords() > 0)
			{
				globalStore.setRecord(id, baos.toByteArray(), 0, baos.size());
			}
			else
			{
				globalStore.addRecord(baos.toByteArray(), 0, baos.size());
			}
			globalStore.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public synchronized static Hashtable loadList()
	{
		Hashtable h = new Hashtable();
		// Every returned table starts with these keys mapped to "0"; stored entries then overwrite
		// them or add new keys.
		h.put("_subscriptioninfo", ""+0);
		h.put("_categorytree", ""+0);
		h.put(RecordStoreManager.mainCategoriesKey, ""+0);
		if (AppSettings.offersEnabled)
			h.put(RecordStoreManager.OFFERS_INFORMATION_KEY, ""+0);
		if(!storeExists(storePrefix+"List"))
		{
			return h;
		}
		try
		{
			globalStore = RecordStore.openRecordStore(storePrefix+"List", true);
			RecordEnumeration enumeration = globalStore.enumerateRecords(null, null, false);
			int id = 0;
			byte[] buffer = new byte[400];
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);

			while(enumeration.hasNextElement())
			{
				id = enumeration.nextRecordId();
				globalStore.getRecord(id, buffer, 0);

				// Rewinds the stream to the start of the buffer, since every record is read into
				// the same buffer.
				dis.reset();
				// Record layout written by saveList: an int key length, that many chars, then the
				// int value; key "ab" with value 7 reads as 2, 'a', 'b', 7.
				int length = dis.readInt();
				String key = "";
				for(int i=0;i<length;i++)
				{
					key += dis.readChar();
				}
				int val = dis.readInt();
				h.put(key, ""+val);
			}
			globalStore.closeRecordStore();
			return h;
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return h;
	}

	/**
	 * Deletes each record but leaves the store itself in place, opening it first with creation
	 * enabled.
	 */
	private synchronized static void deleteStore(String x)
	{
		String store = x;
		try
		{
			RecordStore db = RecordStore.openRecordStore(store, true);
			int id = 0;
			RecordEnumeration enumeration = db.enumerateRecords(null, null, false);
			while(enumeration.hasNextElement())
			{
				id = enumeration.nextRecordId();
				db.deleteRecord(id);
			}
			db.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public synchronized static void clearList()
	{
		deleteStore(storePrefix+"List");
	}

	public synchronized static void saveList(Hashtable list)
	{
		try
		{
			// Old records are removed first, so earlier entries do not remain next to the new
			// ones.
			if(storeExists(storePrefix+"List"))
				clearList();
			globalStore = RecordStore.openRecordStore(storePrefix+"List", true);
			RecordEnumeration enumeration = globalStore.enumerateRecords(null, null, false);
			String key = null;
			String val = null;
			Enumeration e = list.keys();
			ByteArrayOutputStream baos;
			DataOutputStream dos;
			while(e.hasMoreElements())
			{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				key = (String)e.nextElement();
				int l = key.length();
				dos.writeInt(l);
				dos.writeChars(key);
				val = (String)list.get(key);
				// Each value must be a decimal int string; a NumberFormatException is printed and
				// stops the loop, and the records added so far remain.
				dos.writeInt(Integer.parseInt(val));
				globalStore.addRecord(baos.toByteArray(), 0, baos.size());
			}
			globalStore.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}
}
