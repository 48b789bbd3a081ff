package unnamed;

/**
 * The route being chosen through the menus: where it goes, where it starts (null: at the GPS
 * position) and how the choice goes on (navigation).
 */
public final class RouteState {
    public GeoPoint destination;
    public GeoPoint departure;
    /**
     * Built around this state, so its destination is always this state's.
     */
    public final RoutePlan navigation = new RoutePlan(this);
}
