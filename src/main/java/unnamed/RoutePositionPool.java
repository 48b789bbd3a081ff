package unnamed;

/**
 * Implements a pool of <code>RoutePosition</code> objects.
 */
public final class RoutePositionPool {

  /**
   * Points in the pool.
   */
  private RoutePosition[] items;

  /**
   * The number of points in the pool.
   */
  public int size;

  /**
   * Creates a new pool of points.
   * Default capacity is set to 10.
   */
  public RoutePositionPool() {

    // The pool starts with 10 RoutePosition objects created up front, so early acquire calls
    // allocate nothing.
    super();
    items = new RoutePosition[10];
    for (int i = 0; i < items.length; i++) items[i] = new RoutePosition();


  }

  /**
   * Takes the next <code>RoutePosition</code> from the pool.
   * If the capacity has been reached, then size is
   * <span style="color:red;">double</span>.
   *
   * @return item
   */
  public final RoutePosition acquire() {

    RoutePosition tmp[];
    // On exhaustion the capacity doubles, for example from 10 to 20. Old holders are copied and
    // only the new slots get fresh objects.
    if (size == items.length)
    {
      tmp = items;
      // size equals the capacity here, at least 10, so l is never 0.
      int l = 2 * size;
      items = new RoutePosition[l];
      System.arraycopy(tmp, 0, items, 0, size);
      for (int i = size; i < l; i++) items[i] = new RoutePosition();
    }


    // Returns the slot at the old size, then counts it as used.
    return items[size++];
  }

  /**
   * Returns item at the specified position in this pool.
   *
   * @param id index.
   * @return <code>RoutePosition</code>.
   */
  public final RoutePosition get(int id) {
    // No check against size: ids from size up to the capacity reach holders not handed out by
    // acquire.
    return items[id];
  }

  /**
   * Clears the pool. Pretty cheap !
   */
  public final void clear() {
    // Holders are kept and reused, so values from earlier use remain until overwritten.
    size = 0;
  }
}
