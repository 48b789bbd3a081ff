/*
 * Fills and strokes shapes on an LCDUI Graphics as one-pixel horizontal lines, limited to rows 0
 * through getClipHeight(). strokePolyline turns each wide segment into a four-corner quad and caps
 * every vertex with a filled circle. The quad goes to fillPolygonRows, which keeps only each row's
 * leftmost and rightmost edge pixel and so suits convex shapes. fillPolygon handles any outline:
 * it stores every edge crossing as a node in spanNodes, keeps the nodes sorted in per-row linked
 * lists headed by rowHeads, and fills between pairs. Both use shared scratch arrays and fields, so
 * one instance must not run two fills at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PolylineRenderer {
	public Graphics graphics;
	/**
	 * rowMinX and rowMaxX hold the leftmost and rightmost x seen on each row in one pass. Only
	 * entries between spanMinRow and spanMaxRow belong to the current pass.
	 */
	private int[] rowMinX;
	private int[] rowMaxX;
	/**
	 * Each pass resets hasSpan to false, spanMinRow to the clip height and spanMaxRow to -1, so
	 * the first recorded row sets both bounds.
	 */
	private boolean hasSpan = false;
	private int spanMaxRow;
	private int spanMinRow;
	/**
	 * Each entry is the index of a row's first node in spanNodes. A node's index field links to
	 * the next node of that row, and -1 ends the list.
	 */
	public int[] rowHeads;
	/**
	 * The code reads a node's row field as a span's left x and its column field as the right x.
	 */
	public Vector spanNodes;
	/**
	 * minRow, maxRow and hasRows bound the rows that have node lists in the current fillPolygon
	 * call.
	 */
	public int minRow;
	public int maxRow;
	public boolean hasRows;

	public PolylineRenderer(Graphics graphics) {
		this.graphics = graphics;
		// rows run from 0 to the clip height inclusive
		this.rowMinX = new int[this.graphics.getClipHeight() + 1];
		this.rowMaxX = new int[this.graphics.getClipHeight() + 1];
		this.hasSpan = false;
		this.rowHeads = new int[graphics.getClipHeight() + 1];
		this.spanNodes = new Vector(100);
	}

	/**
	 * Widths of 0 or 1 draw plain lines. Wider strokes put half the width on each side of the
	 * centre line, so an odd width loses a pixel: width 5 gives half 2.
	 */
	public final void strokePolyline(int[] x, int[] y, int count, short width) {
		if (count < 2 || x == null || y == null)
			return;
		if (width <= 1) {
			for (int i = 0; i < count - 1; i++)
				this.graphics.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
		} else {
			int half = width / 2;
			// Cap diameter is 2*wr, matching the quad's width of 2*half.
			int wr = half;
			int[] qx = new int[4];
			int[] qy = new int[4];
			for (int i = 1; i < count; i++) {
				int x0 = x[i - 1];
				int y0 = y[i - 1];
				int x1 = x[i];
				int y1 = y[i];
				int len;
				// A zero-length segment is skipped together with its start cap, which also keeps
				// len out of the division below. That point is still capped by the next segment or
				// by the final cap.
				if ((len = IntSqrt.isqrt((long) (x1 - x0) * (x1 - x0)
						+ (long) (y1 - y0) * (y1 - y0))) == 0)
					continue;
				// ux and uy are the segment's direction scaled by 1/len through FixedMath.
				int ux = FixedMath.divide(FixedMath.toFixed(x1 - x0), FixedMath
						.toFixed(len));
				int uy = FixedMath.divide(FixedMath.toFixed(y1 - y0), FixedMath
						.toFixed(len));
				// The perpendicular offset (-uy, ux) scaled by half, both rounded to pixels.
				int px = FixedMath.roundToInt(FixedMath.multiply(FixedMath
						.toFixed(0)
						- uy, FixedMath.toFixed(half)));
				int py = FixedMath.roundToInt(FixedMath.multiply(ux, FixedMath.toFixed(half)));
				// For the segment (0,0)->(10,0) with offset (0,2), the corners are (0,2), (10,2),
				// (10,-2), (0,-2).
				qx[0] = x0 + px;
				qx[1] = x1 + px;
				qx[2] = x1 - px;
				qx[3] = x0 - px;
				qy[0] = y0 + py;
				qy[1] = y1 + py;
				qy[2] = y1 - py;
				qy[3] = y0 - py;
				this.fillPolygonRows(qx, qy, 4);
				// Each segment caps its start point. The last point has no following segment, so
				// the call after the loop caps it.
				this.graphics.fillArc(x0 - wr, y0 - wr, wr * 2, wr * 2, 0, 360);
			}
			this.graphics.fillArc(x[count - 1] - wr, y[count - 1] - wr,
					wr * 2, wr * 2, 0, 360);
		}
	}

	/**
	 * Rasterizes every edge, the closing one included, into rowMinX and rowMaxX, then draws one
	 * line per row. Each edge skips its first pixel, which is the previous edge's last, so every
	 * vertex is recorded once. If no pixel landed in the clip rows, only the first vertex is
	 * plotted.
	 */
	private void fillPolygonRows(int[] x, int[] y, int count) {
		if (count < 3 || x == null || y == null)
			return;
		this.spanMinRow = this.graphics.getClipHeight();
		this.spanMaxRow = -1;
		this.hasSpan = false;
		for (int i = 0; i < count - 1; i++)
			this.rasterizeLineSpans(x[i], y[i], x[i + 1], y[i + 1]);
		this.rasterizeLineSpans(x[count - 1], y[count - 1], x[0], y[0]);
		if (this.hasSpan) {
			for (int yy = this.spanMinRow; yy <= this.spanMaxRow; yy++)
				this.drawHorizontalSpan(rowMinX[yy], rowMaxX[yy], yy);
		} else {
			this.drawPoint(x[0], y[0]);
		}
	}

	public final void fillPolygon(int[] x, int[] y, int count) {
		if (count < 3 || x == null || y == null)
			return;
		// start is the first vertex whose y differs from the one before it. The walk therefore
		// begins on a non-horizontal edge prev->cur.
		int start = 1;
		while (start < count && y[start] == y[start - 1])
			start++;
		if (start == count) {
			// all vertices lie on one row
			int maxX;
			int minX = maxX = x[0];
			for (int i = 1; i < count; i++) {
				int vx;
				if ((vx = x[i]) < minX)
					minX = vx;
				if (vx > maxX)
					maxX = vx;
			}
			this.fillRowSpan(minX, maxX, y[0]);
		} else {
			this.minRow = this.graphics.getClipHeight();
			this.maxRow = -1;
			this.hasRows = false;
			this.spanNodes.removeAllElements();
			int cur = start;
			int prev;
			int stop = prev = start - 1;
			boolean first = true;
			// The first edge's starting row has no earlier node to merge into, so its extent is
			// kept here until the walk ends.
			boolean firstTouched = false;
			int firstMinX = 0;
			int firstMaxX = 0;
			int lastNode = -1;
			do {
				// skip horizontal edges, wrapping around the vertex list
				int next = cur;
				do {
					if (++next == count)
						next = 0;
				} while (y[next] == y[cur]);
				// nextPrev is the vertex just before next: the end of a horizontal run after cur,
				// or cur itself. For y = {0,5,5,9} and cur 1, next becomes 3 and nextPrev 2. The
				// inner loop ends because start proved that two distinct y values exist.
				int nextPrev = (next == 0 ? count : next) - 1;
				this.spanMinRow = this.graphics.getClipHeight();
				this.spanMaxRow = -1;
				this.hasSpan = false;
				int curY = y[cur];
				int prevY = y[prev];
				this.rasterizeLineSpans(x[prev], y[prev], x[cur], y[cur]);
				if (this.hasSpan) {
					// Row prevY already has a node from the edge that ended there, so it is
					// dropped from this edge's range. Its x extent widens that node (lastNode)
					// instead, so the vertex counts as one crossing.
					if (prevY == this.spanMinRow || prevY == this.spanMaxRow) {
						if (prevY == this.spanMinRow)
							this.spanMinRow++;
						else if (prevY == this.spanMaxRow)
							this.spanMaxRow--;
						if (first) {
							firstTouched = true;
							firstMinX = rowMinX[prevY];
							firstMaxX = rowMaxX[prevY];
						} else if (lastNode != -1) {
							GridPoint point = (GridPoint) this.spanNodes
									.elementAt(lastNode);
							if (rowMinX[prevY] < point.row)
								point.row = rowMinX[prevY];
							if (rowMaxX[prevY] > point.column)
								point.column = rowMaxX[prevY];
						}
					}
					// Rows are added in the direction of travel, so lastNode ends on row curY, the
					// node the next edge merges into.
					if (prevY < curY)
						for (int row = this.spanMinRow; row <= this.spanMaxRow; row++)
							lastNode = this.addSpanNode(rowMinX[row],
									rowMaxX[row], row);
					else
						for (int row = this.spanMaxRow; row >= this.spanMinRow; row--)
							lastNode = this.addSpanNode(rowMinX[row],
									rowMaxX[row], row);
				}
				// If the edge into cur and the edge out of its horizontal run head in opposite
				// vertical directions, cur is a peak or valley. A second node on that row,
				// spanning the outgoing edge's pixels there, lets the crossings pair up. A vertex
				// where the outline passes straight through keeps one node.
				if (curY >= 0
						&& curY <= this.graphics.getClipHeight()
						&& (curY - prevY > 0) != (y[next] - y[nextPrev] > 0)) {
					int[] spanMin = new int[1];
					int[] spanMax = new int[1];
					lineExtents(x[nextPrev], y[nextPrev], x[next], y[next],
							spanMin, spanMax);
					this.addSpanNode(spanMin[0], spanMax[0], y[nextPrev]);
				}
				prev = nextPrev;
				cur = next;
				first = false;
			} while (prev != stop);
			// The first edge's starting row is merged into the last edge's end node.
			if (firstTouched && lastNode != -1) {
				GridPoint point = (GridPoint) this.spanNodes.elementAt(lastNode);
				if (firstMinX < point.row)
					point.row = firstMinX;
				if (firstMaxX > point.column)
					point.column = firstMaxX;
			}
			if (this.hasRows)
				for (int row = this.minRow; row <= this.maxRow; row++) {
					int node = this.rowHeads[row];
					// nodes of a row are taken in pairs: entering and leaving edge
					while (node != -1) {
						GridPoint point = (GridPoint) this.spanNodes
								.elementAt(node);
						int left = point.row;
						// A lone trailing node has no partner, so the row ends without drawing it.
						// Pairs lying wholly left of 0 or right of the clip width are skipped, and
						// the rest are clamped.
						if ((node = point.index) != -1) {
							point = (GridPoint) this.spanNodes.elementAt(node);
							int right = point.column;
							node = point.index;
							if (left > this.graphics.getClipWidth()
									|| right < 0)
								continue;
							if (left < 0)
								left = 0;
							if (right > this.graphics.getClipWidth())
								right = this.graphics.getClipWidth();
							this.drawHorizontalSpan(left, right, row);
						}
					}
				}
			// The walk skipped horizontal edges, the closing one included, so they are drawn
			// directly.
			for (int i = 1; i < count; i++)
				if (y[i] == y[i - 1])
					this.fillRowSpan(x[i], x[i - 1], y[i]);
			if (y[0] == y[count - 1])
				this.fillRowSpan(x[0], x[count - 1], y[0]);
		}
	}

	/** Inserts a span into the row's list, sorted; returns its node index. */
	private int addSpanNode(int x, int y, int rowIndex) {
		// Rows outside 0 to clip height get no node and return -1, which callers treat as nothing
		// to merge into.
		if (rowIndex < 0 || rowIndex > this.graphics.getClipHeight())
			return -1;
		// A row outside minRow..maxRow is new to this fill, so the node becomes its head without
		// reading the row's old rowHeads entry.
		if (rowIndex < this.minRow) {
			if (!this.hasRows) {
				this.maxRow = rowIndex;
				this.hasRows = true;
			}
			this.minRow = rowIndex;
			GridPoint point = new GridPoint(x, y);
			this.rowHeads[rowIndex] = this.spanNodes.size();
			this.spanNodes.addElement(point);
		} else if (rowIndex > this.maxRow) {
			if (!this.hasRows) {
				this.minRow = rowIndex;
				this.hasRows = true;
			}
			this.maxRow = rowIndex;
			GridPoint point = new GridPoint(x, y);
			this.rowHeads[rowIndex] = this.spanNodes.size();
			this.spanNodes.addElement(point);
		} else {
			int prevNode = -1;
			int node = this.rowHeads[rowIndex];
			GridPoint point = new GridPoint(x, y);
			// Walks the list while the new node compares greater, then links it between prevNode
			// and node. With an equal key it goes before the first equal node.
			for (; node != -1
					&& point.compareTo((GridPoint) this.spanNodes
							.elementAt(node)) > 0; node = ((GridPoint) this.spanNodes
					.elementAt(prevNode)).index) {
				prevNode = node;
			}
			if (node != -1)
				point.index = node;
			if (prevNode == -1)
				this.rowHeads[rowIndex] = this.spanNodes.size();
			else
				((GridPoint) this.spanNodes.elementAt(prevNode)).index = this.spanNodes
						.size();
			this.spanNodes.addElement(point);
		}
		return this.spanNodes.size() - 1;
	}

	/** Horizontal extent of the line's pixels on its starting row. */
	private static void lineExtents(int x1, int y1, int x2, int y2, int[] minX,
			int[] maxX) {
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		maxX[0] = x1;
		minX[0] = x1;
		if (dx == 0 && dy == 0)
			return;
		int sx = (x1 > x2) ? -1 : 1;
		// a steep line has only its first pixel on the starting row
		if (dx >= dy) {
			int step = dy << 1;
			int error = step - dx;
			boolean flag = true;
			// For (0,0)->(10,2), error starts at -6. x steps to 1 (error -2) and to 2 (error 2);
			// then error > 0 means the next pixel drops a row, so the extent is 0..2.
			while (dx >= 0) {
				if (flag)
					flag = false;
				else {
					if (x1 < minX[0])
						minX[0] = x1;
					if (x1 > maxX[0])
						maxX[0] = x1;
				}
				if (error > 0)
					return;
				x1 += sx;
				error += step;
				dx--;
			}
		}
	}

	/**
	 * Bresenham walk from (x1,y1) to (x2,y2) that passes every pixel except the first, endpoint
	 * included, to recordRowSpan. x is the major axis when dx >= dy, otherwise y. An error above 0
	 * takes a diagonal step.
	 */
	private void rasterizeLineSpans(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		if (dx == 0 && dy == 0)
			return;
		boolean flag = true;
		int sx = (x1 > x2) ? -1 : 1;
		int sy = (y1 > y2) ? -1 : 1;
		if (dx >= dy) {
			int straightStep = dy << 1;
			int diagonalStep = straightStep - (dx << 1);
			int error = straightStep - dx;
			while (dx >= 0) {
				if (flag)
					flag = false;
				else
					this.recordRowSpan(x1, y1);
				if (error > 0) {
					x1 += sx;
					y1 += sy;
					error += diagonalStep;
				} else {
					x1 += sx;
					error += straightStep;
				}
				dx--;
			}
		} else {
			int straightStep = dx << 1;
			int diagonalStep = straightStep - (dy << 1);
			int error = straightStep - dy;
			while (dy >= 0) {
				if (flag)
					flag = false;
				else
					this.recordRowSpan(x1, y1);
				if (error > 0) {
					x1 += sx;
					y1 += sy;
					error += diagonalStep;
				} else {
					y1 += sy;
					error += straightStep;
				}
				dy--;
			}
		}
	}

	/**
	 * Widens row y's span to include x and ignores rows outside 0 to clip height. A row outside
	 * the current bounds is new, so both of its ends are set to x, overwriting values left from an
	 * earlier pass.
	 */
	private void recordRowSpan(int x, int y) {
		if (y > this.graphics.getClipHeight() || y < 0)
			return;
		if (y < this.spanMinRow) {
			if (!this.hasSpan) {
				this.spanMaxRow = y;
				this.hasSpan = true;
			}
			this.spanMinRow = y;
			this.rowMinX[y] = x;
		} else if (y > this.spanMaxRow) {
			if (!this.hasSpan) {
				this.spanMinRow = y;
				this.hasSpan = true;
			}
			this.spanMaxRow = y;
			this.rowMinX[y] = x;
		} else {
			if (x < rowMinX[y])
				rowMinX[y] = x;
			if (x <= rowMaxX[y])
				return;
		}

		rowMaxX[y] = x;
	}

	private void drawPoint(int x, int y) {
		if (y < 0 || y > this.graphics.getClipHeight() || x < 0
				|| x > this.graphics.getClipWidth())
			return;
		this.graphics.drawLine(x, y, x, y);
	}

	/**
	 * Draws from x to y on row segIdx. Rows outside 0 to clip height and spans with both ends
	 * negative are dropped.
	 */
	private void drawHorizontalSpan(int x, int y, int segIdx) {
		if (segIdx < 0 || segIdx > this.graphics.getClipHeight()
				|| (x < 0 && y < 0))
			return;
		this.graphics.drawLine(x, segIdx, y, segIdx);
	}

	/**
	 * Ends may come in either order. The span is rejected if it lies off the clip, otherwise
	 * clamped to 0 to clip width.
	 */
	private void fillRowSpan(int x1, int x2, int y) {
		if (x1 > x2) {
			int swap = x2;
			x2 = x1;
			x1 = swap;
		}
		if (y < 0 || y > this.graphics.getClipHeight() || x2 < 0
				|| x1 > this.graphics.getClipWidth())
			return;
		if (x1 < 0)
			x1 = 0;
		if (x2 > this.graphics.getClipWidth())
			x2 = this.graphics.getClipWidth();
		this.drawHorizontalSpan(x1, x2, y);
	}
}
