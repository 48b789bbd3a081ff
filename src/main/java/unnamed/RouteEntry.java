/*
 * A NamedPair that also carries a ValueType, UNKNOWN from the no-argument constructor, and a
 * second name.
 */
package unnamed;

public final class RouteEntry extends NamedPair
{
    public ValueType type;
    public String name2;

    public RouteEntry()
    {
        type = ValueType.UNKNOWN;
    }

    public RouteEntry(String first, String second, ValueType type, String name2)
    {
        super(first, second);
        this.name2 = name2;
        this.type = type;
    }
}
