/*
 * Keeps an axis-aligned rectangle of integer longitude/latitude values as a minimum GeoPoint, a
 * maximum GeoPoint and a valid flag, and offers ways to build, reshape, split, combine and query
 * it. Most builders sort the corners so min holds the smaller value on each axis. setBounds and
 * the four-int constructor trust the caller for that order, and the queries assume it. Many
 * setters write into the existing min and max objects instead of replacing them, so anyone holding
 * those references sees the change. fillQuarter passes some corners in either order and lets the
 * private normalizing setter sort them.
 */
package unnamed;

public class GeodesicBoundingBox {
	public GeoPoint min = new GeoPoint();
	public GeoPoint max = new GeoPoint();
	/**
	 * intersect, union and distanceTo check this flag; contains, overlaps and the other queries
	 * read the corners without looking at it.
	 */
	public boolean valid = false;
	
	public GeodesicBoundingBox(){}
	
	/**
	 * Builds new GeoPoint objects from the other box's corners, so this box does not share corner
	 * references with it.
	 */
	public GeodesicBoundingBox(final GeodesicBoundingBox other){
		this.min = new GeoPoint(other.min);
		this.max = new GeoPoint(other.max);
		valid = other.valid;
	}
	
	/**
	 * Sorts each axis separately, so p1 (10, -5) and p2 (2, 7) give min (2, -5) and max (10, 7);
	 * equal values take the else branch with the same outcome.
	 */
	public GeodesicBoundingBox(final GeoPoint p1, final GeoPoint p2){
		int minLong, minLat, maxLong, maxLat;
		
		int p1Long = p1.longitude;
		int p1Lat = p1.latitude;
		int p2Long = p2.longitude;
		int p2Lat = p2.latitude;
		
		// longitudes
		if(p1Long < p2Long){
			minLong = p1Long; maxLong = p2Long;
		}else{
			minLong = p2Long; maxLong = p1Long;
		}
		
		// latitudes
		if(p1Lat < p2Lat){
			minLat = p1Lat; maxLat = p2Lat;
		}else{
			minLat = p2Lat; maxLat = p1Lat;
		}
		
		min = new GeoPoint(minLong, minLat);
		max = new GeoPoint(maxLong, maxLat);
		valid = true;
	}
	
	/**
	 * Stores the values unsorted, so callers must pass min no greater than max on each axis.
	 */
	public GeodesicBoundingBox(final int minLong, final int minLat, final int maxLong, final int maxLat){
		min = new GeoPoint(minLong, minLat);
		max = new GeoPoint(maxLong, maxLat);
		valid = true;
	}
	
	/**
	 * Negative sizes are made positive first. Halving uses integer division, so an odd width of 5
	 * around longitude 100 gives 98..102, a span of 4.
	 */
	public GeodesicBoundingBox(GeoPoint centerPoint, int width, int height){
		if(width < 0) width = -width;
		if(height < 0) height = -height;
		min = new GeoPoint(
				centerPoint.longitude - width/2, centerPoint.latitude - height/2
		);
		max = new GeoPoint(
				centerPoint.longitude + width/2, centerPoint.latitude + height/2
		);
		valid = true;
	}
	
	/**
	 * Same arithmetic as the centered constructor, but it reuses the existing corner objects when
	 * they are present and creates them only when null.
	 */
	public final void setAround(GeoPoint centerPoint, int width, int height){
		if(width < 0) width = -width;
		if(height < 0) height = -height;
		if(null == min){
			min = new GeoPoint(
					centerPoint.longitude - width/2, centerPoint.latitude - height/2
			);
		}else{
			min.longitude = centerPoint.longitude - width/2;
			min.latitude = centerPoint.latitude - height/2;
		}
		if(null == max){
			max = new GeoPoint(
					centerPoint.longitude + width/2, centerPoint.latitude + height/2
			);
		}else{
			max.longitude = centerPoint.longitude + width/2;
			max.latitude = centerPoint.latitude + height/2;
		}
		valid = true;
	}
	
