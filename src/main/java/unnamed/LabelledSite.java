/*
 * A GeoPoint subtype that subclasses give a title and subtitle.
 */
package unnamed;

public abstract class LabelledSite extends GeoPoint {
    public abstract String getTitle();

    public abstract String getSubtitle();
}
