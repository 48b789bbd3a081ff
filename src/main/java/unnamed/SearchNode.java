/*
 * Represents one search candidate tied to a recording's track table. An expanded node (depth not
 * 0) is located by moving along its state route position, and an unexpanded one by its heuristic
 * fix. cost, forwardCost, directCost, rank and reachable match that location to the track with
 * searchRange. At depth 3 or more, slack, bound and spareCount switch to duration and weight
 * bookkeeping. point, p, scratch and path are reused scratch objects, so the RoutePosition that
 * reachable returns is overwritten by later calls.
 */
package unnamed;

public final class SearchNode
{

  public RecordingSource context;
  public TrackSnapshot table;
  public GpsFix heuristic;
  /**
   * Units this node takes from its table row; read by slack, spareCount and the duration share.
   */
  private int weight;
  public int baseIndex;
  public RoutePosition state;
  public int depth;
  public int lowIndex;
  public boolean flag;

  //---- scratch variables
  private GeoPoint point, p;
  private RoutePosition scratch;
  private RoutePath path;

  public SearchNode( RecordingSource context_, GpsFix heuristic_, int d, int bix0, int w, RoutePosition state_, int ix0 )
  {
    this.context = context_;
    this.table = this.context.getTrack();
    this.heuristic = heuristic_;
    this.weight = w;
    // A null state_ is replaced by a fresh RoutePosition.
    this.state = state_!=null? state_: new RoutePosition();
    this.baseIndex = bix0;
    this.depth = d;
    this.lowIndex = ix0;
    this.flag = false;
  }

  public final void reinit( RecordingSource context_ )
  {
    // Rebinds the node to a new context and marks it expanded at depth 1; state and heuristic are
    // kept.
    this.context = context_;
    this.table = this.context.getTrack();
    this.depth = 1;
    this.flag = false;
  }

  public final ProgressSnapshot childAt( int ix )
  {
    // Children are the lowIndex rows after the base row: with base row 7, ix 0 is row 8. Any other
    // ix gives null.
    if (ix>=0 && ix<lowIndex)
      return this.table.snapshotAt( this.table.rowIndexOf(this.baseIndex)+1+ix );
    else
      return null;
  }

  public final int cost()
  {
    int c = 0;
    // Expanded nodes return what moveAlong gives for the state. Unexpanded nodes return the
    // negated heading folded into the 180 range, or MAX_VALUE without a heading.
    if (isExpanded()){
      if (point==null) point = new GeoPoint();
      if (path==null) path = new RoutePath();
      c = state.moveAlong(point, path);
    } else
      if (heuristic.hasHeading)
        c = Angle.normalize180( -heuristic.getHeading() );
      else
        c = Integer.MAX_VALUE;
    return c;
  }

  public final boolean isExpanded()
  {
    if (depth!=0)
      return true;
    else
      return false;
  }

  public final int rowIndex()
  {
    return table.rowIndexOf(baseIndex);
  }

  public final ProgressSnapshot currentEntry()
  {
    return table.snapshotAt( this.rowIndex() );
  }

  public final int forwardCost()
  {
    int c;
    if (depth>=3)
      return Integer.MAX_VALUE;

    {
      GeoPoint u = null;
      if (isExpanded()){
        if (point==null) point = new GeoPoint();
        if (path==null) path = new RoutePath();
        c = state.moveAlong(point, path);
        u = point;
      } else
        if (heuristic.hasHeading){
          u = heuristic;
          c = Angle.normalize180( -heuristic.getHeading() );
        } else
          return Integer.MAX_VALUE;
      // The location is matched to the track. The result is the course toward the matched point
      // minus the reference c, folded into the 180 range. No match, or an out-of-bounds location,
      // gives MAX_VALUE.
      if (u!=null && u.isInBounds()){
        if (scratch==null) scratch = new RoutePosition();
        this.table.track.searchRange( u, scratch );
        if (scratch.isValid()){
          if (point==null) point = new GeoPoint();
          if (path==null) path = new RoutePath();
          if (p==null) p = new GeoPoint();
          scratch.moveAlong( p, path );
          c = Angle.normalize180( u.courseTo(p) - c );
          return c;
        }
      }
      return Integer.MAX_VALUE;
    }
  }

