/*
 * Stores axis-aligned rectangles as four parallel coordinate lists, with one entry per rectangle
 * at the same index, and answers whether a query rectangle overlaps any stored one; add and
 * overlaps both swap corners so that each min never exceeds its max.
 */
package unnamed;

/** RectangleSet
*
*  A set of axis-aligned rectangles
*/
public final    class   RectangleSet {

    // adds a rectangle given two opposite corners
    public final void add(int x1, int y1, int x2, int y2) {


      // Corners may arrive in any order; swapping makes (x1,y1) the lower and (x2,y2) the upper
      // bound, e.g. (10,5,2,8) is stored as x 2..10 and y 5..8.
      if (x1 > x2) {
         int memory = x1;
         x1 = x2;
         x2 = memory;
      }

      if (y1 > y2) {
         int yMemory = y1;
         y1 = y2;
         y2 = yMemory;
      }

      minX.add(x1);
      minY.add(y1);

      maxX.add(x2);
      maxY.add(y2);
    }

    // checks if given rectangle overlaps
    public final boolean overlaps(int x1, int y1, int x2, int y2) {

      int i = 0;
      int count = minX.size;

      if (x1 > x2) {
         int yMemory = x1;
         x1 = x2;
         x2 = yMemory;
      }

      if (y1 > y2) {
         int memory = y1;
         y1 = y2;
         y2 = memory;
      }

      // An overlap is found when a query corner lies inside a stored rectangle or a stored corner
      // lies inside the query; bounds are inclusive, so query (10,10,20,20) meets stored
      // (0,0,10,10) through the shared corner (10,10).
      for (; i < count; i++) {
        int minXValue = minX.get(i);
        int maxXValue = this.maxX.get(i);

        int minYValue = minY.get(i);
        int maxYValue = this.maxY.get(i);

     	if (x1 >= minXValue && x1 <= maxXValue && y1 >= minYValue && y1 <= maxYValue)
        	return true;

        if (x2 >= minXValue && x2 <= maxXValue && y2 >= minYValue && y2 <= maxYValue)
            return true;

        if (x1 >= minXValue && x1 <= maxXValue && y2 >= minYValue && y2 <= maxYValue)
            return true;

        if (x2 >= minXValue && x2 <= maxXValue && y1 >= minYValue && y1 <= maxYValue)
            return true;

        if (minXValue >= x1 && minXValue <= x2 && minYValue >= y1 && minYValue <= y2)
            return true;

        if (maxXValue >= x1 && maxXValue <= x2 && maxYValue >= y1 && maxYValue <= y2)
            return true;

        if (minXValue >= x1 && minXValue <= x2 && maxYValue >= y1 && maxYValue <= y2)
            return true;

        if (maxXValue >= x1 && maxXValue <= x2 && minYValue >= y1 && minYValue <= y2)
            return true;

     }

     return false;
    }

    // clears the set
    public final void clear() {
      minX.clear();
      minY.clear();
      maxX.clear();
      maxY.clear();
    }

    /**
     * Entry i of all four lists together describes rectangle i, so the lists must grow and clear
     * together.
     */
    private IntVector minX = new IntVector();
    private IntVector minY = new IntVector();

    private IntVector maxX = new IntVector();
    private IntVector maxY = new IntVector();
}
