package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The pictograms that the style charts' part tables point at (road number shields, traffic
 * signs): the images gfx/picto0.png, gfx/picto1.png and on, up to the first one missing, loaded
 * once.
 */
public final class ImageBank {
    public static final Image[] images = load();

    private static Image[] load() {
        PVector found = new PVector();
        Image image;
        while ((image = GraphicsAssets.load("gfx/picto" + found.size + ".png")) != null) {
            found.add(image);
        }
        Image[] loaded = new Image[found.size];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = (Image) found.get(i);
        }
        return loaded;
    }
}
