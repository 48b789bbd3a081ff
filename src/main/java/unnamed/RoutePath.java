/*
 * Growable list of GeoPoints forming a route, with helpers to measure its length, encode each
 * segment's running length and course, and project an outside point onto it. Segment lengths use a
 * flat approximation: the longitude difference is scaled by a point's zoom factor in FixedMath
 * fixed point, combined with the latitude difference by an integer square root, then scaled by the
 * earth radius. computeRouteInto projects every point through a PointVisitor set up from the
 * route's bounding box, snaps the point to the projected polyline, and turns the snapped position
 * into a fraction of the total length. count, not the array length, bounds the valid points.
 */
package unnamed;

public final class RoutePath
{
  private GeoPoint points[]; // actual points
  /**
   * Slots at or beyond count can still hold old points after clear or setCount.
   */
  public int count; // number of points

  public RoutePath()
  {
    count = 0;
    points = new GeoPoint[2];
  }

  public RoutePath(int size)
  {
    count = 0;
    // Capacity is at least 2; a zero-length array would never grow, because growPoints doubles the
    // length.
    if(size < 2)
      size = 2;
    points = new GeoPoint[size];
  }

  /* returns the i'th point on the RoutePath
   * null if outside range
   */
  public final GeoPoint getPoint(int i)
  {
    if(i >= 0 && i < count)
      return points[i];
    else
      return null;
  }

  /* adds a point
   * grows the list of points if necessary
   * a null parameter is ignored
   */
  public final void addPoint(GeoPoint pt)
  {
    if(pt == null)
      return;

    if(count >= points.length)
      growPoints();

    points[count++] = pt;
  }

  /* Returns heading at the start or end of the RoutePath.
   * throws IllegalArgumentException if condition doesn't match
   * throws RouteException if there are fewer than two points
   */
  public final int headingAt(int condition)
    throws RouteException
  {
    // Condition codes: 0 is the course from the first to the second point and 3 its reverse; 2 is
    // from the second-last to the last point and 1 its reverse.
    if(count < 2)
    {
      throw new RouteException(
        "Undefined angle while attempting to get heading from GeodesicCurve");
    }
    else if(condition == 0)
    {
      return points[0].courseTo(points[1]);
    }
    else if(condition == 1)
    {
      return points[count - 1].courseTo(points[count - 2]);
    }
    else if(condition == 2)
    {
      return points[count - 2].courseTo(points[count - 1]);
    }
    else if(condition == 3)
    {
      return points[1].courseTo(points[0]);
    }
    else
    {
      throw new IllegalArgumentException(
        "Illegal HeadingCondition : " + condition);
    }
  }

  /* returns cost between segment indexes
   */
  public final int cost(int start, int end, int zoneWidth, int radius)
  {
    return computeCost(start, end, zoneWidth, radius);
  }

  /* returns Distance holding the length of the RoutePath
   */
  public final Distance getLengthInfo()
  {
    return new Distance(this.computeLength());
  }

  public final int getLength()
  {
    return (this.computeLength());
  }

