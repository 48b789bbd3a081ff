/*
 * Decodes a count-prefixed list of delta-encoded coordinate pairs into GeoPoints appended to the
 * given vector.
 */
package unnamed;

public final class TrackPointParser extends QueryRecord
{

	private PVector points;

	public TrackPointParser(PVector points)
	{
		this.points = points;
	}

	public final int readBody(CompressedDataInput input, String status)
	{
		int result = 0;
		try
		{
			int count = input.readCompressedUnsignedInt();

			int lon = 0;
			int lat = 0;
			for (int i = 0; i < count; i++)
			{
				int dlon = input.readCompressedInt();
				int dlat = input.readCompressedInt();
				// Keeps running sums: deltas (10,20) then (3,-5) yield points (10,20) and (13,15).
				lon += dlon;
				lat += dlat;
				points.add(new GeoPoint(lon, lat));
			}
			return count;
		}
		catch (Exception e)
		{
			// Returns -1 on any failure; points added before the failure stay in the vector.
			return -1;
		}
	}
}
