/*
 * Keeps a map from string keys to integer checksums and mirrors it in one record of the record
 * store named RecordStoreCRCList. The constructor loads that record once. Each put rewrites the
 * whole record, while get and resetAll only change memory. The record holds an entry count, then
 * for each entry the key length, the key as chars and the checksum int.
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

public final class RecordCrcStore {

    /**
     * Values are stored as decimal strings, and get and save parse them back to int.
     */
    public Hashtable crcs = new Hashtable();

    public RecordCrcStore() {
        crcs = load();
    }

    public synchronized final void resetAll()
    {
       	if (!crcs.isEmpty())
		{
			// Keys are copied out first, because the table is cleared before it is refilled.
			String[] keys = new String[crcs.size()];
			Enumeration kEnum = crcs.keys();
			int index;
			for(index = 0; kEnum.hasMoreElements() ; index++)
			{
          		keys[index] = (String) kEnum.nextElement();
			}

			crcs.clear();

			// index starts at the key count, so the loop puts back every key with the value "-10",
			// from the last key down to the first. Nothing is saved here, so the record keeps its
			// old values until the next put.
			for(;index>=0;)
			{
				index--;
				if (index >= 0)
				{
					String newVal = String.valueOf("-10"); 
					crcs.put(keys[index], newVal);
				}
			}
		}	
	}

    public synchronized final int get(String key) {
        int crc = 0;
        // A missing key reads as 0.
        if (!crcs.containsKey(key)) {
            return 0;
        }        
        else
        {
            crc = Integer.parseInt((String)crcs.get(key));
        }
        return crc;
    }
    public synchronized final void put(String key, int crc) {
        if (crcs.containsKey(key)) {
            crcs.remove(key);
        }
        crcs.put(key,String.valueOf(crc));
        save(crcs);
    }
    public synchronized static boolean exists(String storeName) {
           // A null result from listRecordStores, meaning the MIDlet has no stores, counts as not
           // found.
           String[] stores = RecordStore.listRecordStores();
           if (stores == null) {
               return false;
           }
           for (int i = 0; i < stores.length; ++i) {
               if (storeName.compareTo(stores[i]) == 0) {
                   return true;
               }
           }
           return false;
       }

	private static synchronized void save(Hashtable crcs)
    {
        try
        {
            ByteArrayOutputStream byteArrayStream = null;
            DataOutputStream dataStream = null;
            RecordStore recordStore = null;
            RecordEnumeration recordEnum = null;

            byteArrayStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteArrayStream);
            recordStore = RecordStore.openRecordStore("RecordStoreCRCList", true);

			int recordID = 0;
			// Only the first enumerated record id is used. With an empty store it stays 0, and the
			// addRecord branch below runs instead.
			if((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement())
	        {
	        	recordID = recordEnum.nextRecordId();
	        }

            // An empty table writes no bytes at all, not even a zero count, so the stored record
            // is empty.
            if (!crcs.isEmpty())
            {
	            dataStream.writeInt(crcs.size());

	            Enumeration keys = crcs.keys();
	            while (keys.hasMoreElements())
	            {
	                String key = (String) keys.nextElement();
	                int iCrc = Integer.parseInt((String)(crcs.get(key)));
	                // writeChars emits two bytes per char, which readChar in load reads back one
	                // char at a time.
	                dataStream.writeInt(key.length());
	                dataStream.writeChars(key);
	                dataStream.writeInt(iCrc);
            	}
			}

            if(recordStore.getNumRecords() > 0)
            {
           		recordStore.setRecord(recordID, byteArrayStream.toByteArray(), 0, byteArrayStream.size());
            }
            else
            {
                recordStore.addRecord(byteArrayStream.toByteArray(), 0, byteArrayStream.size());
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            // Failures are only printed, and the in-memory table keeps the new value either way.
            System.out.println(e.toString());
        }
    }

    private synchronized Hashtable load()
    {
        Hashtable crcs = new Hashtable();

        if (!exists("RecordStoreCRCList")) {
            return crcs;
        }

        try
        {
            ByteArrayInputStream byteArrayStream = null;
            DataInputStream dataStream = null;
            RecordStore recordStore = null;
            RecordEnumeration recordEnum = null;

            // The record is copied into this fixed buffer, which the data stream reads directly,
            // so the record must fit in 65530 bytes.
            byte[] data = new byte[65530];
            byteArrayStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteArrayStream);

            recordStore = RecordStore.openRecordStore("RecordStoreCRCList", true);
        
            int recordID = 0;
			if((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement())
	        {
	        	recordID = recordEnum.nextRecordId();
	        }
            
            recordStore.getRecord(recordID, data, 0);

            int count = dataStream.readInt();

            for (int i = 0; i < count; ++i) {
                String key = "";
                int keyLen = 0; 
                keyLen = dataStream.readInt();
                for(int o = 0; o< keyLen; o++)
                {
                	key = key + dataStream.readChar();
                }
                int crc = dataStream.readInt();

                // Entries with an empty key are dropped.
                if (key.compareTo("") != 0)
                {
					crcs.put(key,String.valueOf(crc));
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any read failure returns the entries parsed up to that point.
            System.out.println(e.toString());
        }
        return crcs;
    }
}