  /* encodes the length so far and the course of each segment
   * the output vector is cleared first
   */
  public final void encode(IntVector output)
  {
    // Any earlier contents are cleared first; an empty route leaves the output empty.
    output.clear();
    int start = 0;
    int pointCount = count;
    if(pointCount == 0)
      return;

    // One zoom factor, from the first point, scales every segment.
    int zoneWidth = points[0].getZoomFactor();
    int radius = GeoPoint.getEarthRadius();
    
    int lastLongitude = points[0].longitude;
    int lastLatitude = points[0].latitude;
    
    int length = 0;
    int course = 0;
    for(int i = 1; i < pointCount; i++)
    {
      int longitude = points[i].longitude;
      int latitude = points[i].latitude;
      
      // projected difference in longitude
      int dlongitude;
      // Small differences go through FixedMath conversion and multiplication; larger ones are
      // multiplied directly as ints.
      if(Math.abs(longitude - lastLongitude) < 524287)
      {
        dlongitude =
          FixedMath.multiply(FixedMath.toFixed(longitude - lastLongitude),
                             zoneWidth);
      }
      else
      {
        dlongitude = (longitude - lastLongitude) * zoneWidth;
      }
      
      // difference in latitude
      int dlatitude = latitude - lastLatitude;
      
      // course of the segment
      int end = i - 1;
      // start is always 0, so every course uses the first point's zone width.
      course = points[end].computeCourse(points[i], points[start].getZoneWidth());
      
      // The length written is the running total before this segment, so each pair holds the
      // distance to point i-1 and the course from it. Example: segments of 10 and 20 give 0,c1,
      // 10,c2, 30,c2.
      output.add(length);
      output.add(course);
      
      // estimate length as if the route were flat
      long lengthSquared;
      // When the fixed-point square would reach the int maximum, dlongitude is rounded first and
      // squared as a long; otherwise it is squared in fixed point and then rounded.
      if((long)dlongitude * (long)dlongitude >= 2147483647L)
      {
        lengthSquared = (long) dlatitude * (long) dlatitude
          + (long) FixedMath.roundToInt(dlongitude)
           * (long) FixedMath.roundToInt(dlongitude);
      }
      else
      {
        lengthSquared = (long) dlatitude * (long) dlatitude
          + FixedMath.roundToInt(FixedMath.multiply(dlongitude,
                                                        dlongitude));
      }
      // The flat length is scaled by the earth radius and a constant, in long arithmetic to avoid
      // overflow.
      long _decimetres = 17453L * radius * (long) IntSqrt.isqrt(lengthSquared);
      // Rounds to the nearest value at each step: half of 1000000 is added before the first
      // division, and 50000 before dividing by 100000.
      int distance = (int) (((1000000L / 2 + _decimetres) / 1000000L + 50000L) / 100000L);
      length += distance;
      lastLongitude = longitude;
      lastLatitude = latitude;
    }
    // the end point repeats the course of the last segment
    output.add(length);
    output.add(course);
  }

  /* Returns projection of point onto this RoutePath, or null if the
   * projected point is not in bounds.
   */
  public final GeoPoint computeRoute(GeoPoint actualPoint,
                                IntKey indexes,
                                IntValue factor,
                                boolean rubberBand)
  {
    // Fresh scratch objects are made on each call; computeRouteInto lets callers reuse their own.
    GeoPoint routePoint = new GeoPoint();
    IntPoint routeProjection = new IntPoint();
    Polyline projectedPoly = new Polyline();
    GeodesicBoundingBox geoBox = new GeodesicBoundingBox();
    CartesianBoundingBox cartBox = new CartesianBoundingBox();
    PointVisitor gpsToScr = new PointVisitor();
    computeRouteInto(actualPoint, indexes, factor, rubberBand,
                     routePoint, routeProjection, projectedPoly, geoBox, cartBox, gpsToScr);
    return routePoint.isInBounds() ? routePoint : (GeoPoint) null;
  }
  
