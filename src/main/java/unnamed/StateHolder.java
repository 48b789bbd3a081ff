/*
 * Holds one public GeodesicBoundingBox, created along with the holder.
 */
package unnamed;

public final class StateHolder
{

	public GeodesicBoundingBox state;

	public StateHolder()
	{
		state = new GeodesicBoundingBox();
	}

}