	/**
	 * Offsets the center by the same value on latitude and then on longitude, once toward the min
	 * corner (false) and once toward the max corner (true).
	 */
	public GeodesicBoundingBox(final GeoPoint center, final Distance knownDistance){
		min = center.withLatitudeOffset(knownDistance.value, false).offsetLongitude(knownDistance.value, false);
		max = center.withLatitudeOffset(knownDistance.value, true).offsetLongitude(knownDistance.value, true);
		valid = true;
	}
	
	public GeodesicBoundingBox(final GeoPoint center, final int scale){
		min = center.withLatitudeOffset(scale, false).offsetLongitude(scale, false);
		max = center.withLatitudeOffset(scale, true).offsetLongitude(scale, true);
		valid = true;
	}
	
	/**
	 * Integer division truncates toward zero: min -3 and max 0 give a center of -1.
	 */
	public final GeoPoint getCenter(){
		return new GeoPoint((min.longitude + max.longitude)/2, (min.latitude + max.latitude)/2);
	}
	/**
	 * Writes the center into the caller's point instead of allocating one.
	 */
	public final void copyCenterTo(final GeoPoint gp){
		gp.longitude = (min.longitude + max.longitude)/2;
		gp.latitude = (min.latitude + max.latitude)/2;
	}
	
	
	/**
	 * These side codes (4..7) differ from the quarter codes (0..3), so passing a quarter code here
	 * throws.
	 */
	public static final int TOP_SIDE = 5;
	public static final int BOTTOM_SIDE = 7;
	public static final int LEFT_SIDE = 4;
	public static final int RIGHT_SIDE = 6;
	// return true if the supplied bounding box 'bb' is on the other side of the side I mention than me
	// example: bb_bottom.isPastSide(bb_top, TOP_SIDE) == true
	public final boolean isPastSide(final GeodesicBoundingBox bb, final int side)
			throws IllegalArgumentException
	{
		// Only the one edge named by side is compared. For LEFT_SIDE, if my min longitude is 10
		// and bb's is 5, the result is true.
		if(	side != LEFT_SIDE && side != RIGHT_SIDE &&
			side != TOP_SIDE && side != BOTTOM_SIDE)
		{
			throw new IllegalArgumentException("Side should be one of GeodesicBoundingBox static members LEFT_SIDE, TOP_SIDE, RIGHT_SIDE, BOTTOM_SIDE");
		}
		if(side == LEFT_SIDE){
			// bb should be at the left of me
			if(bb.min.longitude < min.longitude) return true;
			return false;
		}else if(side == TOP_SIDE){
			// bb should be on top
			if(bb.max.latitude > max.latitude) return true;
			return false;
		}else if(side == RIGHT_SIDE){
			// bb should be right of me
			if(bb.max.longitude > max.longitude) return true;
			return false;
		}else{
			// bb should be bottom
			if(bb.min.latitude < min.latitude) return true;
			return false;
		}
	}
	
	/**
	 * Sorts like the two-point constructor but mutates the current min and max, which must not be
	 * null.
	 */
	public final void setCorners(final GeoPoint p1, final GeoPoint p2){
		int minLong, minLat, maxLong, maxLat;
		
		int p1Long = p1.longitude;
		int p1Lat = p1.latitude;
		int p2Long = p2.longitude;
		int p2Lat = p2.latitude;
		
		// longitudes
		if(p1Long < p2Long){
			minLong = p1Long; maxLong = p2Long;
		}else{
			minLong = p2Long; maxLong = p1Long;
		}
		
		// latitudes
		if(p1Lat < p2Lat){
			minLat = p1Lat; maxLat = p2Lat;
		}else{
			minLat = p2Lat; maxLat = p1Lat;
		}
			
		min.longitude = minLong;
		min.latitude = minLat;
		max.longitude = maxLong;
		max.latitude = maxLat;
		valid = true;
	}
	
	
	/** hard sets my bounds, does NOT normalize them (they MUST respect min < max for lon and lat !!) **/
	public final void setBounds(final int minLong, final int minLat, final int maxLong, final int maxLat){
		min.longitude = minLong;
		min.latitude = minLat;
		max.longitude = maxLong;
		max.latitude = maxLat;
		valid = true;
	}
	
	
	// only expands the bounding box if needed
	public final void expandTo(final GeoPoint gp){
		if(gp.longitude < min.longitude) min.longitude = gp.longitude;
		if(gp.latitude < min.latitude) min.latitude = gp.latitude;
		if(gp.longitude > max.longitude) max.longitude = gp.longitude;
		if(gp.latitude > max.latitude) max.latitude = gp.latitude;
	}
	
