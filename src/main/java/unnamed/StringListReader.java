/*
 * Reads a list body made of a little-endian count followed by that many UTF-8 strings, returning 0
 * on success and 1 on a read error.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class StringListReader extends QueryRecord {
    private Vector names = new Vector();
    private String lastString;

    public final int readBody(CompressedDataInput reader, String label) {
        try {
            int size = reader.readIntLE();

            // Only the first string is kept; the rest are read and skipped.
            for (int i = 0; i < size; i++) {
                // names grows across calls, by one entry per non-empty list. A count of zero or
                // less reads nothing and leaves lastString unchanged.
                if (i == 0) {
                    lastString = reader.readUtf8String();
                    names.addElement(lastString);
                } else {
                    reader.readUtf8String();
                }
            }
    } catch (IOException e) {
        return 1;
    }

        return 0;
    }
}
