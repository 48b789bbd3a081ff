/*
 * Reads one length-prefixed block of bytes from a CompressedDataInput into memory and exposes it
 * through the public stream field, which is set only after a read that fully succeeds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ByteArrayResource extends QueryRecord {
    private String path;
    private byte[] data2;
    public ByteArrayInputStream stream;

    public ByteArrayResource(String s) {
        path = s;
    }

    /**
     * Returns 0 on success and 1 when path is empty, the length is negative or reading fails; on
     * failure stream keeps whatever value it had before.
     */
    public final int readBody(CompressedDataInput compresseddatainput, String s) {
        if (path.length() == 0)
            return 1;
        try {
            // the first value is read and not used; the second is the data length
            int i = compresseddatainput.readIntLE();
            i = compresseddatainput.readIntLE();
            if (i < 0)
                return 1;
            data2 = new byte[i];
            compresseddatainput.fillBuffer(data2);
        } catch (IOException ioexception) {
            return 1;
        }
        stream = new ByteArrayInputStream(data2);
        return 0;
    }
}
