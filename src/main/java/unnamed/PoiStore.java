package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores POIs and routes in a region tree and finds the POIs along a route.
 */
public final class PoiStore
{
  private PVector pois = new PVector(16);
  private RegionTree roadStore;
  public PoiStore()
  {
    roadStore = new RegionTree(50,new GeodesicBoundingBox());
  }

  public final void addRoute(StateHolder ku)
  {
    if(ku.state.valid)
    roadStore.subdivide(ku.state);
  }

  public final void addPoi(LabelledSite poi) { roadStore.insert(poi);
    pois.add(poi); }

  /**
   * Clears destinationLocation and fills it with the POIs found on the route
   * between scanStart and scanEnd, ordered by route index.
   * @return the number of POIs found
   */
    public final int collectNearby(PVector destinationLocation,
                             PagedSequence active,
                              int scanStart, int scanEnd)
    {
    int count, inflect;

    Hashtable result = new Hashtable();
    destinationLocation.clear();

    // Each POI keeps its last matching position below scanEnd; POIs at one position are kept in
    // their own order.
    for(int i = 0; i < pois.size; ++i)
    {
        PVector parentList = ((RouteSegment) pois.get(i)).edges;
        count = parentList.size;
        int foundPosition = -1;
        for(int j = 0; j < count; ++j)
          {
          Segment ref2 = (Segment) parentList.get(j);
          // The paged sequence is locked around each lookup.
          synchronized(active)
              {
              inflect = active.findIndexFrom(ref2.getLeftIndex(),
                                true,
                                scanStart);
              }
          if( (inflect >= 0) && (inflect < scanEnd) )
            foundPosition = inflect;
          }
        if(foundPosition != -1 && foundPosition >= scanStart)
          {
            Integer pos = new Integer(foundPosition * pois.size + i);
            result.put(pos,new Integer(i));
          }
      }

    // count is the number of POIs found. Entries are emptied smallest position first, so the
    // output is in route order.
    for(count = result.size(); !result.isEmpty(); )
        {
        Integer closest = nextClosest(result);

        Integer vt1 = (Integer) result.get(closest);
        LabelledSite lr = (LabelledSite) pois.get(vt1.intValue());
        destinationLocation.add(lr);
        result.remove(closest);
        }

        return count;
  }

    // Returns the smallest key
    private static Integer nextClosest(Hashtable result) {
        Integer out = null;
        for (Enumeration it = result.keys(); it.hasMoreElements(); ) {
            Integer vt = (Integer) it.nextElement();
            if (out == null) {
                out = vt;
                continue;
            }
            if (vt.intValue() < out.intValue())
                out = vt;
        }
        return out;
    }

  public final LabelledSite[] findPois(GeodesicBoundingBox boundingBox)
  {
    // The result mixes routes and POIs, but each element is cast to LabelledSite.
    PVector outp = roadStore.query(boundingBox);
    LabelledSite[] out = new LabelledSite[outp.size];
    for (int i = 0; i < out.length; i++) {
        out[i] = (LabelledSite) outp.get(i);
    }
    return out;
  }

    public final PVector findPoiList(GeodesicBoundingBox boundingBox)
    {
        return roadStore.query(boundingBox);
    }



  public final String toString()
  {
    return label + " POIStore: " + pois.size + " POI's, BBox: " + roadStore.root;
  }

  public String label;

}
