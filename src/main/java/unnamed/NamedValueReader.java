/*
 * Reads one record body into a MapDownloadRequest: a UTF-8 string and a little-endian int.
 */
package unnamed;

import java.io.IOException;

public final class NamedValueReader extends QueryRecord {
    private MapDownloadRequest target;

    public NamedValueReader(MapDownloadRequest  target) {
        this.target = target;
    }

    public final int readBody(CompressedDataInput reader, String label) {
        try {

            String url = null;
            int size = 0;

            url = reader.readUtf8String();
            size = reader.readIntLE();
            // Both values are read before either field is set, so a read failure, reported as -1,
            // leaves the target unchanged.
            target.url=url;
            target.size=size;
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

}
