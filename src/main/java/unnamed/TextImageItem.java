/*
 * Renders text into LCDUI images by placing a Storage in a PageLayout, laying it out on a
 * throwaway 40x40 graphics, then painting it into images of the measured size. renderPages and
 * renderPagesFrom cut the result into page-high images by scrolling the layout one page per image,
 * while renderText draws it whole. renderLabeled stacks a map image, a wrapped annotation beside
 * it and the rendered text into one image, which the item shows and setText later repaints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class TextImageItem extends ImageItem {
    
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
       Font.SIZE_SMALL);
    
    /**
     * Every render width is capped to this, ten pixels under the screen width from AppSettings.
     */
    private static int maxWidth = AppSettings.getInstance().screenWidth - 10;
    
    /**
     * Height of the annotation area: three lines of the bold small font.
     */
    private int textHeight;
    
    private int imageWidth;
    
    /**
     * The mutable image that setText draws into; the item itself shows an immutable snapshot.
     */
    private Image labeled;
    
    /**
     * Builds the composite image first, and the private constructor keeps it with the map width so
     * that setText can redraw the annotation.
     */
    public TextImageItem(String text, int desiredWidth, boolean pages,
      String annotation, Image mapImage) {
        this(renderLabeled(text, desiredWidth, annotation, mapImage, 
            font, font.getHeight()*3), mapImage.getWidth());
    }
    
    private TextImageItem(Image labeled, int imageWidth) {
        super(null, labeled, LAYOUT_CENTER | LAYOUT_VCENTER | LAYOUT_NEWLINE_BEFORE
                | LAYOUT_2, null);
        this.textHeight = font.getHeight()*3;
        this.imageWidth = imageWidth;
        this.labeled = labeled;
    }
    
    
     /**
      * Items made here have no labeled image, so setText works only on items built by the text
      * constructor.
      */
     public TextImageItem(Image image) {
         super(null, image, LAYOUT_CENTER | LAYOUT_VCENTER | LAYOUT_NEWLINE_BEFORE
                    | LAYOUT_2, null);
     }
  
    
    public static Image[] renderPages(String contents, int desiredWidth, int height) {
        Painter painter;
        MapZoom mapZoom = new MapZoom();
        Image[] images;
        
        if (desiredWidth > maxWidth) {
            desiredWidth = maxWidth;
        }
        Storage storage = new Storage(contents, mapZoom);
        PageLayout pageLayout = new PageLayout();
        pageLayout.addChild(storage);
        // The 40x40 image only supplies a graphics context for measuring during layout; the real
        // drawing goes into the page images.
        painter = new Painter(Image.createImage(40, 40).getGraphics());
        pageLayout.paint(painter, desiredWidth);

        int width = pageLayout.getWidth(), totalHeight = pageLayout.getHeight();
        // Pages are rounded up, with at least one; for example 200/100 gives 2 pages.
        int pages = Math.max(1, (totalHeight + height - 1) / height);

        pageLayout.setSize(width, height);
        images = new Image[pages];
        
        for (int i = 0; i < pages; ++i) {
            // draw subimage
            if (i < pages - 1) {
                images[i] = Image.createImage(desiredWidth, height);
            } else {
                // The last image takes what is left: a total of 250 with height 100 gives pages
                // 100, 100 and 50 high.
                images[i] = Image.createImage(desiredWidth, totalHeight - (pages - 1) * height);
            }
            // Each page paints at the current scroll offset, then the layout scrolls one page
            // height down.
            pageLayout.paintRegion(new Painter(images[i].getGraphics()), 2, 2);
            pageLayout.scroll(height);
        }
        return images;
    }
    
    
    public static Image[] renderPagesFrom(Storage storage, int desiredWidth, int height) {
        Painter painter;
        Image[] images;

        if (desiredWidth > maxWidth) {
            desiredWidth = maxWidth;
        }
        PageLayout pageLayout = new PageLayout();
        pageLayout.addChild(storage);
        painter = new Painter(Image.createImage(40, 40).getGraphics());
        pageLayout.paint(painter, desiredWidth);
        int width = pageLayout.getWidth(), totalHeight = pageLayout.getHeight();
        
        // A negative height asks for a single page as tall as the content; a height of zero yields
        // null.
        if (height < 0) {
            height = totalHeight; 
        }
        if (0 == height) return null;
        
        pageLayout.setSize(width, height);
        // Pages are rounded down and the remainder goes to the last image: a total of 250 with
        // height 100 gives 2 images, 100 and 150 high.
        int mod = totalHeight % height;
        int pages = totalHeight / height;
        if (0 == pages) pages = 1;
        images = new Image[pages];

        for (int i = 0; i < pages; ++i) {
            // draw subimage
            if (i < pages - 1) {
                images[i] = Image.createImage(desiredWidth, height);
            } else {
                images[i] = Image.createImage(desiredWidth, height + mod);
            }
            pageLayout.paintRegion(new Painter(images[i].getGraphics()), 2, 2);
            pageLayout.scroll(height);
        }
        return images;
    }
    
    
    private static Image renderText(String text, int desiredWidth) 
    {
        Image image;
        Painter painter;

        if (desiredWidth > maxWidth) {
            desiredWidth = maxWidth;
        }
        Storage storage = new Storage(text, new MapZoom());
        PageLayout pageLayout = new PageLayout();
        pageLayout.addChild(storage);
        painter = new Painter(Image.createImage(40, 40).getGraphics());
        pageLayout.paint(painter, desiredWidth);
        int width = pageLayout.getWidth(), height = pageLayout.getHeight();
        image = Image.createImage(width, height);
        pageLayout.setSize(width, height);
        pageLayout.paintRegion(new Painter(image.getGraphics()), 2, 2);
        return image;
    }
    
    
    private static Image renderLabeled(String msg, int desiredWidth, String annotation,
            Image mapImage, Font font, int textHeight) {
        Image textImage = renderText(msg, desiredWidth);
        // Create image for annotation and map
        Image image = Image.createImage(textImage.getWidth(),
            textImage.getHeight() + 4 +
            Math.max(mapImage.getHeight(), textHeight));
        
        Graphics ig = image.getGraphics();
        ig.drawImage(mapImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The annotation starts 2 pixels right of the map, which itself sits at x 2.
        int deltaX = 4 + mapImage.getWidth();
        int annotationMaxWidth = textImage.getWidth() - deltaX;
        drawWrapped(font, ig, annotation, annotationMaxWidth, deltaX, 2);
        ig.drawImage(textImage, 0, image.getHeight() - textImage.getHeight(),
            Graphics.TOP | Graphics.LEFT);
        return image;
    }
    
    private static void drawWrapped(Font font, Graphics g, String str, 
        int size, int x, int y) {
        drawWrappedLines(font, g, str, size, x, y, false, 0);
    }
    
    
    private static void drawWrappedLines(Font font, Graphics g, String str,
    	int size, int x, int y, boolean clear, int sizeY) {
        /*
         * if clear = true then fill string behind with white
         */
        if (clear) {
        	int color = g.getColor();
        	g.setColor(255, 255, 255);
        	g.fillRect(x, y, size, sizeY);
        	g.setColor(color);
        }
        g.setFont(font);
        
        int c;
	    String tempstr = str, tempres = "";
	    // Words are moved from the end into tempres until the line is narrower than size; a single
	    // word that is too wide stays on its line.
	    while (font.stringWidth(tempstr) >= size) {
	        // For a line that fits one two but not one two three, tempstr ends as one two and
	        // tempres as three followed by a space.
	        c = tempstr.lastIndexOf(' ');
	        if (c < 0) {
	            break;
	        }
	        tempres = tempstr.substring(c + 1) + " " + tempres;
	        tempstr = tempstr.substring(0, c);
	    }
	    // Drawing stops once the remaining line is empty; the leftover words go one font height
	    // lower.
	    if (!tempstr.equalsIgnoreCase("")) {
            g.drawString(tempstr, x, y, Graphics.TOP | Graphics.LEFT);
            drawWrapped(font, g, tempres, size, x, 
                y + font.getHeight());
	    }
    }
    
    public void setText(String text) {
        // Clears and redraws only the annotation area beside the map, textHeight high, then hands
        // the image to setImage again.
        int deltaX = 4 + imageWidth;
        drawWrappedLines(font, labeled.getGraphics(), text,
            labeled.getWidth() - deltaX, deltaX, 2, true, textHeight);
        // Insert new image
        setImage(labeled);
    }
}
