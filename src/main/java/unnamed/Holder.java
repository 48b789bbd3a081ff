package unnamed;

/**
 * Holds one WcfHeader created with the holder.
 */
public final class Holder
{
  public WcfHeader cache = new WcfHeader();

}