	/**
	 * Returns a new invalid box when either input is invalid. Otherwise resultMin comes from
	 * GeoPoint.max of the two min corners and resultMax from GeoPoint.min of the two max corners.
	 */
	public final GeodesicBoundingBox intersect(final GeodesicBoundingBox bb){
		if(!valid || !bb.valid) return new GeodesicBoundingBox();
		final GeoPoint resultMin = new GeoPoint();
		GeoPoint.max(min, bb.min, resultMin);
		final GeoPoint resultMax = new GeoPoint();
		GeoPoint.min(max, bb.max, resultMax);
		// check coherence
		final GeoPoint test = new GeoPoint();
		GeoPoint.min(resultMin, resultMax, test);
		// If GeoPoint.min of the candidate corners is not near resultMin, the candidate min lies
		// past the max on some axis, and an invalid box is returned for the empty overlap.
		if(!test.isNear(resultMin)) return new GeodesicBoundingBox();
		return new GeodesicBoundingBox(resultMin, resultMax);
	}
	/** sorts the coordinates so that min <= max, then sets the bounds **/
	private void setNormalizedBounds(int minLong, int minLat, int maxLong, int maxLat){
		int tmp;
		// longitudes
		if(minLong > maxLong){
			tmp = minLong; minLong = maxLong; maxLong = tmp;
		}
		// latitudes
		if(minLat > maxLat){
			tmp = minLat; minLat = maxLat; maxLat = tmp;
		}
		min.longitude = minLong;
		min.latitude = minLat;
		max.longitude = maxLong;
		max.latitude = maxLat;
		valid = true;
	}
	
	
	public final int getHeight(){
		return max.latitude - min.latitude;
	}
	
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;
	/**This method reconstruct the subQuarter on the supplied 'in' **/
	public final GeodesicBoundingBox fillQuarter(final int subQuarter, final GeodesicBoundingBox in){
		if(	subQuarter != TOP_LEFT && subQuarter != TOP_RIGHT &&
			subQuarter != BOTTOM_LEFT && subQuarter != BOTTOM_RIGHT)
		{
			throw new IllegalArgumentException("Quarter should be one of GeodesicBoundingBox static members TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT");
		}
		
		if(subQuarter == BOTTOM_LEFT){
			// With this box at lon 0..10 and lat 0..20, the midpoint 5 arrives as minLong and 0 as
			// maxLong. The setter swaps them, giving lon 0..5 and lat 0..10.
			in.setNormalizedBounds(
					// minLong
					(min.longitude+ max.longitude)/2,
					// minLat
					min.latitude,
					// maxLong
					min.longitude,
					// maxLat
					(min.latitude + max.latitude)/2
			);
		}else if(subQuarter == BOTTOM_RIGHT){
			in.setNormalizedBounds(
					// minLong
					(min.longitude + max.longitude)/2,
					// minLat
					min.latitude,
					// maxLong
					max.longitude,
					// maxLat
					(min.latitude + max.latitude)/2
			);
		}else if(subQuarter == TOP_LEFT){
			in.setNormalizedBounds(
					// minLong
					(min.longitude + max.longitude)/2,
					// minLat
					(min.latitude + max.latitude)/2,
					// maxLong
					min.longitude,
					// maxLat
					max.latitude
			);
		}else{
			// TOP_RIGHT
			in.setNormalizedBounds(
					// minLong
					(min.longitude + max.longitude)/2,
					// minLat
					(min.latitude + max.latitude)/2,
					// maxLong
					max.longitude,
					// maxLat
					max.latitude
			);
		}
		// Returning 'in' lets a caller reuse one scratch box and chain the call.
		return in;
	}
	
	
	
