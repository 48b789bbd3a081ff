/*
 * Fixed table of Australian states and territories, each pairing an upper-case full name with its
 * abbreviation; instances can only be created here, through the private constructor.
 */
package unnamed;

public final class AustralianState
{
  public String name;
  public String abbreviation;

  /**
   * Eight named entries are followed by one whose name and abbreviation are both null, so code
   * that walks the whole array must expect nulls.
   */
  public static final AustralianState[] STATES =
  {
    new AustralianState("AUSTRALIAN CAPITAL TERRITORY", "ACT"),
    new AustralianState("NEW SOUTH WALES", "NSW"),
    new AustralianState("NORTHERN TERRITORY", "NT"),
    new AustralianState("QUEENSLAND", "QLD"),
    new AustralianState("SOUTH AUSTRALIA", "SA"),
    new AustralianState("TASMANIA", "TAS"),
    new AustralianState("VICTORIA", "VIC"),
    new AustralianState("WESTERN AUSTRALIA", "WA"),
    new AustralianState(null, null)
  };

  private AustralianState(String name, String abbreviation)
  {
    this.name = name;
    this.abbreviation = abbreviation;
  }
}
