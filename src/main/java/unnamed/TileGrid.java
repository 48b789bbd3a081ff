/*
 * Holds a list of contours together with a grid width and height. It can scale the grid and every
 * contour by a ratio, rotate every contour, look up a value by position and copy another grid.
 * valueAt needs at least one contour, because the first contour supplies the default.
 */
package unnamed;

/** Grid of contours that can be scaled, rotated and queried by position.
 *
 */
public final class TileGrid {
    public int width;
    public int height;
    public boolean fullyLoaded;
    public PVector tiles = new PVector();

    public final void addTile(Contour t) {
        tiles.add(t);
    }

    public final Contour getTile(int i) {
        return (Contour) tiles.get(i);
    }

    private void rescale(int srcWidth, int dstWidth, int srcHeight, int dstHeight) {
        // Sizes count points from 0, so resize(1, 2) turns a width of 11 into (11-1)*1/2+1 = 6.
        // Any non-positive size, or a ratio of 1, leaves everything unchanged.
        if (srcWidth > 0 && dstWidth > 0 &&
                srcHeight > 0 && dstHeight > 0) {
            if (srcWidth == dstWidth && srcHeight == dstHeight) {
                return;
            }
            width =
                    (width - 1) * srcWidth /
                    dstWidth + 1;
            height =
                    (height - 1) * srcHeight / dstHeight + 1;
            for (int i = 0; i < tiles.size; i++) {
                ((Contour) tiles.get(i)).scale(srcWidth, dstWidth, srcHeight, dstHeight);
            }
        }
    }

    public final void resize(int numerator, int denominator) {
        rescale(numerator, denominator, numerator, denominator);
    }

    public final void rotateAll(int angle) {
        for (int i = 0; i < tiles.size; i++) {
            ((Contour) tiles.get(i)).rotate(angle);
        }
    }

    public final int valueAt(int x, int y) {
        int result =
                ((Contour) tiles.get(0)).anchorX;
        for (int i = 0; i < tiles.size; i++) {
            Contour zone =
                    (Contour) tiles.get(i);
            // The minimum bound is excluded and the maximum included. When several contours match,
            // the last one in the list wins. When none match, the first contour's anchorX is
            // returned.
            if (x > zone.minX && x <= zone.maxX &&
                    y > zone.minY && y <= zone.maxY) {
                result = zone.anchorY;
            }
        }
        return result;
    }

    public final void copyFrom(TileGrid src) {
        width = src.width;
        height = src.height;
        fullyLoaded = src.fullyLoaded;

        // Each contour gets a new Contour object filled by copyFrom, so the two grids never share
        // a Contour instance.
        tiles = new PVector(src.tiles.size);

        for (int i = 0; i < src.tiles.size; i++) {
            Contour offset =
                    new Contour();
            offset.copyFrom((Contour) src.tiles.get(i));
            tiles.add(offset);
        }

    }
}
