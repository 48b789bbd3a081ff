package unnamed;

/**
 * Empty marker type used to pick a RouteCalculator$1 constructor.
 */
public final class RouteCalculator$2 {}