  public final void computeRouteInto(GeoPoint actualPoint,
                                     IntKey indexes,
                                     IntValue factor,
                                     boolean rubberBand,
                                     GeoPoint routePoint,
                                     IntPoint routeProjection,
                                     Polyline projectedPoly,
                                     GeodesicBoundingBox geoBox,
                                     CartesianBoundingBox cartBox,
                                     PointVisitor gpsToScr)
  {
    // The box covers every route point plus the actual point, and it maps onto a fixed screen box
    // of plus or minus 15000.
    geoBox.setFromPoints(points, count);
    geoBox.expandTo(actualPoint);
    cartBox.setBounds(-15000, -15000, 15000, 15000);
    
    // Expand to reasonable view size
    if(geoBox.getWidth() == 0)
    {
      // A zero-width box, where all longitudes are equal, is widened by 5 on each side so the
      // mapping has a nonzero span; latitude is handled the same way below.
      int longitude = geoBox.min.longitude;
      geoBox.min.longitude = longitude - 5;
      geoBox.max.longitude = longitude + 5;
      geoBox.setCorners(geoBox.min, geoBox.max);
    }
    if(geoBox.getHeight() == 0)
    {
      int latitude = geoBox.min.latitude;
      geoBox.min.latitude = latitude - 5;
      geoBox.max.latitude = latitude + 5;
      geoBox.setCorners(geoBox.min, geoBox.max);
    }
    
    gpsToScr.setup(geoBox, cartBox, 0, false);

    // Every route point is projected into the polyline with the same mapping as the actual point,
    // so they can be compared in screen space.
    transferTo(gpsToScr, projectedPoly);
    
    IntValue scoreValue = new IntValue();
    
    gpsToScr.projectPoint(actualPoint, routeProjection);
    
    // On return, indexes.value holds the start of the matched segment, and scoreValue is used
    // below as the fixed-point fraction along that segment.
    boolean result = projectedPoly.projectPoint(routeProjection,
                                                indexes,
                                                scoreValue,
                                                rubberBand);

    // A failed rubber-band match sets factor to -1 in fixed point and resets routePoint, leaving
    // the projection unused.
    if(rubberBand && !result)
    {
      if(factor != null)
        factor.value = FixedMath.toFixed(-1);
        
      routePoint.reset();
    }
    else
    {
      if(factor != null)
      {
        // This zoom factor comes from the matched segment's start point, not from the first point.
        int zoneWidth = points[indexes.value].getZoomFactor();
        int radius = GeoPoint.getEarthRadius();
        int ratio = 0;
        
        int beforeDistance = computeCost(0, indexes.value, zoneWidth, radius);
        int afterDistance = computeCost(indexes.value, count - 1, zoneWidth, radius);
        int segmentDistance = computeCost(indexes.value, indexes.value + 1, zoneWidth, radius);
        int distance;
        if(Math.abs(segmentDistance) < 524287)
        {
          distance = FixedMath.toFixed(beforeDistance)
            + FixedMath.multiply(FixedMath.toFixed(segmentDistance), scoreValue.value);
        }
        else
        {
          distance = FixedMath.toFixed(beforeDistance)
            + segmentDistance * scoreValue.value;
        }
          
        // before plus after covers the whole route, because after starts at the matched segment's
        // start.
        int totalDistance = beforeDistance + afterDistance;
          
        // Example: before 100, segment 50, fraction 0.5, after 300 gives distance 125 and total
        // 400, so the ratio is 0.3125 in fixed point. Large totals divide the fixed-point distance
        // by a plain int, which gives a fixed-point ratio directly.
        if(distance == 0 || totalDistance == 0)
          ratio = 0;
        else if(Math.abs(totalDistance) < 524287)
          ratio = FixedMath.divide(distance, FixedMath.toFixed(totalDistance));
        else
          ratio = distance / totalDistance;
                       
        factor.value = ratio;
      }
  
      // The snapped screen position is mapped back to geographic coordinates in routePoint.
      gpsToScr.unprojectPoint(routeProjection, routePoint);
    }
  }

  /* reverses the order of points
  */
  public final void reverse()
  {
    // Swaps pairs from both ends; with an odd count the middle point stays in place.
    int halfCount = count / 2;
    int endSegment = count - 1;
    for(int i = 0; i < halfCount; i++)
    {
      GeoPoint p = points[i];
      points[i] = points[endSegment - i];
      points[endSegment - i] = p;
    }
  }

  public final void clear()
  {
    // Keeps the array and its points; only the count is reset.
    count = 0;
  }

  /***********************
   *  PRIVATE INTERFACE  *
   ***********************/

