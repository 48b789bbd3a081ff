package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordChecksums {
	public RecordCrcStore checksums;
	private static int[] crcTable;

	public RecordChecksums() {
		checksums = new RecordCrcStore();
	}

	public final boolean verify(String rmsFileName) {
		int storedCRC = checksums.get(rmsFileName);
		int id = 0;
		int crc = 0;

		if (RecordCrcStore.exists(rmsFileName)) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rmsFileName, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					id = re.nextRecordId();
					byte[] data = new byte[rs.getRecordSize(id)];
					rs.getRecord(id, data, 0);
					// The CRC runs on from one record to the next, so it covers every one of them.
					crc = updateCrc(crc, data);
				}
				if (id == 0) {
					if (rs.getNumRecords() != 0) {
						byte[] data = new byte[rs.getRecordSize(id)];
						rs.getRecord(id, data, 0);
						crc = updateCrc(0, data);
					}
				}
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

		}
		if (crc == storedCRC) {
			checksums.put(rmsFileName, crc);
			return true;
		} else if (storedCRC == 0) {
			checksums.put(rmsFileName, crc);
			return true;
		}

		return false;
	}

	public final boolean checkAndStore(String rmsFileName, int checkSum) {
		int storedCRC = checksums.get(rmsFileName);
		if (storedCRC == -1) {
			storedCRC = 0;
		}
		if (storedCRC == checkSum || storedCRC == 0) {
			checksums.put(rmsFileName, checkSum);
			return true;
		}
		return false;
	}

	public final void storeChecksum(String rmsFileName, int checkSum) {
		checksums.put(rmsFileName, checkSum);
	}

	public final void markDirty(String rmsFileName) {
		int id = 0;
		int crc = 0;

		if (RecordCrcStore.exists(rmsFileName)) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rmsFileName, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					id = re.nextRecordId();
					byte[] data = new byte[rs.getRecordSize(id)];
					rs.getRecord(id, data, 0);
					// The CRC runs on from one record to the next, so it covers every one of them.
					crc = updateCrc(crc, data);
				}
				if (id == 0) {
					byte[] data = new byte[rs.getRecordSize(id)];
					rs.getRecord(id, data, 0);
					crc = updateCrc(0, data);
				}
				
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			checksums.put(rmsFileName, crc);
		}
	}



	// Computes and updates the CRC-32 for a whole array;
	// use an initial value of 0 at first
	private static int updateCrc(int crc, byte[] b) {
		return updateCrcRange(crc, b, 0, b.length);
	}

	// Computes and updates the CRC-32 for a specified range of data;
	// use an initial value of 0 at first
	private static int updateCrcRange(int crc, byte[] b, int start, int end) {

		int i;

		if (null == crcTable) {
			crcTable = ResourceReader.loadIntArrayRadix("/crc32_tab.txt", " \n\r,", 16);
		}
		
		for (i = start; i < end; i++) {
			// (use >>> to work if we are interpreting b signed)
			crc = (crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8));
		}

		return crc;
	}
}
