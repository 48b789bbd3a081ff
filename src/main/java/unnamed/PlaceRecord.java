/*
 * Groups a place's name, path, caption and GeoPoint into one plain record with public fields.
 */
package unnamed;

public final class PlaceRecord {

	public String name;
	public String path;
	public GeoPoint frame;
	public String caption;

	public PlaceRecord(String name, String path, GeoPoint frame, String caption) {
		this.name = name;
		this.path = path;
		this.frame = frame;
		this.caption = caption;
	}
}
