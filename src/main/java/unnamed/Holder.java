package unnamed;

/**
 * Holds one AppState2 created with the holder.
 */
public final class Holder
{
  public AppState2 cache = new AppState2();

}
