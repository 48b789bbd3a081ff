/*
 * A thread that replaces the route calculation. run copies index, summary, midlet, path list,
 * count and a start position from the static RouteCalculator.owner, then calls clearState, sets
 * loading, drops three static caches and runs MainMidlet cleanup before building a new
 * RouteCalculator from the copies. Construction already sets RouteCalculator.owner, so the most
 * recently constructed thread decides which owner run reads.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

public final class Recalculation extends Thread {
    private boolean reload;
    private boolean cached;

    private Recalculation(boolean cached, boolean reload, RouteCalculator owner) {
        this.cached = cached;
        this.reload = reload;
        RouteCalculator.owner = owner;
    }

    public final void run() {
        RouteCalculator.owner.loading = false;
        GpsFix newStart = RouteCalculator.owner.provider.getPosition();
        RouteCalculator.owner.flag = false;
        int idx = RouteCalculator.owner.index;
        // With reload the start is read again from the provider and also stored as owner's
        // currentFix.
        if (this.reload) {
            newStart = (GpsFix) (RouteCalculator.owner.currentFix = RouteCalculator.owner.provider.getPosition());
        }
        RouteSummary routeSummary = RouteCalculator.owner.summary;
        MainMidlet mainMidlet = RouteCalculator.getMidlet(RouteCalculator.owner);
        Vector pathList = RouteCalculator.owner.pathList;
        int i = RouteCalculator.owner.count;
        RouteCalculator.clearState(RouteCalculator.owner);
        RouteCalculator.owner.setLoading(true);
        RouteCalculator.cache1 = null;
        RouteCalculator.cache2 = null;
        RouteCalculator.cache3 = null;
        MainMidlet.instance.cleanup();
        new RouteCalculator(routeSummary, false, mainMidlet, false, idx, false, newStart, false, pathList, this.cached, i, this.reload, null);
    }

    public Recalculation(boolean cached, boolean reload, RouteCalculator owner, RecalculationMarker marker) {
        this(cached, reload, owner);
    }
}
