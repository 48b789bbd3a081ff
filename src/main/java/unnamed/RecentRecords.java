/*
 * Keeps a list of up to ten recent route stops, and separately a single saved address profile, in
 * a MIDP record store named by storeName. getRecords reads the stops back in the order of their
 * leading index byte. addRecent moves or inserts a stop at the front and rewrites the whole store
 * through writeRecords and writeEntry, while saveProfile and loadProfile keep one record that
 * starts with a form flag. The registry in MainMidlet must confirm the store before recents are
 * read, and each rewrite marks it dirty there. Failures are printed, not thrown.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecentRecords {

	public String storeName;
	/**
	 * Handle used by the profile and write methods; writeRecords sets it back to null after
	 * closing.
	 */
	public RecordStore store;

	public RecentRecords(String storeName) {
		this.storeName = storeName;
	}

	public final synchronized Vector getRecords() {
		System.out.println("get records");
		Vector vector = new Vector(11);
		RecordStore recordStore = null;
		try {
			// When the registry does not confirm the store, any existing store is deleted and an
			// empty list is returned.
			if (!MainMidlet.storeRegistry.verify(this.storeName)) {
				if (storeExists(this.storeName)) {
					RecordStore.deleteRecordStore(this.storeName);
				}
				return vector;
			}
			if (!storeExists(this.storeName)) {
				return vector;
			}

			recordStore = RecordStore.openRecordStore(this.storeName, false);

			// entries are ordered by the index byte written at the start of each record
			RecordEnumeration records = recordStore.enumerateRecords(
					null,
					new RecordComparator() {
						public final int compare(byte[] first, byte[] second) {
							if (first[0] > second[0]) {
								return 1;
							}
							if (first[0] < second[0]) {
								return -1;
							}
							return 0;
						}
					}, false);
			while (records.hasNextElement()) {
				int recordId = records.nextRecordId();
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
				// Skips the index byte, which was already used for sorting.
				dataInputStream.readByte();
				// Each string is stored as an int char count followed by two bytes per char, as
				// writeChars writes them.
				int region = dataInputStream.readInt();
				StringBuffer code = new StringBuffer("");
				for (int i = 0; i < region; i++) {
					code.append(dataInputStream.readChar());
				}
				boolean hasSpan = dataInputStream.readBoolean();
				int endSegment = 1;
				int endNode = 0;
				int endOffset = 0;
				int endDistance = 0;
				int startSegment = 1;
				int startNode = 0;
				int startOffset = 0;
				int startDistance = 0;
				// Span records hold the four end values before the four start values, in the order
				// writeEntry writes them.
				if (hasSpan) {
					endSegment = dataInputStream.readInt();
					endNode = dataInputStream.readInt();
					endOffset = dataInputStream.readInt();
					endDistance = dataInputStream.readInt();
					startSegment = dataInputStream.readInt();
					startNode = dataInputStream.readInt();
					startOffset = dataInputStream.readInt();
					startDistance = dataInputStream.readInt();
				}
				int latitude = dataInputStream.readInt();
				int longitude = dataInputStream.readInt();
				int codeLength = dataInputStream.readInt();
				StringBuffer codeBuffer = new StringBuffer("");
				for (int j = 0; j < codeLength; ++j) {
					codeBuffer.append(dataInputStream.readChar());
				}
				boolean flagged = dataInputStream.readBoolean();
				int titleLength = dataInputStream.readInt();
				StringBuffer titleBuffer = new StringBuffer("");
				for (int j = 0; j < titleLength; ++j) {
					titleBuffer.append(dataInputStream.readChar());
				}
				// The stored latitude goes into the end Place and the longitude into the start
				// Place; records without a span become a plain GeoPoint.
				if (hasSpan) {
					vector.addElement(new RouteStop(titleBuffer.toString(),
							code.toString(), new Span(new Place(
									longitude, startSegment, startNode, startOffset, startDistance),
									new Place(
											latitude, endSegment, endNode, endOffset, endDistance)),
											codeBuffer.toString(), flagged));
					continue;
				}
				vector.addElement(new RouteStop(titleBuffer.toString(),
						code.toString(), new GeoPoint(longitude, latitude),
						codeBuffer.toString(), flagged));
			}
		} catch (Exception e) {
			// Any failure is printed; records parsed before it stay in the returned list, and the
			// store is still closed below.
			System.out.println(e.toString());
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreNotOpenException recordStoreNotOpenException) {
			recordStoreNotOpenException.printStackTrace();
		} catch (RecordStoreException recordStoreException) {
			recordStoreException.printStackTrace();
		}
		return vector;
	}

	/**
	 * An existing stop with the same label, latitude and longitude is removed before the new one
	 * goes first; if several match, the last one found is removed. The list is cut to ten: for
	 * example, ten stops and no match give eleven, and the oldest, at index 10, is dropped.
	 */
	public final synchronized void addRecent(RouteStop routeStop) {
		int matchIndex = -1;
		Vector vector = this.getRecords();
		for (int i = 0; i < vector.size(); ++i) {
			if (routeStop.label.compareTo(((RouteStop) vector.elementAt(i)).label) != 0
					|| ((GeoPoint) routeStop.region).latitude != ((GeoPoint) ((RouteStop) vector
							.elementAt(i)).region).latitude
							|| ((GeoPoint) routeStop.region).longitude != ((GeoPoint) ((RouteStop) vector
									.elementAt(i)).region).longitude) {
				continue;
			}
			matchIndex = i;
		}
		if (matchIndex != -1) {
			vector.removeElementAt(matchIndex);
		}
		vector.insertElementAt(routeStop, 0);
		if (vector.size() > 10) {
			vector.removeElementAt(10);
		}
		this.writeRecords(vector);
	}

	/**
	 * Writes a form flag (1 short, 0 full), then each field as an int char count and its chars:
	 * country code and city, or name, street, city, district and country code. The first existing
	 * record is overwritten; an empty store gets a new record.
	 */
	public final synchronized void saveProfile(PostalAddress postalAddress, boolean shortForm) {
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration recordEnumeration = this.store.enumerateRecords(
					null, null, false);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
			int recordId = 0;
			if (recordEnumeration.hasNextElement()) {
				recordId = recordEnumeration.nextRecordId();
			}
			if (shortForm) {
				out.writeInt(1);
				out.writeInt(postalAddress.countryCode.length());
				out.writeChars(postalAddress.countryCode.toString());
				out.writeInt(postalAddress.city.length());
				out.writeChars(postalAddress.city.toString());
			} else {
				out.writeInt(0);
				out.writeInt(postalAddress.name.length());
				out.writeChars(postalAddress.name.toString());
				out.writeInt(postalAddress.street.length());
				out.writeChars(postalAddress.street.toString());
				out.writeInt(postalAddress.city.length());
				out.writeChars(postalAddress.city.toString());
				out.writeInt(postalAddress.district.length());
				out.writeChars(postalAddress.district.toString());
				out.writeInt(postalAddress.countryCode.length());
				out.writeChars(postalAddress.countryCode.toString());
			}
			if (this.store.getNumRecords() > 0) {
				this.store.setRecord(recordId, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
			} else {
				this.store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
			}
			this.store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}

	/**
	 * Returns null if the store is missing or empty, or if reading fails before the address is
	 * built; fields absent from the short form stay empty strings, and phone is always empty.
	 */
	public final synchronized PostalAddress loadProfile() {
		PostalAddress postalAddress = null;
		String countryCode = "";
		String city = "";
		String street = "";
		String name = "";
		String district = "";
		String phone = "";
		if (!storeExists(this.storeName)) {
			return null;
		}
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
			if (this.store.getNumRecords() == 0) {
				return null;
			}
			RecordEnumeration recordEnumeration;
			int recordId = (recordEnumeration = this.store.enumerateRecords(
					null, null, false)).nextRecordId();
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(recordId)));
			if (dataInputStream.readInt() == 1) {
				countryCode = readString(
						dataInputStream.readInt(), dataInputStream);
				city = readString(
						dataInputStream.readInt(), dataInputStream);
			} else {
				name = readString(dataInputStream.readInt(), dataInputStream);
				street = readString(dataInputStream.readInt(), dataInputStream);
				city = readString(dataInputStream.readInt(), dataInputStream);
				district = readString(dataInputStream.readInt(), dataInputStream);
				countryCode = readString(
						dataInputStream.readInt(), dataInputStream);
			}
			postalAddress = new PostalAddress(name, street, city, "", district, "", phone, countryCode);
			this.store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		return postalAddress;
	}

	/**
	 * Appends length chars one at a time; a zero or negative length gives an empty string, and a
	 * read failure returns the chars read so far.
	 */
	private static String readString(int length, DataInputStream dataInputStream) {
		String result = "";
		try {
			for (int i = 0; i < length; ++i) {
				result = new StringBuffer().append(result).append(dataInputStream.readChar()).toString();
			}
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		return result;
	}

	private static synchronized boolean storeExists(String name) {
		String[] storeNames;
		// A null list from listRecordStores counts as no store.
		if ((storeNames = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < storeNames.length; ++i) {
				if (!name.equals(storeNames[i])) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	private synchronized void writeRecords(Vector vector) {
		System.out.println("setrecords");
		// The store is deleted and recreated so that only the given entries remain, each with its
		// list position as its index byte.
		if (storeExists(this.storeName)) {
			try {
				RecordStore.deleteRecordStore(this.storeName);
			} catch (RecordStoreNotFoundException recordStoreNotFoundException) {
				recordStoreNotFoundException.printStackTrace();
			} catch (RecordStoreException recordStoreException) {
				recordStoreException.printStackTrace();
			}
		}

		this.store = null;


		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
			// writeEntry catches its own failures, so an entry that cannot be written is skipped
			// and the rest still follow.
			for (int i = 0; i < vector.size(); i++) {
				writeEntry(vector.elementAt(i), i);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		try {
			if (this.store != null) {
				this.store.closeRecordStore();
			}
			this.store = null;
		} catch (RecordStoreNotOpenException recordStoreNotOpenException) {
			recordStoreNotOpenException.printStackTrace();
		} catch (RecordStoreException recordStoreException) {
			recordStoreException.printStackTrace();
		}
		MainMidlet.storeRegistry.markDirty(this.storeName);
	}

	/**
	 * Record layout, as read back by getRecords: index byte, label, span flag plus eight span ints
	 * if present, latitude, longitude, code, flagged, title. A region that is not a GeoPoint makes
	 * the casts throw, and the exception is printed with no record added.
	 */
	private synchronized void writeEntry(Object entry, int index) {
		RouteStop routeStop = (RouteStop) entry;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
			// the leading index byte keeps the entries in order when read back
			out.writeByte(index);
			out.writeInt(routeStop.label.length());
			out.writeChars(routeStop.label.toString());
			if (routeStop.region instanceof Span) {
				Place end = ((Span) routeStop.region).end;
				Place start = ((Span) routeStop.region).start;
				out.writeBoolean(true);
				out.writeInt(end.sign);
				out.writeInt(end.integerPart);
				out.writeInt(end.fraction);
				out.writeInt(end.precision);
				out.writeInt(start.sign);
				out.writeInt(start.integerPart);
				out.writeInt(start.fraction);
				out.writeInt(start.precision);
			} else {
				out.writeBoolean(false);
			}
			out.writeInt(((GeoPoint) routeStop.region).latitude);
			out.writeInt(((GeoPoint) routeStop.region).longitude);
			out.writeInt(routeStop.code.length());
			out.writeChars(routeStop.code.toString());
			out.writeBoolean(routeStop.flagged);
			out.writeInt(routeStop.title.length());
			out.writeChars(routeStop.title);
			this.store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}
}
