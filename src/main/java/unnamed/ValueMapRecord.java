/*
 * Reads a counted list of key and int pairs from compressed input into a Hashtable shared with the
 * caller, storing each int as a decimal string.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ValueMapRecord extends QueryRecord {

	private Hashtable values = new Hashtable();

	/**
	 * The caller's table replaces the initial one, so readBody writes straight into it.
	 */
	public ValueMapRecord(Hashtable values) {
		this.values = values;
	}

	public final int readBody(CompressedDataInput in, String language) {
		// Clearing first means the table holds only this read's entries. A repeated key keeps its
		// last value, and a count of zero or less leaves it empty.
		values.clear();
		try {
			int count = in.readIntLE();
			for (int i = 0; i < count; i ++) {
				String key = in.readShortString();
				int value = in.readIntLE();
				values.put(key, "" + value);
			}
		} catch (IOException e) {
			// Returns 1 on an IOException, leaving the entries read so far in the table, and 0 on
			// success.
			return 1;
		}
		return 0;
	}
}
