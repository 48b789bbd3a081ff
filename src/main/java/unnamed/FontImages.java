/*
 * Holds six images as static constants, each loaded through GraphicsAssets.load during class
 * initialisation, so the first use of any one field loads all six.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Static font images, one sprite sheet per script variant.
 */
public final class FontImages {
	/**
	 * Static initialisers run in declaration order, so this image loads before the five sheets
	 * below.
	 */
	public static final Image letterBlank = GraphicsAssets.load("letterblank.png");
	public static final Image latin = GraphicsAssets.load("Font_Latin_32-90.png");
	public static final Image latinAccent = GraphicsAssets.load("Font_Latin_Accent1_192-224.png");
	public static final Image cyrillicUpper = GraphicsAssets.load("Font_Cyril_1024-1072.png");
	public static final Image cyrillicLower = GraphicsAssets.load("Font_Cyril_Lower_1072-1120.png");
	public static final Image greek = GraphicsAssets.load("Font_Greec_912-975.png");
}
