/*
 * Groups an edge store's edges under keys made of a name index, a name kind and an image index,
 * then picks a point inside a given box for one key. setGraph installs the store and clears the
 * lists, and processNode files an edge under one or two keys. search walks one key's edges, takes
 * the edge whose box center is nearest the center of their combined box, and projects that center
 * onto its geometry. nodes, edges and order hold one linked list per key in entries.
 */
package unnamed;

public final class PathSearch {

	/**
	 * Edge ids in insertion order; at the same position, edges holds the position of the previous
	 * edge with the same key, or -1.
	 */
	public IntVector nodes = new IntVector();
	public  IntVector edges = new IntVector();
	public  PVector entries = new PVector();
	/**
	 * For each key in entries, the position in nodes of its newest edge, so each list runs from
	 * newest to oldest.
	 */
	public  IntVector order = new IntVector();
	public  EdgeStore graph = null;
	public  PVector costs = new PVector();
	public  IntVector indices = new IntVector();
	public  Polyline costPath = new Polyline();
	private  Network source;
	public  IntPoint[] tmpPoints = new IntPoint[]{
			new IntPoint(),
			new IntPoint()};
	public   CartesianBoundingBox bounds = new CartesianBoundingBox();
	public  GeodesicBoundingBox tmpLocation = new GeodesicBoundingBox();
	public  IntKey resultPoints = new IntKey();
	public  IntValue tmpCandidates = new IntValue();

	/**
	 * Appends the edge and links it at the front of its key's list. Example: node 5 with a new key
	 * K gives order [0] and edges [-1]; node 9 with K then gives edges [-1,0] and order [1], so
	 * search visits 9 then 5.
	 */
	private void insertEntry(int node, Key key) {
		boolean found = false;
		int matchIndex = 0;
		int j = 0;
		for (j = 0; j < this.entries.size; ++j) {
			if (!((Key) this.entries.get(j)).matches(key)) {
				continue;
			}
			found = true;
			matchIndex = j;
			break;
		}
		if (!found) {
			this.entries.add(key);
			this.order.add(this.nodes.size);
			this.nodes.add(node);
			this.edges.add(-1);
		} else {
			this.nodes.add(node);
			this.edges.add(this.order.get(matchIndex));
			this.order.set(matchIndex, this.nodes.size - 1);
		}
	}

	public final void processNode(int edge) {
		short flagB = this.graph.getFlagB(edge);
		short flagA;
		if (MathUtil.categoryOf(flagA = this.graph.getFlagA(edge)) != 0 || MathUtil.categoryOf(flagB) != 0) {
			Key key = new Key();
			int roadNameIndex;
			if ((roadNameIndex = this.graph.getRoadNameIndex(edge)) != -1) {
				key.roadName = true;
				key.nameIndex = roadNameIndex;
			} else {
				int streetNameIndex;
				if ((streetNameIndex = this.graph.getStreetNameIndex(edge)) == -1) {
					return;
				}
				key.roadName = false;
				key.nameIndex = streetNameIndex;
			}
			// Equal flags give a single entry; otherwise each flag with a nonzero category adds
			// its own key, so the edge may be listed twice.
			if (flagA == flagB) {
				key.imageIndex = this.source.findImageIndex(flagB);
				this.insertEntry(edge, key);
				return;
			}
			if (MathUtil.categoryOf(flagB) != 0) {
				key.imageIndex = this.source.findImageIndex(flagB);
				this.insertEntry(edge, key);
			}
			if (MathUtil.categoryOf(flagA) != 0) {
				Key keyA = new Key();
				keyA.roadName = key.roadName;
				keyA.nameIndex = key.nameIndex;
				keyA.imageIndex = this.source.findImageIndex(flagA);
				this.insertEntry(edge, keyA);
				return;
			}
		}
	}

