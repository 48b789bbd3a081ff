/*
 * Draws a filled circle, filled square or outline circle in the marker colour, shifted from x, y
 * by defaultZoom and a quarter of h.
 */
package unnamed;

public final class Marker extends RouteListenerBase {

	private int style;
	private Color icon;

	public Marker(int aStyle, Color aColor) {
		super();
		style = aStyle;
		icon = aColor;
	}


	public final void drawLayer(Painter p, int x, int y, int w, int h) {
		int drawX = x + defaultZoom;
		int drawY = y - (defaultZoom + (h / 4));
		p.setColor(icon);
		// Any other style value sets the colour but draws nothing.
		switch (style) {
		case 0:
			p.fillCircle(drawX, drawY, defaultZoom);
			break;
		case 1:
			p.fillRect(drawX - (defaultZoom), drawY - defaultZoom-1, drawX + defaultZoom-1, drawY
					+ defaultZoom-1);
			break;
		case 2:
			p.drawThickCircle(drawX, drawY,(defaultZoom),1);
			break;
		}
	}
}
