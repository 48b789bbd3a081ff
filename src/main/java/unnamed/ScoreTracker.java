/*
 * Tracks a staged route search over an EdgeStore. reset sets the mode flags and restarts the stage
 * counters. update advances the stage as low-lane edges are seen in each direction and records
 * forward restriction nodes; accepts and reaches use that state to filter edges. evaluate turns an
 * edge into a capped weight, and extend follows a route position edge by edge until a target edge
 * or a time budget is reached. reset must come first, because t0 and the per-direction flags are
 * only set there.
 */
package unnamed;

public final class ScoreTracker
{
  private static final int NUM_LANE_PHASES = 2;
  /**
   * Five: two lane phases per direction plus one; this is also the starting value of inner.
   */
  private static final int NUM_PHASES = NUM_LANE_PHASES*2+1;

  /**
   * outer is the lane threshold: only edges with fewer lanes count toward a phase. inner is the
   * stage that getPlanningStage reports and the lane bound used in accepts.
   */
  private int outer,inner;
  private int[] phaseN = new int[NUM_LANE_PHASES];
  private int phase;
  private int[] phases = new int[NUM_LANE_PHASES];
  /**
   * Per direction (0 forward, 1 backward), flt and fut stay set until the first edge that breaks
   * the leading run of unpaved-cost or unpaved edges.
   */
  private boolean[] flt = new boolean[NUM_LANE_PHASES];
  private boolean[] fut = new boolean[NUM_LANE_PHASES];
  private int info;
  private Duration t0;
  private boolean noTrucks, noUnpaved;
  private int lastIx;
  private IntVector v1;
  private PVector v2;
  private IntVector v0;

  public final void reset( boolean noTrucks_, int info_, Duration t0_, boolean nu )
  {
    this.noTrucks = noTrucks_;
    this.info = info_;
    this.t0 = t0_;
    // Mode 3 never applies the unpaved rule and starts with fut cleared.
    this.noUnpaved = info_==3? false: nu;
    outer = 4;
    inner = NUM_PHASES;
    phaseN[0] = phaseN[1] = 0;
    phase = phases[0];
    flt[0] = flt[1] = true;
    fut[0] = fut[1] = info_!=3;
  }

  public final void setPhase( int i, int phase_ )
  {
    // Indexes are 1-based; an out-of-range i leaves phases unchanged.
    if (i>0 && i<=NUM_LANE_PHASES)
      phases[i-1] = phase_;
  }

  public final void setPhases( int[] phases_ )
  {
    this.phases[0] = phases_[0];
    this.phases[1] = phases_[1];
  }

  public final int getPhase( int i )
  {
    if (i>0 && i<=NUM_LANE_PHASES)
      return phases[i-1];
    else
      return -1;
  }

  public final int getPlanningStage()
  {
    // Maps stage 5 to 0, 3 to 1 and 2 to 2; the terminal stage 0 and any other value give -1.
    switch (inner){
      case 2: return 2;
      case 3: return 1;
      case NUM_PHASES: return 0;
      default: return -1;
    }
  }

  private boolean update( EdgeStore t, int edx_ )
  {
    return this.update( t, edx_, true );
  }

  public final boolean update( EdgeStore t, int edx_, boolean forward )
  {
    boolean inner_more = false;
    // Only edges with fewer lanes than outer are counted. Once both direction counters exceed the
    // current phase threshold, the stage advances: from 5 to 3 (outer 3, next threshold
    // phases[1]), from 3 to 2 (outer 1, which stops further counting), otherwise to 0. Example: a
    // threshold of 2 needs three counted edges in each direction.
    if (outer>1 && t.getLanes(edx_)<outer){
      phaseN[forward? 0: 1]++;
      if (phaseN[0]>phase && phaseN[1]>phase){
        switch (inner){
          case NUM_LANE_PHASES+1:
            inner = 2;
            outer = 1;
            break;
          case NUM_PHASES:
            outer = 3;
            inner = NUM_LANE_PHASES+1;
            phase = phases[1];
            break;
          default:
            outer = 0;
            inner = 0;
            break;
        }
        // Counters restart for each stage, and the true return reports the transition.
        phaseN[0] = phaseN[1] = 0;
        inner_more = true;
      }
    }

    // Forward calls rebuild v0 from the node edges of this edge's type-0 restrictions that have a
    // node, no via nodes and are not complete. Backward calls only remember the edge, for reaches
    // inside accepts.
    if (forward){
      if (v0==null)
        v0 = new IntVector( 10 );
      else
        v0.clear();

      if (v2==null)
        v2 = new PVector( 10 );
      else
        v2.setSize( 0 );
      t.fillObjects( edx_, v2 );
      int n;
      if ((n=v2.size)!=0)
        for (int i=0; i<v2.size; i++){
          RoadRestriction rs = (RoadRestriction)v2.get(i);
          if (rs.getInfoType()==0){
            if (rs.getViaNodes()==null && rs.getNode()!=null && !rs.complete)
              v0.add( rs.getNode().edgeIndex );
          };
        };
    } else
      lastIx = edx_;

    return inner_more;
  }

