/*
 * Holds one stop's title, label, location, code and flag; a non-null title is stored with leading
 * and trailing whitespace trimmed, and null stays null.
 */
package unnamed;

public final class RouteStop {
    public String label;
    public GeoPoint region;
    public String code;
    public String title;
    public boolean flagged = false;

    public RouteStop(String title, String label, GeoPoint region, String code, boolean flagged) {
        if (title != null) {
            title = title.trim();
        }
        this.title = title;
        this.label = label;
        this.region = region;
        this.code = code;
        this.flagged = flagged;
    }
}
