/*
 * Builds one ProgressSnapshot for the stretch of a route from intersection pos to the next
 * intersection where guidance is needed, as chosen by findSegmentEnd. That intersection supplies
 * the turn, base distances, times, entry and exit points and angles; the intersections before it
 * add their distances and times, and the paged route and its EdgeStore supply start point, road
 * names and the type of the edge before the turn. Static start point, lookup buffer and angle
 * objects are shared by every call and overwritten each time, and the caller receives the next
 * search position through cursor.
 */
package unnamed;

public final class SegmentBuilder {
    private static GeoPoint segmentStartPoint = new GeoPoint();
    private static RoutePath pointLookupBuffer = new RoutePath();
    private static Angle entryAngle;
    private static Angle exitAngle;

    /**
     * pos is the first intersection of the segment; cursor.value is set to the location index
     * where the next search should start, or -1 when nothing follows.
     */
    public static ProgressSnapshot buildSegment(PagedSequence pagedRoute, PVector intersections, int pos, int distanceToNextOneFixed, int routeOptions, IntKey cursor) {
        ProgressSnapshot result;
        final EdgeStore store = pagedRoute.source;

        int j;
        int[] distances = new int[]  { 0, 0, 0 };
        final GeoPoint exitPointOfSegment = new GeoPoint();
        final GeoPoint entryPointOfSegment = new GeoPoint();
        RouteChain routePathsOfSegment = new RouteChain();
        int segmentStartTime;
        int segmentEndTime;
        String edgeField = "";
        String edgeType = "";

        // The segment ends at the first intersection from pos that needs guidance, or at the last
        // intersection.
        final int segmentEndPosition = findSegmentEnd(intersections, pos, routeOptions);
        final Intersection segmentEndIntersection = (Intersection) intersections.get(segmentEndPosition);
        if (segmentEndPosition > 0) {
            intersections.get(segmentEndPosition - 1);
        }
        // A special-type end marks arrival, which uses instruction type 2 and reads the exit point
        // from the end of the route.
        final boolean destinationReached = segmentEndIntersection.isSpecialType();
        segmentStartTime = segmentEndIntersection.getTravelTime(false);
        segmentEndTime = segmentEndIntersection.getTravelTime(true);

        TimedNmeaLine edge;
        String[] edgeAttributes;

        final TurnInstruction turnInstructionOfSegment;
        if (destinationReached) {
            turnInstructionOfSegment = new TurnInstruction(2);
            distances[0] = segmentEndIntersection.getDistance(0);
            distances[1] = segmentEndIntersection.getDistance(1);
            distances[2] = distances[0];

            pagedRoute.readEnd(exitPointOfSegment);
            entryPointOfSegment.setFrom(exitPointOfSegment);

            // At arrival the cursor is -1 unless the end intersection's entry point lies within
            // isInBounds limits.
            cursor.value = segmentEndIntersection.copyEntryPoint().isInBounds() ? segmentEndIntersection.entryLocationIndex : -1;
        } else {
            segmentEndIntersection.copyEntryPointTo(entryPointOfSegment);

            turnInstructionOfSegment = new TurnInstruction(segmentEndIntersection.getGuidance(distanceToNextOneFixed));

            // Skip the following intersections at the same location as the segment end
            for (j = segmentEndPosition + 1; j < intersections.size && ((Intersection) intersections.get(j))
                    .getLocationIndex(false) == segmentEndIntersection.getLocationIndex(false); j++) {
            }

            // j now points past every following intersection at the same location, so the next
            // search begins after this turn.
            cursor.value = j < intersections.size ? ((Intersection) intersections.get(j)).entryLocationIndex : -1;
            distances[0] = segmentEndIntersection.getDistance(0);
            distances[1] = segmentEndIntersection.getDistance(1);
            distances[2] = segmentEndIntersection.getDistance(2);
            segmentEndIntersection.copyExitPointTo(exitPointOfSegment);

            // If building the route chain fails, the stack trace is printed and the empty
            // RouteChain created above is used.
            try {
                routePathsOfSegment = RouteBuilder.createRoute(turnInstructionOfSegment
                        .instructionType, pagedRoute, segmentEndIntersection.getLocationIndex
                        (true), segmentEndIntersection.forwardOnly);
            } catch (RouteException e) {
                e.printStackTrace();
            }

            // Looks up the edge that leads into the turn, from the route item before the turn's
            // location index, clamped to 0, to the item after it.
            int edgeStartIndex = segmentEndIntersection.getLocationIndex(false) - 1;

            edgeStartIndex = edgeStartIndex < 0 ? 0 : edgeStartIndex;

            if (edgeStartIndex < pagedRoute.size() - 1) {
                edge = store.findEdgeRef(pagedRoute.getItem(edgeStartIndex) >> 1, pagedRoute.getItem((edgeStartIndex + 1)) >>
                        1);
                if (edge != null) {
                    edgeAttributes = edge.getFields();
                    if (edgeAttributes.length != 0) {
                        edgeField = edgeAttributes[0];
                    }
                    edgeType = edge.getType();
                }
            }
        }

        int locIndexToGatherRoadNameFrom;

        if(pos > 0) {
            locIndexToGatherRoadNameFrom = ((Intersection) intersections.get(pos -
                    1)).getLocationIndex(false);
        } else {
            locIndexToGatherRoadNameFrom = 0;
        }

        int exclusiveEndIndex = segmentEndIntersection.getLocationIndex(false);
        int count2 = locIndexToGatherRoadNameFrom;

        // The name search starts at the previous intersection's location, or at the route start
        // for the first segment, and is a do-while, so it reads one item even when that index is
        // already at or past the end index.
        String properRoadName = "";
        String roadNameForTags = "";

        // Location index 0 has no preceding edge, so the start point comes from the route start
        // rather than from the store.
        if (locIndexToGatherRoadNameFrom == 0) {
            pagedRoute.readStart(SegmentBuilder.segmentStartPoint);
        } else {
            store.getStartPoint(pagedRoute.getItem(locIndexToGatherRoadNameFrom), SegmentBuilder.segmentStartPoint,
                    SegmentBuilder.pointLookupBuffer);
        }

        // Find the first non-empty road name
        do {
            final int reference = pagedRoute.getItem(locIndexToGatherRoadNameFrom++);
            final String roadNameAlt = store.getRoadNameAlt(reference >> 1);
            final String roadName = store.getRoadName(reference >> 1);
            if (!roadNameAlt.equals("")) {
                properRoadName = roadNameAlt;
            } else if (!roadName.equals("")) {
                properRoadName = roadName;
            }
        } while (properRoadName.length() == 0 && locIndexToGatherRoadNameFrom < exclusiveEndIndex);

        // A second pass takes the tag name from getName, starting again at the same index.
        do {
            final String name = store.getName(pagedRoute.getItem(count2++) >> 1);
            if (!name.equals("")) {
                roadNameForTags = name;
            }
        }
        while (roadNameForTags.length() == 0 && count2 < exclusiveEndIndex);

        // Adds the third distance and both times of every intersection from pos up to the segment
        // end into the totals; distances[1] stays as the end intersection's own value.
        int limit=segmentEndPosition;
        Intersection x;
        for (j=pos; j<limit; j++) {
            x=(Intersection) intersections.get(j);
            distances[0]+=x.getDistance(2);
            distances[2]+=x.getDistance(2);
            segmentStartTime+=x.getTravelTime(false);
            segmentEndTime+=x.getTravelTime(true);
        }

        // The angle objects are created once and reused by later calls.
        if(SegmentBuilder.entryAngle==null)
            SegmentBuilder.entryAngle=new Angle();
        if(SegmentBuilder.exitAngle==null)
            SegmentBuilder.exitAngle=new Angle();

        segmentEndIntersection.copyEntryAngleTo(SegmentBuilder.entryAngle);
        segmentEndIntersection.copyExitAngleTo(SegmentBuilder.exitAngle);

        //create ProgressSnapshot
        result=new ProgressSnapshot(
                turnInstructionOfSegment,
                routePathsOfSegment,
                distances[0],
                distances[1],
                distances[2],
                new Duration(segmentStartTime*1000),
                new Duration(segmentEndTime*1000),
                SegmentBuilder.segmentStartPoint,
                entryPointOfSegment,
                exitPointOfSegment,
                SegmentBuilder.entryAngle.degrees,
                SegmentBuilder.exitAngle.degrees,
                segmentEndIntersection.sharpness,
                properRoadName,
                roadNameForTags,
                edgeField,
                edgeType,
                destinationReached
        );
        return result;
    }

    /**
     * Returns the index of the first intersection from startPos that is special, has importance or
     * complexity 5, or, when routeOptions is 3, has importance 3; when routeOptions is 1 it stops
     * at startPos. If none matches, it returns the last index, and if startPos is already at or
     * past it, startPos itself.
     */
    private static int findSegmentEnd(PVector intersections, int startPos, int routeOptions) {
        int limit=intersections.size-1;
        int j;
        final boolean avoidHighways = (routeOptions==1);
        final boolean avoidMotorways = (routeOptions==3);

        Intersection x;

        for (j=startPos; j<limit; j++) {
            x=(Intersection) intersections.get(j);

            if (x.isSpecialType())
                break;

            int importance, complexity;

            importance= x.importance;
            complexity= x.complexity;

            if ((importance==5)||(complexity==5)||(avoidHighways)||((avoidMotorways)&&(importance==3)))
                break;
        }

        return j;
    }
}
