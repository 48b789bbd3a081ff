/*
 * Parses a counted list of route summary records from little-endian compressed input. In list mode
 * the listener vector is cleared and each record is appended. In single mode only the first record
 * is copied field by field into the given RouteSummary, and the rest are left unread. readBody
 * returns 0 on success and -1 on any exception, keeping whatever was added so far.
 */
package unnamed;

public final class RecordLoader extends QueryRecord {
    private PVector routeListener;
    private RouteSummary segment;

    public RecordLoader(PVector routeListener) {
        this.routeListener = routeListener;
        this.segment = null;
    }

    public RecordLoader(RouteSummary segment) {
        this.routeListener = null;
        this.segment = segment;
    }

    public final int readBody(CompressedDataInput cdi, String parent) {
        try {
            if (routeListener != null)
                routeListener.clear();
            // The count is a short, so zero or a negative count reads nothing and returns 0 after
            // the clear.
            for (short cnt = cdi.readShortLE(); cnt > 0; cnt--) {
                RouteSummary segment = new RouteSummary();
                // Each record is a toll byte, a transport-mode short, six ints and an
                // equivalence-class byte, 28 bytes in all.
                byte b = cdi.readByte();
                short transportMode = cdi.readShortLE();
                int totalDistance = cdi.readIntLE();
                int totalTimeTraffic = cdi.readIntLE();
                int totalTimeNoTraffic = cdi.readIntLE();
                int partialDistance = cdi.readIntLE();
                // The partial times come no-traffic first, the reverse of the order used for the
                // totals.
                int partialTimeNoTraffic = cdi.readIntLE();
                int partialTimeTraffic = cdi.readIntLE();
                byte equivalenceClass = cdi.readByte();

                segment.transportMode = transportMode;
                segment.toll = b != 0;
                segment.totalDistance = totalDistance;
                // The read values are multiplied by 1000 as ints, so any value over 2147483 wraps
                // before it reaches Duration.
                segment.totalTimeTraffic = new Duration(totalTimeTraffic * 1000);
                segment.totalTimeNoTraffic = new Duration(totalTimeNoTraffic * 1000);
                segment.partialDistance = partialDistance;
                segment.partialTimeNoTraffic = new Duration(partialTimeNoTraffic * 1000);
                segment.partialTimeTraffic = new Duration(partialTimeTraffic * 1000);
                segment.equivalenceClass = equivalenceClass;

                if (routeListener != null) {
                    routeListener.add(segment);
                    continue;
                }
                if (this.segment == null)
                    continue;
                this.segment.transportMode = segment.transportMode;
                this.segment.toll = segment.toll;
                this.segment.totalDistance = segment.totalDistance;
                this.segment.totalTimeTraffic = segment.totalTimeTraffic;
                this.segment.totalTimeNoTraffic = segment.totalTimeNoTraffic;
                this.segment.partialDistance = segment.partialDistance;
                this.segment.partialTimeNoTraffic = segment.partialTimeNoTraffic;
                this.segment.partialTimeTraffic = segment.partialTimeTraffic;
                this.segment.equivalenceClass = segment.equivalenceClass;
                break;
            }
            return 0;
        } catch (Exception e) {
        }
        return -1;
    }
}
