/*
 * Three fixed instances, compared by identity, as MapMatcher does when it picks getWeight or
 * getCost; toString returns the name given at construction.
 */
package unnamed;

public final class EndpointMode {
    public static final EndpointMode UNDEFINED = new EndpointMode("UNDEFINED");
    public static final EndpointMode START_END = new EndpointMode("START_END");
    public static final EndpointMode END_START = new EndpointMode("END_START");

    public String value;

    private EndpointMode(String value) {
        this.value = value;
    }

    public final String toString() {
        return value;
    }
}
