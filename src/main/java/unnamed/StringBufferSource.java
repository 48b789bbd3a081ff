package unnamed;

import java.io.IOException;

/**
 * Reader of the register answer: a count then that many strings, of which the first (the
 * registration id, or "0" when the server refuses the registration) is put into the caller's
 * buffer.
 */
public final class StringBufferSource extends QueryRecord {
    private StringBuffer buffer;

    public StringBufferSource(StringBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Replaces the buffer's content with the first string; the others are read and skipped.
     * Returns 1 on a read failure, 0 otherwise.
     */
    public final int readBody(CompressedDataInput reader, String version) {
        try {
            // Every string is read, even after the first, so the reader ends at the end of the
            // answer.
            int size = reader.readIntLE();
            for (int i = 0; i < size; i++) {
                String text = reader.readUtf8String();
                if (i == 0) {
                    // A count of 0 leaves the buffer as it was.
                    buffer.setLength(0);
                    buffer.append(text);
                }
            }
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }
}