  private boolean accepts( EdgeStore t, int angle, int edx_ )
  {
    return this.accepts( t, angle, edx_, true );
  }

  public final boolean accepts( EdgeStore t, int angle, int edx_, boolean forward )
  {
    // Mode 3 rejects an edge only when it is not forward and is neither no-trucks nor unpaved.
    if (info==3){
      if (!t.isForward(edx_) && !t.isNoTrucks(edx_) && !t.isUnpaved(edx_))
        return false;
      else
        return true;
    }

    // Edges with more lanes than the current stage value pass without further checks.
    if (t.getLanes(edx_)>inner)
      return true;

    // While fut is set, unpaved edges fall through to the later checks, and the first edge that is
    // not unpaved clears the flag. After that, any unpaved edge is accepted at once.
    if (noTrucks){
      if (fut[forward? 0: 1]){
        if (!t.isUnpaved(edx_))
          fut[forward? 0: 1] = false;
      } else if (t.isUnpaved(edx_))
        return true;
    }

    int cost;
    // Even angles read the backward time and odd angles the forward time. A cost of -1 is
    // accepted; -2 feeds the noUnpaved rule below, which works like the noTrucks rule.
    if (angle%2==0)
      cost = t.getBackwardTime( edx_ );
    else
      cost = t.getForwardTime( edx_ );

    if (cost==-1) return true;

    if (noUnpaved){
      if (flt[forward? 0: 1]){
        if (cost!=-2)
          flt[forward? 0: 1] = false;
      } else if (cost==-2)
        return true;
    }

    // Forward edges pass only if update recorded them in v0. Backward edges pass if they are
    // lastIx itself or carry a qualifying restriction whose node edge is lastIx.
    if (forward){
      boolean k = false;
      if (v0!=null && v0.size>0){
        for (int i=0; i<v0.size; i++)
          if (v0.get(i)==edx_)
            k = true;
      };
      return k;
    } else
      return this.reaches( t, edx_, this.lastIx );
  }

  public final boolean reaches( EdgeStore t, int edx0, int edx1 )
  {
    // Outside mode 3, distinct edges are linked only when edx0 has a type-0 restriction with a
    // node, no via nodes and not complete, whose node edge is edx1.
    if (edx0==edx1) return true;
    if (info==3) return false;

    if (v2==null)
      v2 = new PVector( 10 );
    else
      v2.setSize( 0 );
    t.fillObjects( edx0, v2 );
    int n;
    boolean ok = false;
    if ((n=v2.size)!=0)
      for (int i=0; i<v2.size; i++){
        RoadRestriction rs = (RoadRestriction)v2.get(i);
        if (rs.getInfoType()==0){
          if (rs.getViaNodes()==null && rs.getNode()!=null && !rs.complete)
            if (rs.getNode().edgeIndex==edx1)
                ok = true;
        };
    };
    return ok;
  }

  public final int evaluate( EdgeStore t, int angle, int edx_ )
  {
    // Mode 2 weighs by lane count, 3 by cost, 1 by speed and any other mode by time; each picks
    // the backward value for even angles.
    if (info==2)
      return t.getLaneCount( edx_ );
    int cost;
    if (info==3)
      if (angle%2==0)
        cost = t.getBackwardCost( edx_ );
      else
        cost = t.getForwardCost( edx_ );
    else if (info==1)
      if (angle%2==0)
        cost = t.getSpeedBackward( edx_ );
      else
        cost = t.getSpeedForward( edx_ );
    else
      if (angle%2==0)
        cost = t.getBackwardTime( edx_ );
      else
        cost = t.getForwardTime( edx_ );
    // -5 and -4 map to the same high value. -2 becomes 1024 plus 48 per lane, capped, so 3 lanes
    // give 1168. -1 passes through unchanged. Any other value, including other negatives, is only
    // capped from above.
    switch (cost){
      case -5: return 0x3f9c; //---- make it low in priority
      case -4: return 0x3f9c; //---- -"-
      case -2:
        cost = 1024 + t.getLaneCount(edx_)*48;
        if (cost>0x3f38) cost = 0x3f38;
        return cost;
      case -1:
        return cost;
      default:
        if (cost>0x3f06) cost = 0x3f06;
        return cost;
    }
  }

