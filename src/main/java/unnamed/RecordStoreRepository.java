/*
 * Stores PlaceRecord entries in the MIDP record store named storeName, one record each: an int
 * count plus that many chars for name, the same for path, two ints from the GeoPoint, then count
 * plus chars for caption. loadRecords first asks MainMidlet.storeRegistry to verify the store and
 * empties it when that check fails; add, update and delete each mark the store dirty there
 * afterwards. Update and delete find a record by its position in an enumeration with no filter or
 * comparator, the same walk loadRecords uses. Errors are printed and not passed on.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreRepository {
    public String storeName;

    public RecordStoreRepository(String name) {
        storeName = name;
    }

    /**
     * Removes every record but keeps the store itself; because it opens with create set to true, a
     * store that did not exist is left existing and empty.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement())
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    /**
     * Returns an empty Vector when verification fails; if decoding throws partway, the records
     * built up to that point are still returned.
     */
    public final Vector loadRecords() {
        Vector records = new Vector();
        try {
            if (!MainMidlet.storeRegistry.verify(storeName)) {
                deleteStore(storeName);
                return records;
            }
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                byte buffer[] = recordStore.getRecord(recordEnumeration.nextRecordId());
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
                DataInputStream input = new DataInputStream(byteStream);
                // Each string is an int count followed by that many two-byte chars, matching
                // writeChars on the write side.
                int length = input.readInt();
                String name = "";
                for (int j = 0; j < length; j++) {
                    char nameChar = input.readChar();
                    name = name + nameChar;
                }

                length = input.readInt();
                String path = "";
                for (int k = 0; k < length; k++) {
                    char pathChar = input.readChar();
                    path = path + pathChar;
                }

                String savedPath = path;
                // x receives the value written from latitude and y the one written from longitude;
                // GeoPoint is given them as (y, x).
                int x = input.readInt();
                int y = input.readInt();
                length = input.readInt();
                String caption = "";
                for (int l = 0; l < length; l++) {
                    char captionChar = input.readChar();
                    caption = caption + captionChar;
                }

                records.addElement(new PlaceRecord((name + "").toString(), (savedPath + "").toString(), new GeoPoint(y, x), (caption + "").toString()));
            }

            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
        return records;
    }

    /**
     * Reloads and decodes the whole store on every call and compares names exactly, case included;
     * an empty store gives false.
     */
    public final boolean containsName(String name) {
        Vector records = loadRecords();
        for (int i = 0; i < records.size(); i++) {
            Object record = records.elementAt(i);
            if (name.compareTo(((PlaceRecord) record).name.toString()) == 0)
                return true;
        }

        return false;
    }

    /**
     * Rewrites the record at position index in place with setRecord, so its record ID is kept; an
     * index at or past the record count writes nothing, yet the store is still marked dirty.
     */
    public final void updateRecord(int index, Object item) {
        PlaceRecord record = (PlaceRecord) item;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int position = 0;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            while (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                if (position == index) {
                    // Field order here must stay the same as the order loadRecords reads.
                    output.writeInt(record.name.length());
                    output.writeChars(record.name.toString());
                    output.writeInt(record.path.length());
                    output.writeChars(record.path.toString());
                    output.writeInt(((GeoPoint) record.frame).latitude);
                    output.writeInt(((GeoPoint) record.frame).longitude);
                    output.writeInt(record.caption.length());
                    output.writeChars(record.caption.toString());
                    recordStore.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
                    recordStore.closeRecordStore();
                    MainMidlet.storeRegistry.markDirty(storeName);
                    return;
                }
                position++;
            }
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    /**
     * Deletes the record at position index in enumeration order; an out-of-range index deletes
     * nothing, though the store is still marked dirty.
     */
    public final void deleteRecord(int index) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int position = 0;
            while (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                if (position == index) {
                    recordStore.deleteRecord(recordId);
                    recordStore.closeRecordStore();
                    MainMidlet.storeRegistry.markDirty(storeName);
                    return;
                }
                position++;
            }
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    /**
     * Appends a new record with the same encoding as updateRecord; no check for an existing name
     * is made here.
     */
    public final void addRecord(Object item) {
        PlaceRecord record = (PlaceRecord) item;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            output.writeInt(record.name.length());
            output.writeChars(record.name.toString());
            output.writeInt(record.path.length());
            output.writeChars(record.path.toString());
            output.writeInt(((GeoPoint) record.frame).latitude);
            output.writeInt(((GeoPoint) record.frame).longitude);
            output.writeInt(record.caption.length());
            output.writeChars(record.caption.toString());
            recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }
}
