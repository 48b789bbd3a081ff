/*
 * Holds one track point: location, position, heading, a reversed flag, an index and a flag. load
 * fills it from a GpsFix. copyFrom takes over another point's location and heading references, or
 * marks the point empty when it gets null.
 */
package unnamed;

public final class TrackPoint {

    public int position;
    public Angle heading = new Angle();
    public GeoPoint location = new GeoPoint();
    public boolean reversed = false;
    public int index = 0;
	public boolean flag = false;

    public final void load(GpsFix fix) {
        location.setFrom(fix);
        position = fix.getDistance();
        // setDegrees receives the heading negated, e.g. a reported heading of 90 is passed as -90.
        heading.setDegrees(-fix.getHeading());
        index = fix.hdop;
        reversed = false;
		flag = fix.hasHeading;
    }
    public final void copyFrom(TrackPoint point) {
	if (point != null) {
	    // Location and heading become shared references, so changing one point's objects in place
	    // also shows in the other.
	    location = point.location;
	    position = point.position;
	    heading = point.heading;
	    index = point.index;
	    reversed = point.reversed;
	    flag = point.flag;
	} else {
	    // Null input leaves location and heading null and leaves reversed unchanged, and toString
	    // prints "-null-" for both.
	    location = null;
	    position = -1;
	    heading  = null;
	    index = Integer.MIN_VALUE;
	    flag = false;
	}
    }
	
	public final String toString() {
		String s = "" + FixedMath.roundToInt(position) + ",";
		s += (heading == null ? "-null-" : heading.toString()) + ",";
		s += (location == null ? "-null-" : location.toString());
		return s;
    }
        
}
