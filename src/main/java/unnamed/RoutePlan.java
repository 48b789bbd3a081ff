package unnamed;

/**
 * How a destination picked in a list is used. Mode 0: "Go to" routes to it at once; mode 1: the
 * route settings are being filled in, so the pick only becomes their destination.
 */
public final class RoutePlan {
    public int mode;
    /**
     * The owning state; getDestination reads its destination at call time, not at construction.
     */
    private final RouteState state;

    RoutePlan(RouteState state) {
        this.state = state;
    }

    public final GeoPoint getDestination() {
        return this.state.destination;
    }
}
