package unnamed;

/**
 * Used for creating {@link RouteChain} object. Typically the following 2 methods are used:<br>
 * &nbsp createChain(), for creating a route chain from lists of roads.<br>
 * &nbsp createRoute(), for creating a route from a polyline source; returns null for navigation mode 2.
 */
public final class RouteBuilder {

  /**
   * Creates {@link RouteChain} from specified roads.
   *
   * @param guidanceMode The mode of guidance.
   * @param mapIds The Map ID's of the roads.
   * @param lineIds The line ID's of the roads.
   * @param directions The directions of the roads.
   * @param overlaps The overlaps of the roads.
   * @param fromBeginning Indicates the end of the road from which the traverse starts.
   * @return {@link RouteChain}, or null if the lists do not have the same size.
   */
  public static RouteChain createChain(int guidanceMode, IntVector mapIds, IntVector lineIds, IntVector directions, BooleanVector overlaps, boolean fromBeginning) {
    // Only mapIds, directions and overlaps must match in size; lineIds may be shorter, and any
    // road past its end falls back to its map ID as line ID.
    int count;
    if ((count = mapIds.size) != directions.size || count != overlaps.size)
    {
      return null;
    }

    // Maps the guidance mode to the chain's transition: mode 2 gives 1, mode 5 gives 3, anything
    // else gives 0.
    int transition;
    if (guidanceMode == 2)
    {
       transition = 1;
    }
    else if (guidanceMode == 5)
    {
       transition = 3;
    }
    else
    {
      transition = 0;
    }

    final RouteChain autoChain = new RouteChain(transition, fromBeginning);

    for (int i = 0; i < count; i++)
    {
      // Flag byte per road: 16 marks the first road, 32 the second, 8 every later one; direction 5
      // adds 2, direction 6 adds 4, and an overlap adds 1. For example, a first road with
      // direction 6 that overlaps gives 16 | 4 | 1 = 21.
      byte b = 8;

      switch (i)
      {
        case 0: b = 16;break;
        case 1: b = 32;break;
      }

      switch (directions.get(i))
      {
        case 5: b |= 2;break;
        case 6: b |= 4;break;
        default: break;
      }

      if (overlaps.get(i))
      {
        b |= 1;
      }

      int j;
      if (i  < lineIds.size)
      {
        j = lineIds.get(i);
      }
      else
      {
        j = mapIds.get(i);
      }

      autoChain.add(new Viewport(b, mapIds.get(i), j));
    }

    // With transition 3, the second road is dropped when its origin X normalizes to the same angle
    // as the first road's, so the first two roads never share a heading.
    if (transition == 3 && autoChain.size > 1)
    {
      Viewport point1 = (Viewport)autoChain.get(0);
      Viewport point2 = (Viewport)autoChain.get(1);

      if (Angle.normalize360(point1.getOriginX() - point2.getOriginX()) == 0)
      {
        autoChain.removeAt(1);
      }
    }

    // Runs after all additions and removals so that it sees the final set of roads.
    autoChain.reorderRoads();
    return autoChain;
  }

