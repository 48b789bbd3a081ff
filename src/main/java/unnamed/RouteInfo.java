/*
 * A plain holder for one route entry: a name, coordinate and value arrays, a kind, two counters
 * and a timestamp.
 */
package unnamed;

public final class RouteInfo {

    public String name =
            null;

    public int[] coords =
            null;

    public int[] values =
            null;

    public byte kind;

    public int count =
            0;

    public int index =
            0;

    public long timestamp =
            0;

}