	public final int getWidth(){
		return max.longitude - min.longitude;
	}
	
	
	/** Queries **/
	
	
	// check point inclusion
	public final boolean contains(final GeoPoint gp){
		// Edges are inclusive, so a point on the border counts as inside.
		if(gp.longitude < min.longitude || gp.longitude > max.longitude) return false;
		if(gp.latitude < min.latitude || gp.latitude > max.latitude) return false;
		return true;
	}
	
	// check bounds inclusion
	public final boolean containsBox(final GeodesicBoundingBox bb){
	    // Edges are inclusive, so a box contains an identical box.
	    if(max.latitude < bb.max.latitude) return false;
	    if(min.latitude > bb.min.latitude) return false;
	    if(max.longitude < bb.max.longitude) return false;
	    if(min.longitude > bb.min.longitude) return false;
	    return true;
	}
	
	// check bounds overlap
	public final boolean overlaps(final GeodesicBoundingBox bb){
		// Boxes that only share an edge still count as overlapping.
		if(max.latitude < bb.min.latitude || min.latitude > bb.max.latitude) return false;
		if(max.longitude < bb.min.longitude || min.longitude > bb.max.longitude) return false;
		return true;
	}
	
	/**
	 * Grows b1 in place to cover b2. If either box is invalid, b1 is left unchanged, even when
	 * only b1 is invalid.
	 */
	public static void union(final GeodesicBoundingBox b1, final GeodesicBoundingBox b2){
		if(!b1.valid || !b2.valid) return;
		b1.setBounds(
				Math.min(b1.min.longitude, b2.min.longitude),
				Math.min(b1.min.latitude, b2.min.latitude),
				Math.max(b1.max.longitude, b2.max.longitude),
				Math.max(b1.max.latitude, b2.max.latitude)
		);
	}
	
	
	/**
	 * Null entries are skipped. A null array, or one that holds only nulls, gives an invalid box
	 * with fresh corners; otherwise the first non-null point seeds both corners.
	 */
	public GeodesicBoundingBox(final GeoPoint[] geoPoints){
		if(geoPoints == null){
			valid = false;
			min = new GeoPoint();
			max = new GeoPoint();
			return ;
		}
		GeoPoint gp;
		// look for first non null GeoPoint init
		int id = 0;
		while(id < geoPoints.length && geoPoints[id] == null) id++;
		if(id == geoPoints.length){
			valid = false;
			min = new GeoPoint();
			max = new GeoPoint();
			return ;
		}
		valid = true;
		
		min = new GeoPoint(geoPoints[id]);
		max = new GeoPoint(geoPoints[id]);
		id++;
		while(id < geoPoints.length){
			gp = geoPoints[id];
			if(gp != null){
				GeoPoint.min(min, gp, min);
				GeoPoint.max(max, gp, max);
			}
			id++;
		}
	}
	
	/**
	 * Reads only the first nPoints entries and skips points whose isInBounds is false. If none
	 * pass, the box becomes invalid and its corners are reset.
	 */
	public final void setFromPoints(final GeoPoint[] geoPoints, final int nPoints){
		if(min == null) min = new GeoPoint();
		if(max == null) max = new GeoPoint();
		if(geoPoints == null){
			valid = false;
			min.reset();
			max.reset();
			return ;
		}
		int minLong, minLat, maxLong, maxLat;
		GeoPoint gp;
		// look for first GeoPoint in bounds
		int id = 0;
		while(id < nPoints && !geoPoints[id].isInBounds()) id++;
		if(id == nPoints){
			valid = false;
			min.reset();
			max.reset();
			return ;
		}
		valid = true;
		
		minLong = maxLong = geoPoints[id].longitude;
		minLat = maxLat = geoPoints[id].latitude;
		id++;
		while(id < nPoints){
			gp = geoPoints[id];
			if(gp.isInBounds()){
				int lat = gp.latitude;
				// The else is enough here: both bounds start at the first point, so a value above
				// the max cannot also be below the min.
				if(lat > maxLat) maxLat = lat;
				else if(lat < minLat) minLat = lat;
				int lon = gp.longitude;
				if(lon > maxLong) maxLong = lon;
				else if(lon < minLong) minLong = lon;
			}
			id++;
		}
		min.longitude = minLong;
		min.latitude = minLat;
		max.longitude = maxLong;
		max.latitude = maxLat;
	}
	