	/**
	 * Writes into intPoint the midpoint of the first piece of the polyline inside the box: a whole
	 * segment, the clipped part, or the part between a single clip point and the inside end.
	 * Example: start (0,0) inside, end (10,0) outside, clip point (4,0) gives (2,0).
	 */
	private boolean findValidSegment(IntPoint intPoint, CartesianBoundingBox cartesianBoundingBox, Polyline polyline) {
		int pointCount;
		if ((pointCount = polyline.pointCount) < 2) {
			return false;
		}
		this.tmpPoints[0].reset();
		this.tmpPoints[1].reset();
		for (int i = 1; i < pointCount; ++i) {
			int clipCount;
			IntPoint segmentStart = polyline.getPoint(i - 1);
			IntPoint segmentEnd = polyline.getPoint(i);
			boolean startInside = cartesianBoundingBox.contains(segmentStart);
			boolean endInside = cartesianBoundingBox.contains(segmentEnd);
			if (startInside && endInside) {
				intPoint.setSum(segmentStart, segmentEnd);
				intPoint.divideBy(2);
				return true;
			}
			if ((clipCount = cartesianBoundingBox.clipSegment(segmentStart, segmentEnd, this.tmpPoints)) == 2) {
				intPoint.setSum(this.tmpPoints[0], this.tmpPoints[1]);
				intPoint.divideBy(2);
				return true;
			}
			if (clipCount != 1) {
				continue;
			}
			if (startInside) {
				intPoint.setSum(this.tmpPoints[0], segmentStart);
				intPoint.divideBy(2);
				return true;
			}
			if (!endInside) {
				continue;
			}
			intPoint.setSum(this.tmpPoints[0], segmentEnd);
			intPoint.divideBy(2);
			return true;
		}
		return false;
	}

	public PathSearch(Network source) {
		this.costs.reset(20);
		this.indices.ensureCapacity(20);
		this.source = source;
	}

	public final void setGraph(EdgeStore edgeStore) {
		this.graph = edgeStore;
		this.nodes.clear();
		this.edges.clear();
		this.entries.clear();
		this.order.clear();
	}

	public final int count() {
		return this.order.size;
	}

	/**
	 * Returns false when no graph is set, or when the key's combined box is invalid or misses the
	 * given box; once a graph is set, intKey.value receives the key's image index.
	 */
	public final boolean search(IntKey intKey, IntPoint intPoint, int entryIndex, PointVisitor projection, CartesianBoundingBox cartesianBoundingBox) {
		if (this.graph == null) {
			return false;
		}
		int position = this.order.get(entryIndex);
		this.bounds.reset();
		this.costs.clear();
		this.indices.clear();
		this.costPath.clear();
		intKey.value = ((Key) this.entries.get(entryIndex)).imageIndex;
		while (position != -1) {
			int node = this.nodes.get(position);
			this.graph.setBounds(node >> 1, this.tmpLocation);
			CartesianBoundingBox nodeBounds = projection.unprojectBox(this.tmpLocation);
			if (!this.bounds.valid) {
				this.bounds = nodeBounds;
			} else {
				this.bounds.unite(nodeBounds);
			}
			this.costs.add(nodeBounds.getCenter());
			this.indices.add(node);
			position = this.edges.get(position);
		}
		if (!this.bounds.valid) {
			return false;
		}
		if (!this.bounds.intersects(cartesianBoundingBox)) {
			return false;
		}
		this.bounds.union(cartesianBoundingBox);
		IntPoint center = this.bounds.getCenter();
		// Chooses the node whose box center has the smallest squared distance to the combined
		// center; on a tie the earlier node is kept.
		int bestDistance = ((IntPoint) this.costs.get(0)).distanceSquaredTo(center);
		int bestIndex = 0;
		int count = this.costs.size;
		for (int i = 1; i < count; ++i) {
			int distance;
			if ((distance = ((IntPoint) this.costs.get(i)).distanceSquaredTo(center)) >= bestDistance) {
				continue;
			}
			bestDistance = distance;
			bestIndex = i;
		}
		int bestNode = this.indices.get(bestIndex);
		this.graph.fillGeometry(bestNode >> 1, projection, this.costPath);
		intPoint.copyFrom((IntPoint) this.costs.get(bestIndex));
		this.costPath.projectPoint(intPoint, this.resultPoints, this.tmpCandidates, false);
		// If the projected point lies outside the box, the best node's geometry is tried first,
		// then each node's in list order, until one has a piece inside the box.
		if (!cartesianBoundingBox.contains(intPoint)) {
			this.graph.setBounds(bestNode >> 1, this.tmpLocation);
			if (cartesianBoundingBox.intersects(projection.unprojectBox(this.tmpLocation)) && this.findValidSegment(intPoint, cartesianBoundingBox, this.costPath)) {
				return true;
			}
			for (int i = 0; i < count; ++i) {
				int node = this.indices.get(i);
				this.graph.fillGeometry(node >> 1, projection, this.costPath);
				if (!this.findValidSegment(intPoint, cartesianBoundingBox, this.costPath)) {
					continue;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Key for edges that share a name index, a name kind (road or street) and an image index;
	 * matches compares all three fields.
	 */
	private static final class Key {

		public int imageIndex;
		public int nameIndex;
		public boolean roadName;

		public final boolean matches(Key key) {
			if (this.imageIndex == key.imageIndex && this.nameIndex == key.nameIndex && this.roadName == key.roadName) {
				return true;
			}
			return false;
		}
	}
}
