/*
 * Point quadtree node over a geodesic box. A leaf keeps its points in an array; after a split it
 * has four child cells made by fillQuarter and drops its array. add fills and grows a leaf until
 * it splits at the tree's margin. insert hands a point to the first child that contains it.
 * queryRange collects the points inside a range, visiting only children whose boxes overlap it.
 * The capacity rule comes from the RegionTree passed to each call, so the same tree must be passed
 * throughout.
 */
package unnamed;

public final class PointQuadTreeCell extends GeodesicBoundingBox {
    public PointQuadTreeCell southWest;
    public PointQuadTreeCell southEast;
    public PointQuadTreeCell northWest;
    public PointQuadTreeCell northEast;
    
    public GeoPoint[] points;
    public int pointCount;

    public PointQuadTreeCell(GeodesicBoundingBox bbx) {
        // Copies the box corners into new GeoPoint objects, so the cell does not share corner
        // objects with the box it was built from.
        super(new GeoPoint(bbx.min.longitude, bbx.min.latitude), new GeoPoint(bbx.max.longitude, bbx.max.latitude));
        points = null;
        pointCount = 0;
    }
    
    private boolean isLeaf() {
    	return !hasChildren();
    }
    
    /**
     * Compares coordinates exactly; true when the cell holds no points.
     */
    private boolean allSameAs(GeoPoint p) {
    	for (int i = 0; i < pointCount; i++) {
    		if (points[i].longitude != p.longitude || points[i].latitude != p.latitude) {
    			return false;
    		}
    	}
    	return true;
    }
    
    private boolean hasChildren() {
    	return !(this.northWest == null && this.northEast == null && this.southEast == null && this.southWest == null);
    }
    
    /**
     * A leaf buffers points and grows its array from margin/4 to margin/2 to margin; once it holds
     * margin points, the next add splits it and pushes every point down, unless all of them and the
     * new point share one position, in which case the array grows instead.
     */
    public final void add(GeoPoint p, RegionTree tree) {
    	if (isLeaf()) {
    		
            int i;
    		
            if (points == null) {
                points = new GeoPoint[tree.margin / 4];
                points[pointCount++] = p;
                return;
            }
            if (pointCount < points.length) {
                points[pointCount++] = p;
                return;
            }
            if (pointCount < tree.margin) {
            	
            	// Example with margin 16: a full 4-slot buffer grows to 8, and a full 8-slot
            	// buffer grows to 16.
            	int nc = pointCount < tree.margin / 4 ? tree.margin / 4 : pointCount < tree.margin / 2 ? tree.margin / 2 : tree.margin;
            	
            	GeoPoint[] ns = new GeoPoint[nc];
            	
                for (i = 0; i < points.length; i++) {
                    ns[i] = points[i];
                }
                
                points = ns;

                points[pointCount++] = p;
                return;
            }
            
            if (allSameAs(p)) {
                // Splitting cannot separate identical positions, so the buffer doubles past the
                // margin instead, and the points stay in this leaf.
                GeoPoint[] ns = new GeoPoint[points.length * 2];
                System.arraycopy(points, 0, ns, 0, pointCount);
                points = ns;
                points[pointCount++] = p;
                return;
            }
            
            split();
            
            // At this point the buffer is full, so its length equals pointCount and every buffered
            // point is pushed down.
            int size = points.length;
            for (i = 0; i < size; i++) {
                insert(points[i], tree);
            }
            
            insert(p, tree);
            // With the children in place and the array dropped, isLeaf is now false and later adds
            // go straight to insert.
            points = null;
    		
    	} else {
    		insert(p, tree);
    	}
    }
    
    public final void split() {
    	// Quarters 0 to 3 become northWest, northEast, southWest and southEast; any earlier
    	// children are replaced.
    	northWest = new PointQuadTreeCell(fillQuarter(0, new GeodesicBoundingBox()));
    	northEast = new PointQuadTreeCell(fillQuarter(1, new GeodesicBoundingBox()));
    	southWest = new PointQuadTreeCell(fillQuarter(2, new GeodesicBoundingBox()));
    	southEast = new PointQuadTreeCell(fillQuarter(3, new GeodesicBoundingBox()));
    }
    
    public final void queryRange(GeodesicBoundingBox range, PVector elements, RegionTree tree) {
    	
        if (isLeaf()) {
        	
        	if (pointCount > 0) {
                int size = pointCount;
                
                for (int i=0; i < size; i++) {
                	GeoPoint p = points[i];
                	
                    if (range.contains(p)) {
                        elements.add(p);
                    }
                }
            }
        	
        	
        } else {

        	if (northWest.overlaps(range)) {
        		northWest.queryRange(range, elements, tree);
        	}
        	
            if (northEast.overlaps(range)) {
            	northEast.queryRange(range, elements, tree);
            }
            
            if (southWest.overlaps(range)) {
                southWest.queryRange(range, elements, tree);
            }
            
            if (southEast.overlaps(range)) {
                southEast.queryRange(range, elements, tree);
            }
        }
    }
    
    public static String getDescription() {
    	return "PointQuadTreeCell (not shown)";
    }
    
    private void insert(GeoPoint p, RegionTree tree) {
    	
    	final PointQuadTreeCell cell;
    	
    	// Quadrants are tried in the order nw, ne, sw, se, so a point on a shared edge goes to the
    	// first one that contains it. A point outside all four is dropped without error.
    	if (northWest.contains(p)) {
    		cell = northWest;
    	} else if (northEast.contains(p)) {
    		cell = northEast;
    	} else if (southWest.contains(p)) {
    		cell = southWest;
    	} else if (southEast.contains(p)) {
            cell = southEast;
        } else {
        	return;
        }
    	
    	cell.add(p, tree);
    	
        return;
    }
}
