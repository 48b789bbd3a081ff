package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a route "chart" (art shape) centered inside a square region.
 * Given a RouteDrawer, builds three point vectors (outer contour, inner contour,
 * markers) and draws them with either a "fill-fill" style (no outline)
 * or "fill+stroke" style. Also draws a radial mask for special-mode routes
 * and per-marker sprites.
 */
public final class ChartRenderer {
	// palette
	private int backColor = 0xFFFFFF;   // background (white)
	private int borderColor = 0x000000; // stroke color (black)
	private int fillColor = 0xFFFFFF;   // main fill (white)
	private int accentColor = 0xFFA500; // secondary fill (orange)

	// working point vectors populated by render()
	public PVector outerPoints = new PVector();
	public PVector innerPoints = new PVector();
	public PVector markers = new PVector();

	// expanded coordinate arrays for polygon fills (closed loops, +1 elements)
	public IntVector outerXs = null;
	public IntVector outerYs = null;
	public IntVector innerXs = null;
	public IntVector innerYs = null;

	// outline stroke width
	private int lineWidth;

	// Renderer attached to a Graphics (reused across calls).
	private PolylineRenderer canvas;

	public final void render(Graphics graphics, RouteChain route, int x, int y, int w, int h) {
		if (this.canvas == null) {
			this.canvas = new PolylineRenderer(graphics);
		} else {
			this.canvas.graphics = graphics;
		}
		// outputs of drawRoute (stored as fields for caller access)
		this.outerPoints = new PVector();
		this.innerPoints = new PVector();
		this.markers = new PVector();
		// draw route shape into square of size min(w,h)
		int square = Math.min(w, h);
		// The shape is built in a square of the smaller side, so the longer axis keeps spare room.
		route.drawRoute(this.outerPoints, this.innerPoints, this.markers, square, square);
		// Center the square within [x, x+w] x [y, y+h]
		IntPoint offset = new IntPoint(x, y);
		// Only the longer axis is offset; with w=100 and h=60 the square shifts right by 20.
		if (w > h) {
			offset.x += (w - h) / 2;
		} else {
			offset.y += (h - w) / 2;
		}
		// Translate point vectors into the region
		PathTool.offsetPoints(this.outerPoints, offset);
		PathTool.offsetPoints(this.innerPoints, offset);
		PathTool.offsetPoints(this.markers, offset);
		// Clamp to [x, x+w] x [y, y+h]
		PathTool.clampPoints(this.outerPoints, x, y, x + w, y + h);
		PathTool.clampPoints(this.innerPoints, x, y, x + w, y + h);
		// Build closed outer polygon array (vertices + first to close)
		this.outerXs = new IntVector(this.outerPoints.size + 1);
		this.outerYs = new IntVector(this.outerPoints.size + 1);
		fillArrays(this.outerXs, this.outerYs, this.outerPoints);
		// Build closed inner polygon array
		this.innerXs = new IntVector(this.innerPoints.size + 1);
		this.innerYs = new IntVector(this.innerPoints.size + 1);
		fillArrays(this.innerXs, this.innerYs, this.innerPoints);
		// background
		this.canvas.graphics.setColor(this.backColor);
		this.canvas.graphics.fillRect(x, y, w, h);
		// draw art shape
		if (this.borderColor == this.fillColor) {
			// no outline: draw both polygons as solid fills
			this.canvas.graphics.setColor(this.fillColor);
			int[] xs = this.outerXs.toArray();
			int[] ys = this.outerYs.toArray();
			int n = this.outerPoints.size;
			// The fill count excludes the closing duplicate, while the stroke below passes size+1
			// so the outline closes.
			this.canvas.fillPolygon(xs, ys, n);

			this.canvas.graphics.setColor(this.accentColor);
			xs = this.innerXs.toArray();
			ys = this.innerYs.toArray();
			n = this.innerPoints.size;
			this.canvas.fillPolygon(xs, ys, n);
		} else {
			// fill + stroke outer, then fill inner polygon and stroke outer again
			this.canvas.graphics.setColor(this.fillColor);
			int[] xs = this.outerXs.toArray();
			int[] ys = this.outerYs.toArray();
			int n = this.outerPoints.size;
			this.canvas.fillPolygon(xs, ys, n);

			this.canvas.graphics.setColor(this.borderColor);
			this.canvas.strokePolyline(this.outerXs.toArray(), this.outerYs.toArray(),
					this.outerPoints.size + 1, (short) this.lineWidth);

			this.canvas.graphics.setColor(this.accentColor);
			xs = this.innerXs.toArray();
			ys = this.innerYs.toArray();
			n = this.innerPoints.size;
			this.canvas.fillPolygon(xs, ys, n);

			// The outer outline is stroked again after the inner fill, so it stays on top where
			// the inner polygon overlaps it.
			this.canvas.graphics.setColor(this.borderColor);
			this.canvas.strokePolyline(this.outerXs.toArray(), this.outerYs.toArray(),
					this.outerPoints.size + 1, (short) this.lineWidth);

			this.canvas.graphics.setColor(this.borderColor);
		}
		// special mode: overlay a background fill, radial border ring, and markers
		if (route.isSpecialMode()) {
			// The radius comes from width alone, so a tall region still gets a circle sized by w.
			int radius = RouteChain.scaleToPixels(w);
			// cx and cy are the top-left corner of the circle's bounding box, not its centre.
			int cx = x + w / 2 - radius;
			int cy = y + h / 2 - radius;

			this.canvas.graphics.setColor(this.backColor);
			this.canvas.graphics.fillArc(cx - 1, cy, radius * 2, radius * 2, 0, 360);
			this.canvas.graphics.setColor(this.borderColor);
			this.canvas.graphics.drawArc(cx - 1, cy, radius * 2, radius * 2, 0, 360);

			int imgW = GraphicsAssets.marker.getWidth();
			int imgH = GraphicsAssets.marker.getHeight();
			for (int i = 0; i < this.markers.size; ++i) {
				IntPoint p = (IntPoint) this.markers.get(i);
				int px = p.x - imgW / 2;
				int py = p.y - imgH / 2;
				// Anchor 20 is TOP|LEFT, so subtracting half the image size centres the sprite on
				// the marker.
				this.canvas.graphics.drawImage(GraphicsAssets.marker, px, py, 20);
			}
		}
	}

	/**
	 * Append vertices from the point vector plus a closing duplicate of the first vertex.
	 */
	private static void fillArrays(IntVector xs, IntVector ys, PVector points) {
		for (int i = 0; i < points.size; ++i) {
			IntPoint p = (IntPoint) points.get(i);
			xs.add(p.x);
			ys.add(p.y);
		}
		// This reads index 0, so an empty point vector fails here instead of producing an empty
		// polygon.
		xs.add(xs.get(0));
		ys.add(ys.get(0));
	}
}
