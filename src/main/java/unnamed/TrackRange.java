/*
 * Extends a route position with a second position and an index, so one object holds both ends of a
 * range; the copy and set methods fill the inherited fields and the inner track together.
 */
package unnamed;

public final class TrackRange extends RoutePosition
{
	public int index;

	public RoutePosition track;

	public TrackRange()
	{
		track = new RoutePosition();
		index = 0;
	}

	public final void copyFrom(final TrackRange other)
	{
		super.copyFrom(other);

		// A null source resets the index to 0 and passes null to the inner copy as well.
		if (other == null)
		{
			index = 0;
			track.copyFrom((RoutePosition)null);
		}
		else
		{
			index = other.index;
			track.copyFrom(other.track);
		}
	}

	public final void setAll(final EdgeStore edges, final int edgeIndex,
			final int offsetSeconds, final EndpointMode kind, final int index,
			final RoutePosition track)
	{
		super.store = edges;
		super.edgeIndex = edgeIndex;
		super.offset = FixedMath.toFixed(offsetSeconds);
		super.mode = kind;
		this.track.copyFrom(track);
		this.index = index;
	}

	public final void setRange(final RoutePosition nodeState1, final RoutePosition nodeState2,
			final int index)
	{
		super.copyFrom(nodeState1);
		track.copyFrom(nodeState2);
		this.index = index;
	}
}
