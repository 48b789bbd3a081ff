/*
 * Feeds a body into a DataImporter over the LayerRegistry given at construction, reading a
 * little-endian length before the first chunk only.
 */
package unnamed;

public final class ProtocolReader extends QueryRecord {
    private LayerRegistry source;
    private DataImporter chunkReader;
    private int expectedLength;

    public final int getPriority() {
        return 0;
    }

    /**
     * Returns 0 on success and -1 on any exception; expectedLength is -1 only before the first
     * read, and the importer made on the first call is reused by later ones.
     */
    public final int readBody(CompressedDataInput compresseddatainput, String s) {
        try {
            if (expectedLength == -1)
                expectedLength = compresseddatainput.readIntLE();
            if (chunkReader == null)
                chunkReader = new DataImporter(source, null);
            chunkReader.importData(compresseddatainput);
        } catch (Exception exception) {
            return -1;
        }
        return 0;
    }

    public ProtocolReader(LayerRegistry graph) {
        source = null;
        chunkReader = null;
        new EventBroadcaster();
        expectedLength = -1;
        source = graph;
    }
}
