package unnamed;

/**
 * Plain data holder for one route entry; every field has a default.
 */
public final class RouteInfo {

    public String name =
            null;

    public int[] points =
            null;

    public int[] values =
            null;

    public byte kind;

    public int count =
            0;

    public int position =
            0;

    public long timestamp =
            0;

}
