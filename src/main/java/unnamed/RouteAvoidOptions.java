/*
 * Six independent avoidance flags, false by default; hasAnyAvoidance is true when at least one of
 * them is set.
 */
package unnamed;

public final class RouteAvoidOptions {
    public boolean avoidTolls;
    public boolean avoidHighways;
    public boolean avoidFerries;
    public boolean avoidTunnels;
    public boolean avoidUnpaved;
    public boolean avoidSeasonal;

    public final boolean hasAnyAvoidance() {
        return this.avoidHighways || this.avoidUnpaved || this.avoidFerries || this.avoidTunnels || this.avoidTolls || this.avoidSeasonal;
    }
}
