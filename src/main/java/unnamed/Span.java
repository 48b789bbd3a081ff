package unnamed;

/** A span between a start and an end place. */
public final class Span
extends GeoPoint
{
	public Place		end;

	public Place		start;

	/** Constructs the span from the given start and end place. */
	public Span(final Place start, final Place end)
	{
		super();
		this.start = start;
		this.end = end;
		// The start coordinate is stored as longitude and the end coordinate as latitude; start
		// and end must not be null.
		this.longitude = start.value;
		this.latitude = end.value;
	}

	public final String formatLongitude()
	{
		return start.format();
	}

	public final String formatLatitude()
	{
		return end.format();
	}
}