  /**
   * Creates {@link RouteChain} from specified road.
   *
   * @param navigationMode The mode of navigation.
   * @param edgeManager The PagedSequence where the roads are.
   * @param edgeId The master node.
   * @param loopRoads1 Indicate presence of loop roads.
   * @return a {@link RouteChain} object, or null for navigation mode 2.
   * @throws RouteException in case of error.
   */
  public static RouteChain createRoute(int navigationMode, PagedSequence edgeManager, int edgeId, boolean loopRoads1) throws RouteException {

    // Mode 2 builds no route at all; callers must handle the null.
    if(navigationMode == 2) return null;

    int i;
    if (navigationMode == 1)
    {
       i = 1;
    }
    else
    {
      if (navigationMode == 3)
      {
        i = 3;
      }
      else
      {
        i = 0;
      }
    }

    final int[] arrow = new int[2];

    // Fills arrow with the indices of the first and last edges inside edgeManager; the mode 3 flag
    // is passed through to the search.
    MapMatcher.findBounds(arrow, edgeManager, edgeId, (i == 3), loopRoads1);

    final int startNode = edgeManager.getItem(arrow[0]);
    int endNode = edgeManager.getItem(arrow[1]);

    final RouteChain guidanceRoute;

    final Ring segmentSorter = new Ring();

    EdgeStore graph = edgeManager.source;

    if(i == 3)
    {

      guidanceRoute = new RouteChain(i, RouteHelper.isFromBeginning(graph, startNode));

      int edge = edgeManager.getItem(edgeId);

      IntVector edgeCosts = new IntVector(5);

      graph.collectReverseEdges(edge, edgeCosts, false);

      segmentSorter.assignCoords(segmentSorter.computeRegion(graph, startNode, edgeCosts));

      segmentSorter.computeSides();

      segmentSorter.computeTypes();

      segmentSorter.setEndpointIndices(graph, startNode, endNode);

      segmentSorter.markBlocked();

      // The start segment is inserted at position 0 whatever its sorted index, so the chain always
      // begins with the segment flagged 16.
      for (int j = 0; j < segmentSorter.size; j++)
      {
        Tile edgeHelper = (Tile)segmentSorter.get(j);

        byte pattern = 8;

        if(j == segmentSorter.getFirstIndex())
        {
          pattern = 16;
          // The start segment must be resolved before its line ID is computed from its end node.
          final Segment chosenEdge = (Segment)segmentSorter.get(j);
          chosenEdge.resolve();
          edgeHelper.column = RouteHelper.computeLineId(chosenEdge, chosenEdge.getEndNode());
        }
        else if(j == segmentSorter.getSecondIndex())
          pattern = 32;

        switch(edgeHelper.weight)
        {
          case 5: pattern |= 2;break;
          case 6: pattern |= 4;break;
          default: break;
        }

        if(edgeHelper.selected) pattern |= 1;

        if(j == segmentSorter.getFirstIndex())
          guidanceRoute.insert(0, new Viewport(pattern, edgeHelper.level, edgeHelper.column));
        else
          guidanceRoute.add(new Viewport(pattern, edgeHelper.level, edgeHelper.column));
      }
    }
    else
    {

      guidanceRoute = new RouteChain(i, false);

      segmentSorter.extend(graph, startNode, endNode, edgeManager.getLast(), !loopRoads1);

      segmentSorter.computeAngles();

      // When the search did not reach the end node, arrow[1] steps back edge by edge until its
      // node is on the searched path, stopping at arrow[0]. The node ID is shifted right by one
      // before the lookup.
      if (!segmentSorter.hasDirection())
      {
        // moves the end back until it lies on the searched path or reaches the start
        for (; ! segmentSorter.containsAtom(endNode >> 1) && arrow[1] != arrow[0]; endNode = edgeManager.getItem(--arrow[1]))
        ;
      }

      segmentSorter.computeTypes();

      segmentSorter.setEndpointIndices(graph, startNode, endNode);

      segmentSorter.markBlocked();

      for (int i2 = 0; i2 < segmentSorter.size; i2++)
      {
        Tile edgeHelper1 = (Tile)segmentSorter.get(i2);
        byte b1 = 8;

        if(i2 == segmentSorter.getFirstIndex())
          b1 = 16;
        else if(i2 == segmentSorter.getSecondIndex())
          b1 = 32;

        switch(edgeHelper1.weight)
        {
          case 5: b1 |= 2;break;
          case 6: b1 |= 4;break;
          default: break;
        }

        if(edgeHelper1.selected) b1 |= 1;

        if(i2 == segmentSorter.getFirstIndex())
          guidanceRoute.insert(0, new Viewport(b1, edgeHelper1.level, edgeHelper1.level));
        else
          guidanceRoute.add(new Viewport(b1, edgeHelper1.level, edgeHelper1.level));
      }
    }
    guidanceRoute.reorderRoads();

    return guidanceRoute;
  }
}
