package unnamed;

/**
 * Empty marker type used to pick a Recalculation constructor.
 */
public final class RecalculationMarker {}