  public final boolean extend( IntVector path, RoutePosition rp, int angle, int edx3, int fracOffs, EdgeStore t3 )
  {
    boolean jk = true;
    if (info==3)
      return jk;

    // t starts as the cost already spent on rp and grows by each step's offset, and the loop stops
    // once t reaches the t0 budget in seconds. A negative or over-budget start returns true
    // without touching path.
    int t = rp.getAdjustedCost( true );
    int t0 = (int)this.t0.getTotalSeconds();
    if (t>t0 || t<0) return jk;

    jk = true;

    // rp3 is rp itself, so setEdge below moves the caller's route position.
    RoutePosition rp3 = rp;

    boolean k = false;
    // When already on edx3, k says whether the position must still move on. For a direction
    // reversal (END_START against START_END or UNDEFINED, either way round), offset2 is compared
    // with the lane count minus fracOffs clamped at 0: 4 lanes and fracOffs 1 give 3. Otherwise it
    // is compared with fracOffs directly.
    if (rp3.edgeIndex==edx3){
      EndpointMode sid1 = rp3.mode;
      EndpointMode sid2;
      if (angle==-1) sid2 = EndpointMode.UNDEFINED;
      else
        if (angle%2==0)
          sid2 = EndpointMode.START_END;
        else
          sid2 = EndpointMode.END_START;
      k = ((sid1.equals(EndpointMode.END_START)) && (sid2.equals(EndpointMode.START_END)||sid2.equals(EndpointMode.UNDEFINED)))
        || (sid2.equals(EndpointMode.END_START) && (sid1.equals(EndpointMode.START_END)||sid1.equals(EndpointMode.UNDEFINED)));
      if (k){
        int nl = t3.getLaneCount(edx3) - fracOffs;
        if (nl<0) nl = 0;
        k = rp3.getOffset2() > nl;
      } else
        k = rp3.getOffset2() > fracOffs;
    };

    if (this.v1==null)
      this.v1 = new IntVector( 5 );

    //---- follow the route until edx3 is reached without exceeding the offset
    while (t<t0)
    {
      // Stops on the target edge unless k asks to pass it; k can only hold on the first pass.
      if (rp3.edgeIndex==edx3 && !k) break;

      k = false;
      path.add( rp3.getLeftIndex() );
      // The forward update refreshes v0 for the current edge, which accepts then uses when scoring
      // candidates.
      this.update( rp.store, rp3.edgeIndex );

      //---- collect the candidate edges of the route position
      this.v1.clear();
      rp3.draw( v1 );

      //---- take the candidate with the least turn angle, preferring the same road and lane count
      if (this.v1.size>0){
        int a1, a2;
        int bestMatch_eix = -1;
        int best2Match_eix = -1;
        int bestMatch_a1 = 180, best2Match_a1 = 180;
        a1 = bestMatch_a1; a2 = best2Match_a1;
        for (int i=0, n=this.v1.size; i<n; i++){
          int eix2 = this.v1.get(i);
          int angle2 = 0;
          // A failing turn-angle lookup is printed, and the candidate is treated as angle 0.
          try {
            angle2 = Math.abs( t3.getTurnAngle(rp3.getLeftIndex(), eix2) );
          } catch (Exception ex){
            ex.printStackTrace();
          };
          // Candidates are scored only when accepts returns false. eix2 is passed as the angle, so
          // its parity picks the time direction, and eix2>>1 is the edge. a1 keeps the smallest
          // turn overall; a2 keeps the smallest turn on the same road name with a lane count equal
          // to the current layer. Only angles under 180 count.
          if (! this.accepts(t3, eix2, eix2>>1)){
            if (angle2<a1){
              a1 = angle2;
              bestMatch_eix = eix2;
            }
            if (angle2<a2
                && t3.hasSameRoadName( eix2>>1, rp3.edgeIndex)
                && t3.getLanes( eix2>>1 )==rp3.getLayer()
                ){
              a2 = angle2;
              best2Match_eix = eix2;
            }
          }
        }

        int eix2 = -1;
        // A same-road candidate wins. Otherwise the overall best is taken if its turn is at most
        // 30; if it is larger, the last path entry is dropped and the walk ends. With no candidate
        // at all, path is cleared and false is returned.
        if (best2Match_eix==-1 && a2==180){
          if (bestMatch_eix==-1 && a1==180){
            path.clear();
            jk = false;
            break;
          } else {
            if (a1>30){
              if (path.size>0) path.size--;
              break;
            } else {
              eix2 = bestMatch_eix;
              // Candidate codes hold the edge times 2 plus the direction: 14 is edge 7 with
              // START_END, and 15 is edge 7 with END_START.
              rp3.setEdge( t3, eix2/2, eix2%2==0? EndpointMode.START_END: EndpointMode.END_START );
            }
          }
        } else {
          eix2 = best2Match_eix;
          rp3.setEdge( t3, eix2/2, eix2%2==0? EndpointMode.START_END: EndpointMode.END_START );
        }
      }

      int cost = rp3.getOffsetFor(true);
      // Stops on a negative offset or when adding the offset would overflow t.
      if (cost<0 || t+cost<0 || cost==-4 || cost==-1) break;
      t += cost;
    }

    return jk;
  }

} //---- end class ScoreTracker
