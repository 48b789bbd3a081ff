/*
 * Holds a quadtree of GeoPoint values whose root cell is enlarged on demand so that each inserted
 * point falls inside it. insert() first grows the root through subdivide(), which repeatedly wraps
 * the current root as one quadrant of a new, larger split parent cell. It then hands the point to
 * the root cell's add() together with this tree. query() clips the requested range to the root
 * cell and lets the cells collect the matching points.
 */
package unnamed;

// Point-Region Quadtree.
public final class RegionTree
{
  // -------------------------------------------------------------------------
  // CONSTRUCTION
  public RegionTree(int initialDivisions, GeodesicBoundingBox initPartition)
  {
    this.margin = initialDivisions;
    int x = initPartition.getWidth (), y = initPartition.getHeight(), use = 2;
    // Each side of the starting box is raised to at least 500 around its center, and 2 is then
    // added to both sides. For example, a 300 by 800 box becomes 502 by 802, while a box with both
    // sides at least 500 is kept as is.
    if(x < 500 || y < 500) {
      GeoPoint m = initPartition.getCenter();
      if(x < 500) x = 500;
      if(y < 500) y = 500;
      initPartition = new GeodesicBoundingBox(m, use+x, use+y);
    }
    this.root = new PointQuadTreeCell(initPartition);
  }	

  // -------------------------------------------------------------------------
  // MEMBER VARIABLES
  public PointQuadTreeCell root;
  public int                     margin;
	
  // -------------------------------------------------------------------------
  // INSERT POINT
  public final void insert(GeoPoint p)
  {
    if(this.root == null) { 
      this.root = new PointQuadTreeCell(new GeodesicBoundingBox(p, 500, 500));
    }
    else {
      // A box of size 1 around the point is what the root must contain before add() is called.
      this.subdivide(new GeodesicBoundingBox(p, 1));
    }     
    this.root.add(p, this);
  }

  // -------------------------------------------------------------------------
  // subdivide: grow the root cell until it contains bbox
  public final void subdivide(GeodesicBoundingBox bbox)
  {
    // Each pass replaces the root with a split parent cell that is extended by one root width and
    // height toward the side the box lies past. The old root goes into the quadrant on the
    // opposite side, and the loop ends once the root contains the box.
    for(RegionTree g= this; !g.root.containsBox(bbox); ) {
      int width    = g.root.getWidth ();
      int height = g.root.getHeight();
      GeoPoint p1      = null;
      GeoPoint p2      = null;
      
      if(g.root.isPastSide(bbox, BBOX_SIDE_LEFT)) {
        if(g.root.isPastSide(bbox, BBOX_SIDE_BOTTOM)) {
          p1 = new GeoPoint(g.root.min.longitude    - width,   g.root.min.latitude     - height);
          p2 = new GeoPoint(g.root.max.longitude, g.root.max.latitude);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.northEast = g.root; // old root becomes a child cell
          g.root  = qr;
        }
        else {
          // Example: a root spanning longitude 0..500 and latitude 0..500, with the box past its
          // left side, gives a parent from (-500, 1000) to (500, 0). The old root becomes its
          // southEast child.
          p1 = new GeoPoint(g.root.min.longitude    - width,    g.root.max.latitude + height);
          p2 = new GeoPoint(g.root.max.longitude, g.root.min.latitude);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.southEast = g.root;
          g.root  = qr;
        }
      }
      else if(g.root.isPastSide(bbox, BBOX_SIDE_TOP)) {        
        if(g.root.isPastSide(bbox, BBOX_SIDE_LEFT       )) {
          p1 = new GeoPoint(g.root.min.longitude    - width, g.root.max.latitude      + height);
          p2 = new GeoPoint(g.root.max.longitude,    g.root.min.latitude);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.southEast = g.root;
          g.root  = qr;
        }
        else {
          p1 = new GeoPoint(g.root.min.longitude, g.root.min.latitude);
          p2 = new GeoPoint(g.root.max.longitude    + width, g.root.max.latitude + height);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.southWest = g.root;
          g.root  = qr;
        }        
      }
      else if(g.root.isPastSide(bbox, BBOX_SIDE_RIGHT)) {
        if(g.root.isPastSide(bbox, BBOX_SIDE_TOP)) {
          p1 = new GeoPoint(g.root.min.longitude, g.root.min.latitude);
          p2 = new GeoPoint(g.root.max.longitude    + width,  g.root.min.latitude + height);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.southWest = g.root;
          g.root  = qr;
        }
        else {        
          p1 = new GeoPoint(g.root.min.longitude, g.root.max.latitude);
          p2 = new GeoPoint(g.root.max.longitude    + width,  g.root.min.latitude - height);
          PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
          qr.split();
          qr.northWest = g.root;
          g.root  = qr;
        }
      }
      else if(g.root.isPastSide(bbox, BBOX_SIDE_RIGHT)) {
        p1 = new GeoPoint(g.root.min.longitude, g.root.max.latitude);
        p2 = new GeoPoint(g.root.max.longitude    + width,  g.root.min.latitude - height);
        PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
        qr.northWest = g.root;
        qr.split();
        g.root  = qr;
      }
      else {
        // Any other position, such as a box lying only past the bottom, extends the root left and
        // down and keeps the old root as the northEast child.
        p1 = new GeoPoint(g.root.min.longitude    - width,   g.root.min.latitude     - height);
        p2 = new GeoPoint(g.root.max.longitude, g.root.max.latitude);
        PointQuadTreeCell qr = new PointQuadTreeCell(new GeodesicBoundingBox(p1, p2));
        qr.split();
        qr.northEast = g.root; // old root becomes a child cell
        g.root  = qr;
      }         
    }
  }
  // -------------------------------------------------------------------------
  // QUERY
  public final PVector query(GeodesicBoundingBox range)
  {
    // When the range does not overlap the root cell, the intersection is invalid and an empty
    // result is returned without visiting any cell.
    GeodesicBoundingBox area = root.intersect(range);
    if(!area.valid) return new PVector();	
    PVector points = new PVector(100);
    this.root.queryRange(area, points, this);
    return points;
  }

  // -------------------------------------------------------------------------
  // TOSTRING
  public final String toString()
  { return this.root.toString() + PointQuadTreeCell.getDescription(); }
	
  // Borders
  private static final int BBOX_SIDE_LEFT   = 4;
  private static final int BBOX_SIDE_TOP    = 5;
  private static final int BBOX_SIDE_RIGHT  = 6;
  private static final int BBOX_SIDE_BOTTOM = 7;
}
