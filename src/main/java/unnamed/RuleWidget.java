/*
 * Draws a horizontal rule inside a widget. paint sizes the widget to the given width and a height
 * of thickness plus padding on both sides. paintRegion then fills a bar of that thickness, so
 * paint must run first.
 */
package unnamed;

public final class RuleWidget extends Widget {

	public boolean fixed;
	public int size;
	public int thickness;
	public int padding;
	public int align;
	public Color color2;

	public RuleWidget(Storage storage, int size, boolean fixed, int thickness, int align, int padding, Color color2) {

		this.size = size;
		this.fixed = fixed;
		this.thickness = thickness;
		this.align = align;
		this.padding = padding;
		this.color2 = color2;
	}

	public final void paintRegion(Painter painter, int left, int top) {
		int usedWidth = 0; 
		if (fixed) {
			// A fixed size is capped at the widget width. A relative one is a percentage: width
			// 200 with size 50 gives 100 pixels.
			usedWidth = size < width ? size : width;
		} else {
			// size is a percentage of the available width
			usedWidth = width * size / 100;
		}
		int x = left;
		int y = top + padding;
		// Align 2 centres the bar, giving an offset of 50 in the example above. Align 1 pushes it
		// to the right edge, and any other value leaves it at left.
		if (align == 2) {
			x = x + (width - usedWidth) / 2;
		} else if (align == 1) {
			x = x + (width - usedWidth);
		}
		painter.setRgb(color2.red, color2.green, color2.blue);
		painter.fillRect(x, y, x + usedWidth, y + thickness - 1);
	}

	public final void paint(Painter painter, int constraint) {
		width = constraint;
		// For example, thickness 2 and padding 3 give a height of 8, with the bar drawn 3 pixels
		// below the top.
		height = thickness + 2 * padding;
	}
}
