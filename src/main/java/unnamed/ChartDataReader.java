/*
 * Parses the body of a query response into records and index pairs. It first reads a little-endian
 * count, then that many Section records into items, then that many pairs of little-endian ints
 * into pairs as Index objects. Each record is two decimals that form its location, address and
 * contact strings, a title, two keyed lists, and a label if the version is at least "1.4.1". The
 * method returns 0 on success and 1 on an IOException. In that case the vectors keep whatever was
 * appended before the error.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ChartDataReader extends QueryRecord {
    private Vector items;
    private Vector pairs;

    public ChartDataReader(Vector items, Vector pairs) {
        this.items = items;
        this.pairs = pairs;
    }

    public final int readBody(CompressedDataInput input, String version) {
        try {
            // A negative count reads no records and no pairs.
            short count = input.readShortLE();
            Object unused = null;

            int i;
            String key;
            for(i = 0; i < count; ++i) {
                Section section = new Section();
                Place first = input.readDecimal();
                Place second = input.readDecimal();
                input.readUtf8String();
                ((PostalAddress)section).location = new Span(second, first);
                section.countryCode = input.readUtf8String();
                section.state = input.readUtf8String();
                section.county = input.readUtf8String();
                section.city = input.readUtf8String();
                section.postcode = input.readUtf8String();
                input.readBoolean();
                section.district = input.readUtf8String();
                section.street = input.readUtf8String();
                input.readBoolean();
                section.name = input.readUtf8String();
                section.phone = input.readUtf8String();
                section.fax = input.readUtf8String();
                section.email = input.readUtf8String();
                section.title = input.readUtf8String();
                // A signed byte, so the list holds at most 127 entries and a negative count reads
                // none.
                byte entryCount = input.readByte();
                byte start = 0;

                for(byte j = start; j < entryCount; ++j) {
                    key = input.readUtf8String();
                    String value = input.readUtf8String();
                    section.containsPrefixIgnoreCase(key, value);
                }

                entryCount = input.readByte();
                start = 0;

                for(byte j = start; j < entryCount; ++j) {
                    key = input.readUtf8String();
                    String note = input.readUtf8String();
                    section.addNote(key, note);
                }

                // A lexicographic string comparison: for example "1.10.0" compares below "1.4.1"
                // because '1' precedes '4', so such a version reads no label.
                if (version.compareTo("1.4.1") >= 0) {
                    section.label = input.readUtf8String();
                }

                this.items.addElement(section);
            }

            // The pairs follow all records, one pair per record, in the same order.
            for(i = 0; i < count; ++i) {
                this.pairs.addElement(new Index(input.readIntLE(), input.readIntLE()));
            }

            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