  public final int directCost()
  {
    if (depth>=3) return Integer.MAX_VALUE;

    {
      GeoPoint u = null;
      if (isExpanded()){
        if (point==null) point = new GeoPoint();
        if (path==null) path = new RoutePath();
        state.moveAlong(point, path);
        u = point;
      } else
        if (heuristic.hasHeading)
          u = heuristic;
        else
          return Integer.MAX_VALUE;
      if (u!=null && u.isInBounds()){
        if (scratch==null) scratch = new RoutePosition();
        this.table.track.searchRange( u, scratch );
        if (scratch.isValid()){
          if (point==null) point = new GeoPoint();
          if (path==null) path = new RoutePath();
          if (p==null) p = new GeoPoint();
          int c = scratch.moveAlong( p, path );
          // Unlike forwardCost, the course to the matched point is returned as is, not relative to
          // c.
          return c = u.courseTo(p);
        }
      }
      return Integer.MAX_VALUE;
    }
  }

  public final int rank()
  {
    if (depth>=3) return -1;

    if (this.point==null) this.point = new GeoPoint();
    // computeLocation overwrites point with the matched track location, so the node's own position
    // is read into p before the distance is measured. Out of bounds or no position gives -1.
    this.computeLocation( this.point );

    if (this.point.isInBounds()){
      if (isExpanded()){
        if (p==null) p = new GeoPoint();
        if (path==null) path = new RoutePath();
        state.moveAlong(p, path);
        return p.distanceTo( this.point );
      } else {
        if (heuristic!=null && heuristic.isInBounds())
          return heuristic.distanceTo( this.point );
      }
    }
    return -1;
  };

  //---- compute the location of the reachable route position; resets the point if there is none
  private void computeLocation( GeoPoint p_ )
  {
    RoutePosition rp;

    // With no match, this.point is reset; that is the same object as p_ when rank calls this.
    if ((rp=reachable())==null){
      this.point.reset();
      return;
    }

    if (this.path==null) this.path = new RoutePath();

    rp.moveAlong(p_, this.path);
  }

  public final RoutePosition reachable()
  {
    // Depth 3 and up returns state unchanged instead of searching.
    if (depth>=3) return state;
    GeoPoint u;
    if (isExpanded()){
      //---- expanded entry:
      if (point==null) point = new GeoPoint();
      if (path==null) path = new RoutePath();
      state.moveAlong(point, path);
      u = point;
    } else
      //---- unexpanded entry:
      u = heuristic;
    // The returned object is the shared scratch and is valid only until the next search.
    if (scratch==null) scratch = new RoutePosition();
    table.track.searchRange( u, scratch );
    if (scratch.isValid())
      return scratch;
    else
      return null;
  }

  public final int slack()
  {
    if (depth<=2)
      return -1;
    else {
      ProgressSnapshot mej;
      if ((mej=currentEntry())!=null){
        int n = mej.remaining() - weight;
        // A weight above the remaining amount gives 0, not a negative slack.
        if (n<0) n=0;
        return n;
      } else
        return -1;
    }
  }

  //---- compute duration share of that block in the current entry

  private Duration scaledDuration( boolean byDistance )
  {
    if (depth<=2)
      return null;
    else {
      int a, b;
      ProgressSnapshot mej;
      if ((mej=currentEntry())!=null){
        a = mej.capacity;
        b = weight;
        // Share of the row's selected duration by weight over capacity: weight 1 of capacity 4 on
        // 8000 ms gives 2000 ms. A capacity of 0 gives zero.
        if (a==0)
          return new Duration(0L);
        else
          return new Duration( b * mej.select(byDistance).millis / a );
      } else
        return null;
    }
  }

  private int getWeight()
  {
    if (this.depth<=2)
      return -1;
    else
      return this.weight;
  }

  public final Duration bound( boolean byDistance )
  {
    if (this.depth<=2)
      return null;
    else
      return this.table.getTotalDuration( byDistance ).minus( this.totalDuration(byDistance) );
  }

  public final int spareCount()
  {
    if (this.depth<=2)
      return -1;
    else {
      int n = this.table.rowCount() - this.totalWeight();
      // Clamped at 0 when the accumulated weight exceeds the row count.
      if (n<0) n=0;
      return n;
    }
  }

  private Duration totalDuration( boolean byDistance )
  {
    if (this.depth<=2)
      return null;
    else
      {
      int a = this.rowIndex();
      Duration t = new Duration( this.scaledDuration(byDistance) );
      // Row 0 has nothing before it; later rows add what getDuration returns for the preceding
      // row.
      if (a>0)
        t.addTo( this.table.getDuration(a-1, byDistance) );
      return t;
    }
  }

  private int totalWeight()
  {
    if (this.depth<=2)
      return -1;
    else {
      int n = this.getWeight();
      int a = this.rowIndex();
      // Same accumulation as totalDuration, using getRowWeight for the preceding row.
      if (a>0)
        n += this.table.getRowWeight( a-1 );
      return n;
    }
  }

} //---- end class SearchNode