	/**
	 * Unlike setFromPoints, this resets corners through setToDefault and needs min and max to be
	 * non-null.
	 */
	public final void reset(){
		min.setToDefault();
		max.setToDefault();
		valid = false;
	}
	
	/**
	 * Same per-axis sorting as setCorners, but the coordinates are written through setCoordinates
	 * on the existing corners.
	 */
	public final void setSortedBounds(final int gl1, final int gla1, final int gl2, final int gla2){
		int minLong, maxLong, minLat, maxLat;
		// longitudes
		if(gl1 < gl2) { minLong = gl1; maxLong = gl2; }
		else { minLong = gl2; maxLong = gl1; }
		// latitudes
		if(gla1 < gla2) { minLat = gla1; maxLat = gla2; }
		else { minLat = gla2; maxLat = gla1; }
		// update
		min.setCoordinates(minLong, minLat);
		max.setCoordinates(maxLong, maxLat);
		valid = true;
	}
	
	/**
	 * Returns 0 for an invalid box, for a point with isInBounds false, or for a point inside the
	 * box. Otherwise it measures the scaled distance from gp to the nearest point on the box,
	 * which is gp clamped into the box on each axis.
	 */
	public final int distanceTo(final GeoPoint gp, final int scale){
		if(!valid || !gp.isInBounds()) return 0;
		// enumerate all possibilities
		if(contains(gp)) return 0;
		// For a box at lon 0..10 and lat 0..10, gp (-3, 5) falls in the middle-left case and is
		// measured to (0, 5). gp (-3, -4) falls in the bottom-left case and is measured to the
		// corner (0, 0).
		if(gp.longitude <= min.longitude){
			if(gp.latitude <= min.latitude){
				// bottom - left ---> compute with (min.longtiude, min.latitude)
				return gp.distanceToScaled(min.longitude, min.latitude, scale);
			}
			if(gp.latitude <= max.latitude){
				// middle - left --> compute with (min.longitude, gp.latitude)
				return gp.distanceToScaled(min.longitude, gp.latitude, scale);
			}else{
				// top - left ---> compute with (min.longitude, max.latitude)
				return gp.distanceToScaled(min.longitude, max.latitude, scale);
			}
		}
		// Past the right edge the cases mirror the left side. Below that, gp's longitude lies
		// strictly between the edges, so only the top or bottom edge is left, with gp's own
		// longitude kept.
		if(gp.longitude >= max.longitude){
			if(gp.latitude <= min.latitude){
				// bottom - right ---> compute with (maxLong, minLat)
				return gp.distanceToScaled(max.longitude, min.latitude, scale);
			}
			if(gp.latitude <= max.latitude){
				// middle - right --> compute with (max.longitude, gp.latitude)
				return gp.distanceToScaled(max.longitude, gp.latitude, scale);
			}else{
				// top - right ---> compute with (max.longitude, max.latitude)
				return gp.distanceToScaled(max.longitude, max.latitude, scale);
			}
		}
		// we know that gp.longitude is inBetween box min.longitude < gp.longitude < max.longitude
		if(gp.latitude <= min.latitude){
			// middle - bottom --> compute with (gp.longitude, minLat)
			return gp.distanceToScaled(gp.longitude, min.latitude, scale);
		}
		// top-middle --> compute with (gp.longitude, maxLat)
		return gp.distanceToScaled(gp.longitude, max.latitude, scale);
	}
	
	/**
	 * Concatenates the two corners' string forms with no separator between them.
	 */
	public String toString(){
		String str = ""+min;
		str += max;
		return str;
	}
	
	
}