  /* terminates at end point
   * returns distance between the two indexes
   */
  private int costBetween(int start, int end)
  {
    // A start past the end gives 0; the zoom factor is taken from the start point.
    if(start >= count)
      return 0;
    int zoneWidth = points[start].getZoomFactor();
    int radius = GeoPoint.getEarthRadius();
    return computeCost(start, end, zoneWidth, radius);
  }

  /* returns cost between segment indexes
   */
  private int computeCost(int start,
                           int end,
                           int zoneWidth,
                           int radius)
  {
    // An empty or reversed range gives 0. A negative start is clamped to 0 only after this check,
    // and an end past the last point is clamped to count - 1.
    if(start >= count || start >= end)
      return 0;
      
    if(start < 0)
      start = 0;
    if(end >= count)
      end = count - 1;

    int length = 0;
    int endSegment = end;

    int lastLongitude = points[start].longitude;
    int lastLatitude = points[start].latitude;

    for(int i = start + 1; i <= endSegment; i++)
    {
      int longitude = points[i].longitude;
      int latitude = points[i].latitude;

      // projected difference in longitude
      int dlongitude;
      if(Math.abs(longitude - lastLongitude) < 524287)
      {
        dlongitude =
          FixedMath.multiply(FixedMath.toFixed(longitude - lastLongitude),
                             zoneWidth);
      }
      else
      {
        dlongitude = (longitude - lastLongitude) * zoneWidth;
      }

      // difference in latitude
      int dlatitude = latitude - lastLatitude;

      // estimate length as if the route were flat
      long lengthSquared;
      if((long)dlongitude * (long)dlongitude >= 2147483647L)
      {
        lengthSquared = (long)dlatitude * (long)dlatitude
          + (long)FixedMath.roundToInt(dlongitude) * (long)FixedMath.roundToInt(dlongitude);
      }
      else
      {
        lengthSquared = (long)dlatitude * (long)dlatitude
          + FixedMath.roundToInt(FixedMath.multiply(dlongitude,
                                                        dlongitude));
      }
      long _decimetres = 17453L * radius * (long)IntSqrt.isqrt(lengthSquared);
      int distance = (int) (((1000000L / 2 + _decimetres) / 1000000L + 50000L) / 100000L);
      length += distance;

      lastLongitude = longitude;
      lastLatitude = latitude;
    }

    return length;
  }
  
  /* Returns length of this RoutePath.
   */
  private int computeLength()
  {
    // For 0 or 1 points the range is empty, so the length is 0.
    int endIndex = count - 1;
    return costBetween(0, endIndex);
  }
  
  private void growPoints()
  {
    // Doubles the capacity and copies every existing slot.
    GeoPoint[] newPoints = new GeoPoint[points.length * 2];
    for(int i = 0; i < points.length; i++)
      newPoints[i] = points[i];
    points = newPoints;
  }

  public final void setCount(int newCount)
  {
    // A negative count empties the route.
    if(newCount < 0)
    {
      count = 0;
      return;
    }

    if(newCount > count)
    {
      // Grows to exactly newCount, without doubling.
      if(newCount > points.length)
      {
        GeoPoint[] newPoints = new GeoPoint[newCount];
        for(int i = 0; i < points.length; i++)
          newPoints[i] = points[i];
        points = newPoints;
      }

      // Fills empty slots with new GeoPoints, so every point up to the new count is non-null.
      for(int i = 0; i < newCount; i++)
        if(points[i] == null)
          points[i] = new GeoPoint();
    }

    count = newCount;
  }

  public final void transferTo(PointVisitor destination, Polyline polyline)
  {
    // The polyline is sized to count, and each route point is projected into the polyline's own
    // point object at the same index.
    polyline.clear();
    polyline.setSize(count);

    for(int i = 0; i < count; i++)
    {
        destination.projectPoint(points[i], polyline.getPoint(i));
    }
  }
}
