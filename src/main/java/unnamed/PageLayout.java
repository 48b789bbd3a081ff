/*
 * Stacks child widgets vertically, lays them out at its own width and paints the part of the stack
 * that a scroll offset brings into view. paint sets the width, lays the children out and sums
 * their heights. paintRegion draws from scrollOffset downward, clipped to the layout's box.
 * cachedWidth remembers the width of the last layout, so children are laid out again only after a
 * width change or an addChild.
 */
package unnamed;

public final class PageLayout extends ComponentGroup {

	private int cachedWidth = 0;

	private int scrollOffset = 0;

	private Widget lastItem = null;

	/**
	 * Only the lower bound is clamped; while the stacked height is below the layout height, the
	 * offset stays 0.
	 */
	public final void scroll(int delta) {
		int contentHeight = computeHeight();

		// content fits into the page, nothing to scroll
		if (contentHeight < height) {
			scrollOffset = 0;
			return;
		}
		scrollOffset += delta;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	public final int getHeight() {
		return height;
	}

	public final void paintRegion(Painter painter, int x, int y) {
		ensureLayout(painter);
		int offset = 0;
		ClipRect oldClip = painter.getClip();
		ClipRect clip = new ClipRect(x, y, x + width, y + height);
		clip.intersect(oldClip);
		painter.setClip(clip);
		if (dirty) {
			painter.setRgb(color.red, color.green, color.blue);
			painter.fillRect(clip.getX(), clip.getY(), clip.getMaxX2(), clip
					.getMaxY2());
		}
		for (int i = 0; i < childCount(); i++) {
			Widget child = getChild(i);
			int cheight = child.getHeight();
			// A child ending at or above the scroll offset is skipped, and painting stops once the
			// children reach past the bottom edge.
			if (scrollOffset >= offset + cheight) {
				// Skip
			} else {
				paintChild(child, painter, x + child.getPosition().x, y + offset
						- scrollOffset);
			}
			offset += cheight;
			if (offset - scrollOffset > height) {
				break;
			}
		}
		painter.setClip(oldClip);
	}
	

	public final void paint(Painter painter, int width) {
		this.width = width;
		if (this.width == 0) {
			height = 0;
			return;
		}
		ensureLayout(painter);
		height = computeHeight();
	}

	private int computeHeight() {
		int height = 0;
		for (int i = 0; i < childCount(); i++) {
			height += getChild(i).getHeight();
		}
		return height;
	}


	public final void addChild(Widget widget) {
		cachedWidth = -1;
		super.addChild(widget);
	}

	private static void paintChild(Widget w, Painter painter, int x, int y) {
		ClipRect oldClip = painter.getClip();
		ClipRect clip = new ClipRect(x, y, x + w.getWidth(), y + w.getHeight());
		clip.intersect(oldClip);
		painter.setClip(clip);
		w.paintRegion(painter, x, y);
		painter.setClip(oldClip);
	}

	private void ensureLayout(Painter painter) {
		if (cachedWidth == width) {
			return;
		}
		for (int i = 0; i < childCount(); i++) {
			Widget child = getChild(i);
			// Each child gets the width left after its x position.
			child.paint(painter, width - child.getPosition().x);
		}
		cachedWidth = width;
	}

	public PageLayout() {
		cachedWidth = 0;
		scrollOffset = 0;
	}

}
