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

    public RecordStoreRepository(String s) {
        storeName = s;
    }

    private static void deleteStore(String s) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(s, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement())
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    public final Vector loadRecords() {
        Vector vector = new Vector();
        try {
            if (!MainMidlet.storeRegistry.verify(storeName)) {
                deleteStore(storeName);
                return vector;
            }
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                byte buffer[] = recordStore.getRecord(recordEnumeration.nextRecordId());
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                int i = datainputstream.readInt();
                String s = "";
                for (int j = 0; j < i; j++) {
                    char c = datainputstream.readChar();
                    s = s + c;
                }

                i = datainputstream.readInt();
                String s1 = "";
                for (int k = 0; k < i; k++) {
                    char c1 = datainputstream.readChar();
                    s1 = s1 + c1;
                }

                String s3 = s1;
                int x = datainputstream.readInt();
                int y = datainputstream.readInt();
                i = datainputstream.readInt();
                String s2 = "";
                for (int l = 0; l < i; l++) {
                    char c2 = datainputstream.readChar();
                    s2 = s2 + c2;
                }

                vector.addElement(new PlaceRecord((s + "").toString(), (s3 + "").toString(), new GeoPoint(y, x), (s2 + "").toString()));
            }

            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
        return vector;
    }

    public final boolean containsName(String s) {
        Vector vector = loadRecords();
        for (int i = 0; i < vector.size(); i++) {
            Object obj = vector.elementAt(i);
            if (s.compareTo(((PlaceRecord) obj).name.toString()) == 0)
                return true;
        }

        return false;
    }

    public final void updateRecord(int i, Object obj) {
        PlaceRecord placerecord = (PlaceRecord) obj;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int j = 0;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            while (recordEnumeration.hasNextElement()) {
                int k = recordEnumeration.nextRecordId();
                if (j == i) {
                    dataoutputstream.writeInt(placerecord.name.length());
                    dataoutputstream.writeChars(placerecord.name.toString());
                    dataoutputstream.writeInt(placerecord.path.length());
                    dataoutputstream.writeChars(placerecord.path.toString());
                    dataoutputstream.writeInt(((GeoPoint) placerecord.frame).latitude);
                    dataoutputstream.writeInt(((GeoPoint) placerecord.frame).longitude);
                    dataoutputstream.writeInt(placerecord.caption.length());
                    dataoutputstream.writeChars(placerecord.caption.toString());
                    recordStore.setRecord(k, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                    recordStore.closeRecordStore();
                    MainMidlet.storeRegistry.markDirty(storeName);
                    return;
                }
                j++;
            }
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    public final void deleteRecord(int i) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int j = 0;
            while (recordEnumeration.hasNextElement()) {
                int k = recordEnumeration.nextRecordId();
                if (j == i) {
                    recordStore.deleteRecord(k);
                    recordStore.closeRecordStore();
                    MainMidlet.storeRegistry.markDirty(storeName);
                    return;
                }
                j++;
            }
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    public final void addRecord(Object obj) {
        PlaceRecord placerecord = (PlaceRecord) obj;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            dataoutputstream.writeInt(placerecord.name.length());
            dataoutputstream.writeChars(placerecord.name.toString());
            dataoutputstream.writeInt(placerecord.path.length());
            dataoutputstream.writeChars(placerecord.path.toString());
            dataoutputstream.writeInt(((GeoPoint) placerecord.frame).latitude);
            dataoutputstream.writeInt(((GeoPoint) placerecord.frame).longitude);
            dataoutputstream.writeInt(placerecord.caption.length());
            dataoutputstream.writeChars(placerecord.caption.toString());
            recordStore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            recordStore.closeRecordStore();
            MainMidlet.storeRegistry.markDirty(storeName);
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }
}
