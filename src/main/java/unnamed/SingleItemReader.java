/*
 * Parses one Section from a response body, in the same record layout as each item of
 * ChartDataReader, without the index pairs. It returns 0 on success and 1 on an IOException.
 */
package unnamed;

import java.io.IOException;

public final class SingleItemReader extends QueryRecord {
    public Section item;

    public SingleItemReader(Section item) {
        this.item = item;
    }

    public final int readBody(CompressedDataInput input, String version) {
        try {
            // A new Section replaces the one given to the constructor, so callers must read the
            // item field after this call. After a failure it holds a partly filled record.
            this.item = new Section();
            Place first = input.readDecimal();
            Place second = input.readDecimal();
            input.readUtf8String();
            ((PostalAddress)this.item).location = new Span(second, first);
            String text = input.readUtf8String();
            this.item.countryCode = text;
            text = input.readUtf8String();
            this.item.state = text;
            text = input.readUtf8String();
            this.item.county = text;
            text = input.readUtf8String();
            this.item.city = text;
            this.item.postcode = input.readUtf8String();
            input.readBoolean();
            text = input.readUtf8String();
            this.item.district = text;
            text = input.readUtf8String();
            this.item.street = text;
            input.readBoolean();
            text = input.readUtf8String();
            this.item.name = text;
            this.item.phone = input.readUtf8String();
            this.item.fax = input.readUtf8String();
            this.item.email = input.readUtf8String();
            text = input.readUtf8String();
            this.item.title = text;
            // A signed byte count, so a value above 127 reads as negative and no entries are read.
            byte entryCount = input.readByte();

            for(byte j = 0; j < entryCount; ++j) {
                String key = input.readUtf8String();
                String value = input.readUtf8String();
                this.item.containsPrefixIgnoreCase(key, value);
            }

            entryCount = input.readByte();

            for(byte j = 0; j < entryCount; ++j) {
                String key = input.readUtf8String();
                String note = input.readUtf8String();
                this.item.addNote(key, note);
            }

            // A lexicographic comparison of version strings, as in ChartDataReader.
            if (version.compareTo("1.4.1") >= 0) {
                this.item.label = input.readUtf8String();
            }

            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
