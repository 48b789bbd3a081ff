/*
 * Parses a response body into PostalAddress records appended to items. It reads a little-endian
 * count, then each record as two decimals forming the location and then the address and contact
 * strings. This is the same layout as ChartDataReader's records up to the email, with no title,
 * keyed lists, label or index pairs. It returns 0 on success and 1 on an IOException, keeping any
 * records added before the error.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ChartItemReader extends QueryRecord {
    private Vector items;

    /**
     * Leaves items null, so readBody needs an instance built with the other constructor.
     */
    public ChartItemReader() {
    }

    public ChartItemReader(Vector items) {
        this.items = items;
    }

    public final int readBody(CompressedDataInput input, String version) {
        try {
            short count = input.readShortLE();
            Object unused = null;

            for(int i = 0; i < count; ++i) {
                PostalAddress address = new PostalAddress();
                Place first = input.readDecimal();
                Place second = input.readDecimal();
                input.readUtf8String();
                // The Span takes the second decimal first, as in the other readers.
                address.location = new Span(second, first);
                address.countryCode = input.readUtf8String();
                address.state = input.readUtf8String();
                address.county = input.readUtf8String();
                address.city = input.readUtf8String();
                address.postcode = input.readUtf8String();
                input.readBoolean();
                address.district = input.readUtf8String();
                address.street = input.readUtf8String();
                input.readBoolean();
                address.name = input.readUtf8String();
                address.phone = input.readUtf8String();
                address.fax = input.readUtf8String();
                address.email = input.readUtf8String();
                this.items.addElement(address);
            }

            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
