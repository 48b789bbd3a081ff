/*
 * Adds a direction, an EndpointMode, to an EdgeHandle, so that an edge can be walked from either
 * end. UNDEFINED means undirected. Most methods then return -1, 0, 1, an empty GeoPoint, null or a
 * cleared output, while START_END and END_START pick which end counts as start. Neighbours come
 * back from the EdgeStore as ids of the form edgeIndex*2 or edgeIndex*2+1, the same form that
 * getLeftIndex produces. createChildren turns each such id back into a directed Segment.
 */
package unnamed;

public class Segment
extends EdgeHandle {

	public Segment() { }

	/**
	 * Copies the store, the edge index and the mode of o.
	 */
	public Segment(Segment o) {
		assign(o.edgeIndex, ((EdgeHandle)o).store, o.mode);
	}

	public Segment(EdgeHandle edge) {
		super(edge);
	}

	public Segment(EdgeHandle edge, EndpointMode mode) {
		assign(edge.edgeIndex, edge.store, mode);
	}

	public Segment(EdgeStore store, int offset, EndpointMode mode) {
		assign(offset, store, mode);
	}

	/**
	 * Two Segments must also share a mode, but a Segment compared with any other EdgeHandle
	 * ignores mode. So the answer can depend on which side equals is called on.
	 */
	public boolean equals(Object b) {
		if (b instanceof Segment) {
			Segment sb = (Segment)b;
			if (super.store == sb.store && edgeIndex == sb.edgeIndex && mode == sb.mode) {
				return true;
			}
			return false;
		} else if (b instanceof EdgeHandle) {
			EdgeHandle hb = (EdgeHandle)b;
			if (super.store == hb.store && edgeIndex == hb.edgeIndex) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * assign and setMode turn null into UNDEFINED; only a direct write to this field can leave it
	 * null.
	 */
	public EndpointMode mode = EndpointMode.UNDEFINED;

	public final void setMode(EndpointMode m) {
		mode = m == null ? EndpointMode.UNDEFINED : m;
	}

	/**
	 * For edgeIndex 7, START_END gives 14 and END_START gives 15, and undirected gives -1.
	 */
	public final int getLeftIndex() {
		if (mode == EndpointMode.UNDEFINED) return -1;
		else if (mode == EndpointMode.START_END) return edgeIndex * 2;
		else return edgeIndex * 2 + 1;
	}

	/**
	 * The start node is getTurnType for START_END and getLanes for END_START; getEndNode swaps the
	 * two.
	 */
	public final int getOffset() {
		if (mode == EndpointMode.UNDEFINED) return -1;
		else if (mode == EndpointMode.START_END) return getTurnType();
		else return getLanes();
	}

	/**
	 * The first path point for START_END and the last for END_START. An empty GeoPoint is returned
	 * when the segment is invalid, undirected or has no points; getRightFrame takes the opposite
	 * end.
	 */
	public final GeoPoint getLeftFrame() {
		if (!isValid() || mode == EndpointMode.UNDEFINED) return new GeoPoint();
		RoutePath p = getPoints();
		if (p.count == 0) return new GeoPoint();
		if (mode == EndpointMode.START_END) return p.getPoint(0);
		else return p.getPoint(p.count - 1);
	}

	public final GeoPoint getRightFrame() {
		if (!isValid() || mode == EndpointMode.UNDEFINED) return new GeoPoint();
		RoutePath p = getPoints();
		if (p.count == 0) return new GeoPoint();
		if (mode == EndpointMode.START_END) return p.getPoint(p.count - 1);
		else return p.getPoint(0);
	}

	public final void draw(IntVector out) {
		drawReversed(out, false);
	}

	/**
	 * drawReversed passes withOffset true and drawWith passes false, which flips which end of the
	 * edge drawInternal asks the store about.
	 */
	public final void drawReversed(IntVector out, boolean reversed) {
		drawInternal(out, reversed, true);
	}

	public final void drawWith(IntVector out, boolean reversed) {
		drawInternal(out, reversed, false);
	}

	/**
	 * END_START reads getSpeedFor and START_END reads getSpeedBackFor; undirected gives 1. getStep
	 * is the same choice with backward fixed to false.
	 */
	public final int getOffsetFor(boolean backward) {
		if (mode == EndpointMode.UNDEFINED) {
			return 1;
		} else if (mode == EndpointMode.END_START) {
			return getSpeedFor(backward);
		} else {
			return getSpeedBackFor(backward);
		}
	}

	/**
	 * getFlagA for END_START, getFlagB for START_END, and 0 when undirected.
	 */
	public final short getSignedOffset() {
		if (mode == EndpointMode.UNDEFINED) {
			return 0;
		}
		if (mode == EndpointMode.END_START) {
			return getFlagA();
		}
		return getFlagB();
	}

	public final int getStep() {
		if (mode == EndpointMode.UNDEFINED) {
			return 1;
		}
		if (mode == EndpointMode.END_START) {
			return getSpeedFor(false);
		}
		return getSpeedBackFor(false);
	}

	/**
	 * Gives an undirected segment the START_END direction, so that its two ends are defined.
	 */
	public final void resolve() {
		if (mode == EndpointMode.UNDEFINED) {
			mode = EndpointMode.START_END;
		}
	}

	/**
	 * The node where the directed segment ends, the mirror of getOffset (its start node); -1 when
	 * undirected.
	 */
	public final int getEndNode() {
		if (mode == EndpointMode.UNDEFINED) return -1;
		else if (mode == EndpointMode.START_END) return getLanes();
		else return getTurnType();
	}

	/**
	 * True when other, in the same store, starts at the node where this segment ends, so that it
	 * can directly follow this one.
	 */
	public final boolean precedes(Segment other) {
		if (!isValid() || !other.isValid() || mode == EndpointMode.UNDEFINED || other.mode == EndpointMode.UNDEFINED) return false;
		return super.store == other.store && getEndNode() == other.getOffset();
	}

	/**
	 * Swaps the two directed modes and leaves an undirected segment as it is.
	 */
	public final void flip() {
		if (mode != EndpointMode.UNDEFINED) {
			mode = (mode == EndpointMode.START_END) ? EndpointMode.END_START : EndpointMode.START_END;
		}
	}

	/**
	 * Subtracts this segment's heading at its end (headingAt(2) or 3, by direction) from sb's
	 * heading at its start (headingAt(0) or 1). For headings 90 and 120 the result is 30. The
	 * difference is not wrapped, so it may be negative. It returns 0 when this segment is invalid
	 * or either segment is undirected.
	 */
	public final int distanceTo(Segment sb) throws RouteException {
		if (!isValid() || mode == EndpointMode.UNDEFINED || sb.mode == EndpointMode.UNDEFINED) return 0;
		RoutePath pa = getPoints();
		RoutePath pb = sb.getPoints();
		int angA = mode == EndpointMode.START_END ? pa.headingAt(2) : pa.headingAt(3);
		int angB = sb.mode == EndpointMode.START_END ? pb.headingAt(0) : pb.headingAt(1);
		return angB - angA;
	}

	/**
	 * With withOffset true, START_END queries the store with true. With false the flag is
	 * inverted, so the same mode queries the other end. An invalid or undirected segment empties
	 * out.
	 */
	private void drawInternal(IntVector out, boolean reversed, boolean withOffset) {
		if (!isValid()) {
			out.clear();
			return;
		}
		if (mode == EndpointMode.UNDEFINED) {
			out.clear();
			return;
		}
		if (withOffset) {
			if (mode == EndpointMode.START_END) {
				super.store.collectNeighbours(out, edgeIndex, true, reversed, withOffset);
			} else {
				super.store.collectNeighbours(out, edgeIndex, false, reversed, withOffset);
			}
		} else {
			if (mode == EndpointMode.START_END) {
				super.store.collectNeighbours(out, edgeIndex, false, reversed, withOffset);
			} else {
				super.store.collectNeighbours(out, edgeIndex, true, reversed, withOffset);
			}
		}
	}

	/**
	 * Appends the mode's value and then [turnType,lanes].
	 */
	public String toString() {
		return new StringBuffer().append(super.toString()).append(" ").append(mode.value).
			append('[').append(getTurnType()).
			append(',').append(getLanes()).append(']').toString();
	}

	/**
	 * Returns null for an undirected segment.
	 */
	public final Segment[] getChildren(boolean withOffset) {
		return createChildren(withOffset, false);
	}

	private Segment[] createChildren(boolean withOffset, boolean reversed) {
		if (mode != EndpointMode.UNDEFINED) {
			int [] childIds;
			if (reversed) {
				if (mode == EndpointMode.START_END) {
					childIds = super.store.getNeighbours(edgeIndex, true, withOffset);
				} else {
					childIds = super.store.getNeighbours(edgeIndex, false, withOffset);
				}
			} else {
				if (mode == EndpointMode.START_END) {
					childIds = super.store.getNeighbours(edgeIndex, false, withOffset);
				} else {
					childIds = super.store.getNeighbours(edgeIndex, true, withOffset);
				}
			}
			// The non-reversed branch maps even ids to END_START and odd ids to START_END, and the
			// reversed branch does the opposite. For example, id 9 without reversal becomes edge 4
			// in START_END.
			Segment[] out = new Segment[childIds.length];
			// even ids point along the edge, odd ids against it
			if (reversed) {
				for (int i = 0; i < childIds.length; i ++) {
					if (childIds[i] % 2 == 0) {
						out[i] = new Segment(super.store, childIds[i] / 2, EndpointMode.START_END);
					} else {
						out[i] = new Segment(super.store, childIds[i] / 2, EndpointMode.END_START);
					}
				}
			} else {
				for (int i = 0; i < childIds.length; i ++) {
					if (childIds[i] % 2 == 0) {
						out[i] = new Segment(super.store, childIds[i] / 2, EndpointMode.END_START);
					} else {
						out[i] = new Segment(super.store, childIds[i] / 2, EndpointMode.START_END);
					}
				}
			}
			return out;
		}
		return null;
	}

	/**
	 * Overwrites the store, the index and the mode in place; a null mode becomes UNDEFINED.
	 */
	public final void assign(int offset, EdgeStore store, EndpointMode mode) {
		this.edgeIndex = offset;
		super.store = store;
		if (null == mode) {
			mode = EndpointMode.UNDEFINED;
		}
		this.mode = mode;
	}

	/**
	 * Returns 0 for an invalid edge. Otherwise it fills path with this edge's points in its
	 * direction, lets computeRouteInto write a factor into out, and scales the FixedMath.toFixed
	 * of the edge length by that factor.
	 */
	public final int computeCost(GeoPoint frame, RoutePath path, GeoPoint dest, IntPoint point, Polyline polyline, GeodesicBoundingBox gboundingBox, CartesianBoundingBox cboundingBox, PointVisitor proj) {
		if (!isValid()) return 0;
		IntValue out = new IntValue(0);
		fillPointsDirected(mode, path);
		path.computeRouteInto(frame, new IntKey(0), out, false, dest, point, polyline, gboundingBox, cboundingBox, proj);
		return FixedMath.multiply(FixedMath.toFixed(((EdgeHandle)this).getLength()), out.value);
	}
}
