/*
 * Reads a bounding box and an optional image byte block from a CompressedDataInput. The four
 * decimals are reordered into min and max corners, and then a little-endian length gives the
 * number of image bytes to read.
 */
package unnamed;

import java.io.IOException;

public final class MapImage
{
    public GeodesicBoundingBox box;
    public byte[] image;
    
    public MapImage() {
        this.box = new GeodesicBoundingBox();
        this.image = new byte[0];
    }
    
    public final void read(final CompressedDataInput dataBlock) throws IOException {
        Place decimal = dataBlock.readDecimal();
        Place decimal2 = dataBlock.readDecimal();
        Place decimal3 = dataBlock.readDecimal();
        Place decimal4 = dataBlock.readDecimal();
        // Swaps so that the second value is the smaller of its pair, e.g. 7 and 3 become 3 and 7.
        // The next check does the same for the first and third values.
        if (decimal2.value > decimal4.value) {
            final Place swap = decimal2;
            decimal2 = decimal4;
            decimal4 = swap;
        }
        if (decimal.value > decimal3.value) {
            final Place swap = decimal;
            decimal = decimal3;
            decimal3 = swap;
        }
        // The first corner receives both minimums and the second both maximums.
        this.box.setCorners(new Span(decimal2, decimal), new Span(decimal4, decimal3));
        final int intLE = dataBlock.readIntLE();
        if (intLE < 0) {
            throw new IOException("Invalid extra data length: " + intLE);
        }
        // A zero length keeps the current array, which is the empty one from the constructor on a
        // fresh object.
        if (intLE != 0) {
            this.image = new byte[intLE];
            dataBlock.fillBuffer(this.image);
        }
    }
}
