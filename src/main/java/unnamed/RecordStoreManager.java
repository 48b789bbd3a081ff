/*
 * Stores byte arrays in the device record store by splitting them into chunks of at most 65000
 * bytes. Each chunk is the single record of a store named by the base name plus a chunk index, and
 * the chunks are read back as one stream. An auxiliary store, named with the aux prefix, holds the
 * last chunk index and the total length as two ints; saveChunked writes it only after every chunk
 * write has succeeded, and loadData, deleteStore, trimChunks and hasStore all start from it. The
 * static storedLength and writeFailed fields are set anew by each save and load.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

	public static String INPUT_STREAM_KEY = "inputStream";
	public static String SUBSCRIPTION_INFO_KEY = "_subscriptioninfo";
	public static String OFFERS_INFORMATION_KEY = "_offersinformation";
	public static String PREVIOUS_ADDRESSES_KEY = "PREVIOUS_ADDRESSES";
	/**
	 * Prepended to a base name to name the store that holds that base's last chunk index and total
	 * length.
	 */
	public static String AUX_PREFIX = "aux"; // for auxiliary
	/**
	 * Total byte length of the stream last saved or loaded; saveChunked sets it from the data, and
	 * loadData sets it from the auxiliary record.
	 */
	private static int storedLength = 0;
	/**
	 * Set by writeRecord when a chunk write throws; saveChunked clears it before writing and
	 * checks it after all chunks are written.
	 */
	private static boolean writeFailed = false;

	public static String DEPARTURE_ADDRESS_KEY = "DEPARTURE_ADDRESS";
	public static String DESTINATION_ADDRESS_KEY = "DESTINATION_ADDRESS";
	public static String DEPARTURE_FREEFORM_ADDRESS_KEY = "DEPARTURE_FREEFORM_ADDRESS";
	public static String DESTINATION_FREEFORM_ADDRESS_KEY = "DESTINATION_FREEFORM_ADDRESS";
	public static String MAP_AROUND_ADDRESS_KEY = "MAP_AROUND_ADDRESS";
	public static String MAP_AROUND_FREE_FORM_KEY = "MAP_AROUND_FREE_FORM";
	public static String POI_ADDRESS_KEY = "POI_ADDRESS";
	public static String POI_ADDRESS_FREE_FORM_KEY = "POI_ADDRESS_FREE_FORM";
	/** Binary category indexes that a file sync may bring (RouteQuerier.refreshCategory). */
	public static String mainCategoriesKey = "_categoryindex";
	public static String extraCategoriesKey = "_extracategoryindex";

	//it will save in chunks
	public static void saveChunked(byte[] data, String rsBaseName) {
		// Drops stale chunks first, then writes chunks 0, 1, ... in order, so rsCounter ends as
		// the index of the last chunk. For 150000 bytes it writes 65000 bytes at offset 0 and
		// 65000 at 65000, then the remaining 20000 as chunk 2, so rsCounter is 2. A length of
		// exactly 130000 writes two full chunks and then a zero-length chunk 2, because the
		// remainder test uses less-than.
		trimChunks(data.length, rsBaseName);
		int rsCounter = -1;
		writeFailed = false;
		storedLength = data.length;
		if (data.length > 65000) {
			int index = 0;
			boolean done = false;
			while(!done) {
				rsCounter++;
				if (storedLength - index < 65000) {
					String tempValue = rsBaseName + Integer.toString(rsCounter);
					writeRecord(tempValue, data, index, (storedLength - index));
					done = true;
				} else {
					String tempValue = rsBaseName + Integer.toString(rsCounter);
					writeRecord(tempValue, data, index, 65000);
					index += 65000;
				}
			}
		} else {
			// Data of up to 65000 bytes, including exactly 65000, fits in the single chunk 0, and
			// rsCounter is raised to 0 to match.
			String tempValue = rsBaseName + Integer.toString(0);
			rsCounter++;
			writeRecord(tempValue, data, 0 , storedLength); 
		} 
		// Any failed chunk write discards the base's stores and skips writing the auxiliary
		// record, so hasStore and loadData do not see a partial save.
		if (writeFailed) {
			deleteStore(rsBaseName);
			return;
		}
		// Auxiliary record layout is the last chunk index followed by the total length, each a
		// four-byte int, and loadData reads them back in that order.
		ByteArrayOutputStream auxbaos = new ByteArrayOutputStream();
		DataOutputStream auxos = new DataOutputStream( auxbaos );
		try {
			auxos.writeInt(rsCounter);
			auxos.writeInt(storedLength);
			writeAuxiliaryData(auxbaos.toByteArray(), AUX_PREFIX + rsBaseName);
			// The total length is passed to storeRegistry, which loadData later consults through
			// checkAndStore.
			MainMidlet.storeRegistry.storeChecksum(rsBaseName,storedLength);

		} catch (IOException e)
		{
			System.out.println("RecordStoreManager: exception in adding rsCounter");
		}
	}

	public static void save(byte[] data, String rsName) {
		saveChunked(data, rsName);
	}  


	/**
	 * Empties every chunk store from the index in the auxiliary record down to 0, then deletes the
	 * auxiliary store itself. Without an auxiliary record, rsCounter stays 0, so only chunk 0 is
	 * emptied. Chunk stores lose their records but are not deleted.
	 */
	public static void deleteStore(String rsBaseName) {	
		int rsCounter = 0;
		byte[] aux = null;
		if ((aux = readRecord(AUX_PREFIX + rsBaseName)) != null) {

			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(aux);
				DataInputStream dis = new DataInputStream( bais );
				rsCounter = dis.readInt();

			} catch(Exception e) {				
			}		  
		}

		while (rsCounter >= 0) {
			RecordStore rs = null;
			try {
				// The post-decrement opens the current index and moves the loop toward 0; a
				// failure on one chunk is logged, and the loop goes on with the next chunk.
				rs = RecordStore.openRecordStore(rsBaseName+Integer.toString(rsCounter--), true);
				if (rs.getNumRecords() > 0) {
					RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
					while(enumeration.hasNextElement()) {
						rs.deleteRecord(enumeration.nextRecordId());
					}
				}
			} catch (Exception e) {
				System.out.println("RecordStoreManager: exception deleting records");
				e.printStackTrace();
			} finally {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
					System.out.println("RecordStoreManager: exception closing rs");
					ex.printStackTrace();
				}
			}
		}
		try {
			RecordStore.deleteRecordStore(AUX_PREFIX + rsBaseName);
		} catch(Exception e) {
			System.out.println("Exception deleting recordstore " + AUX_PREFIX + rsBaseName);
		}


	}

	/**
	 * Keeps one record per chunk store by overwriting the first enumerated record if the store has
	 * any, and otherwise adding one. An exception sets writeFailed instead of propagating, which
	 * is how saveChunked learns of it.
	 */
	public static void writeRecord(String rsName, byte[] data, int offset, int length) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, true);
			if (rs.getNumRecords() > 0) {	   	    	  
				RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
				if (enumeration.hasNextElement()) {
					rs.setRecord(enumeration.nextRecordId(), data, offset, length);	
				}	    	 
			} else {
				rs.addRecord(data, offset, length);
			}	    	
		} catch (Exception e) {
			System.out.println("exception in addInputStream");
			writeFailed = true;
		}finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("RecordStoreManager: exception closing rs");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same single-record overwrite as writeRecord for the whole array, but a failure is
	 * only logged and does not set writeFailed.
	 */
	public static void writeAuxiliaryData(byte[] data, String rsName) {	   	     
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, true);
			if (rs.getNumRecords() > 0) {	   	    	  
				RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
				if (enumeration.hasNextElement()) {
					rs.setRecord(enumeration.nextRecordId(), data, 0, data.length);	
				}	    	 
			} else {
				rs.addRecord(data, 0, data.length);
			}	    	
		} catch (Exception e) {
			System.out.println("exception in addAuxiliarData");
		}finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("RecordStoreManager: exception closing rs in addAuxiliarData");
				ex.printStackTrace();
			}
		}
	}    

	/**
	 * True whenever the auxiliary store has a record, without checking the chunks or the
	 * registered size.
	 */
	public static boolean hasStore(String rsBaseName) {
		byte[] aux = null;
		if ((aux = readRecord(AUX_PREFIX + rsBaseName)) != null) {
			return true;
		} else {
			return false;
		}	
	}    	

	/**
	 * Returns null when the auxiliary record is missing or unreadable, when storeRegistry rejects
	 * its length, or when the chunks read back do not add up to that length; otherwise it wraps
	 * the reassembled bytes in a CompressedDataInput.
	 */
	public static CompressedDataInput loadData(String rsBaseName) throws Exception
	{
		int rsCounter = 0;
		byte[] all = null;
		int offset = 0;
		byte[] aux = null;
		if ((aux = readRecord(AUX_PREFIX+rsBaseName)) != null) {
			try {

				ByteArrayInputStream bais = new ByteArrayInputStream(aux);
				DataInputStream dis = new DataInputStream( bais );
				rsCounter = dis.readInt();
				storedLength = dis.readInt();
				all = new byte[storedLength];
			} catch(Exception e) {
				return null;
			}

			// stored size does not match the recorded one: discard the store
			if (MainMidlet.storeRegistry.checkAndStore(rsBaseName,storedLength) == false)
			{
				// The chunk stores, the auxiliary store and the store named rsBaseName are emptied
				// here, and the recorded size is reset to 0.
				deleteStore(rsBaseName);
				clearStore(rsBaseName);
				return null;
			}

			// Chunks are joined in index order; a missing chunk is skipped here and caught by the
			// length check below. For example, chunks of 65000 and 20000 bytes give an offset of
			// 85000, which must equal storedLength.
			for (int index=0; index <= rsCounter; index++) {
				String tempValue = rsBaseName + Integer.toString(index);
				byte[] part = readRecord(tempValue);
				if (part == null) continue;
				System.arraycopy(part, 0, all, offset, part.length);
				offset += part.length;	            	  
			}
		} else {
			return null;
		}
		if (offset != storedLength) return null;
		ByteArrayInputStream biss = new ByteArrayInputStream(all);
		return new CompressedDataInput( biss );
	}

	public static CompressedDataInput readData(String rsName) throws Exception
	{                
		return loadData(rsName);
	}


	/**
	 * Empties the store named by the base name itself, which is separate from its numbered chunk
	 * stores, and records a size of 0 with storeRegistry; errors are only printed.
	 */
	private static void clearStore(String rsBaseName)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(rsBaseName,true);
			RecordEnumeration r2 = rs.enumerateRecords(null, null, false);

			while(r2.hasNextElement())
				rs.deleteRecord(r2.nextRecordId());

			rs.closeRecordStore();
			MainMidlet.storeRegistry.storeChecksum(rsBaseName,0);


		} catch(Exception ex){        	

			System.out.println(ex.toString());
		}  
	}	  


	/**
	 * Opens with create set to true, so reading a name that has no store creates an empty one and
	 * returns null. Only the first enumerated record is returned, and exceptions are logged and
	 * also give null.
	 */
	private static byte[] readRecord(String rsName) {
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(rsName, true);
			RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			if (enumeration.hasNextElement()) {
				return enumeration.nextRecord();  
			}
			return null;
		} catch(Exception ex) {
			System.out.println("exception in getRecord");
		}finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("RecordStoreManager: exception closing rs");
				ex.printStackTrace();
			}
		}
		return null;        	
	}        



	/**
	 * Empties chunk stores whose index is at or above the number of chunks the new length needs,
	 * working down from the old last index. With an old last index of 3 and a new length of
	 * 100000, maxChunks is 2, so chunks 3 and 2 are emptied and chunks 0 and 1 are left to be
	 * overwritten.
	 */
	public static void trimChunks(int streamLength, String rsBaseName) {
		int rsCounter = 0;
		byte[] aux = null;
		if ((aux = readRecord(AUX_PREFIX + rsBaseName)) != null) {

			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(aux);
				DataInputStream dis = new DataInputStream( bais );
				rsCounter = dis.readInt();

			} catch(Exception e) {				
			}		  
		}
		int maxChunks = streamLength/65000 + 1;
		while (rsCounter >= maxChunks) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rsBaseName+Integer.toString(rsCounter--), true);
				if (rs.getNumRecords() > 0) {
					RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
					while(enumeration.hasNextElement()) {
						rs.deleteRecord(enumeration.nextRecordId());
					}
				}
			} catch (Exception e) {
				System.out.println("RecordStoreManager: exception deleting records");
				e.printStackTrace();
			} finally {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
					System.out.println("RecordStoreManager: exception closing rs");
					ex.printStackTrace();
				}
			}
		}
	}	 
}
